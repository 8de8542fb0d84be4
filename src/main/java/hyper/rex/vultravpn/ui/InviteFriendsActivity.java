/*
 * Shows the user's own invite code, reward totals and the people they invited, and lets them enter
 * a code received from someone else. onCreate builds an InviteRewardManager from the default
 * server's host, ports and hex key, and wires the toolbar and four buttons to
 * InviteFriendsClickListener. It then prefills the code field from an already bound code, a deep
 * link, a cached referrer code or a fresh install referrer query, and finally calls
 * requestInviteInfo. requestInviteInfo sends one device_id request through the manager;
 * renderInviteInfo turns a reply object into the code, stats, claim button state and history rows.
 * onDestroy cancels the manager's queued retry, stops its executor and closes the referrer
 * connection.
 */
package hyper.rex.vultravpn.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.dispatch.BaseActivity;
import app.dispatch.InviteFriendsClickListener;
import app.dispatch.InviteResultCallback;
import app.prefs.InviteStore;
import app.prefs.ServerEndpoint;
import app.prefs.ServerRepository;
import app.serverlist.InviteRewardManager;

import app.callbacks.InterstitialShowListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zuri.vpn.R;

import compat.TaskRunnable;

import f0.ColorResolver;

import hyper.rex.vultravpn.util.DebugLog;
import hyper.rex.vultravpn.vpn.WrapperVPNService;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import referrer.ReferrerConnection;

/**
 * Invite hub: shows the user's invite code, reward stats and invite history, and lets the
 * user bind a code received from someone else.
 */
public class InviteFriendsActivity extends BaseActivity {

    public TextView codeText;
    public TextView successCountText;
    public TextView pendingText;
    public TextView lifetimeText;
    public TextView statusText;
    public TextView emptyHistoryText;
    public LinearLayout historyList;
    public TextInputEditText codeInput;
    public MaterialButton claimButton;
    public MaterialButton bindButton;

    /**
     * Null when no default server is stored; checkInviteServiceReady treats null the same as a
     * manager that reports not ready.
     */
    public InviteRewardManager inviteUdp;
    public InviteStore inviteStore;
    /**
     * Last code shown by renderInviteInfo; stays empty until a reply sets it, or when the reply
     * carries no code.
     */
    public String inviteCode = "";
    /**
     * Filled in onCreate from WrapperVPNService.getEffectiveDeviceId and sent as device_id by
     * requestInviteInfo.
     */
    public String deviceId = "";

    public static final int DEFAULT_STATE = 0;
    /**
     * Kept only so onDestroy can disconnect it; stays null when a bound code, a deep link or a
     * cached referrer result skips the query.
     */
    public ReferrerConnection installReferrerClient;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar uses state 0 of the shared listener class; the four buttons below use states
        // 1 to 4.
        toolbar.setNavigationOnClickListener(new InviteFriendsClickListener(this, DEFAULT_STATE));

        inviteStore = new InviteStore(this);
        deviceId = WrapperVPNService.getEffectiveDeviceId(this);

        ServerRepository serverRepo = new ServerRepository(this);
        // Without a stored default server the manager stays null, so every later request stops at
        // checkInviteServiceReady.
        ServerEndpoint creds = serverRepo.readDefaultServer();
        if (creds != null) {
            String host = (String) creds.host;
            String hexKey = (String) creds.wrapperKeyHex;
            inviteUdp = new InviteRewardManager(this);
            // Decode the hex-encoded key; an odd length yields no key
            String trimmedHex = hexKey.trim();
            byte[] keyBytes;
            if (trimmedHex.length() % 2 != 0) {
                keyBytes = null;
            } else {
                int byteCount = trimmedHex.length() / 2;
                keyBytes = new byte[byteCount];
                // Each pair of hex digits becomes one byte, e.g. "0a1f" gives {0x0A, 0x1F}; a pair
                // that is not hex makes Integer.parseInt throw NumberFormatException, which
                // nothing here catches.
                for (int index = 0; index < byteCount; index++) {
                    int offset = index * 2;
                    keyBytes[index] = (byte) Integer.parseInt(trimmedHex.substring(offset, offset + 2), 16);
                }
            }
            // configure is still called, with a null key, when the hex length was odd.
            inviteUdp.configure(creds.port, creds.portCount, host, keyBytes);
        } else {
            inviteUdp = null;
        }

        codeText = findViewById(R.id.invite_code_text);
        successCountText = findViewById(R.id.invite_stat_success);
        pendingText = findViewById(R.id.invite_stat_pending);
        lifetimeText = findViewById(R.id.invite_stat_lifetime);
        statusText = findViewById(R.id.invite_status_message);
        emptyHistoryText = findViewById(R.id.invite_history_empty);
        historyList = findViewById(R.id.invite_history_list);
        codeInput = findViewById(R.id.enter_code_input);
        claimButton = findViewById(R.id.claim_button);
        bindButton = findViewById(R.id.bind_button);
        MaterialButton copyButton = findViewById(R.id.copy_code_button);
        MaterialButton shareButton = findViewById(R.id.share_code_button);

        copyButton.setOnClickListener(new InviteFriendsClickListener(this, 1));
        shareButton.setOnClickListener(new InviteFriendsClickListener(this, 2));
        claimButton.setOnClickListener(new InviteFriendsClickListener(this, 3));
        bindButton.setOnClickListener(new InviteFriendsClickListener(this, 4));

        // A code already stored as bound takes precedence over any deep link or referrer code, and
        // locks both the input and the bind button.
        if (inviteStore.getBoundCode() != null) {
            codeInput.setText(inviteStore.getBoundCode());
            codeInput.setEnabled(false);
            bindButton.setEnabled(false);
            statusText.setText(R.string.invite_already_bound);
        } else {
            // Prefill code from a deep link carrying a ?code= parameter
            String deepLinkCode = null;
            Intent intent = getIntent();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    String code = data.getQueryParameter("code");
                    if (code != null && !code.trim().isEmpty()) {
                        // Trimmed and uppercased with Locale.ROOT so the result does not depend on
                        // the device language, e.g. ?code= ab12x gives AB12X.
                        deepLinkCode = code.trim().toUpperCase(Locale.ROOT);
                    }
                }
            }

            if (deepLinkCode != null) {
                codeInput.setText(deepLinkCode);
                // Remember the code so the install referrer is not queried later
                getSharedPreferences("invite_referrer", MODE_PRIVATE).edit()
                        .putString("referrer_code", deepLinkCode)
                        .putBoolean("referrer_read", true).apply();
            } else {
                SharedPreferences prefs = getSharedPreferences("invite_referrer", MODE_PRIVATE);
                boolean referrerRead = prefs.getBoolean("referrer_read", false);
                if (referrerRead) {
                    // Already read — pre-fill from cache
                    String cachedCode = prefs.getString("referrer_code", null);
                    if (cachedCode != null && !cachedCode.isEmpty()) {
                        codeInput.setText(cachedCode);
                    }
                } else {
                    // First time — query the install referrer
                    try {
                        // Throwable rather than Exception is caught, so a missing or failing
                        // referrer library cannot stop the screen from opening; the listener is
                        // handed the same prefs the cache is read from.
                        installReferrerClient = new ReferrerConnection(this);
                        installReferrerClient.connect(new InterstitialShowListener(this, false, prefs, 15));
                    } catch (Throwable t) {
                        DebugLog.logMessage("InstallReferrer unavailable", t);
                    }
                }
            }
        }

        // Runs on every create, whichever branch filled the input.
        requestInviteInfo();
    }

    /**
     * Shows the unavailable message and a dash in place of the code when the manager is missing or
     * not ready. Otherwise it sends request type 18 with a single device_id field. If building the
     * JSON fails, the callback is run on the main thread through TaskRunnable instead, and no
     * request is sent.
     */
    public final void requestInviteInfo() {
        if (!checkInviteServiceReady()) {
            codeText.setText("—");
            return;
        }
        statusText.setText(R.string.invite_loading);
        InviteResultCallback callback = new InviteResultCallback(this, 1);
        JSONObject request = new JSONObject();
        try {
            request.put("device_id", deviceId);
        } catch (Exception e) {
            inviteUdp.runOnMain(new TaskRunnable(callback, 29));
            return;
        }
        inviteUdp.sendRequest(18, request, callback);
    }

    /**
     * Reads code, pending_ms, lifetime_granted_ms, success_invite_count, bound_as_invitee and
     * invitees, each with a default, so missing keys show zero, a dash or the pending state
     * instead of throwing.
     */
    public final void renderInviteInfo(JSONObject data) {
        inviteCode = data.optString("code", "");
        codeText.setText(inviteCode.isEmpty() ? "—" : inviteCode);

        // Amounts arrive in milliseconds; formatDurationHours shows them in hours, and pendingMs
        // also gates the claim button, e.g. 600000 enables it while 599999 leaves it disabled.
        long pendingMs = data.optLong("pending_ms", 0L);
        long lifetimeMs = data.optLong("lifetime_granted_ms", 0L);
        int successCount = data.optInt("success_invite_count", 0);

        successCountText.setText(String.valueOf(successCount));
        pendingText.setText(formatDurationHours(pendingMs));
        lifetimeText.setText(formatDurationHours(lifetimeMs));
        // Claiming needs at least 10 minutes of pending reward
        claimButton.setEnabled(pendingMs >= 600000L);

        boolean boundAsInvitee = data.optBoolean("bound_as_invitee", false);
        if (boundAsInvitee) {
            codeInput.setEnabled(false);
            bindButton.setEnabled(false);
            statusText.setText(R.string.invite_already_bound);
        } else if (inviteStore.getBoundCode() == null) {
            statusText.setText(R.string.invite_ready);
        }

        JSONArray invitees = data.optJSONArray("invitees");
        // Old rows are removed first, so a second render replaces the history instead of appending
        // to it.
        historyList.removeAllViews();
        if (invitees == null || invitees.length() == 0) {
            emptyHistoryText.setVisibility(View.VISIBLE);
            return;
        }
        emptyHistoryText.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < invitees.length(); i++) {
            JSONObject row = invitees.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no row.
            if (row == null) continue;
            View item = inflater.inflate(R.layout.item_invite_history_row, historyList, false);
            TextView label = item.findViewById(R.id.invite_row_label);
            TextView state = item.findViewById(R.id.invite_row_state);
            TextView meta = item.findViewById(R.id.invite_row_meta);

            label.setText(row.optString("invitee_label", "—"));
            // Only premium and active have their own chip; any other value, including a missing
            // state, is shown as pending.
            String stateVal = row.optString("state", "pending");
            if ("premium".equals(stateVal)) {
                state.setText(R.string.invite_state_premium);
                state.setBackgroundResource(R.drawable.bg_invite_chip_premium);
                state.setTextColor(ColorResolver.getColor(this, R.color.accent_purple));
            } else if ("active".equals(stateVal)) {
                state.setText(R.string.invite_state_active);
                state.setBackgroundResource(R.drawable.bg_invite_chip_active);
                state.setTextColor(ColorResolver.getColor(this, R.color.green_connected));
            } else {
                state.setText(R.string.invite_state_pending);
                state.setBackgroundResource(R.drawable.bg_invite_chip_pending);
                state.setTextColor(ColorResolver.getColor(this, R.color.accent_blue));
            }

            long rewardMs = row.optLong("reward_ms_total", 0L);
            String boundAt = row.optString("bound_at", "");
            String shortDate = "—";
            if (boundAt != null && !boundAt.isEmpty()) {
                // Keeps at most the first 10 characters of bound_at, so a 16-character value is
                // cut to 10 while shorter values are shown whole.
                shortDate = boundAt.length() >= 10 ? boundAt.substring(0, 10) : boundAt;
            }
            meta.setText(getString(R.string.invite_history_meta,
                    formatDurationHours(rewardMs), shortDate));
            historyList.addView(item);
        }
    }

    /** Extracts the referrer code from the raw install referrer string. Returns null if absent/invalid. */
    public static String extractReferrerCode(String rawReferrer) {
        if (rawReferrer == null || rawReferrer.isEmpty()) return null;
        // Typical format: "utm_source=google-play&utm_medium=organic&referrer=ABC123"
        String lower = rawReferrer.toLowerCase();
        int idx = lower.indexOf("referrer=");
        if (idx >= 0) {
            // 9 is the length of "referrer=", so the value starts right after the equals sign. The
            // search runs on the lowercased copy, but the substring comes from the original
            // string. Example: "utm_source=x&referrer=ab-12cd&x=1" gives "ab-12cd", which
            // sanitizes to AB12CD.
            String value = rawReferrer.substring(idx + 9);
            int amp = value.indexOf('&');
            if (amp >= 0) value = value.substring(0, amp);
            return sanitizeReferrerCode(value);
        }
        // If no utm_ prefix at all, treat whole string as the code directly
        if (!lower.contains("utm_")) {
            return sanitizeReferrerCode(rawReferrer);
        }
        // A string that has utm_ keys but no referrer= key yields no code.
        return null;
    }

    public static String sanitizeReferrerCode(String raw) {
        if (raw == null) return null;
        // Every character outside A-Z, a-z and 0-9 is dropped before the length check, e.g. "
        // ab-12 " gives AB12, "ab" gives null, and "xutm99" gives null because it contains utm.
        String code = raw.trim().replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // Must be 4–16 uppercase alphanumeric chars and not UTM metadata
        if (code.length() < 4 || code.length() > 16) return null;
        if (code.toLowerCase().contains("utm")) return null;
        return code;
    }

    /**
     * Besides returning false, it shows the unavailable message in the status line and as a toast,
     * so callers only need to return.
     */
    public final boolean checkInviteServiceReady() {
        if (inviteUdp == null || !inviteUdp.ready) {
            statusText.setText(R.string.invite_udp_unavailable);
            Toast.makeText(this, R.string.invite_udp_unavailable, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Zero or negative gives "0"; 10 hours or more is printed with no decimals, anything less with
     * one. For example, 5,400,000 ms gives "1.5" and 36,000,000 ms gives "10". String.format uses
     * the default locale, so the decimal separator can be a comma.
     */
    public static String formatDurationHours(long durationMs) {
        if (durationMs <= 0L) return "0";
        double hours = durationMs / 3_600_000.0;
        if (hours >= 10.0) {
            return String.format("%.0f", hours);
        }
        return String.format("%.1f", hours);
    }

    @Override
    public final void onDestroy() {
        InviteRewardManager client = inviteUdp;
        if (client != null) {
            // Removes the queued retry first, so it does not run after the activity is destroyed.
            client.mainHandler.removeCallbacks(client.retryAction);
            ExecutorService executor = client.executor;
            if (executor != null && !executor.isShutdown()) {
                // shutdownNow also tries to interrupt a request that is already running.
                client.executor.shutdownNow();
            }
            inviteUdp = null;
        }
        if (installReferrerClient != null) {
            // Disconnect failures are swallowed so they cannot keep super.onDestroy from running.
            try { installReferrerClient.disconnect(); } catch (Throwable ignored) {}
            installReferrerClient = null;
        }
        super.onDestroy();
    }

}
