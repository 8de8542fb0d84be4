package app.vpn.config;

import app.serverlist.IntegrityTokenFetcher;

import hyper.rex.vultravpn.util.DebugLog;

import integrity.BackendHandle;

/**
 * The integrity check after connecting, run on the fetcher's executor: a Play Integrity token is
 * fetched and handed to the connected tunnel. Without Play (or on any failure) the failure is
 * logged and the session goes on.
 */
public final class IntegrityCheckTask implements Runnable {
    private final IntegrityTokenFetcher fetcher;
    private final String deviceId;
    private final String configId;
    private final BackendHandle handle;

    public IntegrityCheckTask(IntegrityTokenFetcher fetcher, String deviceId, String configId, BackendHandle handle) {
        this.fetcher = fetcher;
        this.deviceId = deviceId;
        this.configId = configId;
        this.handle = handle;
    }

    @Override
    public void run() {
        try {
            String token = fetcher.fetchIntegrityToken();
            handle.sendToken(deviceId, configId, token);
            DebugLog.logInfo("Integrity", "Integrity token sent");
        } catch (InterruptedException e) {
            // The executor is shut down when the tunnel stops.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            DebugLog.logMessage("Integrity check failed: " + t.getClass().getSimpleName(), null);
        }
    }
}
