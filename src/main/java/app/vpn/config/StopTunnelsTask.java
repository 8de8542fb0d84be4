package app.vpn.config;

import hyper.rex.vultravpn.vpn.WrapperVPNService;

/**
 * The "VPN-Stop" thread's body: tears the tunnels down off the main thread, then (when asked)
 * posts the service's finish, which broadcasts VPN_STOPPED.
 */
public final class StopTunnelsTask implements Runnable {
    private final WrapperVPNService service;
    private final boolean broadcastAfterStop;

    public StopTunnelsTask(WrapperVPNService service, boolean broadcastAfterStop) {
        this.service = service;
        this.broadcastAfterStop = broadcastAfterStop;
    }

    @Override
    public void run() {
        WrapperVPNService.stopVpnTunnelsInBackground(service, broadcastAfterStop);
    }
}
