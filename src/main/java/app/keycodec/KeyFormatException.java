package app.keycodec;

/** A WireGuard key that is not base64 of exactly 32 bytes. */
public class KeyFormatException extends Exception {

    public KeyFormatException(String message) {
        super(message);
    }
}
