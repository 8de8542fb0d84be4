package app.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemePrefsTest {
    @Test
    public void legacyThemeNameBecomesTheAccentColourOnce() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("theme_prefs", 0).edit().putString("theme", "red").commit();

        ThemePrefs prefs = new ThemePrefs(context);

        assertEquals(Color.parseColor("#E53935"), prefs.getAccentColor());
        assertEquals("red", prefs.prefs.getString("theme", null));
        prefs.prefs.edit().putString("theme", "gold").commit();
        assertEquals(Color.parseColor("#E53935"), new ThemePrefs(context).getAccentColor());
    }
}
