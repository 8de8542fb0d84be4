package net.jalvovia;

import connection.RealConnection;
import connection.StreamAllocation;
import connection.StreamAllocationReference;

import java.lang.ref.Reference;
import java.net.Socket;
import java.util.ArrayDeque;

public final class ConnectionHelper {
    public static final ConnectionHelper DEFAULT = new ConnectionHelper();
    public static final ConnectionHelper STRICT = new ConnectionHelper();
    public static final ConnectionHelper LENIENT = new ConnectionHelper();
    public static final ConnectionHelper MODERN = new ConnectionHelper();
    public static ConnectionHelper activeHelper;

    /**
     * Moves the allocation to another eligible pooled HTTP/2 connection. Requires no active codec
     * and exactly one allocation on the current connection. Returns the socket released by
     * deallocate, or null when nothing matches.
     */
    public static Socket reuseConnection(NoticeClient pool, Address address,
                                         StreamAllocation streamAllocation) {
        for (RealConnection connection : (ArrayDeque<RealConnection>) pool.connections) {
            if (connection.isEligible(address, null) && connection.http2Connection != null &&
                    connection != streamAllocation.connection()) {
                if (streamAllocation.codec != null ||
                        streamAllocation.connection.allocations.size() != 1) {
                    throw new IllegalStateException();
                }
                // Read before deallocate and re-added to the new connection, so the same
                // allocation record moves across.
                Reference<StreamAllocation> ref =
                        (Reference) streamAllocation.connection.allocations.get(0);
                Socket releasedSocket = streamAllocation.deallocate(
                        true, false, false);
                streamAllocation.connection = connection;
                connection.allocations.add(ref);
                return releasedSocket;
            }
        }
        return null;
    }

    /**
     * The first eligible connection wins. If none matches, streamAllocation.connection stays null.
     * It throws if a connection is already attached.
     */
    public static void acquireConnection(
            NoticeClient pool, Address address, StreamAllocation streamAllocation, Route route) {
        for (RealConnection connection : (ArrayDeque<RealConnection>) pool.connections) {
            if (connection.isEligible(address, route)) {
                if (streamAllocation.connection != null) {
                    throw new IllegalStateException();
                }
                streamAllocation.connection = connection;
                streamAllocation.reportedAcquired = true;
                connection.allocations.add(new StreamAllocationReference(streamAllocation, streamAllocation.callStackTrace));
                return;
            }
        }
    }
}
