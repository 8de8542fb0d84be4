/*
 * Shows the device ID from WrapperVPNService.getEffectiveDeviceId masked except for its first and
 * last two characters, with buttons to show the full value and to copy it. The ID is read once in
 * onCreate and captured by both click lambdas, so reveal and copy use that same value for the life
 * of this instance. The revealed flag tracks the toggle and is not saved, so a recreated screen
 * starts masked again. A warning view is made visible when the app is debuggable.
 */
package hyper.rex.vultravpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.vpn.WrapperVPNService;

import app.dispatch.BaseActivity;

/** Device ID screen with mask/reveal + copy-to-clipboard. */
public class DeviceIdActivity extends BaseActivity {

    /**
     * Number of characters left readable at each end of a masked ID.
     */
    private static final int VISIBLE_EDGE = 2;
    private static final String MASK_CHAR = "•";

    private TextView idText;
    private MaterialButton revealButton;
    private boolean revealed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_id);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        String deviceId = WrapperVPNService.getEffectiveDeviceId(this);
        boolean isDebugOnly = isUnsafeEnvironment();

        View warning = findViewById(R.id.deviceIdUnsafeWarning);
        if (isDebugOnly && warning != null) {
            warning.setVisibility(View.VISIBLE);
        }

        idText = findViewById(R.id.deviceIdText);
        if (idText != null) {
            idText.setText(maskId(deviceId));
        }

        revealButton = findViewById(R.id.deviceIdRevealButton);
        if (revealButton != null) {
            revealButton.setOnClickListener(v -> onRevealClick(this, deviceId, v));
        }

        View copyButton = findViewById(R.id.deviceIdCopyButton);
        if (copyButton != null) {
            copyButton.setOnClickListener(v -> onCopyClick(this, deviceId, v));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private boolean isUnsafeEnvironment() {
        try {
            ApplicationInfo appInfo = getApplicationInfo();
            // Only the debuggable flag is checked. Any failure while reading it returns false,
            // which keeps the warning hidden.
            if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
        } catch (Throwable ignored) {        }
        return false;
    }

    public static void onRevealClick(DeviceIdActivity activity, String deviceId, View view) {
        activity.toggleReveal(deviceId, view);
    }

    public static void onCopyClick(DeviceIdActivity activity, String deviceId, View view) {
        activity.copyDeviceId(deviceId, view);
    }

    private void toggleReveal(String deviceId, View view) {
        // Each click flips between the full ID and the masked form, and the button label switches
        // to match.
        revealed = !revealed;
        if (idText != null) {
            idText.setText(revealed ? deviceId : maskId(deviceId));
        }
        revealButton.setText(revealed ? R.string.device_id_hide : R.string.device_id_reveal);
    }

    private void copyDeviceId(String deviceId, View view) {
        // An empty ID shows a "not available" toast instead of putting an empty clip on the
        // clipboard.
        if (deviceId.isEmpty()) {
            Toast.makeText(this, R.string.device_id_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Android ID", deviceId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.device_id_copied, Toast.LENGTH_SHORT).show();
        }
    }

    private static String maskId(String id) {
        // IDs of four characters or fewer are fully masked, so "ab12" becomes four bullets, and
        // null becomes an empty string.
        if (id == null || id.length() <= VISIBLE_EDGE * 2) {
            return id == null ? "" : id.replaceAll(".", MASK_CHAR);
        }
        // For a 16-character ID, maskLen is 12, giving the first two characters, twelve bullets
        // and the last two.
        int maskLen = id.length() - (VISIBLE_EDGE * 2);
        String prefix = id.substring(0, VISIBLE_EDGE);
        String suffix = id.substring(id.length() - VISIBLE_EDGE);
        // new char[maskLen] holds only NUL characters, so replacing "\0" yields maskLen bullets.
        // maskLen is positive here because shorter IDs returned earlier.
        String masked = maskLen > 0 ? new String(new char[maskLen]).replace("\0", MASK_CHAR) : "";
        return prefix + masked + suffix;
    }
}
