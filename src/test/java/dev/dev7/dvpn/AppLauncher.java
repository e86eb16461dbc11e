/*
 * Runs the app end to end so a person can watch it, with no assertions. It starts ApiServer on the
 * port named in api_base_url so the app's requests reach it, then launches MainActivity. run lets
 * the real background threads finish and posts their results by idling the main looper in timed
 * steps. The printed rows show each server's state before and after a tap, and the final window is
 * rendered into a PNG.
 */
package dev.dev7.dvpn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import com.sun.net.httpserver.HttpServer;
import dev.dev7.dvpn.utils.ServersUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, no test: serves stubs/example with the API stand-in, launches MainActivity
 * under Robolectric, prints its rows, taps the second server, takes the rewarded ad and saves a
 * screenshot to target/screenshot.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        // The port comes from the app's own base URL so that config and flag requests land on this
        // server.
        HttpServer api = ApiServer.start(new File("stubs/example"), URI.create(base).getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.main_servers_rv);
        // Three seconds for the config, the flag images and the pings, all fetched on worker
        // threads, to post back.
        run(3000);
        print(rows);
        System.out.println("Tapping the second server");
        // Index 1 is the second laid-out child; this needs at least two rows to be bound by now.
        rows.getChildAt(1).performClick();
        run(1000);
        print(rows);
        System.out.println("Taking the rewarded ad");
        activity.findViewById(R.id.main_rewarded_button).performClick();
        run(1000);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        View screen = activity.getWindow().getDecorView();
        // Drawing yields real pixels only because the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        // Closes the server at once, with no grace period; an earlier exception skips this.
        api.stop(0);
    }

    private static void run(long millis) throws InterruptedException {
        // Each pass runs every main-looper task due so far, then sleeps 20 ms so worker threads
        // can post more.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void print(RecyclerView rows) throws Exception {
        for (int pos = 0; pos < rows.getChildCount(); pos++) {
            View row = rows.getChildAt(pos);
            String title = text(row, R.id.is_server_name);
            // A row is marked selected by comparing its title with SELECTED_SERVER's
            // vpn_server_en_title, so two servers with equal titles would both be marked.
            System.out.printf("%-6s %-11s %-6s %s%n", title, text(row, R.id.is_server_desc), text(row, R.id.is_server_ping),
                    title.equals(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title")) ? "selected" : "");
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
