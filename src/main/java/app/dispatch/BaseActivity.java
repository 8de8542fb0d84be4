/*
 * Base for screens that share the night-mode setting, the app theme and system-bar padding.
 * onCreate reads the stored night-mode flag and applies it, sets the theme, then creates the
 * activity and configures its window. Each setContentView overload then pads the root view for the
 * system bars and applies the window background.
 */
package app.dispatch;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import app.vpn.ui.ThemeCompat;
import com.zuri.vpn.R;
import display.DisplayUtils;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing preference counts as day mode.
        boolean nightMode = getApplicationContext()
                .getSharedPreferences("ui_mode_prefs", MODE_PRIVATE)
                .getBoolean("night_mode", false);
        DisplayUtils.applyNightMode(nightMode);

        // The theme is set before super.onCreate so it is in place before any view is created.
        setTheme(R.style.Theme_WGVPN);

        super.onCreate(savedInstanceState);
        DisplayUtils.configureWindow(getWindow(), true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applySystemBarPadding();
        ThemeCompat.applyWindowBackground(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applySystemBarPadding();
        ThemeCompat.applyWindowBackground(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applySystemBarPadding();
        ThemeCompat.applyWindowBackground(this);
    }

    /**
     * Pads the first child of the content frame; with no such child, nothing happens.
     */
    public final void applySystemBarPadding() {
        View content = findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup) || ((ViewGroup) content).getChildCount() == 0) return;

        View first = ((ViewGroup) content).getChildAt(0);
        // The listener keeps the view's padding as it was when content was set, so each insets
        // pass adds bars to that base instead of piling onto padding added earlier.
        PaddingInsetsListener listener = new PaddingInsetsListener(
                first.getPaddingLeft(),
                first.getPaddingTop(),
                first.getPaddingRight(),
                first.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(first, listener);
        // Asks for an insets pass now, so the padding applies without waiting for a later layout
        // change.
        ViewCompat.requestApplyInsets(first);
    }
}
