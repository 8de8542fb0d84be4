package app.vpn.config;

import app.prefs.SessionTimerStore;

import hyper.rex.vultravpn.vpn.WrapperVPNService;

/**
 * The free-session timers WrapperVPNService posts: kind 0 is the one-minute foreground warning,
 * kind 1 the disconnect at the limit.
 */
public final class FreeTierTask implements Runnable {
    private final WrapperVPNService service;
    private final SessionTimerStore store;
    private final int kind;

    public FreeTierTask(WrapperVPNService service, SessionTimerStore store, int kind) {
        this.service = service;
        this.store = store;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            WrapperVPNService.checkFreeTierForegroundWarning(service, store);
        } else {
            WrapperVPNService.checkFreeTierSession(service, store);
        }
    }
}
