package app.serverlist;

import app.dispatch.ConfigUpdateCallback;

/*
 Hands a server-list JSON to the manager's listener on the thread it is posted to.
 Both modes do the same.
*/
public final class ListenerNotifier implements Runnable {
    public final int mode;
    public final ServerListManager manager;
    public final String message;

    public ListenerNotifier(ServerListManager manager, String message, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The listener is read when this runs, so one cleared after posting is not called.
                ConfigUpdateCallback listener = this.manager.listener;
                if (listener != null) listener.handleUpdatePolicy(message);
                break;
            default:
                ConfigUpdateCallback current = this.manager.listener;
                if (current != null) current.handleUpdatePolicy(message);
        }
    }
}
