/*
 * Keeps a single bound invite code in its own private preferences file, normalized on write and
 * read back as null when absent or empty.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.dispatch.BaseActivity;

public final class InviteStore {
    public final SharedPreferences prefs;

    public InviteStore(BaseActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences("vultra_invite_config", Context.MODE_PRIVATE);
    }

    public final String getBoundCode() {
        String code = this.prefs.getString("bound_invite_code", null);
        if (code == null || code.isEmpty()) {
            return null;
        }
        return code;
    }

    /**
     * Null or blank input removes the key; anything else is stored trimmed and upper-cased, so "
     * ab12 " becomes "AB12".
     */
    public final void setBoundInviteCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            prefs.edit().remove("bound_invite_code").apply();
        } else {
            prefs.edit().putString("bound_invite_code", code.trim().toUpperCase()).apply();
        }
    }
}
