package app.net;

import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * Resolves a host name through the system resolver on a worker thread, so the caller can bound the
 * wait. The kind only selects this lookup.
 */
public final class HostLookupTask implements Callable<InetAddress[]> {
    public final String host;
    public final int kind;

    public HostLookupTask(String host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final InetAddress[] call() throws Exception {
        return InetAddress.getAllByName(host);
    }
}
