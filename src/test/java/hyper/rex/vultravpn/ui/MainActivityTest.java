/*
 * Checks MainActivity end to end under Robolectric: server list and notice, connect and disconnect
 * through the VPN service's broadcasts, free-time sessions and rewarded extensions, ad retry
 * timing, premium behaviour, the drawer's dialogs, V2Ray links, update checks and the invite
 * referrer. Time moves only when the tests idle the main looper with a Duration. Work done by the
 * LocalAppServer stub on its own threads is awaited by sleeping and idling in turn until a
 * condition holds. Setup grants notification permission and records ad consent before any screen
 * is built, and each test builds its own screen through launch() or an ActivityController.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.ump.UserMessagingPlatform;
import com.zuri.vpn.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import app.dispatch.AdLoadListener;
import app.dispatch.InterstitialLoadCallback;
import app.dispatch.UpdateCheckListener;
import app.prefs.ConfigStore;
import app.prefs.InviteStore;
import app.prefs.ServerRepository;
import app.prefs.SessionTimerStore;
import app.prefs.TrafficCounters;
import hyper.rex.vultravpn.ui.theme.ColorWheelView;
import hyper.rex.vultravpn.vpn.WrapperVPNService;
import server.LocalAppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set anew before each test, so nothing carries over between tests.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so no test has to answer a runtime permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The user has consented: AdMob's slots load only after that.
        UserMessagingPlatform.getConsentInformation(app).requestConsentInfoUpdate(null, null, () -> { }, null);
    }

    /**
     * Starts the screen from this package's launcher intent and then idles 100 ms, so work posted
     * during startup has run before the test looks.
     */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(Duration.ofMillis(100));
        return activity;
    }

    static void idle(Duration d) {
        // Advances the main looper's clock by d and runs every task that falls due by then,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static String text(MainActivity a, int id) {
        // Looks the view up under mainViewRoot, the root the screen's content sits in.
        return ((TextView) a.mainViewRoot.findViewById(id)).getText().toString();
    }

    void broadcast(String action) {
        // The intent is limited to this package, so only receivers of the app under test get it;
        // the idle that follows lets them handle it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle(Duration.ofMillis(100));
    }

    static AlertDialog openFromDrawer(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        idle(Duration.ofMillis(100));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(AlertDialog dialog) {
        // The dialog's positive button is clicked, then the main looper idles for 100 ms so the
        // work it posts runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
    }

    // The stub server answers on its own threads; their results come through the main looper.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // On timeout the loop just returns, and the caller's own assertions then fail.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
    }

    @Test
    public void launchShowsTheServersOfTheStubAndBothTabs() throws Exception {
        LocalAppServer server = LocalAppServer.start(app);
        try {
            JSONObject list = new JSONObject(server.listJson);
            // Renames the first free server, so the spinner only shows "Stub Tokyo" if the list
            // came from this stub.
            list.getJSONArray("free_server_list").getJSONObject(0).put("name", "Stub Tokyo");
            server.listJson = list.toString();
            // A new list version is set together with the changed list.
            server.listVersion = 7;
            server.noticeHtml = "<p>Maintenance tonight</p>";
            MainActivity a = launch();
            Spinner spinner = a.mainViewRoot.findViewById(R.id.serverSpinner);
            long deadline = System.currentTimeMillis() + 15_000L;
            // The same poll as waitFor, written out because the condition needs the spinner.
            while (!spinnerHolds(spinner, "Stub Tokyo") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                idle(Duration.ofMillis(50));
            }
            assertTrue(spinnerHolds(spinner, "Stub Tokyo"));
            assertEquals(a.getString(R.string.status_disconnected), text(a, R.id.statusText));
            // The server's notice shows in its card.
            ViewGroup notice = a.mainViewRoot.findViewById(R.id.adminNoticeWebContainer);
            waitFor(() -> notice.getChildCount() > 0);
            assertEquals(View.VISIBLE, a.mainViewRoot.findViewById(R.id.adminNoticeCard).getVisibility());
            assertTrue(shadowOf((WebView) notice.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Maintenance tonight"));
            // The log tab exists too: its views register once the pager shows it.
            assertEquals(2, a.pager.getAdapter().getItemCount());
            a.pager.setCurrentItem(1, false);
            idle(Duration.ofMillis(100));
            assertNotNull(a.logText);
        } finally {
            server.stop();
        }
    }

    static boolean spinnerHolds(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares each item with equals, so the spinner's items must be the plain name
            // strings.
            if (name.equals(spinner.getItemAtPosition(i))) return true;
        }
        return false;
    }

    @Test
    public void connectStartsTheServiceAndFollowsItsBroadcasts() {
        MainActivity a = launch();
        a.connectButton.performClick();
        // The VPN consent screen comes first; the start goes on from its answer.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WrapperVPNService.class.getName(), start.getComponent().getClassName());
        // "udp" is the protocol extra passed for the default selection.
        assertEquals("udp", start.getStringExtra("hyper.rex.vultravpn.PROTOCOL"));
        assertEquals(a.getString(R.string.status_connecting), text(a, R.id.statusText));

        // The screen learns that the VPN is up only from the service's broadcast.
        broadcast(WrapperVPNService.ACTION_VPN_STARTED);
        assertEquals(a.getString(R.string.status_connected), text(a, R.id.statusText));
        assertEquals(a.getString(R.string.disconnect), a.connectButton.getText().toString());
        // The live speed row appears only while connected.
        assertEquals(View.VISIBLE, a.speedLiveRow.getVisibility());

        a.connectButton.performClick();
        idle(Duration.ofMillis(100));
        // Disconnecting sends a STOP_VPN action to the service rather than stopping it directly.
        assertEquals("hyper.rex.vultravpn.STOP_VPN", shadowOf(app).getNextStartedService().getAction());
        broadcast(WrapperVPNService.ACTION_VPN_STOPPED);
        assertEquals(a.getString(R.string.status_disconnected), text(a, R.id.statusText));
        assertEquals(a.getString(R.string.connect), a.connectButton.getText().toString());
    }

    @Test
    public void freeTimeCountsDownAndARewardedAdExtendsItOncePerCooldown() {
        MainActivity a = launch();
        // The service starts a free session of ten minutes on connect.
        SessionTimerStore store = new SessionTimerStore(app);
        // The counters are reused as the free session: rxBytes is taken as its length, 600_000 ms
        // = 10 min, and txBytes as its start on the elapsed-realtime clock.
        TrafficCounters counters = store.loadCounters();
        counters.rxBytes = 600_000L;
        counters.txBytes = SystemClock.elapsedRealtime();
        store.saveCounters(counters);
        broadcast(WrapperVPNService.ACTION_VPN_STARTED);
        assertEquals(View.VISIBLE, a.freeSessionRow.getVisibility());
        // 600_000 ms shows as 0:10:00; after idling 5 seconds the looper's clock has moved on and
        // 0:09:55 is left.
        assertEquals("0:10:00", text(a, R.id.freeTimeLeftText));
        idle(Duration.ofSeconds(5));
        assertEquals("0:09:55", text(a, R.id.freeTimeLeftText));

        a.freeExtendButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.extendWatchAdButton).performClick();
        idle(Duration.ofMillis(100));
        // One rewarded ad leaves more than 30 minutes of free time, and a cooldown starts.
        assertTrue(store.remainingMs() > 30 * 60_000L);
        assertTrue(store.getCooldownMs() > 0);
        // The button stays enabled during the cooldown; a second try is refused with the cooldown
        // toast instead.
        assertTrue(a.freeExtendButton.isEnabled());

        a.freeExtendButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.extendWatchAdButton).performClick();
        assertEquals(a.getString(R.string.free_extend_cooldown_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDrawerItemOpensItsScreen() {
        MainActivity a = launch();
        NavigationView nav = a.findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(R.id.nav_device_id, 0);
        assertEquals(DeviceIdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void spinnerPositionsMapToListIndexesPastThePlaceholder() throws Exception {
        // Two servers, A and B, are imported on top of the defaults, so positions past the
        // placeholder map to real list entries.
        JSONArray servers = new JSONArray()
                .put(new JSONObject().put("name", "A").put("host", "0.0.0.0"))
                .put(new JSONObject().put("name", "B").put("host", "0.0.0.0"));
        ServerRepository repository = new ServerRepository(app);
        repository.seedDefaults();
        repository.importServerJson(new JSONObject().put("free_server_list", servers).toString());
        new ConfigStore(app).addConfig("vless://user@0.0.0.0:1#x");
        MainActivity a = launch();
        Spinner serverSpinner = a.mainViewRoot.findViewById(R.id.serverSpinner);
        SharedPreferences config = app.getSharedPreferences("vultra_app_config", 0);
        // Position 0 is the placeholder, so position 2 is stored as list index 1 and position 0 as
        // -1, meaning none.
        serverSpinner.setSelection(2);
        idle(Duration.ofMillis(100));
        assertEquals(1, config.getInt("selected_server_index", -9));
        serverSpinner.setSelection(0);
        idle(Duration.ofMillis(100));
        assertEquals(-1, config.getInt("selected_server_index", -9));

        // V2Ray: the placeholder leaves nothing chosen and dims the connect button.
        ((Spinner) a.mainViewRoot.findViewById(R.id.protocolSpinner)).setSelection(1);
        idle(Duration.ofMillis(100));
        ConfigStore store = new ConfigStore(app);
        int last = serverSpinner.getCount() - 1;
        serverSpinner.setSelection(last);
        idle(Duration.ofMillis(100));
        // The same rule holds for V2Ray configs: spinner position minus one is the stored index.
        assertEquals(last - 1, store.prefs.getInt("selected_index", -9));
        // The connect button is at full alpha when a config is chosen and at 0.5 with only the
        // placeholder.
        assertEquals(1.0f, a.connectButton.getAlpha(), 0f);
        serverSpinner.setSelection(0);
        idle(Duration.ofMillis(100));
        assertEquals(-1, store.prefs.getInt("selected_index", -9));
        assertEquals(0.5f, a.connectButton.getAlpha(), 0f);
    }

    @Test
    public void bannerRetriesWaitByErrorThenThirtySecondsAndLoadAfterwards() {
        MainActivity a = launch();
        // The retry fields are read right after each failure, with nothing idled between.
        AdLoadListener listener = new AdLoadListener(a, 0);
        long before = System.currentTimeMillis();
        // Code 3 ("no fill") waits about 20 seconds.
        listener.onAdFailedToLoad(new LoadAdError(3, "no fill"));
        assertEquals(1, a.primaryAdRetryCount);
        assertTrue(a.primaryAdNextRetryAt - before >= 20_000L && a.primaryAdNextRetryAt - before < 21_000L);
        listener.onAdFailedToLoad(new LoadAdError(2, "network"));
        // Code 2 waits about 10 seconds, and code 0 less than 6.
        assertTrue(a.primaryAdNextRetryAt - before >= 10_000L && a.primaryAdNextRetryAt - before < 11_000L);
        listener.onAdFailedToLoad(new LoadAdError(0, "internal"));
        assertTrue(a.primaryAdNextRetryAt - before < 6_000L);
        listener.onAdFailedToLoad(new LoadAdError(3, "no fill"));
        // Four failures leave the count at 3, and the last no-fill wait is at least 30 seconds.
        assertEquals(3, a.primaryAdRetryCount);
        assertTrue(a.primaryAdNextRetryAt - before >= 30_000L);
        // The posted retries load the banner, which then shows in its container.
        idle(Duration.ofSeconds(31));
        assertEquals(0, a.primaryAdRetryCount);
        assertEquals(View.VISIBLE, a.bannerContainer.getVisibility());

        // Interstitials: after three retries only no-fill waits for the slow refresh.
        InterstitialLoadCallback connect = new InterstitialLoadCallback(a, 0);
        // Four no-fill failures leave the attempt count at 3.
        for (int i = 0; i < 4; i++) connect.onAdFailedToLoad(new LoadAdError(3, "no fill"));
        assertEquals(3, a.interstitialLoadAttempts);
        // Six minutes is long enough for the slower refresh to load the interstitial.
        idle(Duration.ofMinutes(6));
        assertNotNull(a.interstitialAd);
    }

    @Test
    public void premiumUsersGetNoAdsAndNoFreeTimeLimit() {
        // The premium flag is stored before launch, so the screen starts in premium mode.
        app.getSharedPreferences("vultra_premium", 0).edit().putBoolean("premium_device", true).commit();
        MainActivity a = launch();
        a.connectButton.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("udp", shadowOf(app).getNextStartedService().getStringExtra("hyper.rex.vultravpn.PROTOCOL"));
        broadcast(WrapperVPNService.ACTION_VPN_STARTED);
        assertEquals(View.GONE, a.freeSessionRow.getVisibility());
        // Premium screens leave every ad slot unloaded, all three of them null.
        assertNull(a.rewardedAd);
        assertNull(a.preloadedMainBannerAdView);
        assertNull(a.interstitialDisconnectAd);
        // Premium disconnects directly, with no ad first.
        a.connectButton.performClick();
        assertEquals("hyper.rex.vultravpn.STOP_VPN", shadowOf(app).getNextStartedService().getAction());

        // A free user gets the rewarded ad and the free-time row.
        app.getSharedPreferences("vultra_premium", 0).edit().putBoolean("premium_device", false).commit();
        broadcast(WrapperVPNService.ACTION_VPN_STARTED);
        assertEquals(View.VISIBLE, a.freeSessionRow.getVisibility());
        assertNotNull(a.rewardedAd);
    }

    // ---- The settings the drawer opens, V2Ray links, updates, the invite referrer ----

    @Test
    public void theAccentPickerFollowsWheelAndSliderAndSavesTheColour() {
        MainActivity a = launch();
        AlertDialog dialog = openFromDrawer(a, R.id.nav_theme_color);
        ColorWheelView wheel = dialog.findViewById(R.id.colorWheel);
        SeekBar slider = dialog.findViewById(R.id.colorValueSlider);
        // Setting the wheel updates the hex field, the colour name and the slider, which shows
        // brightness in percent: the largest channel is 0xE5 = 229, and 229/255 ≈ 0.90 gives 90.
        wheel.setColor(0xFFE53935);
        assertEquals("#E53935", ((EditText) dialog.findViewById(R.id.colorHexInput)).getText().toString());
        assertEquals("Red", ((TextView) dialog.findViewById(R.id.colorSwatchName)).getText().toString());
        assertEquals(90, slider.getProgress());
        // A drag of the slider darkens the wheel's colour.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
        assertEquals(0.5f, wheel.getValue(), 0f);
        int chosen = wheel.getColor();
        confirm(dialog);
        // The colour is saved only when the dialog is confirmed, and what is saved is the wheel's
        // darkened colour.
        assertEquals(chosen, app.getSharedPreferences("theme_prefs", 0).getInt("accent_color", 0));
    }

    @Test
    public void theNightModeChoiceIsAppliedWhenTheScreenIsRecreated() throws Exception {
        // AppCompat recreates every live screen when the night mode changes: forget those of
        // earlier tests, and leave the mode as the next test expects it.
        Field live = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        live.setAccessible(true);
        ((Collection<?>) live.get(null)).clear();
        // Built with a controller instead of launch(), so the screen can be taken down in the
        // finally block.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            AlertDialog dialog = openFromDrawer(screen.get(), R.id.nav_night_mode);
            // List item 1 is the night choice.
            shadowOf(dialog.getListView()).performItemClick(1);
            confirm(dialog);
            assertTrue(app.getSharedPreferences("ui_mode_prefs", 0).getBoolean("night_mode", false));
            // The mask keeps only the night bits of uiMode, so the recreated screen is checked as
            // night.
            assertEquals(Configuration.UI_MODE_NIGHT_YES, screen.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        } finally {
            screen.pause().stop().destroy();
            // Night mode is a process-wide default, so it is reset for the tests that follow.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void theDnsDialogStoresTheTunnelSettingsWithinTheirBounds() {
        MainActivity a = launch();
        AlertDialog dialog = openFromDrawer(a, R.id.nav_dns_settings);
        ((EditText) dialog.findViewById(R.id.dnsPrimaryInput)).setText("1.1.1.1");
        ((EditText) dialog.findViewById(R.id.mtuInput)).setText("1280");
        ((EditText) dialog.findViewById(R.id.extraSocketsInput)).setText("9");
        ((EditText) dialog.findViewById(R.id.replyKeepaliveInput)).setText("300");
        confirm(dialog);
        SharedPreferences dns = app.getSharedPreferences("dns_prefs", 0);
        assertEquals("1.1.1.1", dns.getString("dns_address", null));
        assertEquals(1280, dns.getInt("mtu", 0));
        // 9 extra sockets are stored as 7, and a 300 ms keepalive as 4000, so values outside the
        // bounds are moved to the nearest end.
        assertEquals(7, dns.getInt("extra_sockets", 0));
        assertEquals(4000, dns.getInt("reply_keepalive_ms", 0));
        // The dialog opens again on the stored values; a word where a number goes is refused.
        dialog = openFromDrawer(a, R.id.nav_dns_settings);
        assertEquals("1.1.1.1", ((EditText) dialog.findViewById(R.id.dnsPrimaryInput)).getText().toString());
        ((EditText) dialog.findViewById(R.id.mtuInput)).setText("big");
        confirm(dialog);
        assertEquals(a.getString(R.string.dns_invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(1280, dns.getInt("mtu", 0));
    }

    @Test
    public void rateUsFillsTheStarsUpToTheTapAndOpensTheStore() {
        MainActivity a = launch();
        AlertDialog dialog = openFromDrawer(a, R.id.nav_rate_us);
        ViewGroup stars = dialog.findViewById(R.id.rateStars);
        // Child 3 is the fourth star, so stars 0 to 3 end up filled and star 4 empty.
        stars.getChildAt(3).performClick();
        for (int i = 0; i < 5; i++) {
            int star = shadowOf(((ImageButton) stars.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i < 4 ? R.drawable.ic_star_filled : R.drawable.ic_star_empty, star);
        }
        confirm(dialog);
        // Confirming opens the store page on the market: link for this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPlayUpdateIsOfferedAndTheServersPolicyForcesOne() throws Exception {
        LocalAppServer server = LocalAppServer.start(app);
        try {
            MainActivity a = launch();
            // Play's answer, from the served library's fake, reaches the screen's own listener.
            FakeAppUpdateManager play = new FakeAppUpdateManager(a);
            play.setUpdateAvailable(5);
            play.getAppUpdateInfo().addOnSuccessListener(new UpdateCheckListener(a, 0));
            idle(Duration.ofMillis(100));
            confirm((AlertDialog) ShadowDialog.getLatestDialog());
            assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());

            JSONObject list = new JSONObject(server.listJson);
            // The served list now requires at least version 5, with a new list version set.
            list.getJSONObject("app_update").put("min_version_code", 5);
            server.listJson = list.toString();
            server.listVersion = 9;
            MainActivity b = launch();
            // The new screen finishes once the policy arrives and starts ForceUpdateActivity.
            waitFor(b::isFinishing);
            assertEquals(ForceUpdateActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aV2RayLinkIsAddedToTheListAndDeletedFromIt() {
        MainActivity a = launch();
        ((Spinner) a.mainViewRoot.findViewById(R.id.protocolSpinner)).setSelection(1);
        idle(Duration.ofMillis(100));
        a.mainViewRoot.findViewById(R.id.v2ray_add_icon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("vless://user@127.0.0.1:443");
        confirm(dialog);
        Spinner servers = a.mainViewRoot.findViewById(R.id.serverSpinner);
        assertTrue(spinnerHolds(servers, a.getString(R.string.v2ray_config_name, 1)));
        assertEquals("vless://user@127.0.0.1:443", new ConfigStore(app).loadConfigList().get(0).config);
        servers.setSelection(1);
        idle(Duration.ofMillis(100));
        a.mainViewRoot.findViewById(R.id.v2ray_delete_icon).performClick();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(spinnerHolds(servers, a.getString(R.string.v2ray_config_name, 1)));
        assertTrue(new ConfigStore(app).loadConfigList().isEmpty());
    }

    @Test
    public void theInviteCodeFromTheInstallReferrerIsBound() throws Exception {
        LocalAppServer server = LocalAppServer.start(app);
        try {
            String code;
            // The invite is created under the server's lock, because the stub's threads use the
            // same data.
            synchronized (server) {
                code = server.inviteOf("inviter-device").code;
            }
            // Play's referrer service, where the served client looks for it.
            PackageInfo play = new PackageInfo();
            play.packageName = "com.android.vending";
            play.versionCode = 90_000_000;
            shadowOf(app.getPackageManager()).installPackage(play);
            // An install referrer bind intent aimed at the Play Store's referrer service,
            // registered so that resolving and binding it both succeed.
            Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
                    .setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = "com.android.vending";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
            // Binding that intent returns this stub as the service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new IGetInstallReferrerService.Stub() {
                @Override
                public Bundle c(Bundle request) {
                    Bundle details = new Bundle();
                    details.putString("install_referrer", "utm_source=invite&referrer=" + code);
                    return details;
                }
            });
            MainActivity a = launch();
            InviteStore store = new InviteStore(a);
            // The referrer is read and bound asynchronously after launch, so the test polls for
            // it.
            waitFor(() -> store.getBoundCode() != null);
            assertEquals(code, store.getBoundCode());
            // The automatic bind is announced with its own toast.
            assertEquals(a.getString(R.string.invite_auto_bound), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
