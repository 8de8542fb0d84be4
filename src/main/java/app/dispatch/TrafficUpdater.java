/*
 * A Runnable for three repeating tasks on MainActivity's handler, picked by mode; each task
 * reposts itself while its condition holds and stops otherwise. Mode 0 waits for a running VPN to
 * report a connection, and mode 1 ticks the free-session countdown each second. Other modes update
 * the live download and upload speed once a second. The speed task keeps its byte totals,
 * timestamps and smoothed rates in MainActivity between runs.
 */
package app.dispatch;

import android.net.TrafficStats;

import hyper.rex.vultravpn.ui.MainActivity;

public final class TrafficUpdater implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public TrafficUpdater(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // Polls every 500 ms while the VPN runs but is not marked connected. A positive
                // connection_start_time_ms in the vpn_connection prefs counts as connected; the
                // flags are then set and polling ends. A read error just retries.
                if (MainActivity.isVpnRunning(mainActivity) && !MainActivity.isVpnConnected(mainActivity)) {
                    try {
                        if (mainActivity.getApplicationContext().getSharedPreferences("vpn_connection", 0).getLong("connection_start_time_ms", 0L) > 0) {
                            MainActivity.setVpnRunning(mainActivity, true);
                            MainActivity.setVpnConnected(mainActivity, true);
                            MainActivity.runUpdateUI(mainActivity);
                        } else {
                            MainActivity.getHandler(mainActivity).postDelayed(this, 500L);
                        }
                    } catch (Throwable ignored) {
                        MainActivity.getHandler(mainActivity).postDelayed(this, 500L);
                    }
                }
                break;
            case 1:
                MainActivity tickActivity = this.activity;
                // Stops rescheduling once the tick flag is cleared.
                if (MainActivity.isFreeSessionTickActive(tickActivity)) {
                    MainActivity.runUpdateFreeSessionCountdown(tickActivity);
                    MainActivity.getHandler(tickActivity).postDelayed(this, 1000L);
                }
                break;
            default:
                MainActivity speedActivity = this.activity;
                // Runs only while the VPN runs and both speed texts exist; otherwise it is not
                // reposted.
                if (MainActivity.isVpnRunning(speedActivity) && MainActivity.getSpeedDownloadText(speedActivity) != null && MainActivity.getSpeedUploadText(speedActivity) != null) {
                    int uid = android.os.Process.myUid();
                    long uidRxBytes = TrafficStats.getUidRxBytes(uid);
                    long uidTxBytes = TrafficStats.getUidTxBytes(uid);
                    long now = System.currentTimeMillis();
                    // Unsupported counters are read as 0, so the sentinel never enters the deltas.
                    if (TrafficStats.UNSUPPORTED == uidRxBytes) {
                        uidRxBytes = 0;
                    }
                    if (TrafficStats.UNSUPPORTED == uidTxBytes) {
                        uidTxBytes = 0;
                    }
                    // The first run, with lastSpeedTimeMs at 0, only records a baseline. Runs
                    // under 100 ms apart skip the display, but they still move the baseline below.
                    if (MainActivity.getLastSpeedTimeMs(speedActivity) > 0 && now - MainActivity.getLastSpeedTimeMs(speedActivity) >= 100) {
                        float elapsedSec = (now - MainActivity.getLastSpeedTimeMs(speedActivity)) / 1000.0f;
                        // Deltas are clamped to 0, so a counter reset gives no negative speed, and
                        // a negative stored total also gives a rate of 0. Example: received bytes
                        // going from 1,000,000 to 1,500,000 over 1,000 ms give a downRate of
                        // 500,000 bytes per second.
                        long rxDelta = Math.max(0L, uidRxBytes - MainActivity.getLastRxBytes(speedActivity));
                        long txDelta = Math.max(0L, uidTxBytes - MainActivity.getLastTxBytes(speedActivity));
                        float downRate = (MainActivity.getLastRxBytes(speedActivity) < 0 || elapsedSec <= 0.0f) ? 0.0f : rxDelta / elapsedSec;
                        float upRate = (MainActivity.getLastTxBytes(speedActivity) < 0 || elapsedSec <= 0.0f) ? 0.0f : txDelta / elapsedSec;
                        if (downRate > 0.0f || upRate > 0.0f) {
                            // Exponential smoothing: an average of zero starts at the raw rate,
                            // and otherwise it keeps 70% of the old value plus 30% of the new one.
                            // An average of 400,000 with a new rate of 500,000 gives 430,000. Any
                            // traffic also stamps the last-activity time.
                            if (MainActivity.getDownEmaBytesPerSec(speedActivity) == 0.0f) {
                                MainActivity.setDownEmaBytesPerSec(speedActivity, downRate);
                            } else {
                                MainActivity.setDownEmaBytesPerSec(speedActivity, (MainActivity.getDownEmaBytesPerSec(speedActivity) * 0.7f) + (downRate * 0.3f));
                            }
                            if (MainActivity.getUpEmaBytesPerSec(speedActivity) == 0.0f) {
                                MainActivity.setUpEmaBytesPerSec(speedActivity, upRate);
                            } else {
                                MainActivity.setUpEmaBytesPerSec(speedActivity, (MainActivity.getUpEmaBytesPerSec(speedActivity) * 0.7f) + (upRate * 0.3f));
                            }
                            MainActivity.setLastSpeedActivityMs(speedActivity, now);
                        } else {
                            // With no traffic in either direction, both averages decay by 20% per
                            // tick, so 430,000 becomes 344,000.
                            MainActivity.setDownEmaBytesPerSec(speedActivity, MainActivity.getDownEmaBytesPerSec(speedActivity) * 0.8f);
                            MainActivity.setUpEmaBytesPerSec(speedActivity, MainActivity.getUpEmaBytesPerSec(speedActivity) * 0.8f);
                        }
                        float downEmaBytesPerSec = MainActivity.getDownEmaBytesPerSec(speedActivity);
                        float upEmaBytesPerSec = MainActivity.getUpEmaBytesPerSec(speedActivity);
                        // No traffic for over 3 seconds: show zero instead of the decaying average
                        if (MainActivity.getLastSpeedActivityMs(speedActivity) > 0 && now - MainActivity.getLastSpeedActivityMs(speedActivity) > 3000) {
                            MainActivity.setDownEmaBytesPerSec(speedActivity, 0.0f);
                            upEmaBytesPerSec = 0.0f;
                            MainActivity.setUpEmaBytesPerSec(speedActivity, 0.0f);
                            downEmaBytesPerSec = 0.0f;
                        }
                        MainActivity.getSpeedDownloadText(speedActivity).setText(MainActivity.formatSpeedValue(downEmaBytesPerSec));
                        MainActivity.getSpeedUploadText(speedActivity).setText(MainActivity.formatSpeedValue(upEmaBytesPerSec));
                    }
                    // Baselines are saved on every run, including runs that skipped the display,
                    // before the task reschedules itself one second later.
                    MainActivity.setLastRxBytes(speedActivity, uidRxBytes);
                    MainActivity.setLastTxBytes(speedActivity, uidTxBytes);
                    MainActivity.setLastSpeedTimeMs(speedActivity, now);
                    MainActivity.getHandler(speedActivity).postDelayed(this, 1000L);
                }
                break;
        }
    }
}
