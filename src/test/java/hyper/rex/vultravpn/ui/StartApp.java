package hyper.rex.vultravpn.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.LocalAppServer;
import speedtest.SpeedTestServer;

/**
 * The start command (not a test: `mvn -q test -Dtest=StartApp`): does the host's part. It starts
 * the stub servers on 127.0.0.1, launches the app from its MAIN/LAUNCHER intent, lets the main
 * looper run until the server list has arrived, prints the texts on screen and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalAppServer server = LocalAppServer.start(app);
        // The speed test's endpoints, on this machine too.
        SpeedTestServer speedTest = SpeedTestServer.start(0);
        SpeedTestActivity.PING_URL = speedTest.url("/generate_204");
        SpeedTestActivity.DOWNLOAD_URL = speedTest.url("/files/10Mb.dat");
        SpeedTestActivity.UPLOAD_URL = speedTest.url("/post");
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // The list comes over UDP on a worker thread; its result is posted to the main looper.
            long deadline = System.currentTimeMillis() + 20_000L;
            while (MainActivity.getServerListManager((MainActivity) activity).prefs.getLong("last_list_ver", 0L) == 0L
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("--- server list version "
                    + MainActivity.getServerListManager((MainActivity) activity).prefs.getLong("last_list_ver", 0L)
                    + " from the stub server on 127.0.0.1 ---");
            View root = activity.getWindow().getDecorView();
            System.out.println("--- " + activity.getTitle() + " ---");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("--- screen written to " + png.getAbsolutePath() + " ---");
        } finally {
            server.stop();
            speedTest.close();
        }
    }

    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
