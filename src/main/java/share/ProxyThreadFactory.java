package share;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads of the connection-share proxy: kind 0 accepts, kind 1 relays. Daemon threads, so a
 * proxy left running never keeps the process alive.
 */
public final class ProxyThreadFactory implements ThreadFactory {
    private final int kind;
    private final AtomicInteger count = new AtomicInteger();

    public ProxyThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, (kind == 0 ? "share-accept-" : "share-relay-") + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
