package app.errors;

/**
 * A request that failed on the network or the TLS handshake, wrapping the cause.
 */
public final class CancelException extends Exception {
    public CancelException(Throwable cause) {
        super(cause);
    }
}
