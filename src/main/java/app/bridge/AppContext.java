package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the running activity, which the bridges use to start other activities.
 */
public class AppContext {

    /**
     * Null until setActivity runs; exportMultipleFiles uses it without a check, so the activity
     * must be set first.
     */
    private static Activity activity = null;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity running) {
        activity = running;
    }

    /**
     * Shares the files through a chooser, as content URIs of the app's FileProvider.
     */
    public static void exportMultipleFiles(String[] paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            // getUriForFile throws when a file lies outside the paths configured for this provider
            // authority.
            uris.add(FileProvider.getUriForFile(activity, "jp.co.solritec.ae01_app.provider", new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the chosen app read the URIs without holding its own permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Export"));
    }
}
