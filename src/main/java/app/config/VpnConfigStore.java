/*
 * Wraps a single target object whose runtime type depends on the constructor: an Activity-like
 * object, a SharedPreferences file, an AtomicInteger or a LinkedHashSet. Each method casts the
 * target to the type it needs, so an instance supports only the methods that match how it was
 * built, and any other call throws ClassCastException. The preferences-backed instance reads the
 * imported config and the subscription state and derives a status code from them. As a
 * subscription callback, the store turns a server reply into UI text, stored preferences and
 * activity callbacks.
 */
package app.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Log;
import android.widget.Toast;

import app.serverlist.SubscriptionCallback;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.ImportConfigActivity;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;

import app.json.JsonFields;

import net.jalvovia.Route;

import org.json.JSONException;
import org.json.JSONObject;


public final class VpnConfigStore implements SubscriptionCallback {
    /**
     * Set once per constructor and never reassigned.
     */
    public final Object target;
    // The imported-config preferences under the name the VPN service reads (same as target).
    public Object prefs;

    public VpnConfigStore(Object target) {
        this.target = target;
    }

    /**
     * Returns false for an empty string, anything without exactly three dash-separated parts, and
     * any part that is not an integer. Parts need no zero padding, so "2030-1-2" parses. A null
     * argument throws NullPointerException here, before the try.
     */
    public static boolean isExpired(String expiryRaw) {
        if (expiryRaw.isEmpty()) {
            return false;
        }
        try {
            Calendar now = Calendar.getInstance();
            int currentYear = now.get(Calendar.YEAR);
            int currentMonth = now.get(Calendar.MONTH) + 1;
            int currentDay = now.get(Calendar.DAY_OF_MONTH);
            String trimmed = expiryRaw.trim();
            String[] parts = trimmed.split("-");
            if (parts.length != 3) return false;
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);

            // Day is valid until the end of it
            if (year < currentYear) return true;
            // Compares year, then month, then day. With today at month 6, day 15 of the current
            // year, "Y-06-15" gives false and "Y-06-14" gives true.
            if (year == currentYear) {
                if (month < currentMonth) return true;
                if (month == currentMonth) {
                    return day < currentDay;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Must be built with an ImportConfigActivity as its target. Failed or null replies only show a
     * toast. All other replies end with the activity's status-updated callback.
     */
    @Override
    public void report(String url, String buffer, boolean fromCacheHint) {
        ImportConfigActivity activity = (ImportConfigActivity) this.target;
        // Returns early, before any preference is written, unless fromCacheHint is true and the
        // buffer is non-null.
        if (true != fromCacheHint || buffer == null) {
            Toast.makeText(activity, R.string.subscription_request_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String resolvedStatus = "ready";
        // An empty body skips parsing and is stored as "ready".
        if (!buffer.isEmpty()) {
            try {
                JSONObject body = new JSONObject(buffer);
                // A missing status becomes "none". That value falls to the default branch but is
                // still stored as "none".
                resolvedStatus = body.optString("status", "none");
                switch (resolvedStatus) {
                    case "approved":
                        if (ImportConfigActivity.getSubscriptionStatusText(activity) != null) {
                            ImportConfigActivity.getSubscriptionStatusText(activity).setText(R.string.subscription_status_approved);
                        }
                        ImportConfigActivity.onApprovedPremiumReceived(activity, body);
                        break;
                    case "pending":
                        if (ImportConfigActivity.getSubscriptionStatusText(activity) != null) {
                            ImportConfigActivity.getSubscriptionStatusText(activity).setText(R.string.subscription_status_pending);
                        }
                        break;
                    case "rejected":
                        String reason = body.optString("reject_reason", "");
                        if (ImportConfigActivity.getSubscriptionStatusText(activity) != null) {
                            String displayText = activity.getString(R.string.subscription_status_rejected);
                            if (!reason.isEmpty()) {
                                displayText += "\n" + reason;
                            }
                            ImportConfigActivity.getSubscriptionStatusText(activity).setText(displayText);
                        }
                        if (ImportConfigActivity.getSubscriptionPrefs(activity) != null) {
                            ImportConfigActivity.getSubscriptionPrefs(activity).edit()
                                    .putString("subscription_reject_reason", reason)
                                    .apply();
                        }
                        ImportConfigActivity.onPremiumCleared(activity);
                        break;
                    // Any unrecognised status clears premium and shows the ready text.
                    default:
                        if (ImportConfigActivity.getSubscriptionStatusText(activity) != null) {
                            ImportConfigActivity.getSubscriptionStatusText(activity).setText(R.string.subscription_status_ready);
                        }
                        ImportConfigActivity.onPremiumCleared(activity);
                        break;
                }
            } catch (Exception ignored) {
                resolvedStatus = "ready";
                if (ImportConfigActivity.getSubscriptionStatusText(activity) != null) {
                    ImportConfigActivity.getSubscriptionStatusText(activity).setText(R.string.subscription_status_ready);
                }
            }
        }
        if (ImportConfigActivity.getSubscriptionPrefs(activity) != null) {
            // An approved status is saved as "ready", so "approved" never reaches the stored
            // status key.
            String storedStatus = "approved".equals(resolvedStatus) ? "ready" : resolvedStatus;
            android.content.SharedPreferences.Editor editor = ImportConfigActivity.getSubscriptionPrefs(activity).edit()
                    .putString("subscription_status", storedStatus);
            // A reject reason survives only while the stored status is "rejected".
            if (!"rejected".equals(resolvedStatus)) {
                editor.remove("subscription_reject_reason");
            }
            editor.apply();
        }
        ImportConfigActivity.onSubscriptionStatusUpdated(activity);
    }

    /**
     * Requires the LinkedHashSet-backed instance. Removal matches through Route.equals and
     * hashCode, and the method synchronizes on this store.
     */
    public synchronized void forget(Route failedRoute) {
        ((LinkedHashSet) target).remove(failedRoute);
    }

    /**
     * Requires the preferences-backed instance. A null currentDeviceId never matches a bound
     * device.
     */
    public int getSubscriptionStatus(String currentDeviceId) {
        SharedPreferences prefs = (SharedPreferences) this.target;
        if (!hasWgConfig()) return 2; // no config

        // Check subscription binding
        boolean isShared = prefs.getBoolean("shared_imported_subscription", false);
        // A shared subscription skips the device-binding check entirely.
        if (!isShared) {
            String boundDevice = prefs.getString("bound_device_id", null);
            if (boundDevice == null || !boundDevice.equals(currentDeviceId)) {
                return 2; // not yours
            }
        }

        // Check expiry
        String expiry = prefs.getString("expiry_date", null);
        // A malformed expiry counts as not expired, because isExpired returns false for it.
        if (expiry != null && !expiry.isEmpty() && isExpired(expiry)) {
            return 1; // expired
        }

        return 0; // active
    }

    // The names the VPN service uses for hasWgConfig and readImportedConfig.
    public boolean hasImportedConfig() {
        return hasWgConfig();
    }

    public ImportedConfig getImportedConfig() {
        return readImportedConfig();
    }

    /**
     * The empty-string default makes a missing key read the same as an empty one, so either
     * returns false.
     */
    public boolean hasWgConfig() {
        SharedPreferences prefs = (SharedPreferences) this.target;
        String wg = prefs.getString("wg_config", "");
        return wg != null && !wg.isEmpty();
    }

    /**
     * Returns null when no config is stored. Otherwise it fills a new ImportedConfig from the
     * preferences and turns stored empty strings for the bound device and expiry into null.
     */
    public ImportedConfig readImportedConfig() {
        SharedPreferences prefs = (SharedPreferences) this.target;
        if (!hasWgConfig()) return null;

        ImportedConfig config = new ImportedConfig();
        config.b = prefs.getString("wg_config", "");
        config.c = prefs.getString("config_id", "");
        String boundDeviceId = prefs.getString("bound_device_id", null);
        config.d = boundDeviceId;
        if (boundDeviceId != null && boundDeviceId.isEmpty()) config.d = null;
        String expiryDate = prefs.getString("expiry_date", null);
        config.f = expiryDate;
        if (expiryDate != null && expiryDate.isEmpty()) config.f = null;
        config.a = prefs.getBoolean("shared_imported_subscription", false);
        String innerJson = prefs.getString("imported_inner_json", null);
        config.e = innerJson;
        if (innerJson != null && !innerJson.trim().isEmpty()) {
            String storedJson = (String) config.e;
            if (storedJson != null && !storedJson.trim().isEmpty()) {
                // Values from the imported inner JSON override the stored ones
                try {
                    JSONObject inner = new JSONObject(((String) config.e).trim());
                    // Tries the key "config_id" first, then "configId". An empty result from both
                    // keeps the stored config_id.
                    String configId = JsonFields.readString("config_id", inner);
                    if (configId.isEmpty()) {
                        configId = JsonFields.readString("configId", inner);
                    }
                    if (!configId.isEmpty()) {
                        config.c = configId;
                    }
                    String innerExpiry = JsonFields.readString("expiry_date", inner);
                    if (!innerExpiry.isEmpty()) {
                        config.f = innerExpiry;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return config;
    }

    /**
     * Only kind 5 gives an AtomicInteger starting at 0. Every other value, including negatives,
     * gives an empty LinkedHashSet.
     */
    public VpnConfigStore(int kind) {
        switch(kind) {
        case 5:
            this.target = new AtomicInteger(0);
            break;
        default:
            this.target = new LinkedHashSet();
        }
    }

    /**
     * Only the application context is used to open the preferences. The passed wrapper itself is
     * not kept, and target and prefs end up referring to the same object.
     */
    public VpnConfigStore(ContextWrapper context) {
        Context appContext = context.getApplicationContext();
        this.target = appContext.getSharedPreferences("vultra_imported_config", Context.MODE_PRIVATE);
        this.prefs = this.target;
    }

    // Rethrows checked exceptions that the implemented interface does not declare
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable be thrown without a throws clause for
        // it. The RuntimeException return type exists only so callers can write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
