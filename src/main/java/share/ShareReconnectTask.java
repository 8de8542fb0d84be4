package share;

import hyper.rex.vultravpn.vpn.WrapperVPNService;

/**
 * The "VPN-Share-Reconnect" thread: rebuilds the tunnel so a changed share setting changes its
 * LAN routes. The last argument is the call site's task tag; this task has one kind.
 */
public final class ShareReconnectTask implements Runnable {
    private final WrapperVPNService service;
    private final boolean enabled;
    private final String protocol;

    public ShareReconnectTask(WrapperVPNService service, boolean enabled, String protocol, int tag) {
        this.service = service;
        this.enabled = enabled;
        this.protocol = protocol;
    }

    @Override
    public void run() {
        WrapperVPNService.reconnectForConnectionShare(service, enabled, protocol);
    }
}
