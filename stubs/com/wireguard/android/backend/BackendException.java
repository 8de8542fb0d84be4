// Stand-in for the WireGuard Android tunnel library's BackendException (not served here): a reason
// and its format arguments, as LightTUNBackend throws it and WrapperVPNService reports it.
package com.wireguard.android.backend;

public final class BackendException extends Exception {
    public enum Reason {
        TUNNEL_MISSING_CONFIG,
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN,
        TUN_CREATION_ERROR,
        GO_ACTIVATION_ERROR_CODE,
        DNS_RESOLUTION_FAILURE
    }

    private final Reason reason;
    private final Object[] format;

    public BackendException(Reason reason, Object... format) {
        super(reason.name());
        this.reason = reason;
        this.format = format;
    }

    public Reason getReason() {
        return reason;
    }

    public Object[] getFormat() {
        return format;
    }
}
