package libcore.io;

/**
 * Compile-time mirror of the platform's libcore.io.Os; on Android the platform's own class is used.
 */
public interface Os {
}
