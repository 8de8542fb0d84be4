package hyper.rex.vultravpn.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.crypto.AeadCipher;

import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.zuri.vpn.R;

import f0.ColorResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.AdController;
import app.ads.AdMobManager;

import app.dispatch.BaseActivity;
import app.dispatch.SpeedTestValueTask;
import app.dispatch.SpeedTestTask;
import app.dispatch.SpeedSampleCallback;

/**
 * In-app speed test with an animated gauge. Measures PING first, then streams
 * DOWNLOAD for up to 8 s and UPLOADs up to 2 MB, updating live.
 */
public class SpeedTestActivity extends BaseActivity {

    // Settable, so that a run or a test here can point the test at a local server.
    public static String DOWNLOAD_URL = "https://proof.ovh.net/files/10Mb.dat";
    public static String UPLOAD_URL = "https://httpbin.org/post";
    public static String PING_URL = "https://www.google.com/generate_204";
    private static final int PING_SAMPLES = 4;
    private static final int TEST_DURATION_MS = 8_000;
    private static final int LIVE_UPDATE_MS = 200;
    private static final int UPLOAD_CHUNK_SIZE = 256 * 1024;
    private static final int UPLOAD_TOTAL_BYTES = 2 * 1024 * 1024;

    private SpeedGaugeView gauge;
    private TextView gaugeValue;
    private TextView gaugePhase;
    private TextView pingText;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private TextView connectionNote;
    private MaterialButton startButton;
    private ExecutorService executor;
    /**
     * Written on the UI thread and polled by the worker loops between reads and writes. It is
     * volatile so the worker sees the change.
     */
    private volatile boolean cancelled;

    private int downloadColor;
    private int uploadColor;

    // Entry points used by the callback and task classes.
    public static void accessOnStartClick(SpeedTestActivity activity, View view) {
        activity.onStartClick(view);
    }

    public static void accessShowUploadPhase(SpeedTestActivity activity) {
        activity.showUploadPhase();
    }

    public static void accessShowDownloadPhase(SpeedTestActivity activity) {
        activity.showDownloadPhase();
    }

    public static void accessShowDownloadSpeed(SpeedTestActivity activity, double speed) {
        activity.showDownloadSpeed(speed);
    }

    public static void accessShowUploadSpeed(SpeedTestActivity activity, double speed) {
        activity.showUploadSpeed(speed);
    }

    public static void accessShowPing(SpeedTestActivity activity, long ms) {
        activity.showPing(ms);
    }

    public static void accessUpdateGaugeLive(SpeedTestActivity activity, double speed) {
        activity.updateGaugeLive(speed);
    }

    public static void accessPostLive(SpeedTestActivity activity, double speed) {
        activity.postLive(speed);
    }

    public static void accessRunTestSequence(SpeedTestActivity activity) {
        activity.runTestSequence();
    }

    public static void accessShowFinished(SpeedTestActivity activity, boolean success) {
        activity.showFinished(success);
    }

    public static void accessShowFailureToast(SpeedTestActivity activity) {
        activity.showFailureToast();
    }

    // The names SpeedTestTask and SpeedTestValueTask call.
    public static void dispatchFinished(SpeedTestActivity activity, boolean success) {
        accessShowFinished(activity, success);
    }

    public static void dispatchRunTestSequence(SpeedTestActivity activity) {
        accessRunTestSequence(activity);
    }

    public static void dispatchFailureToast(SpeedTestActivity activity) {
        accessShowFailureToast(activity);
    }

    public static void dispatchDownloadPhase(SpeedTestActivity activity) {
        accessShowDownloadPhase(activity);
    }

    public static void dispatchUploadPhase(SpeedTestActivity activity) {
        accessShowUploadPhase(activity);
    }

    public static void dispatchGaugeUpdate(SpeedTestActivity activity, double speed) {
        accessUpdateGaugeLive(activity, speed);
    }

    public static void dispatchDownloadSpeed(SpeedTestActivity activity, double speed) {
        accessShowDownloadSpeed(activity, speed);
    }

    public static void dispatchUploadSpeed(SpeedTestActivity activity, double speed) {
        accessShowUploadSpeed(activity, speed);
    }

    /**
     * Locale.US keeps a dot as the decimal separator regardless of the device locale.
     */
    private static String formatMbps(double value) {
        // Show one decimal under 100 Mbps, none beyond.
        return value < 100
                ? String.format(Locale.US, "%.1f", value)
                : String.format(Locale.US, "%.0f", value);
    }

    private static double mbps(long bytes, long elapsedMs) {
        if (elapsedMs <= 0) return 0;
        // Converts bytes to bits, divides by seconds, then scales to megabits. Example: 10,000,000
        // bytes in 8000 ms gives 80,000,000 / 8 / 1e6 = 10 Mbps.
        return bytes * 8.0 / (elapsedMs / 1000.0) / 1_000_000.0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        AdView adView = findViewById(R.id.ad_view_speed_test);
        AdController.instance.loadBanner(this, adView);

        gauge = findViewById(R.id.speed_gauge);
        gaugeValue = findViewById(R.id.gauge_value);
        gaugePhase = findViewById(R.id.gauge_phase);
        pingText = findViewById(R.id.ping_value);
        downloadSpeedText = findViewById(R.id.download_speed);
        uploadSpeedText = findViewById(R.id.upload_speed);
        connectionNote = findViewById(R.id.speed_test_connection_note);
        startButton = findViewById(R.id.start_test_button);
        startButton.setOnClickListener(v -> accessOnStartClick(this, v));

        // Dark mode uses a fixed ARGB color instead of brand_primary for the download arc.
        downloadColor = AeadCipher.isDarkTheme(this) ? 0xFF4E86D6 : ColorResolver.resolve(this, R.color.brand_primary);
        uploadColor = ColorResolver.resolve(this, R.color.brand_secondary);
        gauge.setArcColor(downloadColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Speeds are measured over whichever path carries traffic — the VPN tunnel
        // when connected, otherwise direct. Tell the user up front which it is.
        connectionNote.setText(isOnVpn() ? R.string.speed_test_via_vpn : R.string.speed_test_direct);
        AdView adView = findViewById(R.id.ad_view_speed_test);
        AdController.instance.showBanner(this, adView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void onStartClick(View view) {
        startTest();
    }

    private void startTest() {
        pingText.setText("—");
        downloadSpeedText.setText("—");
        uploadSpeedText.setText("—");
        setGauge(0);
        gaugePhase.setText(R.string.speed_test_phase_ping);
        startButton.setEnabled(false);
        startButton.setText(R.string.speed_test_running);

        // Reset before the new task is queued, so the new run's loops do not exit immediately. Any
        // previous executor is interrupted first.
        cancelled = false;
        if (executor != null) executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new SpeedTestTask(this, 1));
    }

    /** Ping -> download -> upload, each on the gauge. */
    private void runTestSequence() {
        boolean ok = false;
        try {
            long ping = runPingTest();
            runOnUiThread(() -> accessShowPing(this, ping));
            if (cancelled) return;

            runOnUiThread(new SpeedTestTask(this, 4));
            double download = runDownloadTest(v -> accessPostLive(this, v));
            runOnUiThread(new SpeedTestValueTask(this, download, 1));
            if (cancelled) return;

            runOnUiThread(new SpeedTestTask(this, 5));
            double upload = runUploadTest(v -> accessPostLive(this, v));
            runOnUiThread(new SpeedTestValueTask(this, upload, 2));
            ok = true;
        } catch (Exception e) {
            runOnUiThread(new SpeedTestTask(this, 2));
        } finally {
            if (ok) {
                runOnUiThread(new SpeedTestTask(this, 0));
            } else {
                runOnUiThread(new SpeedTestTask(this, 3));
            }
        }
    }

    /**
     * Returns the minimum round trip in ms over samples 2..PING_SAMPLES. It returns 0 when fewer
     * than two samples completed, for example after an early cancel.
     */
    private long runPingTest() throws Exception {
        long best = Long.MAX_VALUE;
        for (int i = 0; i < PING_SAMPLES && !cancelled; i++) {
            long start = System.nanoTime();
            HttpURLConnection conn = (HttpURLConnection) new URL(PING_URL).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            try {
                conn.getResponseCode(); // forces the request + drains headers
                // Body read errors are swallowed. Only errors from connecting or getResponseCode
                // abort the test.
                try (InputStream in = conn.getInputStream()) {
                    while (in.read() != -1) { /* drain */ }
                } catch (Exception ignored) { /* 204 body is empty */ }
            } finally {
                conn.disconnect();
            }
            long rtt = (System.nanoTime() - start) / 1_000_000L;
            if (i > 0) best = Math.min(best, rtt); // drop the cold first sample
        }
        return best == Long.MAX_VALUE ? 0 : best;
    }

    /**
     * Stops at TEST_DURATION_MS, at end of stream, or on cancel, whichever comes first. Because a
     * single read can block up to the 15 s read timeout, the time limit is only checked between
     * reads.
     */
    private double runDownloadTest(SpeedSampleCallback live) throws Exception {
        // The clock starts before connect, so connection setup is counted in the reported rate.
        long start = System.currentTimeMillis();
        long lastUpdate = start;
        long total = 0;
        byte[] buffer = new byte[32 * 1024];
        HttpURLConnection conn = (HttpURLConnection) new URL(DOWNLOAD_URL).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.connect();
        try {
            try (InputStream in = conn.getInputStream()) {
                int read;
                while (!cancelled && System.currentTimeMillis() - start < TEST_DURATION_MS) {
                    read = in.read(buffer);
                    if (read == -1) break;
                    total += read;
                    long now = System.currentTimeMillis();
                    // Live values are throttled to at most one every LIVE_UPDATE_MS.
                    if (now - lastUpdate >= LIVE_UPDATE_MS) {
                        live.onValue(mbps(total, now - start));
                        lastUpdate = now;
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        return mbps(total, System.currentTimeMillis() - start);
    }

    /**
     * Sends one POST per chunk: 2 MiB / 256 KiB = 8 requests. The measured time therefore includes
     * each request's connection and response overhead.
     */
    private double runUploadTest(SpeedSampleCallback live) throws Exception {
        long start = System.currentTimeMillis();
        long sentBytes = 0;
        byte[] chunk = new byte[UPLOAD_CHUNK_SIZE];

        while (!cancelled && sentBytes < UPLOAD_TOTAL_BYTES) {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.connect();
            int toWrite;
            try (OutputStream os = conn.getOutputStream()) {
                // Caps the last chunk at the remaining bytes, so exactly UPLOAD_TOTAL_BYTES is
                // sent when not cancelled.
                toWrite = (int) Math.min(UPLOAD_CHUNK_SIZE, UPLOAD_TOTAL_BYTES - sentBytes);
                os.write(chunk, 0, toWrite);
            }
            sentBytes += toWrite;
            // The chunk only counts as delivered once the server has replied.
            conn.getResponseCode(); // wait for transmission
            conn.disconnect();

            live.onValue(mbps(sentBytes, System.currentTimeMillis() - start));
        }
        return mbps(sentBytes, System.currentTimeMillis() - start);
    }

    private void setGauge(double speed) {
        gauge.setSpeed(speed);
        gaugeValue.setText(formatMbps(speed));
    }

    private void postLive(double speed) {
        runOnUiThread(new SpeedTestValueTask(this, speed, 0));
    }

    private void updateGaugeLive(double speed) {
        setGauge(speed);
    }

    private void showPing(long ms) {
        pingText.setText(getString(R.string.speed_test_ms, (int) ms));
    }

    private void showDownloadPhase() {
        gauge.setArcColor(downloadColor);
        gaugePhase.setText(R.string.speed_test_phase_download);
    }

    private void showDownloadSpeed(double mbps) {
        setGauge(mbps);
        downloadSpeedText.setText(formatMbps(mbps));
    }

    private void showUploadPhase() {
        // Drops the needle back to zero so the upload phase animates up from the start.
        setGauge(0); // restart the needle for the second phase
        gauge.setArcColor(uploadColor);
        gaugePhase.setText(R.string.speed_test_phase_upload);
    }

    private void showUploadSpeed(double mbps) {
        setGauge(mbps);
        uploadSpeedText.setText(formatMbps(mbps));
    }

    private void showFinished(boolean success) {
        gaugePhase.setText(success ? R.string.speed_test_phase_done : R.string.speed_test_phase_ready);
        if (!success) setGauge(0);
        startButton.setEnabled(true);
        startButton.setText(R.string.speed_test_again);
    }

    private void showFailureToast() {
        // A cancelled run ends quietly without a failure message.
        if (!cancelled) {
            Toast.makeText(this, R.string.speed_test_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the active network's transports are checked. Any lookup failure is reported as a direct
     * connection.
     */
    private boolean isOnVpn() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network active = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPause() {
        AdView adView = findViewById(R.id.ad_view_speed_test);
        if (adView != null) {
            AdMobManager.cancelScheduledReloads(adView);
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Set before shutdownNow so the worker loops exit at their next check even if the
        // interrupt is not observed mid-read.
        cancelled = true;
        if (executor != null) executor.shutdownNow();
        AdView adView = findViewById(R.id.ad_view_speed_test);
        ViewGroup container = AdController.getAdContainer(adView);
        if (container != null) {
            // Iterates backwards because removeViewAt shifts later indices. Only the AdView
            // children are kept.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (!(child instanceof AdView)) {
                    container.removeViewAt(i);
                }
            }
        }
        if (adView != null) {
            AdMobManager.cancelScheduledReloads(adView);
            // Clears the shared pending references only when they point at this view, so they do
            // not outlive this activity.
            if (adView == AdMobManager.pendingAdView) {
                AdMobManager.pendingAdView = null;
                AdMobManager.pendingActivity = null;
            }
            AdMobManager.adStates.remove(adView);
            adView.destroy();
        }
        super.onDestroy();
    }

}
