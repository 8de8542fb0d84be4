package status;

/**
 * Names of the connect loop's error codes (WireGuardEngine.errorCode) for the log.
 */
public final class ErrorCodes {

    private ErrorCodes() {
    }

    public static String errorCodeText(int code) {
        switch (code) {
            case 1: return "NOT_CONNECTED";
            case 2: return "SESSION_REJECTED";
            case 4: return "BACKEND_UNAVAILABLE";
            case 5: return "TUNNEL_START_FAILED";
            default: return "ERROR_" + code;
        }
    }
}
