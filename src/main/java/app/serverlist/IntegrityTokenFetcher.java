/*
 * Requests a Play Integrity token for the app and blocks the calling thread for up to 20 seconds
 * per attempt. Each attempt uses a new nonce made from the current time and a random UUID, then
 * Base64-encoded. Only failures whose message contains -100 or INTERNAL_ERROR are retried, for at
 * most three attempts; any other failure, or a third one, is rethrown.
 */
package app.serverlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import app.concurrent.NamedThreadFactory;
import hyper.rex.vultravpn.vpn.WrapperVPNService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class IntegrityTokenFetcher {
    public final Context appContext;
    public final ExecutorService executor;

    public IntegrityTokenFetcher(WrapperVPNService service) {
        this.appContext = service.getApplicationContext();
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
        new Handler(Looper.getMainLooper());
    }

    public final String fetchIntegrityToken() throws InterruptedException, ExecutionException, TimeoutException {
        IntegrityManager integrityManager = IntegrityManagerFactory.create(this.appContext);
        long[] retryDelays = {1000, 2000, 4000};
        for (int i = 0; i < 3; i++) {
            String nonce = System.currentTimeMillis() + ":" + UUID.randomUUID().toString();
            // Google Cloud project number linked to Play Integrity
            IntegrityTokenRequest request = IntegrityTokenRequest.builder().setNonce(Base64.encodeToString(nonce.getBytes(StandardCharsets.UTF_8), 11)).setCloudProjectNumber(0L).build();
            try {
                // Tasks.await cannot be used on the main thread, so callers must run this on a
                // background thread.
                return Tasks.await(integrityManager.requestIntegrityToken(request), 20L, TimeUnit.SECONDS).token();
            } catch (Exception e) {
                String message = e.getMessage();
                boolean retryable = message != null && (message.contains("-100") || message.contains("INTERNAL_ERROR"));
                if (i >= 2 || !retryable) {
                    throw e;
                }
                // The delay is picked by the attempt that failed: 1000 ms after the first, 2000 ms
                // after the second.
                long delay = retryDelays[i];
                Thread.sleep(delay);
            }
        }
        throw new IllegalStateException("Integrity token request failed after 3 retries");
    }
}
