/*
 * Equality needs only the same runtime class; getClass excludes subclasses and null.
 */
package cn.evbelor.api;

/**
 * Delta-kinematics settings of a Machine. It holds no fields yet, so any two are equal.
 */
public class Delta {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }
}
