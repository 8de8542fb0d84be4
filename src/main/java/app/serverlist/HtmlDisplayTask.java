/*
 * Runnable, posted to the main handler, that passes a fixed HTML string to
 * AdminNoticeManager.displayHtml; kind 0 carries cached HTML and 1 freshly fetched HTML, and both
 * make the same call.
 */
package app.serverlist;

public final class HtmlDisplayTask implements Runnable {
    public final int kind;
    public final AdminNoticeManager manager;
    public final String html;

    private final void display() {
        manager.displayHtml(html);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                display();
                return;
            default:
                manager.displayHtml(html);
                return;
        }
    }

    public HtmlDisplayTask(AdminNoticeManager manager, String html, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.html = html;
    }
}
