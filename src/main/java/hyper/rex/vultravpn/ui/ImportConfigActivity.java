/*
 * Lets the user import an encrypted VPN profile, refresh the stored server list, view and copy the
 * device id, and request or track a paid subscription. Profiles come from the document picker or a
 * VIEW/SEND intent and are read with a size cap into pendingImportContent. applyImportedConfig
 * then decrypts them, builds WireGuard interface text, checks the device binding and writes the
 * results to the "vultra_imported_config" and premium preferences. refreshConfigStatus reads those
 * stores back to color the status and expiry lines, and runs after each import, approval,
 * revocation and resume. Subscription requests go through a SubscriptionManager configured from
 * the default server entry, with request state kept in "subscription_prefs". The public static
 * methods are entry points that other classes' listeners and callbacks use to reach the private
 * members.
 */
package hyper.rex.vultravpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.vpn.WrapperVPNService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import app.ads.AdController;
import app.ads.AdMobManager;
import checks.ActivityChecks;
import f0.ColorResolver;
import compat.VpnBuilderCompat;
import app.config.ImportedConfig;
import app.config.VpnConfigStore;
import app.coroutines.CoroutineSupport;
import app.crypto.AeadCipher;
import app.dispatch.BaseActivity;
import app.json.JsonFields;
import app.keycodec.KeyFormatException;
import app.keycodec.WgKeyCodec;
import app.notice.WireGuardKeyPair;
import app.prefs.AdConfigStore;
import app.prefs.AppConfig;
import app.prefs.ErrorListener;
import app.prefs.PremiumStore;
import app.prefs.ServerEndpoint;
import app.prefs.ServerRepository;
import app.serverlist.SendFailure;
import app.serverlist.SubscriptionManager;
import app.serverlist.SubscriptionTask;
import app.util.Strings;
import app.vpn.ui.ThemeCompat;

/**
 * Imports a {@code .vultra} file (encrypted, passphrase 12345678) and stores WG config for VPN.
 */
public class ImportConfigActivity extends BaseActivity {

    private static final String KEY_SUBSCRIPTION_STATUS = "subscription_status";
    private static final String KEY_SUBSCRIPTION_PAYER_NAME = "subscription_payer_name";
    private static final String KEY_SUBSCRIPTION_REJECT_REASON = "subscription_reject_reason";
    private static final String PREFS_SUBSCRIPTION = "subscription_prefs";
    /**
     * Size cap that readUtf8StreamLimited applies to a profile file: 512 × 1024 = 524288 bytes. A
     * larger file is rejected before any decoding or decryption.
     */
    private static final int MAX_IMPORT_FILE_BYTES = 512 * 1024;

    /**
     * Carries the text of a picked or shared profile from the read step to applyImportedConfig.
     * After its own null check, applyImportedConfig sets this back to null on every exit path.
     */
    private String pendingImportContent = null;
    private EditText subscriptionPayerName;
    private RadioGroup subscriptionPeriodGroup;
    private Button subscriptionRequestButton;
    private Button subscriptionRefreshButton;
    private TextView subscriptionStatusText;
    /**
     * Assigned in setupSubscriptionRequestUi. Until then every writer checks it for null and skips
     * the subscription status update.
     */
    private SharedPreferences subscriptionPrefs;
    /**
     * Stays null when no default server entry exists. In that case the request and refresh actions
     * only show a failure toast.
     */
    private SubscriptionManager subscriptionManager;

    /**
     * Both launchers are registered during construction because the Activity Result API requires
     * registration before the activity starts. A cancelled pick delivers a null uri, which both
     * handlers ignore.
     */
    private final ActivityResultLauncher<String[]> openDocument = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> importConfigFromUri(this, uri));

    private final ActivityResultLauncher<String[]> openJsonDocument = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> updateServerListFromUri(this, uri));

    // The picker results, also called by UriResultCallback.
    public static void importConfigFromUri(ImportConfigActivity activity, Uri uri) {
        activity.importPickedConfig(uri);
    }

    public static void updateServerListFromUri(ImportConfigActivity activity, Uri uri) {
        activity.importPickedServerList(uri);
    }

    /**
     * Reads the picked file as UTF-8 text, capped at MAX_IMPORT_FILE_BYTES. It only passes the
     * text on to decryption when the trimmed text starts with the VULTRA1 marker.
     */
    private void importPickedConfig(Uri uri) {
        if (uri != null) {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is == null) {
                    // A provider that returns no stream gets the same toast as a failed
                    // decryption.
                    Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
                    return;
                }
                pendingImportContent = readUtf8StreamLimited(is, MAX_IMPORT_FILE_BYTES);
            } catch (IOException e) {
                // Any IOException lands here, so the "too large" message covers both the size
                // limit thrown by readUtf8StreamLimited and ordinary read failures.
                Toast.makeText(this, R.string.import_config_file_too_large, Toast.LENGTH_SHORT).show();
                return;
            } catch (Exception e) {
                Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
                return;
            }
            // This is a loose prefix test; applyImportedConfig later requires the marker to stand
            // alone on the first line.
            if (pendingImportContent != null && pendingImportContent.trim().startsWith("VULTRA1")) {
                applyImportedConfig();
            } else {
                Toast.makeText(this, R.string.import_config_not_vultra_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the whole picked file, with no size cap, and hands it to
     * ServerRepository.importConfigJson. Its boolean result picks the success or failure toast,
     * and any exception also counts as a failure.
     */
    private void importPickedServerList(Uri uri) {
        if (uri != null) {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is != null) {
                    byte[] buf = new byte[65536];
                    int n = is.read(buf);
                    // Read on to the end: one read() returns only part of a larger list.
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    for (; n > 0; n = is.read(buf)) all.write(buf, 0, n);
                    buf = all.toByteArray();
                    n = buf.length;
                    // An empty file yields "", and importConfigJson decides whether that is
                    // acceptable.
                    String json = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
                    ServerRepository repo = new ServerRepository(this);
                    if (repo.importConfigJson(json)) {
                        Toast.makeText(this, R.string.update_server_list_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.update_server_list_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.update_server_list_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.update_server_list_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: setupSubscriptionRequestUi must run before handleExternalOpenIntent.
        // An import started from the launch intent writes to subscriptionPrefs and the status
        // views, and would silently skip those updates if they were still null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_config);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        AdView bannerAd = (AdView) findViewById(R.id.ad_view_import);
        AdController.instance.loadBanner(this, bannerAd);
        findViewById(R.id.importConfigButton).setOnClickListener(v ->
                openDocument.launch(new String[]{"*/*"})
        );
        setupDeviceIdDisplay();
        findViewById(R.id.updateServerListButton).setOnClickListener(v ->
                openJsonDocument.launch(new String[]{"application/json", "text/plain", "*/*"})
        );
        setupSubscriptionRequestUi();
        refreshConfigStatus();
        // Only on first creation, so recreating the activity (for example on rotation) does not
        // import the same launch intent a second time.
        if (savedInstanceState == null) {
            handleExternalOpenIntent(getIntent());
        }
    }

    /** Open .vultra via a file manager or ACTION_VIEW share targeting this activity. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns this one rather than the one
        // that first launched the activity.
        setIntent(intent);
        handleExternalOpenIntent(intent);
    }

    @SuppressWarnings("deprecation")
    private static Uri getSendStreamUri(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return (Uri) VpnBuilderCompat.getParcelableStream(intent);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Only VIEW and SEND actions are handled: VIEW carries the file in the intent data, SEND in
     * EXTRA_STREAM. Any other action, or a missing uri, returns without feedback. The read limits
     * and toasts match importPickedConfig.
     */
    private void handleExternalOpenIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        boolean view = Intent.ACTION_VIEW.equals(action);
        boolean send = Intent.ACTION_SEND.equals(action);
        if (!view && !send) return;
        Uri uri = view ? intent.getData() : getSendStreamUri(intent);
        if (uri == null) return;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) {
                Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
                return;
            }
            String text = readUtf8StreamLimited(is, MAX_IMPORT_FILE_BYTES);
            if (text != null && text.trim().startsWith("VULTRA1")) {
                pendingImportContent = text;
                applyImportedConfig();
            } else {
                Toast.makeText(this, R.string.import_config_not_vultra_file, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.import_config_file_too_large, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects a first line that is exactly VULTRA1 after trimming, followed by Base64 of salt(16)
     * ‖ IV(12) ‖ ciphertext ‖ GCM tag(16). Any decoding, key, decryption or JSON failure ends in
     * the bad-passphrase toast with nothing stored. On success, the WireGuard text, config id,
     * binding, expiry and inner JSON are saved, and the status views are refreshed.
     */
    private void applyImportedConfig() {
        if (pendingImportContent == null) return;
        ImportedConfig imported = null;
        // The limit of 2 keeps everything after the first newline together as the payload. With
        // "\r\n" endings, trim() strips the "\r" from the marker and the whitespace removal below
        // strips it from the payload.
        String[] lines = pendingImportContent.split("\n", 2);
        if (lines.length < 2 || !"VULTRA1".equals(lines[0].trim())) {
            pendingImportContent = null;
            Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Removing all whitespace lets line-wrapped Base64 decode. Malformed Base64 throws
            // IllegalArgumentException, which the outer catch turns into the failure path.
            byte[] rawData = Base64.decode(lines[1].replaceAll("\\s", ""), Base64.NO_WRAP);
            // 16 + 12 + 16 = 44 bytes is the smallest payload: salt, IV and tag with an empty
            // ciphertext.
            if (rawData == null || rawData.length < 16 + 12 + 16) {
                pendingImportContent = null;
                Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
                return;
            }
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            System.arraycopy(rawData, 0, salt, 0, 16);
            System.arraycopy(rawData, 16, iv, 0, 12);
            // For a 100-byte payload, the salt is bytes 0–15, the IV 16–27, the ciphertext 28–83
            // (100 − 44 = 56 bytes) and the tag 84–99.
            byte[] ciphertext = new byte[rawData.length - 44];
            byte[] tag = new byte[16];
            System.arraycopy(rawData, 28, ciphertext, 0, ciphertext.length);
            System.arraycopy(rawData, rawData.length - 16, tag, 0, 16);
            byte[] key = null;
            try {
                // Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 100000 iterations, using
                // the fixed passphrase and the file's salt. The same file therefore always
                // produces the same key.
                PBEKeySpec spec = new PBEKeySpec("12345678".toCharArray(), salt, 100000, 256);
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                key = factory.generateSecret(spec).getEncoded();
            } catch (Exception ignored) {
            }
            if (key == null) {
                Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
                pendingImportContent = null;
                return;
            }
            byte[] decrypted = null;
            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
                // Java's AES/GCM decryption expects the 128-bit tag appended after the ciphertext,
                // so the two pieces are joined again in that order.
                byte[] encrypted = new byte[ciphertext.length + tag.length];
                System.arraycopy(ciphertext, 0, encrypted, 0, ciphertext.length);
                System.arraycopy(tag, 0, encrypted, ciphertext.length, tag.length);
                // doFinal throws when the key is wrong or any byte was altered, because the tag
                // check fails; decrypted then stays null.
                decrypted = cipher.doFinal(encrypted);
            } catch (Exception ignored) {
            }
            if (decrypted == null) {
                Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
                pendingImportContent = null;
                return;
            }
            String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);
            try {
                JSONObject json = new JSONObject(decryptedStr);
                imported = new ImportedConfig();
                // Accepts either "config_id" or "configId"; the second is only read when the first
                // gives an empty string.
                String cfgId = JsonFields.readString("config_id", json);
                if (cfgId.isEmpty()) {
                    cfgId = JsonFields.readString("configId", json);
                }
                imported.c = cfgId;
                String privateKeyBase64 = json.optString("wg_private_key", "").trim();
                String address = json.optString("wg_address", "").trim();
                // A valid private key determines the address; wg_address is only a fallback
                if (privateKeyBase64.isEmpty()) {
                    if (address.isEmpty()) {
                        address = "10.10.0.2/32";
                    }
                } else {
                    try {
                        address = AeadCipher.toAddress(new WireGuardKeyPair(WgKeyCodec.decode(privateKeyBase64)));
                    } catch (KeyFormatException e) {
                        if (address.isEmpty()) {
                            address = "10.10.0.2/32";
                        }
                    }
                }
                String publicKey = json.optString("wg_peer_public_key", "");
                // A missing peer key becomes an empty PublicKey line. A missing endpoint or DNS
                // falls back to the literals given here.
                String endpoint = json.optString("wg_peer_endpoint", "127.0.0.1:51821");
                String dns = json.optString("dns", "8.8.8.8");
                String importBoundDevice = json.optString("bound_device_id", "").trim();
                // An empty value or the literal text "null" (any case) means the profile is not
                // bound to a device.
                if (importBoundDevice.isEmpty() || "null".equalsIgnoreCase(importBoundDevice)) {
                    importBoundDevice = null;
                }
                imported.d = importBoundDevice;
                // An unbound profile is recorded as shared; this becomes
                // shared_imported_subscription when saved.
                imported.a = (importBoundDevice == null);
                String expiry = json.optString("expiry_date", "").trim();
                imported.f = (expiry.isEmpty() || "null".equalsIgnoreCase(expiry)) ? null : expiry;
                StringBuilder wg = new StringBuilder();
                wg.append("[Interface]\n");
                wg.append("PrivateKey = ").append(privateKeyBase64).append("\n");
                wg.append("Address = ").append(address).append("\n");
                wg.append("DNS = ").append(dns).append("\n");
                wg.append("[Peer]\n");
                wg.append("PublicKey = ").append(publicKey).append("\n");
                wg.append("Endpoint = ").append(endpoint).append("\n");
                wg.append("AllowedIPs = 0.0.0.0/0\n");
                wg.append("PersistentKeepalive = 20\n");
                imported.b = wg.toString();
                // The full decrypted JSON is kept as well, so server and ad settings can be loaded
                // from it below and saved as imported_inner_json.
                imported.e = decryptedStr;
            } catch (Exception ignored) {
                imported = null;
            }
        } catch (Exception e) {
            imported = null;
        }
        pendingImportContent = null;
        if (imported == null) {
            Toast.makeText(this, R.string.import_config_bad_passphrase, Toast.LENGTH_SHORT).show();
            return;
        }
        // A profile bound to a different device id is refused after decryption, and nothing is
        // saved.
        String currentDeviceId = WrapperVPNService.getEffectiveDeviceId(this);
        if (imported.d != null && !((String) imported.d).isEmpty()) {
            if (!((String) imported.d).equals(currentDeviceId)) {
                Toast.makeText(this, R.string.import_config_bound_other, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Server list and ad settings embedded in the profile are applied on a best-effort basis.
        // An exception here is swallowed, so the import still completes.
        if (imported.e != null && !((String) imported.e).isEmpty()) {
            try {
                ServerRepository repository = new ServerRepository(this);
                repository.importConfigJson((String) imported.e);
                AdConfigStore.load((String) imported.e);
            } catch (Exception ignored) {
            }
        }
        // bound_device_id is saved as the current device id even for an unbound profile;
        // shared_imported_subscription records whether it was unbound.
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences("vultra_imported_config", MODE_PRIVATE).edit()
                .putString("wg_config", (String) imported.b)
                .putString("config_id", (String) imported.c)
                .putString("bound_device_id", currentDeviceId)
                .putString("expiry_date", (imported.f != null ? (String) imported.f : ""))
                .putBoolean("shared_imported_subscription", imported.a);
        String innerJson = (String) imported.e;
        if (innerJson != null && !innerJson.trim().isEmpty()) {
            editor.putString("imported_inner_json", innerJson);
        } else {
            editor.remove("imported_inner_json");
        }
        // commit writes synchronously, so the values are on disk before PremiumStore and
        // refreshConfigStatus run.
        editor.commit();
        PremiumStore premiumStore = new PremiumStore(this);
        premiumStore.setPremium((String) imported.c, (String) imported.f);
        Toast.makeText(this, R.string.import_config_success, Toast.LENGTH_SHORT).show();
        refreshConfigStatus();
        // A successful import resets the request state to "ready" and drops any rejection reason.
        if (subscriptionPrefs != null) {
            subscriptionPrefs.edit()
                    .putString(KEY_SUBSCRIPTION_STATUS, "ready")
                    .remove(KEY_SUBSCRIPTION_REJECT_REASON)
                    .apply();
        }
        updateSubscriptionStatusUI();
    }

    /**
     * Two sources feed the status lines. A stored WireGuard config uses
     * VpnConfigStore.getSubscriptionStatus: 0 is normal (green), 1 is expired (red) and anything
     * else is incorrect (gray). Without a config, the premium preferences decide between premium,
     * expired and "no config".
     */
    private void refreshConfigStatus() {
        TextView statusText = findViewById(R.id.config_status_text);
        TextView expiryText = findViewById(R.id.config_expiry_text);
        VpnConfigStore configStore = new VpnConfigStore(this);
        // Without the status view nothing is drawn. The expiry view is optional and null-checked
        // separately.
        if (statusText == null) return;
        int green = ColorResolver.resolve(this, R.color.green_connected);
        int gray = ColorResolver.resolve(this, R.color.text_secondary);
        int red = ColorResolver.resolve(this, R.color.accent_red);
        int whiteText = ColorResolver.resolve(this, R.color.text_primary);
        String currentDeviceId = WrapperVPNService.getEffectiveDeviceId(this);
        String statusLabel = getString(R.string.config_status_label);
        if (configStore.hasWgConfig()) {
            int subStatus = configStore.getSubscriptionStatus(currentDeviceId);
            if (subStatus == 0) {
                setLabelValueColored(statusText, statusLabel, getString(R.string.config_status_value_normal), whiteText, green);
            } else if (subStatus == 1) {
                setLabelValueColored(statusText, statusLabel, getString(R.string.config_status_value_expired), whiteText, red);
            } else {
                setLabelValueColored(statusText, statusLabel, getString(R.string.config_status_value_incorrect), whiteText, gray);
            }
            statusText.setVisibility(View.VISIBLE);
            ImportedConfig imported = configStore.readImportedConfig();
            if (expiryText != null) {
                if (imported != null && imported.f != null && !((String) imported.f).isEmpty()) {
                    bindExpiryLine(expiryText, (String) imported.f, subStatus, green, gray, red, whiteText);
                    expiryText.setVisibility(View.VISIBLE);
                } else {
                    String dash = getString(R.string.config_expiry_dash);
                    // The dash shown for a missing expiry takes the same color as the status
                    // value.
                    int expDash = subStatus == 0 ? green : (subStatus == 1 ? red : gray);
                    setLabelValueColored(expiryText, getString(R.string.config_expiry_label), dash, whiteText, expDash);
                    expiryText.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        SharedPreferences subPrefs = getApplicationContext().getSharedPreferences("vultra_premium", MODE_PRIVATE);
        boolean premium = subPrefs.getBoolean("premium_device", false);
        String storedExpiry = null;
        if (premium) {
            storedExpiry = subPrefs.getString("expiry_date", null);
            // An expired premium entry is cleared here, and the screen then falls through to the
            // "no config" display.
            if (storedExpiry != null && !storedExpiry.isEmpty() && VpnConfigStore.isExpired(storedExpiry)) {
                subPrefs.edit().putBoolean("premium_device", false).remove("config_id").remove("expiry_date").apply();
                premium = false;
            }
        }
        if (premium) {
            if (storedExpiry == null || storedExpiry.isEmpty()) {
                storedExpiry = subPrefs.getString("expiry_date", null);
            }
            boolean premiumExpired = storedExpiry != null && !storedExpiry.isEmpty() && VpnConfigStore.isExpired(storedExpiry);
            if (premiumExpired) {
                setLabelValueColored(statusText, statusLabel, getString(R.string.config_status_value_expired), whiteText, red);
            } else {
                setLabelValueColored(statusText, statusLabel, getString(R.string.config_status_value_premium), whiteText, green);
            }
            statusText.setVisibility(View.VISIBLE);
            if (expiryText != null) {
                if (storedExpiry != null && !storedExpiry.isEmpty()) {
                    bindExpiryLine(expiryText, storedExpiry, premiumExpired ? 1 : 0, green, gray, red, whiteText);
                    expiryText.setVisibility(View.VISIBLE);
                } else {
                    setLabelValueColored(expiryText, getString(R.string.config_expiry_label), getString(R.string.config_expiry_dash), whiteText, green);
                    expiryText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Neither an imported config nor an active premium entry: the expiry line is hidden.
            statusText.setText(R.string.config_no_config);
            statusText.setTextColor(gray);
            statusText.setVisibility(View.VISIBLE);
            if (expiryText != null) expiryText.setVisibility(View.GONE);
        }
    }

    /** @param subStatusForValue 0=normal, 1=expired, 2=incorrect/other — same rules as {@link VpnConfigStore#getSubscriptionStatus}. */
    private void bindExpiryLine(TextView expiryText, String expiry, int subStatusForValue,
                                int colorNormal, int colorGray, int colorRed, int colorWhite) {
        // Appends a relative hint to a yyyy-MM-dd expiry. For example, "expiry + N days left",
        // "expires today" or "N days overdue". The value turns red when the status is expired or
        // 0–3 days remain.
        String label = getString(R.string.config_expiry_label);
        Integer days = null;
        if (expiry != null && !expiry.trim().isEmpty()) {
            try {
                String trimmed = expiry.trim();
                String[] parts = trimmed.split("-");
                if (parts.length == 3) {
                    int year = Integer.parseInt(parts[0]);
                    int month = Integer.parseInt(parts[1]);
                    int day = Integer.parseInt(parts[2]);
                    Calendar nowCal = Calendar.getInstance();
                    nowCal.set(Calendar.HOUR_OF_DAY, 0);
                    nowCal.set(Calendar.MINUTE, 0);
                    nowCal.set(Calendar.SECOND, 0);
                    nowCal.set(Calendar.MILLISECOND, 0);
                    Calendar expiryCal = Calendar.getInstance();
                    // Calendar months start at 0, so the parsed month is reduced by one. Both
                    // calendars are set to midnight so the difference counts whole days.
                    expiryCal.set(year, month - 1, day, 0, 0, 0);
                    expiryCal.set(Calendar.MILLISECOND, 0);
                    // A 23-hour difference across a clock change gives 23/24 ≈ 0.958, which rounds
                    // to 1 day.
                    long diffMs = expiryCal.getTimeInMillis() - nowCal.getTimeInMillis();
                    // Rounded, so a daylight-saving change between the dates does not lose a day.
                    days = (int) Math.round(diffMs / (24.0 * 60 * 60 * 1000));
                }
            } catch (Exception ignored) {
                // Non-numeric parts leave days null. Text that does not split into exactly three
                // parts also leaves it null.
                days = null;
            }
        }

        // When days is null, the expiry text is shown as stored, with no hint.
        String valueOut = expiry;
        if (days != null) {
            if (days > 0) {
                String rel = getResources().getQuantityString(R.plurals.config_days_left, days, days);
                valueOut = getString(R.string.config_expiry_value_with_hint, expiry, rel);
            } else if (days == 0) {
                valueOut = getString(R.string.config_expiry_value_with_hint, expiry, getString(R.string.config_expires_today_short));
            } else {
                int overdue = -days;
                String rel = getResources().getQuantityString(R.plurals.config_days_overdue, overdue, overdue);
                valueOut = getString(R.string.config_expiry_value_with_hint, expiry, rel);
            }
        }

        // For example, 2 days left with status 0 is red, while 10 days left is green. A negative
        // count is not "soon", so an overdue date with status 0 stays green.
        boolean expiringSoon = days != null && days <= 3 && days >= 0;
        int expValColor;
        if (subStatusForValue == 1 || expiringSoon) {
            expValColor = colorRed;
        } else if (subStatusForValue == 0) {
            expValColor = colorNormal;
        } else {
            expValColor = colorGray;
        }

        setLabelValueColored(expiryText, label, valueOut, colorWhite, expValColor);
    }

    /** Adds ~1/3/12 months on top of the existing VPN expiry when a config is already imported. */
    private String calculateRequestedExpiry() {
        // Builds the expiry date sent with a request. It starts from the current expiry when a
        // config exists and its status is normal, otherwise from today, then adds the selected
        // period. It returns null when the period group is missing.
        if (subscriptionPeriodGroup == null) return null;
        int id = subscriptionPeriodGroup.getCheckedRadioButtonId();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        VpnConfigStore store = new VpnConfigStore(this);
        String currentDeviceId = WrapperVPNService.getEffectiveDeviceId(this);
        String existingExpiry = null;
        if (store.hasWgConfig() && store.getSubscriptionStatus(currentDeviceId) == 0) {
            ImportedConfig imported = store.readImportedConfig();
            if (imported != null && imported.f != null && !((String) imported.f).isEmpty()) {
                existingExpiry = (String) imported.f;
            }
        }
        if (existingExpiry != null) {
            try {
                // If parsing fails, the calendar keeps today's date.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
                cal.setTime(sdf.parse(existingExpiry));
            } catch (Exception e) {
                Log.w("ImportConfig", "Failed to parse existing expiry date, using today");
            }
        }
        // No selection (id −1) or the one-month button both add one month. Calendar.add clamps to
        // the last valid day, so the 31st plus one month lands on the last day of a shorter month.
        if (id == R.id.subscriptionPeriodThreeMonths) {
            cal.add(java.util.Calendar.MONTH, 3);
        } else if (id == R.id.subscriptionPeriodOneYear) {
            cal.add(java.util.Calendar.YEAR, 1);
        } else {
            cal.add(java.util.Calendar.MONTH, 1);
        }
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        return sdf.format(cal.getTime());
    }

    /**
     * The label color covers the label and the separator, and the value color covers the rest.
     * With a 6-character label and a 1-character gap, indices 0–6 get the label color and the
     * value starts at index 7.
     */
    private void setLabelValueColored(TextView tv, String label, String value, int labelColor, int valueColor) {
        String sep = getString(R.string.config_label_value_gap);
        String line = Strings.concat(label, sep, value);
        SpannableString span = new SpannableString(line);
        int labelLen = label.length();
        int valueStart = labelLen + sep.length();
        span.setSpan(new ForegroundColorSpan(labelColor), 0, valueStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(valueColor), valueStart, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(span);
    }

    private void setupDeviceIdDisplay() {
        TextView deviceIdText = (TextView) findViewById(R.id.importDeviceIdText);
        final String realId = WrapperVPNService.getEffectiveDeviceId(this);
        if (deviceIdText != null) {
            deviceIdText.setText(realId);
        }

        // A one-element array gives the click lambda a flag it can change. The id starts visible,
        // so the button first offers "hide".
        final boolean[] revealed = new boolean[]{true};
        TextView revealButton = (TextView) findViewById(R.id.importDeviceIdRevealButton);
        if (revealButton != null) {
            revealButton.setText(R.string.device_id_hide);
            revealButton.setOnClickListener(v -> {
                revealed[0] = !revealed[0];
                if (deviceIdText != null) {
                    deviceIdText.setText(revealed[0] ? realId : maskId(realId));
                }
                revealButton.setText(revealed[0] ? R.string.device_id_hide : R.string.device_id_reveal);
            });
        }

        findViewById(R.id.importDeviceIdCopyButton).setOnClickListener(v -> copyDeviceId(this, realId, v));
    }

    // Also called by IndexedClickListener.
    public static void copyDeviceId(ImportConfigActivity activity, String realId, View view) {
        activity.copyId(realId);
    }

    private void copyId(String realId) {
        // An empty id shows a toast and leaves the clipboard unchanged.
        if (realId.isEmpty()) {
            Toast.makeText(this, R.string.device_id_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Android ID", realId));
            Toast.makeText(this, R.string.device_id_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ids of 4 characters or fewer are fully masked, and null gives "". Longer ids keep 2
     * characters at each end: a 16-character id becomes 2 characters, 12 bullets and 2 characters.
     */
    private static String maskId(String id) {
        if (id == null || id.length() <= 4) return id != null ? id.replaceAll(".", "•") : "";
        String mask = new String(new char[id.length() - 4]).replace("\0", "•");
        return id.substring(0, 2) + mask + id.substring(id.length() - 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the stored premium expiry has passed, the premium flag, config id and expiry are
        // removed, and the whole imported config store is cleared. The status line then shows no
        // config.
        SharedPreferences premiumPrefs = getApplicationContext().getSharedPreferences("vultra_premium", MODE_PRIVATE);
        if (premiumPrefs.getBoolean("premium_device", false)) {
            String expiry = premiumPrefs.getString("expiry_date", null);
            if (expiry != null && !expiry.isEmpty() && VpnConfigStore.isExpired(expiry)) {
                premiumPrefs.edit().putBoolean("premium_device", false).remove("config_id").remove("expiry_date").apply();
                getApplicationContext().getSharedPreferences("vultra_imported_config", MODE_PRIVATE).edit().clear().apply();
            }
        }
        refreshConfigStatus();
        AdView bannerAd = (AdView) findViewById(R.id.ad_view_import);
        // The banner is shown only when ads are allowed for this activity and the ad config
        // enables banners. An ad config that has not been loaded yet is replaced by a new
        // AppConfig with its default values.
        if (ActivityChecks.shouldShowAds(this)) {
            AppConfig cfg = AdConfigStore.current;
            if (cfg == null) {
                cfg = new AppConfig();
            }
            if (cfg.enabled && cfg.showBanners) {
                AdController.instance.showBanner(this, bannerAd);
                return;
            }
        }
        // In every other case both the banner and its host view are hidden, so no empty ad space
        // remains.
        if (bannerAd != null) {
            bannerAd.setVisibility(View.GONE);
        }
        View adHost = findViewById(R.id.ad_view_import_host);
        if (adHost != null) {
            adHost.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Scheduled reloads are cancelled before pausing so the banner does not reload while the
        // screen is not visible.
        AdView bannerAd = (AdView) findViewById(R.id.ad_view_import);
        if (bannerAd != null) {
            AdMobManager.cancelScheduledReloads(bannerAd);
            bannerAd.pause();
        }
        
        // Save payer name while leaving screen
        if (subscriptionPrefs != null) {
            String payerName = subscriptionPayerName != null ? subscriptionPayerName.getText().toString().trim() : "";
            subscriptionPrefs.edit().putString(KEY_SUBSCRIPTION_PAYER_NAME, payerName).apply();
        }
        
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes every child of the ad container except AdView instances, then detaches the
        // banner from AdMobManager's shared state before destroying it.
        AdView bannerAd = (AdView) findViewById(R.id.ad_view_import);
        ViewGroup container = AdController.getAdContainer(bannerAd);
        if (container != null) {
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (!(container.getChildAt(i) instanceof AdView)) {
                    container.removeViewAt(i);
                }
            }
        }
        if (bannerAd != null) {
            AdMobManager.cancelScheduledReloads(bannerAd);
            // The static pending fields are cleared only when they refer to this banner, so they
            // do not keep pointing at this banner and its activity after destruction.
            if (bannerAd == AdMobManager.pendingAdView) {
                AdMobManager.pendingAdView = null;
                AdMobManager.pendingActivity = null;
            }
            AdMobManager.adStates.remove(bannerAd);
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    private void setupSubscriptionRequestUi() {
        subscriptionPayerName = (EditText) findViewById(R.id.subscriptionPayerName);
        subscriptionPeriodGroup = (RadioGroup) findViewById(R.id.subscriptionPeriodGroup);
        subscriptionRequestButton = (Button) findViewById(R.id.subscriptionRequestButton);
        subscriptionRefreshButton = (Button) findViewById(R.id.subscriptionRefreshButton);
        subscriptionStatusText = (TextView) findViewById(R.id.subscriptionStatusText);

        // Request state values are "ready" (the default), "pending", "approved" and "rejected".
        // The reason key is only meaningful for "rejected".
        subscriptionPrefs = getSharedPreferences(PREFS_SUBSCRIPTION, MODE_PRIVATE);
        
        if (subscriptionPayerName != null) {
            subscriptionPayerName.setText(subscriptionPrefs.getString(KEY_SUBSCRIPTION_PAYER_NAME, ""));
        }

        // "approved" is reset to "ready" each time the screen is created. The approved text
        // therefore lasts only until the activity is recreated.
        if ("approved".equals(subscriptionPrefs.getString(KEY_SUBSCRIPTION_STATUS, "ready"))) {
            subscriptionPrefs.edit()
                    .putString(KEY_SUBSCRIPTION_STATUS, "ready")
                    .remove(KEY_SUBSCRIPTION_REJECT_REASON)
                    .apply();
        }
        
        if (subscriptionRequestButton != null) {
            subscriptionRequestButton.setOnClickListener(v -> confirmSendSubscriptionRequest());
        }
        if (subscriptionRefreshButton != null) {
            subscriptionRefreshButton.setOnClickListener(v -> refreshSubscriptionStatus());
        }
        updateSubscriptionStatusUI();
        // The manager is configured last. The buttons already have listeners, and those listeners
        // handle a still-null manager with a failure toast.
        configureSubscriptionManager();
    }

    private void configureSubscriptionManager() {
        ServerRepository repository = new ServerRepository(this);
        // Without a default server entry, subscriptionManager is not created and both subscription
        // actions fail with a toast.
        ServerEndpoint entry = repository.readDefaultServer();
        if (entry == null) {
            Log.w("ImportConfig", "No serverlist_server config found");
            return;
        }
        if (subscriptionManager == null) {
            subscriptionManager = new SubscriptionManager(this);
        }
        // The server's key arrives as hex and is converted to bytes with MainActivity.hexToBytes
        // before being passed to the manager.
        subscriptionManager.configure(entry.port, entry.portCount, (String) entry.host, MainActivity.hexToBytes((String) entry.wrapperKeyHex));
    }

    private void refreshSubscriptionStatus() {
        if (subscriptionManager == null) {
            Toast.makeText(this, R.string.subscription_request_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String deviceId = WrapperVPNService.getEffectiveDeviceId(this);
        // The manager receives the device id and a VpnConfigStore built around this activity;
        // results come back through the static callbacks below.
        subscriptionManager.checkSubscription(deviceId, new VpnConfigStore((Object) this));
    }

    /**
     * Checks that a manager exists, that no request is pending and that a payer name is filled in.
     * Only then does it show a yes/no dialog naming the selected period; "yes" calls
     * sendSubscriptionRequest.
     */
    private void confirmSendSubscriptionRequest() {
        if (subscriptionManager == null) {
            Toast.makeText(this, R.string.subscription_request_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (subscriptionPrefs != null && "pending".equals(subscriptionPrefs.getString(KEY_SUBSCRIPTION_STATUS, "ready"))) {
            Toast.makeText(this, R.string.subscription_request_already_pending, Toast.LENGTH_SHORT).show();
            return;
        }
        String payerName = subscriptionPayerName != null ? subscriptionPayerName.getText().toString().trim() : "";
        if (payerName.isEmpty()) {
            if (subscriptionPayerName != null) {
                // The error text is shown on the field itself, and no dialog opens.
                subscriptionPayerName.setError(getString(R.string.subscription_request_payer_name));
            }
            return;
        }
        String periodInfo = getSelectedSubscriptionPeriodLabel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.subscription_payment_dialog_title);
        builder.setMessage(getString(R.string.subscription_payment_dialog_message, periodInfo));
        builder.setPositiveButton(R.string.subscription_payment_dialog_yes, (dialog, which) -> sendSubscriptionRequest());
        builder.setNegativeButton(R.string.subscription_payment_dialog_no, null);
        ThemeCompat.showDialog(builder);
    }

    private String getSelectedSubscriptionPeriodLabel() {
        if (subscriptionPeriodGroup == null) {
            return getString(R.string.subscription_request_period_1m);
        }
        int id = subscriptionPeriodGroup.getCheckedRadioButtonId();
        if (id == R.id.subscriptionPeriodThreeMonths) {
            return getString(R.string.subscription_request_period_3m);
        } else if (id == R.id.subscriptionPeriodOneYear) {
            return getString(R.string.subscription_request_period_1y);
        }
        return getString(R.string.subscription_request_period_1m);
    }

    /**
     * Repeats the checks from confirmSendSubscriptionRequest because it is also reachable through
     * onConfirmSubscriptionRequest, and the state can change while the dialog is open.
     */
    private void sendSubscriptionRequest() {
        if (subscriptionManager == null) {
            Toast.makeText(this, R.string.subscription_request_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (subscriptionPrefs != null && "pending".equals(subscriptionPrefs.getString(KEY_SUBSCRIPTION_STATUS, "ready"))) {
            Toast.makeText(this, R.string.subscription_request_already_pending, Toast.LENGTH_SHORT).show();
            return;
        }
        String payerName = subscriptionPayerName != null ? subscriptionPayerName.getText().toString().trim() : "";
        if (payerName.isEmpty()) {
            if (subscriptionPayerName != null) {
                subscriptionPayerName.setError(getString(R.string.subscription_request_payer_name));
            }
            return;
        }
        // When the period group is missing this is null. org.json's put drops a key given a null
        // value, so the request is then sent without requested_expiry.
        String requestedExpiry = calculateRequestedExpiry();
        String deviceId = WrapperVPNService.getEffectiveDeviceId(this);
        if (subscriptionPrefs != null) {
            // The state is set to pending before sending, which disables the request button and
            // blocks a duplicate tap. SendFailure results go through ErrorListener, whose handling
            // is outside this class.
            subscriptionPrefs.edit()
                    .putString(KEY_SUBSCRIPTION_STATUS, "pending")
                    .remove(KEY_SUBSCRIPTION_REJECT_REASON)
                    .putString(KEY_SUBSCRIPTION_PAYER_NAME, payerName)
                    .apply();
        }
        updateSubscriptionStatusUI();
        if (subscriptionStatusText != null) {
            subscriptionStatusText.setText(R.string.subscription_status_pending);
        }

        SubscriptionManager manager = subscriptionManager;
        ErrorListener listener = new ErrorListener(this);
        // An unconfigured manager still reports through postResult, so the listener gets a failure
        // rather than silence.
        if (!manager.configured) {
            Log.w("SubscriptionManager", "sendSubscriptionRequest: not configured");
            manager.postResult(new SendFailure(listener, 0));
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("device_id", deviceId);
            request.put("payer_name", payerName);
            request.put("requested_expiry", requestedExpiry);
        } catch (Exception e) {
            manager.postResult(new SendFailure(listener, 1));
            return;
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // An executor that has shut down rejects the task, and that rejection is reported as a
            // failure.
            manager.executor.execute(new SubscriptionTask(24, manager, body, listener));
        } catch (RejectedExecutionException e) {
            Log.w("SubscriptionManager", "sendSubscriptionRequest: executor terminated", e);
            manager.postResult(new SendFailure(listener, 2));
        }
    }

    /**
     * Applies a server approval. A missing config_id revokes premium instead. Otherwise the config
     * id and expiry are stored (the expiry may be empty) and the premium flag is set.
     */
    private void applyServerApprovedPremium(JSONObject json) {
        String configId = json.optString("config_id", "").trim();
        String expiryDate = json.optString("expiry_date", "").trim();
        if (configId.isEmpty()) {
            Toast.makeText(this, R.string.subscription_request_failed, Toast.LENGTH_SHORT).show();
            clearPremiumStatus();
            return;
        }
        SharedPreferences premiumPrefs = getApplicationContext().getSharedPreferences("vultra_premium", MODE_PRIVATE);
        boolean premium = premiumPrefs.getBoolean("premium_device", false);
        // An expired premium entry is cleared first, so renewing after expiry counts as a new
        // upgrade and logs the premium_upgrade event.
        if (premium) {
            String storedExpiry = premiumPrefs.getString("expiry_date", null);
            if (storedExpiry != null && !storedExpiry.isEmpty() && VpnConfigStore.isExpired(storedExpiry)) {
                premiumPrefs.edit().putBoolean("premium_device", false).remove("config_id").remove("expiry_date").apply();
                premium = false;
            }
        }
        new PremiumStore(this).setPremium(configId, expiryDate);
        if (!premium) {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("premium_upgrade", null);
        }
        CoroutineSupport.setPremiumFlag(this, true);
        Toast.makeText(this, R.string.subscription_status_approved, Toast.LENGTH_SHORT).show();
        refreshConfigStatus();
    }

    /**
     * Revokes premium: clears the premium keys and flag, and clears the imported config store only
     * when it holds a WireGuard config.
     */
    private void clearPremiumStatus() {
        SharedPreferences wg = getApplicationContext().getSharedPreferences("vultra_imported_config", MODE_PRIVATE);
        String cfgData = wg.getString("wg_config", "");
        if (cfgData != null && !cfgData.isEmpty()) {
            wg.edit().clear().apply();
        }
        getApplicationContext().getSharedPreferences("vultra_premium", MODE_PRIVATE).edit()
                .putBoolean("premium_device", false)
                .remove("config_id")
                .remove("expiry_date")
                .apply();
        CoroutineSupport.setPremiumFlag(this, false);
        refreshConfigStatus();
    }

    /**
     * A pending request disables the request button; every other state enables it. A rejection
     * reason is appended on its own line, and any unknown state is shown as ready.
     */
    private void updateSubscriptionStatusUI() {
        if (subscriptionStatusText == null || subscriptionPrefs == null) return;
        String status = subscriptionPrefs.getString(KEY_SUBSCRIPTION_STATUS, "ready");
        String reason = subscriptionPrefs.getString(KEY_SUBSCRIPTION_REJECT_REASON, "");
        if ("pending".equals(status)) {
            subscriptionStatusText.setText(R.string.subscription_status_pending);
            if (subscriptionRequestButton != null) subscriptionRequestButton.setEnabled(false);
        } else if ("approved".equals(status)) {
            subscriptionStatusText.setText(R.string.subscription_status_approved);
            if (subscriptionRequestButton != null) subscriptionRequestButton.setEnabled(true);
        } else if ("rejected".equals(status)) {
            String text = getString(R.string.subscription_status_rejected);
            if (!reason.isEmpty()) text = Strings.concat(text, "\n", reason);
            subscriptionStatusText.setText(text);
            if (subscriptionRequestButton != null) subscriptionRequestButton.setEnabled(true);
        } else {
            subscriptionStatusText.setText(R.string.subscription_status_ready);
            if (subscriptionRequestButton != null) subscriptionRequestButton.setEnabled(true);
        }
    }

    public static SharedPreferences getSubscriptionPrefs(ImportConfigActivity activity) {
        return activity.subscriptionPrefs;
    }

    public static TextView getSubscriptionStatusText(ImportConfigActivity activity) {
        return activity.subscriptionStatusText;
    }

    public static void approvePremium(ImportConfigActivity activity, JSONObject json) {
        activity.applyServerApprovedPremium(json);
    }

    public static void revokePremium(ImportConfigActivity activity) {
        activity.clearPremiumStatus();
    }

    public static void refreshSubscriptionUi(ImportConfigActivity activity) {
        activity.updateSubscriptionStatusUI();
    }

    // The names the click listeners and VpnConfigStore call.
    public static void onApprovedPremiumReceived(ImportConfigActivity activity, JSONObject json) {
        approvePremium(activity, json);
    }

    public static void onPremiumCleared(ImportConfigActivity activity) {
        revokePremium(activity);
    }

    public static void onSubscriptionStatusUpdated(ImportConfigActivity activity) {
        refreshSubscriptionUi(activity);
    }

    public static void onSubscriptionRequestClick(ImportConfigActivity activity, View view) {
        activity.confirmSendSubscriptionRequest();
    }

    public static void onRefreshSubscriptionClick(ImportConfigActivity activity, View view) {
        activity.refreshSubscriptionStatus();
    }

    public static void onConfirmSubscriptionRequest(ImportConfigActivity activity, DialogInterface dialog, int which) {
        activity.sendSubscriptionRequest();
    }

    public static void launchDocumentPicker(ImportConfigActivity activity, View view) {
        activity.openDocument.launch(new String[]{"*/*"});
    }

    public static void launchJsonDocumentPicker(ImportConfigActivity activity, View view) {
        activity.openJsonDocument.launch(new String[]{"application/json", "text/plain", "*/*"});
    }

    /**
     * Reads the stream to its end and throws IOException("limit") once more than maxBytes have
     * arrived. The limit is checked before the chunk is written, so at most maxBytes are kept.
     * With the 524288-byte cap, a 524289-byte file fails on the chunk that crosses the cap.
     */
    private static String readUtf8StreamLimited(InputStream is, int maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(maxBytes, 16 * 1024));
        byte[] buf = new byte[8192];
        int total = 0;
        int r;
        while ((r = is.read(buf)) > 0) {
            total += r;
            if (total > maxBytes) {
                throw new IOException("limit");
            }
            bos.write(buf, 0, r);
        }
        // Invalid UTF-8 sequences become replacement characters rather than an error.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow simply closes this screen.
        finish();
        return true;
    }
}
