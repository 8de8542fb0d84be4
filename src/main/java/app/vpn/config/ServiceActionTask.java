package app.vpn.config;

import hyper.rex.vultravpn.vpn.WrapperVPNService;

/**
 * The service's own steps run on a thread or posted to the main looper: 0 finish a stop once idle,
 * 1 start the VPN (starter thread), 2 finish the service after a stop, 3 the free-tier warning.
 */
public final class ServiceActionTask implements Runnable {
    private final WrapperVPNService service;
    private final int kind;

    public ServiceActionTask(WrapperVPNService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                WrapperVPNService.finishStopIfIdle(service);
                break;
            case 1:
                WrapperVPNService.startVpnInBackground(service);
                break;
            case 2:
                WrapperVPNService.postFinishVpnService(service);
                break;
            default:
                WrapperVPNService.warnFreeTierLimit(service);
                break;
        }
    }
}
