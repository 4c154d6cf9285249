package libcore.io;

/**
 * Compile-time mirror of the platform's libcore.io.Posix; on Android the platform's own class is used.
 */
public final class Posix implements Os {
}
