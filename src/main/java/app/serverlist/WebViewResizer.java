/*
 * Sizes a WebView to the height its page reports, as the ValueCallback for the script in
 * AdminNoticeManager.measureContentHeight. The CSS height is scaled by density and replaced by the
 * WebView's own content height when that is larger but under the screen height. It is then padded
 * by 6 dp and kept between 48 dp and 85% of the screen height.
 */
package app.serverlist;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewResizer implements ValueCallback {
    public final float density;
    public final WebView webView;
    public final int maxHeight;

    /**
     * The script result arrives as JSON, so quotes are stripped; a null, empty or non-positive
     * value leaves the size alone, and a parse error is only logged. At density 2 on a 1600 px
     * screen, 100 gives 200, a content height of 120 gives 240, and padding makes 252, under the
     * 1360 cap.
     */
    private final void resizeToContent(String result) {
        try {
            String value = result != null ? result.replace("\"", "").trim() : "";
            if (!value.isEmpty() && !"null".equals(value)) {
                float cssHeight = Float.parseFloat(value);
                if (cssHeight > 0.0f) {
                    int height = Math.round(cssHeight * this.density);
                    int contentHeight = this.webView.getContentHeight();
                    if (contentHeight > 0) {
                        int contentPx = Math.round(contentHeight * this.density);
                        if (contentPx > height && contentPx < this.maxHeight) {
                            height = contentPx;
                        }
                    }
                    int minHeight = Math.round(48.0f * this.density);
                    int screenCap = (int) (this.maxHeight * 0.85f);
                    // If 85% of the screen is less than 48 dp, the 48 dp minimum becomes the cap.
                    int cap = Math.max(minHeight, screenCap);
                    height = Math.min(cap, height + Math.round(this.density * 6.0f));
                    int newHeight = Math.max(minHeight, height);
                    ViewGroup.LayoutParams layoutParams = this.webView.getLayoutParams();
                    // Layout params are reset only when the height changes, which avoids an extra
                    // layout pass.
                    if (layoutParams != null && layoutParams.height != newHeight) {
                        layoutParams.height = newHeight;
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
        resizeToContent((String) value);
    }

    public WebViewResizer(float density, WebView webView, int maxHeight) {
        this.density = density;
        this.webView = webView;
        this.maxHeight = maxHeight;
    }
}
