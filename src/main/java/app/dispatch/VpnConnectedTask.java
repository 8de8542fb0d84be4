/*
 * Moves MainActivity into the connected state and sets up its ads; VpnStateReceiver posts mode 0
 * through runOnUiThread. Mode 0 sets the connected and running flags, stops connection sync,
 * refreshes the UI and logs a vpn_connect analytics event. It then checks for an update now or
 * defers that check. When ads may be shown, it either initializes the ad SDK with a mode 1
 * completion or preloads each missing ad slot. Mode 1 marks the SDK ready and attaches the
 * provider banner.
 */
package app.dispatch;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.google.firebase.analytics.FirebaseAnalytics;

import checks.ActivityChecks;

import app.ads.AdController;

import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.util.DebugLog;

public final class VpnConnectedTask implements Runnable {
    public final VpnStateReceiver receiver;
    public final int mode;

    public VpnConnectedTask(VpnStateReceiver receiver,
                     int mode) {
        this.mode = mode;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        VpnStateReceiver vpnStateReceiver = this.receiver;
        switch (mode) {
            case 0: { // VPN Connected
                MainActivity mainActivity = vpnStateReceiver.activity;
        MainActivity.setVpnConnected(mainActivity, true);
        MainActivity.setVpnRunning(mainActivity, true);
        MainActivity.runStopConnectionSync(mainActivity);
        MainActivity.runUpdateUI(mainActivity);
                String selectedProtocol = MainActivity.getSelectedProtocol(mainActivity);
                String selectedServerName = MainActivity.getSelectedServerName(mainActivity);
        boolean isPremium = ActivityChecks.isPremium(mainActivity);
                Bundle params = new Bundle();
                // A null protocol or server name falls back to "udp" or "unknown", so every
                // vpn_connect event carries all three parameters; a premium user with no selection
                // logs protocol=udp, server=unknown, is_premium=premium.
                params.putString("protocol", selectedProtocol != null ? selectedProtocol : "udp");
                params.putString("server", selectedServerName != null ? selectedServerName : "unknown");
                params.putString("is_premium", isPremium ? "premium" : "free");
                FirebaseAnalytics.getInstance(mainActivity.getApplicationContext()).logEvent("vpn_connect", params);
                // The update dialog is attempted only while the activity is at least RESUMED; in
                // any earlier state the check is recorded as pending instead of run.
                boolean isAtLeast = mainActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                if (isAtLeast) {
        MainActivity.runCheckForUpdateDialog(mainActivity);
                } else {
        MainActivity.setPendingUpdateCheckAfterVpnConnect(mainActivity);
                }
                boolean canShowAdsFlag = MainActivity.canShowAdsFlag(mainActivity);
                if (canShowAdsFlag) {
                    boolean adsEnabled = AdController.isAdsEnabled(mainActivity);
                    if (adsEnabled) {
                        if (DebugLog.logBuffer != null) {
                    }
                        // With ads enabled, every preload in the else branch is skipped; a new
                        // mode 1 task on the same receiver is handed to initAds as its completion.
                        AdController.instance.initAds(mainActivity, true, new VpnConnectedTask(vpnStateReceiver, 1));
                    } else {
                        // Each slot below is preloaded only if its flag allows it, no instance is
                        // cached and no load is in flight, so repeated connects do not start
                        // duplicate loads.
                        boolean canShowMainBanner = MainActivity.canShowBannerAdsFlag(mainActivity);
                        if (canShowMainBanner) {
                            boolean noBanner = MainActivity.getPreloadedMainBannerAdView(mainActivity) == null;
                            if (noBanner) {
                                boolean notLoading = !MainActivity.isMainBannerAdLoading(mainActivity);
                                if (notLoading) {
                                    if (DebugLog.logBuffer != null) {
                            }
                                    MainActivity.runPreloadMainBanner(mainActivity);
                                }
                            }
                        }
                        boolean canShowDnsBanner = MainActivity.canShowBannerAdsFlag(mainActivity);
                        if (canShowDnsBanner) {
                            boolean noBanner = MainActivity.getPreloadedDnsDialogAdView(mainActivity) == null;
                            if (noBanner) {
                                boolean notLoading = !MainActivity.isDnsDialogAdLoading(mainActivity);
                                if (notLoading) {
                                    if (DebugLog.logBuffer != null) {
                            }
                                    MainActivity.runPreloadDnsDialogBanner(mainActivity);
                                }
                            }
                        }
                        // Rewarded retry state is reset before the rewarded check, even when
                        // rewarded ads are not allowed.
                        MainActivity.runResetRewardedAdRetryState(mainActivity);
                        boolean canShowRewardedAdsFlag = MainActivity.canShowRewardedAdsFlag(mainActivity);
                        if (canShowRewardedAdsFlag) {
                            boolean noAd = MainActivity.getRewardedAd(mainActivity) == null;
                            if (noAd) {
                                boolean notLoading = !MainActivity.isRewardedAdLoadInFlight(mainActivity);
                                if (notLoading) {
                                    if (DebugLog.logBuffer != null) {
                            }
                                    MainActivity.runPreloadRewardedAd(mainActivity);
                                }
                            }
                        }
                        boolean canShowDisconnectInterstitialFlag = MainActivity.canShowDisconnectInterstitialFlag(mainActivity);
                        if (canShowDisconnectInterstitialFlag) {
                            boolean noAd = MainActivity.getInterstitialDisconnectAd(mainActivity) == null;
                            if (noAd) {
                                boolean notLoading = !MainActivity.isInterstitialDisconnectLoadInFlight(mainActivity);
                                if (notLoading) {
                                    if (DebugLog.logBuffer != null) {
                            }
                                    MainActivity.runPreloadInterstitialDisconnect(mainActivity);
                                }
                            }
                        }
                    }
                }
        // These two run on every connect, whether or not ads are allowed or the SDK was just
        // initialized.
        MainActivity.runRetryAdsIfNeeded(mainActivity);
        MainActivity.runMaybeShowConnectInterstitialAfterConnected(mainActivity);
                break;
            }
            // Every non-zero mode lands here; in this file only the initAds completion creates
            // such a task.
            default: { // attach Banner
                MainActivity mainActivity = vpnStateReceiver.activity;
        MainActivity.markAdsSdkReady(mainActivity);
        MainActivity.runAttachProviderBannerIfNeeded(mainActivity);
            }
        }
    }
}
