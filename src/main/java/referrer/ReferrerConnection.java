/*
 * Wraps a single install-referrer client made from the given context. The caller runs connect
 * first, reads the referrer once its listener reports setup, then calls disconnect.
 */
package referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/** The Play install-referrer connection of the invite screen, on the served library's client. */
public final class ReferrerConnection {

    public final InstallReferrerClient client;

    public ReferrerConnection(Context context) {
        client = InstallReferrerClient.newBuilder(context).build();
    }

    public void connect(InstallReferrerStateListener listener) {
        client.startConnection(listener);
    }

    /**
     * Fails with RemoteException when the Play service call fails.
     */
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        return client.getInstallReferrer();
    }

    public void disconnect() {
        client.endConnection();
    }
}
