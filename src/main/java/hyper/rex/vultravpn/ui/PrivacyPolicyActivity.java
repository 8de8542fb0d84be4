/*
 * Shows the privacy policy HTML bundled in the app's assets inside a WebView, adding a #dark
 * fragment to the address when the dark theme is active. The toolbar's back arrow finishes the
 * activity. An ad consent button appears only when ads are enabled and the consent SDK says
 * privacy options are required, and pressing it opens the UMP privacy options form. The two public
 * static methods forward click events to the private handlers.
 */
package hyper.rex.vultravpn.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.crypto.AeadCipher;

import com.google.android.material.button.MaterialButton;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.zuri.vpn.R;

import checks.ActivityChecks;

import app.ads.PrivacyOptionsDismissListener;

import app.dispatch.BaseActivity;
import app.dispatch.PrivacyPolicyClickListener;

/** Displays the bundled privacy policy HTML asset and, where required, the ad consent options. */
public class PrivacyPolicyActivity extends BaseActivity {

    private static final String PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html";

    public static void onBackClick(PrivacyPolicyActivity activity, View view) {
        activity.handleNavigationClick(view);
    }

    public static void onPrivacyOptionsClick(PrivacyPolicyActivity activity, View view) {
        activity.handleConsentClick(view);
    }

    private void handleNavigationClick(View view) {
        finish();
    }

    private void handleConsentClick(View view) {
        try {
            // Errors from the consent form are swallowed so a tap cannot crash the screen; the
            // getMessage call has no effect.
            UserMessagingPlatform.showPrivacyOptionsForm(this, new PrivacyOptionsDismissListener());
        } catch (Throwable t) {
            t.getMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new PrivacyPolicyClickListener(this, 0));

        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // Render the WebView in a software layer; failures are ignored.
        try {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable t) {
            t.getMessage();
        }

        // Append "#dark" so the page can pick its dark theme.
        boolean isDark = AeadCipher.isDarkTheme(this);
        String suffix = isDark ? "#dark" : "";
        webView.loadUrl(PRIVACY_POLICY_URL + suffix);

        // Show the ad consent button only when UMP reports privacy options as required;
        // it stays hidden if the status cannot be read.
        MaterialButton adConsentButton = findViewById(R.id.adConsentButton);
        // The requirement status is read only when the layout has the button and ads are enabled;
        // otherwise the button keeps the visibility set in the layout.
        if (adConsentButton != null && ActivityChecks.isAdsEnabled(this)) {
            boolean show = false;
            try {
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
                show = consentInformation.getPrivacyOptionsRequirementStatus()
                        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
            } catch (Throwable ignored) {
                show = false;
            }

            if (show) {
                adConsentButton.setVisibility(View.VISIBLE);
                // The click listener is attached only when the button is made visible.
                adConsentButton.setOnClickListener(new PrivacyPolicyClickListener(this, 1));
            }
        }
    }
}
