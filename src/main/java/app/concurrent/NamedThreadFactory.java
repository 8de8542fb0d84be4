package app.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Names the worker threads of the app's background clients by kind: 3 admin notice, 4 integrity
 * token, 5 invite, 6 server list, 8 DNS lookup, 9 subscription.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        String name;
        switch (kind) {
            case 3: name = "AdminNotice"; break;
            case 4: name = "IntegrityToken"; break;
            case 5: name = "InviteReward"; break;
            case 6: name = "ServerListUpdate"; break;
            case 8: name = "ServerlistDns"; break;
            case 9: name = "Subscription"; break;
            default: name = "Worker-" + kind; break;
        }
        Thread t = new Thread(r, name);
        // Daemon threads never keep the process alive for a pending fetch.
        t.setDaemon(true);
        return t;
    }
}
