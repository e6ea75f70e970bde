/*
 * Drives OpenPanelActivity, a file chooser over the app's external cache directory, through real
 * touch events and checks the listed rows, the results it returns, and its media-library import
 * and permission flow. launch starts the activity with an optional filter extra, a JSON array of
 * extensions, and idles the main looper; file makes empty files in the cache. touch sends a press,
 * moves and a release through any Window.Callback, so one path drives both activities and dialogs.
 * pick answers the library chooser with a content URI served by a fake cursor and stream. The
 * static selectedPath is shared between launches and reset before each test.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.solritec.ae01_app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OpenPanelActivityTest {
    /**
     * The permission the library import asks for; import tests grant it through the shadow
     * application.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Context app = RuntimeEnvironment.getApplication();
    private File cache;

    @Before
    public void setUp() {
        cache = app.getExternalCacheDir();
        // selectedPath is static, so without this a choice made in one test would mark a row in
        // the next.
        OpenPanelActivity.selectedPath = "";
    }

    @Test
    public void listsFilteredFilesWithTitlesAndMarksTheLastChosen() throws IOException {
        file("b.wav");
        // c.wav has a title and shows it; b.wav has none and shows its name without the extension,
        // as A.MP3 does.
        ShadowMediaMetadataRetriever.addMetadata(file("c.wav").getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        file("notes.txt");
        File folder = new File(cache, "dir");
        folder.mkdir();
        // as on a device, the retriever cannot open a folder
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(folder.getPath()), new IllegalArgumentException("dir"));
        OpenPanelActivity.selectedPath = file("A.MP3").getPath();
        Activity panel = launch("[\"wav\",\"mp3\"]");
        // notes.txt is filtered out; the folder has no extension so it is listed, and the
        // retriever's failure on it shows as Unknown Title.
        assertEquals(Arrays.asList("A", "b", "Song", "Unknown Title"), rows(panel));
        // Only the row whose path equals selectedPath, A.MP3 in row 0, is drawn in the select
        // colour; other rows use un_select.
        assertEquals(ContextCompat.getColor(app, R.color.select), label(panel, 0).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.un_select), label(panel, 1).getCurrentTextColor());
    }

    @Test
    public void filterMatchesWholeExtensionIgnoringCaseAndAdmitsNamesWithout() throws IOException {
        for (String name : new String[]{"a.wav", "b.wav.txt", "c.txt.WAV", ".wav", "README", "d.mp3"}) {
            ShadowMediaMetadataRetriever.addMetadata(file(name).getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, name);
        }
        // Only the last extension counts and case is ignored: c.txt.WAV passes, b.wav.txt and
        // d.mp3 do not, and .wav and README are admitted.
        assertEquals(Arrays.asList(".wav", "README", "a.wav", "c.txt.WAV"), rows(launch("[\"WAV\"]")));
        // A missing filter, or one that is not a JSON array, lists all six files.
        assertEquals(6, count(launch(null)));
        assertEquals(6, count(launch("wav")));
    }

    @Test
    public void tapOnRowReturnsItsFileAndTapOnChangeShowsToast() throws IOException {
        File take = file("take.wav");
        Activity panel = launch("[\"wav\"]");
        // The change button in row 0 only shows a toast numbered from one and keeps the panel
        // open.
        touch(panel, row(panel, 0).findViewById(R.id.change), 0.5f);
        assertEquals("Button in row 1 clicked!", ShadowToast.getTextOfLatestToast());
        assertFalse(panel.isFinishing());
        // Tapping the label returns the file's absolute path in the file extra with RESULT_OK,
        // finishes, and stores the path as the next launch's mark.
        touch(panel, label(panel, 0), 0.5f);
        assertEquals(Activity.RESULT_OK, shadowOf(panel).getResultCode());
        assertEquals(take.getAbsolutePath(), shadowOf(panel).getResultIntent().getStringExtra("file"));
        assertTrue(panel.isFinishing());
        assertEquals(take.getPath(), OpenPanelActivity.selectedPath);
    }

    @Test
    public void swipeUncoversDeleteAndTouchElsewhereClosesTheRow() throws IOException {
        File first = file("a.wav");
        file("b.wav");
        Activity panel = launch("[\"wav\"]");
        View foreground = row(panel, 0).findViewById(R.id.rowFG);
        // Dragging left by 60% of the row's width slides the foreground view left, uncovering the
        // delete area behind it.
        touch(panel, row(panel, 0), 0.5f, -0.1f, -0.6f);
        assertTrue(foreground.getTranslationX() < 0);
        // A touch outside the open row slides it back to zero.
        touch(panel, panel.findViewById(R.id.textView1), 0.5f);
        assertEquals(0f, foreground.getTranslationX(), 0f);
        touch(panel, row(panel, 0), 0.5f, -0.1f, -0.6f);
        // A tap at 90% of the width, inside the uncovered area, deletes the file and drops its row
        // without closing the panel.
        touch(panel, row(panel, 0), 0.9f);
        assertFalse(first.exists());
        assertEquals(Arrays.asList("b"), rows(panel));
        assertFalse(panel.isFinishing());
    }

    @Test
    public void libraryPickIsCopiedIntoCacheAndListed() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        Activity panel = launch("[\"wav\"]");
        // The display name from the cursor names the copy in the cache, and its bytes are copied
        // unchanged.
        pick(panel, "Take.WAV", "riff");
        assertEquals(Arrays.asList("Take"), rows(panel));
        assertEquals("riff", new String(Files.readAllBytes(new File(cache, "Take.WAV").toPath())));
        // with no filter every pick is copied, as every file is listed
        panel = launch(null);
        pick(panel, "memo.m4a", "aac");
        assertEquals(Arrays.asList("Take", "memo"), rows(panel));
    }

    @Test
    public void copyHonoursFilterAndStaysInsideCache() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        Activity panel = launch("[\"wav\"]");
        // The .. segment does not lead out of the cache: ../escape.wav is written as escape.wav
        // inside it.
        pick(panel, "../escape.wav", "x");
        pick(panel, "notes.txt", "x");
        pick(panel, "noext", "x");
        pick(panel, "..", "x");
        // notes.txt fails the wav filter, noext is admitted for having no extension, and ..
        // creates nothing, leaving exactly two files.
        assertFalse(new File(cache.getParentFile(), "escape.wav").exists());
        String[] names = cache.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("escape.wav", "noext"), Arrays.asList(names));
    }

    @Test
    public void deniedPermissionLeadsNextLaunchToSettingsDialog() {
        Activity panel = launch("[\"wav\"]");
        // Without the permission the first tap requests it with request code 1 and shows no dialog
        // of its own.
        touch(panel, panel.findViewById(R.id.openMusicLibraryButton), 0.5f);
        assertEquals(1, shadowOf(panel).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // This denial, with no rationale set, records the flag that makes the next launch's tap
        // open the settings dialog.
        panel.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});

        panel = launch("[\"wav\"]");
        touch(panel, panel.findViewById(R.id.openMusicLibraryButton), 0.5f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_dialog_title), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.permission_dialog_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        View settings = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.permission_dialog_setting), ((TextView) settings).getText());
        // The positive button opens the app's details page in system settings, addressed by a
        // package: URI.
        touch(dialog, settings, 0.5f);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
    }

    @Test
    public void permissionFlagIsSetOnlyForFinalDenialAndClearedOnGrant() {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        Activity panel = launch("[\"wav\"]");
        // With a rationale to show, the denial is not final and leaves the preferences untouched.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        panel.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.contains("show_permisison_dialog"));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        panel.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("yes", prefs.getString("show_permisison_dialog", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // With the permission now granted, tapping the button clears the flag.
        touch(panel, panel.findViewById(R.id.openMusicLibraryButton), 0.5f);
        assertFalse(prefs.contains("show_permisison_dialog"));
    }

    @Test
    public void cancelReturnsEmptyResultAndBackKeyStays() {
        Activity panel = launch("[\"wav\"]");
        // Back is consumed: neither the press nor the release finishes the panel.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(panel.isFinishing());
        // button1 cancels with a result intent that carries no extras.
        touch(panel, panel.findViewById(R.id.button1), 0.5f);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(panel).getResultCode());
        assertNull(shadowOf(panel).getResultIntent().getExtras());
        assertTrue(panel.isFinishing());
    }

    private Activity launch(String filter) {
        Intent intent = new Intent(app, OpenPanelActivity.class);
        if (filter != null) {
            intent.putExtra("filter", filter);
        }
        Activity panel = Robolectric.buildActivity(OpenPanelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    private File file(String name) throws IOException {
        File file = new File(cache, name);
        // An empty file is enough, since titles come from the shadow retriever's metadata and not
        // from the content.
        new FileOutputStream(file).close();
        return file;
    }

    /** Taps the library button, then answers the system picker with a provider item of that name. */
    private void pick(Activity panel, final String name, String content) {
        touch(panel, panel.findViewById(R.id.openMusicLibraryButton), 0.5f);
        // The library button starts a chooser whose EXTRA_INTENT is the picker over the media
        // store's external audio.
        Intent chooser = shadowOf(panel).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.getData());
        // a picked item from a provider of its own (media has a real provider under Robolectric)
        Uri uri = Uri.parse("content://picked/audio/" + name.hashCode());
        // The cursor answers every column with the name, so whichever column the activity reads
        // for the display name gets it.
        shadowOf(panel.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return name; }
            @Override public void close() { }
        });
        shadowOf(panel.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        // Delivering the result to the chooser request starts the copy; idling lets work it posted
        // finish.
        shadowOf(panel).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger pressed at fx of the view's width, moved by the given fractions of it, then lifted. */
    private static void touch(Window.Callback target, View view, float fx, float... moves) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // x is fx of the width from the view's left edge in window coordinates; y is its vertical
        // centre.
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        float last = x;
        for (float move : moves) {
            last = x + view.getWidth() * move;
            // Each move comes 16 ms after the last, and the release is at the last position, so a
            // drag ends where it moved.
            target.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, last, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, last, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity panel, int index) {
        // getChildAt indexes laid-out child views, not adapter positions.
        return ((RecyclerView) panel.findViewById(R.id.recyclerView)).getChildAt(index);
    }

    private static TextView label(Activity panel, int index) {
        return row(panel, index).findViewById(R.id.mainText);
    }

    private static int count(Activity panel) {
        // count takes the adapter's total, while rows reads only the laid-out children.
        return ((RecyclerView) panel.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static List<String> rows(Activity panel) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) panel.findViewById(R.id.recyclerView)).getChildCount(); i++) {
            texts.add(label(panel, i).getText().toString());
        }
        return texts;
    }
}
