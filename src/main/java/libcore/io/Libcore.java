/*
 * Holds one shared, replaceable Os instance, initialised to a Posix.
 */
package libcore.io;

public final class Libcore {
    private Libcore() {}

    public static Os os = new Posix();
}
