/*
 * Polls a server over UDP for an encrypted admin notice and shows it in a container view, as HTML
 * in a WebView or, if that fails, as styled text in a TextView. start stores the key, host and
 * port range and runs NoticeTask polls on a single-thread scheduler, at once and then every 30
 * minutes. Each poll sends the packet from buildRequest, opens replies with decryptResponse and
 * passes the fragments to assembleFragments. That method saves the notice id and HTML in
 * SharedPreferences and posts display and refresh tasks to the main handler, where displayHtml,
 * useTextFallback and the WebView sizing run.
 */
package app.serverlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zuri.vpn.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import f0.ColorResolver;
import app.concurrent.NamedThreadFactory;
import app.config.VpnConfigStore;
import app.crypto.AeadCipher;
import app.util.FieldWriter;
import app.dispatch.ConfigUpdateCallback;

public final class AdminNoticeManager {
    public final Context appContext;
    public final ViewGroup container;
    public final ProgressBar progressBar;
    public final View loadingView;
    public final Handler mainHandler;
    public final SharedPreferences prefs;
    public final PortHopper portHopper;
    /**
     * Supplies a fresh 12-byte nonce for each request packet.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Runs the polls; start stops any running scheduler before it creates a replacement.
     */
    public ScheduledExecutorService scheduler;
    public boolean started;
    public ConfigUpdateCallback callback;
    /**
     * Connection settings from the last start call; a poll does nothing while host or key is null.
     */
    public byte[] key;
    public String host;
    public int port;
    public int count;
    /**
     * displayHtml creates the WebView lazily and switches to textView when the WebView cannot be
     * built or loaded.
     */
    public WebView webView;
    public TextView textView;
    /**
     * Starts true so the first poll shows the progress bar; poll clears it before it sends
     * anything.
     */
    public boolean refreshRequested = true;

    public AdminNoticeManager(Context context, ViewGroup container, ProgressBar progressBar, View loadingView) {
        this.appContext = context.getApplicationContext();
        this.container = container;
        this.progressBar = progressBar;
        this.loadingView = loadingView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Holds last_notice_id, last_html and last_fetch_ms, written by assembleFragments;
        // buildRequest reads the id.
        this.prefs = context.getSharedPreferences("admin_notice_prefs", Context.MODE_PRIVATE);
        this.portHopper = new PortHopper(context, 1);
    }

    /**
     * Runs a script that clears fixed heights on html and body, then returns, rounded up, the
     * largest of the body's scroll height, its offset height and the lowest child bottom edge, in
     * CSS pixels. WebViewResizer gets that value with the screen density and the screen height in
     * pixels, which it uses as a cap. A null WebView is ignored.
     */
    public static void measureContentHeight(AdminNoticeManager manager, WebView webView) {
        if (webView == null) {
            return;
        }
        float density = webView.getResources().getDisplayMetrics().density;
        int heightPixels = webView.getResources().getDisplayMetrics().heightPixels;
        webView.evaluateJavascript("(function(){var b=document.body,e=document.documentElement;if(e){e.style.height='auto';e.style.minHeight='0';}if(b){b.style.height='auto';b.style.minHeight='0';}var h=0;if(b){  h=Math.max(b.scrollHeight||0,b.offsetHeight||0);  for(var i=0;i<b.children.length;i++){    var c=b.children[i];    h=Math.max(h,(c.offsetTop||0)+(c.offsetHeight||0));  }}return Math.ceil(h);})();", new WebViewResizer(density, webView, heightPixels));
    }

    /**
     * Expects fragments 0 to total-1 to be decrypted payloads with a 12-byte header whose bytes 10
     * and 11 give the big-endian data length. One missing or short fragment drops the whole
     * notice. The notice id is read only from fragment 0. Id 0 means no notice, so stored state
     * and the display are cleared; a nonzero id with an empty body means the notice is unchanged
     * and the cached HTML is shown again; otherwise the new HTML is saved and shown.
     */
    public final void assembleFragments(byte[][] fragments, int total) {
        long noticeId = 0;
        // The data bytes are joined before decoding, so a character split across two fragments
        // stays whole.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < total; i++) {
            byte[] fragment = fragments[i];
            if (fragment == null || fragment.length < 12) {
                Log.w("AdminNoticeManager", "Missing or short fragment " + i + "/" + total);
                return;
            }
            if (i == 0) {
                noticeId = AeadCipher.readNoticeId(fragment);
            }
            // Example: bytes 0x01 and 0x2C give 300 data bytes, so the fragment must hold at least
            // 312 bytes.
            int high = (fragment[10] & 255) << 8;
            int low = fragment[11] & 255;
            int dataLength = high | low;
            if (dataLength != 0) {
                if (fragment.length < dataLength + 12) {
                    Log.w("AdminNoticeManager", "Fragment " + i + " data truncated");
                    return;
                }
                data.write(fragment, 12, dataLength);
            }
        }
        String html = new String(data.toByteArray(), StandardCharsets.UTF_8);
        if (noticeId == 0) {
            // NoticeTask kind 1 hides the loading view and empties whichever renderer exists.
            this.prefs.edit().putLong("last_notice_id", 0L).remove("last_html").putLong("last_fetch_ms", System.currentTimeMillis()).apply();
            this.mainHandler.post(new NoticeTask(this, 1));
            // The kind-2 task asks MainActivity to refresh, at most once per 30 seconds.
            if (this.callback != null) {
                this.mainHandler.post(new NoticeTask(this, noticeId));
                return;
            }
            return;
        }
        if (html.isEmpty()) {
            // The id is saved so the next request reports it, while last_html is left as it was.
            this.prefs.edit().putLong("last_notice_id", noticeId).putLong("last_fetch_ms", System.currentTimeMillis()).apply();
            String cachedHtml = this.prefs.getString("last_html", null);
            if (cachedHtml != null && !cachedHtml.isEmpty()) {
                this.mainHandler.post(new HtmlDisplayTask(this, cachedHtml, 0));
            }
            if (this.callback != null) {
                this.mainHandler.post(new NoticeTask(this, noticeId));
                return;
            }
            return;
        }
        this.prefs.edit().putLong("last_notice_id", noticeId).putString("last_html", html).putLong("last_fetch_ms", System.currentTimeMillis()).apply();
        this.mainHandler.post(new HtmlDisplayTask(this, html, 1));
        if (this.callback != null) {
            this.mainHandler.post(new NoticeTask(this, noticeId));
        }
    }

    /**
     * Builds the encrypted poll packet. The 9-byte body is the stored notice id followed by a flag
     * of 1 for an active premium device and 2 otherwise. The 7 header bytes are sent in the clear
     * ahead of the nonce and are also given to the cipher, and decryptResponse splits replies with
     * the same layout.
     */
    public final byte[] buildRequest() {
        byte premiumFlag;
        long lastNoticeId = this.prefs.getLong("last_notice_id", 0L);
        byte[] body = new byte[9];
        // Big-endian notice id
        for (int i = 0; i < 8; i++) {
            // Byte i counted from the low end lands at index 7 - i; id 0x0102 gives body[6] = 0x01
            // and body[7] = 0x02, the rest zero.
            int index = 7 - i;
            long mask = 255;
            long value = (lastNoticeId >>> (i * 8)) & mask;
            body[index] = (byte) value;
        }
        try {
            Context applicationContext = this.appContext.getApplicationContext();
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("vultra_premium", 0);
            if (sharedPreferences.getBoolean("premium_device", false)) {
                String expiryDate = sharedPreferences.getString("expiry_date", null);
                if (expiryDate != null && !expiryDate.isEmpty()) {
                    // An expired entry is removed from the premium preferences here, so this and
                    // later requests send flag 2.
                    if (VpnConfigStore.isExpired(expiryDate)) {
                        sharedPreferences.edit().putBoolean("premium_device", false).remove("config_id").remove("expiry_date").apply();
                        premiumFlag = 2;
                    } else {
                        premiumFlag = sharedPreferences.getBoolean("premium_device", false) ? (byte) 1 : (byte) 2;
                    }
                } else {
                    premiumFlag = sharedPreferences.getBoolean("premium_device", false) ? (byte) 1 : (byte) 2;
                }
            } else {
                premiumFlag = sharedPreferences.getBoolean("premium_device", false) ? (byte) 1 : (byte) 2;
            }
        } catch (Exception ignored) {
            // Any failure while reading the premium state sends flag 2.
            premiumFlag = 2;
        }
        body[8] = premiumFlag;
        byte[] nonce = new byte[12];
        this.random.nextBytes(nonce);
        byte[] header = {3, 7, 0, 0, 0, 0, 0};
        byte[] ciphertext = AeadCipher.encrypt(this.key, nonce, header, body);
        // A null result reaches NoticeTask, which logs it and sends nothing.
        if (ciphertext == null) {
            return null;
        }
        // Packet layout: header (7) | nonce (12) | ciphertext
        byte[] packet = new byte[ciphertext.length + 19];
        System.arraycopy(header, 0, packet, 0, 7);
        System.arraycopy(nonce, 0, packet, 7, 12);
        System.arraycopy(ciphertext, 0, packet, 19, ciphertext.length);
        return packet;
    }

    public final byte[] decryptResponse(byte[] packet) {
        // Takes 7 header bytes, 12 nonce bytes and the rest as ciphertext; anything under 35
        // bytes, fewer than 16 ciphertext bytes, returns null, which poll logs as a decrypt
        // failure.
        if (packet.length < 35) {
            return null;
        }
        byte[] header = Arrays.copyOfRange(packet, 0, 7);
        byte[] nonce = Arrays.copyOfRange(packet, 7, 19);
        byte[] ciphertext = Arrays.copyOfRange(packet, 19, packet.length);
        return AeadCipher.decrypt(this.key, nonce, header, ciphertext);
    }

    /**
     * Builds a renderer on first use: a WebView with a starting height of 56 dp, or a TextView if
     * creating or setting up the WebView throws. With no container there is nowhere to draw, so
     * the call only logs.
     */
    public final void displayHtml(String html) {
        boolean hasRenderer = true;
        if (this.webView == null && this.textView == null) {
            if (this.container == null) {
                hasRenderer = false;
            } else {
                Context context = this.container.getContext();
                int initialHeight = Math.round(context.getResources().getDisplayMetrics().density * 56.0f);
                try {
                    WebView webView = new WebView(context);
                    webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, initialHeight));
                    try {
                        // If the layer type cannot be set, the WebView is still used.
                        webView.setLayerType(1, null);
                    } catch (Throwable e) {
                        e.getMessage();
                    }
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setLoadWithOverviewMode(false);
                    settings.setUseWideViewPort(true);
                    settings.setSupportZoom(false);
                    settings.setBuiltInZoomControls(false);
                    settings.setDisplayZoomControls(false);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);
                    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    webView.setNestedScrollingEnabled(false);
                    webView.setWebViewClient(new NoticeWebViewClient(this));
                    // Earlier children of the container are removed so only the notice renderer
                    // remains.
                    this.container.removeAllViews();
                    this.container.addView(webView);
                    this.webView = webView;
                } catch (Throwable e) {
                    Log.w("AdminNoticeManager", "WebView unavailable, using TextView fallback: " + e.getMessage());
                    hasRenderer = useTextFallback();
                }
            }
        }
        if (!hasRenderer) {
            Log.e("AdminNoticeManager", "displayHtml: no renderer available");
            return;
        }
        // Shown here and hidden again by NoticeTask kind 1 when the notice is cleared.
        View loadingView = this.loadingView;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // Fixed positioning and full-viewport or full-parent heights are undone so the page
        // shrinks to its content and the script in measureContentHeight measures real content.
        String replaced = html.replace("position: fixed", "position: relative").replace("position:fixed", "position:relative").replace("100vh", "auto").replace("min-height:100%", "min-height:0");
        String cleanHtml = replaced.replace("min-height: 100%", "min-height:0");
        TextView textView = this.textView;
        if (textView != null) {
            Spanned spanned = Html.fromHtml(cleanHtml, 63);
            textView.setText(spanned);
            return;
        }
        float density = this.webView.getResources().getDisplayMetrics().density;
        // The dimension is in device pixels; dividing by density gives CSS pixels, with a floor of
        // 11. For example, 28 px at density 2 gives 14.
        float fontSize = this.webView.getResources().getDimension(R.dimen.admin_notice_body_text) / density;
        if (fontSize < 11.0f) {
            fontSize = 11.0f;
        }
        // The alpha byte is masked off so the colour prints as six hex digits: 0xFF336699 becomes
        // #336699.
        String hexRgb = String.format("#%06X", Integer.valueOf(ColorResolver.getColor(this.webView.getContext(), R.color.admin_notice_body_fg) & 0xffffff));
        String head = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,user-scalable=no\"><style>html,body{margin:0;padding:0;background:transparent!important;  overflow:hidden!important;width:100%;height:auto!important;min-height:0!important;}*{box-sizing:border-box;max-width:100%;  word-break:break-word;overflow-wrap:break-word;}body{color:" + hexRgb + ";  font-family:-apple-system,'Roboto',sans-serif;  font-size:" + fontSize + "px;line-height:1.45;padding:8px 10px 10px;}img{max-width:100%;height:auto;display:block;}table{width:100%!important;table-layout:fixed;}td,th{word-break:break-word;}</style></head><body>";
        String page = FieldWriter.appendAndBuild(cleanHtml, "</body></html>", new StringBuilder(head));
        // The height is reset to 56 dp before each load so a taller previous notice does not keep
        // its size until the new page is measured.
        ViewGroup.LayoutParams layoutParams = this.webView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = Math.round(density * 56.0f);
            this.webView.setLayoutParams(layoutParams);
        }
        try {
            this.webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
        } catch (Throwable e) {
            Log.w("AdminNoticeManager", "WebView load failed, switching to TextView: " + e.getMessage());
            if (this.webView != null) {
                try {
                    this.container.removeView(this.webView);
                    this.webView.destroy();
                } catch (Throwable ignored) {
                }
                this.webView = null;
            }
            if (useTextFallback()) {
                Spanned spanned = Html.fromHtml(cleanHtml, 63);
                this.textView.setText(spanned);
            }
        }
    }

    /**
     * Returns true if a TextView already exists or one is created, and false only when there is no
     * container. A new TextView replaces every child of the container and takes 10/8/10/10 dp
     * padding, the notice colour and text size, and LinkMovementMethod so links in the HTML
     * respond to taps.
     */
    public final boolean useTextFallback() {
        if (this.textView != null) {
            return true;
        }
        if (this.container == null) {
            return false;
        }
        Context context = this.container.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(Math.round(10.0f * density), Math.round(8.0f * density), Math.round(10.0f * density), Math.round(density * 10.0f));
        textView.setTextColor(ColorResolver.getColor(context, R.color.admin_notice_body_fg));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.admin_notice_body_text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        this.container.removeAllViews();
        this.container.addView(textView);
        this.textView = textView;
        return true;
    }

    // Shows the progress indicator while the first poll runs and hides it afterwards.
    public final void scheduleFetch(boolean forceRefresh) {
        // Posted to the main handler because poll calls this from the scheduler thread.
        this.mainHandler.post(() -> {
            if (progressBar != null) progressBar.setVisibility(forceRefresh ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Calling again with the same host, port, count and key while the scheduler is running does
     * nothing. Otherwise the settings are replaced, a count of zero or less becomes 1, port and
     * count go to the port hopper, and a running scheduler is stopped with shutdownNow before a
     * new one takes over.
     */
    public final void start(byte[] key, String host, int port, int count, boolean skipInitialFetch) {
        if (this.started) {
            ExecutorService current = this.scheduler;
            if (current != null && !current.isShutdown() && port == this.port && count == this.count && host.equals(this.host)) {
                byte[] currentKey = this.key;
                if (currentKey != null && Arrays.equals(currentKey, key)) {
                    return;
                }
            }
        }
        this.key = key;
        this.host = host;
        this.port = port;
        if (count <= 0) {
            count = 1;
        }
        this.count = count;
        this.portHopper.setPorts(port, count);
        ExecutorService previous = this.scheduler;
        if (previous != null && !previous.isShutdown()) {
            this.scheduler.shutdownNow();
        }
        ScheduledExecutorService newScheduler = this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));
        this.started = true;
        // With skipInitialFetch set, the first poll waits for the fixed-rate schedule, 30 minutes
        // later.
        if (!skipInitialFetch) {
            newScheduler.execute(new NoticeTask(this, 0));
        }
        this.scheduler.scheduleAtFixedRate(new NoticeTask(this, 0), 30L, 30L, TimeUnit.MINUTES);
    }
}
