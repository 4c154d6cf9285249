/*
 * Any two instances of exactly this class are equal; null or a subclass never is.
 */
package cn.evbelor.api;

/**
 * Independent output settings of a Machine. It holds no fields yet, so any two are equal.
 */
public class IndependentOutput {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }
}
