package app.serverlist;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ads.DispatchRunnable;

/**
 * The notice WebView's client: once a page has loaded, its content height is measured (on the
 * main thread, through DispatchRunnable 16) so the card fits the notice.
 */
public final class NoticeWebViewClient extends WebViewClient {
    public final AdminNoticeManager manager;

    public NoticeWebViewClient(AdminNoticeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        manager.mainHandler.post(new DispatchRunnable(16, this, view));
    }
}
