/*
 * Presents a blocking update screen. It shows a stored policy message and an update button that
 * opens the store listing, and both the exit button and back navigation call finishAffinity. Each
 * onResume asks AppUpdateManager for update info and passes success and failure to
 * UpdateTaskListener instances. startUpdate launches an immediate in-app update and falls back to
 * openStore if the launch throws. autoStarted survives recreation through the saved instance
 * state, and fromPlayPriority comes from the launching or a later intent.
 */
package hyper.rex.vultravpn.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.zuri.vpn.R;

import app.dispatch.BaseActivity;
import app.dispatch.UpdateTaskListener;

public class ForceUpdateActivity extends BaseActivity {

    public static final int DEFAULT_STATE = 0;

    public AppUpdateManager updateManager;
    public boolean fromPlayPriority;
    public boolean autoStarted;

    /**
     * Registered in a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. The result callback is empty, and the next onResume
     * queries update info again.
     */
    public final ActivityResultLauncher updateLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                    }
            );

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        fromPlayPriority = getIntent().getBooleanExtra("from_play_priority", false);
        // Only a restored state can make this true; a fresh launch starts with false.
        autoStarted = savedInstanceState != null
                && savedInstanceState.getBoolean("auto_started", false);

        updateManager = AppUpdateManagerFactory.create(this);

        TextView messageText = findViewById(R.id.forceUpdateMessage);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("app_update_policy", MODE_PRIVATE);
        String serverMessage = prefs.getString("message", "");
        // An empty or missing message leaves the layout's own text in place.
        String displayMessage = (serverMessage == null || serverMessage.isEmpty()) ? null : serverMessage;
        if (displayMessage != null) messageText.setText(displayMessage);

        TextView versionTxt = findViewById(R.id.forceUpdateVersion);
        // The version shown is the fixed string "1.0", not a value read from the package.
        String version = "1.0";
        versionTxt.setText(getString(R.string.force_update_installed_version, version));

        MaterialButton updateBtn = findViewById(R.id.forceUpdateButton);
        updateBtn.setOnClickListener(v -> openStore());

        View exitBtn = findViewById(R.id.forceUpdateExitButton);
        // finishAffinity finishes this activity and those below it in the task that share its
        // affinity, so the user cannot drop back into the app.
        exitBtn.setOnClickListener(v -> finishAffinity());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A later intent can set the flag to true here but cannot clear it.
        if (!fromPlayPriority) {
            fromPlayPriority = intent.getBooleanExtra("from_play_priority", false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateManager.getAppUpdateInfo()
                .addOnSuccessListener(new UpdateTaskListener(this, 0))
                .addOnFailureListener(new UpdateTaskListener(this, 1));
    }

    public final void startUpdate(AppUpdateInfo info) {
        try {
            // IMMEDIATE requests the full-screen update flow. Any exception while starting it
            // falls back to the store listing.
            updateManager.startUpdateFlowForResult(
                    info,
                    updateLauncher,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
            );
        } catch (Exception e) {
            openStore();
        }
    }

    public final void openStore() {
        String pkg = getPackageName();
        try {
            // Tries the market: scheme first, then the web listing URL if that fails, and shows a
            // toast if both fail.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Exception exInner) {
                Toast.makeText(this, R.string.rate_us_open_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving autoStarted carries it across recreation, and onCreate reads it back.
        outState.putBoolean("auto_started", autoStarted);
    }
}
