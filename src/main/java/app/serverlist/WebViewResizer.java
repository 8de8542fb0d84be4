package app.serverlist;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewResizer implements ValueCallback {
    public final float density;
    public final WebView webView;
    public final int maxHeight;

    private final void onReceiveValue_poller(String result) {
        try {
            // The script result arrives as a JSON string. Quotes are stripped, and an empty or
            // "null" result skips resizing.
            String value = result != null ? result.replace("\"", "").trim() : "";
            if (!value.isEmpty() && !"null".equals(value)) {
                float cssHeight = Float.parseFloat(value);
                if (cssHeight > 0.0f) {
                    // Converts CSS pixels to device pixels, e.g. 200 at density 2.5 gives 500.
                    int count = Math.round(cssHeight * this.density);
                    int contentHeight = this.webView.getContentHeight();
                    if (contentHeight > 0) {
                        int heightCss = Math.round(contentHeight * this.density);
                        // The content height wins only if it is larger and still below maxHeight.
                        if (heightCss > count && heightCss < this.maxHeight) {
                            count = heightCss;
                        }
                    }
                    int minTaps = Math.round(48.0f * this.density);
                    int count2 = (int) (this.maxHeight * 0.85f);
                    int count3 = Math.max(minTaps, count2);
                    // Adds 6 dp of slack, caps at the larger of 48 dp and 85% of maxHeight, then
                    // floors at 48 dp. With density 2 and maxHeight 2000 the cap is 1700 and the
                    // floor 96.
                    count = Math.min(count3, count + Math.round(this.density * 6.0f));
                    int count4 = Math.max(minTaps, count);
                    ViewGroup.LayoutParams layoutParams = this.webView.getLayoutParams();
                    // Relayout happens only when the height actually changes.
                    if (layoutParams != null && layoutParams.height != count4) {
                        layoutParams.height = count4;
                        this.webView.setLayoutParams(layoutParams);
                    }
                    this.webView.setVerticalScrollBarEnabled(false);
                }
            }
        } catch (Exception e) {
            Log.w("AdminNoticeManager", "resizeWebViewToContent failed: " + e.getMessage());
        }
    }

    @Override
    public final void onReceiveValue(Object value) {
        onReceiveValue_poller((String) value);
    }

    public WebViewResizer(float density, WebView webView, int maxHeight) {
        this.density = density;
        this.webView = webView;
        this.maxHeight = maxHeight;
    }
}
