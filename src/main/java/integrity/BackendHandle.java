package integrity;

import com.wireguard.android.backend.LightTUNBackend;

/**
 * The connected tunnel's backend as the integrity check holds it.
 */
public final class BackendHandle {
    public final LightTUNBackend backend;

    public BackendHandle(LightTUNBackend backend) {
        this.backend = backend;
    }

    // The token goes to the server through the tunnel, with the device id and config id of the
    // session it belongs to.
    public void sendToken(String deviceId, String configId, String token) {
        backend.sendIntegrityRequest(deviceId, token, configId);
    }
}
