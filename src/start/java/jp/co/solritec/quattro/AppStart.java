/*
 * Runs its steps in a fixed order. The two driver classes are registered before the main activity
 * is built. Each build is followed by idling the main looper, so work posted during setup has run
 * before anything is read. save() needs each window to be laid out already.
 */
package jp.co.solritec.quattro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import host.ServiceHost;
import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.USB.UsbHostMidiDriver;
import jp.co.solritec.ae01_app.R;

/**
 * The app's start on this machine, where Robolectric is the Android host: launches MainActivity
 * with its services bound and OpenPanelActivity over a few files, prints what they show and saves
 * a PNG of each screen under target/start/. The filter is the system property "filter".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * JavaScript interface names looked up on the web view; an absent one prints as missing
     * instead of failing.
     */
    private static final String[] INTERFACES = {"app", "audio", "player", "tgif", "tcpip", "rwc",
            "netservice", "notification", "recognizer", "sh", "util"};

    @Test
    public void start() throws IOException {
        // Registered before the activity is built, so they are already in place while its setup
        // runs.
        ServiceHost.bindable(MIDIDriver.class);
        ServiceHost.bindable(UsbHostMidiDriver.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that setup() posted to the main looper before the loaded URL and the
        // interfaces are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity page: " + shadowOf(main.webView).getLastLoadedUrl());
        for (String name : INTERFACES) {
            Object bridge = shadowOf(main.webView).getJavascriptInterface(name);
            System.out.println("  interface " + name + ": " + (bridge == null ? "missing" : bridge.getClass().getName()));
        }
        System.out.println("  asks for permissions: " + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        save(main, "main.png");

        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Empty files are enough for a listing. notes.txt lies outside the default filter, and
        // song.MP3 has an upper-case extension.
        for (String name : new String[]{"Take 1.wav", "song.MP3", "notes.txt", "beat.wav"}) {
            new FileOutputStream(new File(cache, name)).close();
        }
        // As after an earlier choice, so that its row shows in the select colour.
        OpenPanelActivity.selectedPath = new File(cache, "beat.wav").getPath();
        // A JSON array of extensions; running with -Dfilter=... replaces the default of wav and
        // mp3.
        String filter = System.getProperty("filter", "[\"wav\",\"mp3\"]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenPanelActivity.class).putExtra("filter", filter);
        OpenPanelActivity panel = Robolectric.buildActivity(OpenPanelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("OpenPanelActivity with filter " + filter + " lists:");
        RecyclerView list = panel.findViewById(R.id.recyclerView);
        // getChildCount counts only the rows the RecyclerView has laid out on screen, not every
        // adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.mainText)).getText());
        }
        save(panel, "open_panel.png");
    }

    private static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Drawn at the decor view's laid-out size. createBitmap rejects a zero width or height, so
        // the window must have been set up and measured first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path, so the folder is made under the working directory; mkdirs returning
        // false when the folder exists is ignored.
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen saved to " + new File(dir, name).getPath());
    }
}
