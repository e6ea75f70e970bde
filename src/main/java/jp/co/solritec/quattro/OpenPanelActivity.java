/*
 * Shows a file browser over the app's external cache directory, where the user picks a file whose
 * absolute path goes back to the caller under the "file" extra. Tracks can also be imported from
 * the media library: once storage permission is confirmed, the chosen item is copied into the
 * cache root by copyToCache and refreshList rebuilds the rows. refreshList lists the folder on top
 * of pathStack and applies the optional JSON extension filter passed as the "filter" extra. It
 * fills files and fileNames in step with the adapter's rows, so a row position indexes all three.
 * A row tap descends into a directory or returns the file, the swipe option deletes, and back pops
 * one folder; the static selectedPath highlights the last pick on later launches.
 */
package jp.co.solritec.quattro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.solritec.ae01_app.R;

import lib.recycler.touch.OnActivityTouchListener;
import lib.recycler.touch.RecyclerTouchListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the helper interface so RecyclerTouchListener can register a handler, which
 * dispatchTouchEvent then feeds with every touch.
 */
public class OpenPanelActivity extends AppCompatActivity implements RecyclerTouchListener.RecyclerTouchListenerHelper {
    /**
     * Static, so it outlives this instance; set when a file is picked and compared with each
     * listed path in refreshList to color that row.
     */
    public static String selectedPath = "";
    private SharedPreferences.Editor prefsEditor;
    FileListAdapter adapter;
    List<Integer> selectedRows;
    List<Integer> highlightedRows;
    RecyclerView recyclerView;
    String[] rowNumbers;
    private OnActivityTouchListener touchHandler;
    private RecyclerTouchListener swipeHelper;
    /**
     * Parsed from the "filter" extra in onCreate; null or empty means no extension filtering, both
     * in refreshList and in copyToCache.
     */
    private JSONArray filterTypes = null;
    /**
     * Rebuilt together with fileNames on every refreshList; index n in files, fileNames and the
     * adapter's items is the same entry, which is why the row handlers index files by position.
     */
    private List<File> files = null;
    private List<String> fileNames = null;
    /**
     * Each entry is a directory path ending in "/"; the last entry is the folder shown.
     */
    private List<String> pathStack = null;
    private ArrayAdapter<String> listAdapter = null;
    private TextView headerText = null;
    private ListView listView = null;
    private TextView cancelButton = null;
    private String filter = "";
    private SharedPreferences prefs;
    /**
     * Loaded once in onCreate from preferences; the value "yes" makes checkAndPick show the
     * settings dialog.
     */
    String permissionDialogFlag = "";
    /**
     * Matched in onRequestPermissionsResult to recognise this request's answer.
     */
    private final int permissionRequestCode = 1;

    // display name of uri
    private String getFileName(Uri uri) {
        String result = null;
        // A content uri is asked for the DISPLAY_NAME column of the first row of the provider's
        // cursor.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // Closed in finally so the cursor is released even when reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Used when the scheme isn't content or no name came back: the text after the last '/' of
        // the path, so "/external/audio/media/42" gives "42", and a path without a slash gives
        // "unknown".
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            } else {
                result = "unknown";
            }
        }
        return result;
    }

    // extension of file
    private static String getExtension(File file) {
        String extension;
        String fileName = file.getName();
        // The dot must lie past index 0, so "song.mp3" gives "mp3" and "a.b.ogg" gives "ogg",
        // while ".nomedia" and "song" give an empty string.
        extension =
                fileName.lastIndexOf(".") > 0
                        ? fileName.substring(fileName.lastIndexOf(".") + 1)
                        : "";
        return extension;
    }

    // title from metadata, else file name without extension
    private String getTitle(File file) {
        String path = file.getAbsolutePath();
        String title = "";
        // An empty path returns the empty title before any retriever is created.
        if (path.isEmpty()) {
            return title;
        }

        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        // The retriever reads the file at the absolute path directly. Every listed entry passes
        // through here, including directories.
        // file. (file.mp3) => file
        try {
            metaRetriver.setDataSource(path);
            // A missing title tag yields an empty string, which the file-name fallback below then
            // fills.
            title =
                    metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null
                            ? metaRetriver.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_TITLE)
                            : "";
        } catch (Exception ex) {
            // Any failure to read the source, such as a directory or a non-media file, gives
            // "Unknown Title"; since that is not empty, the file-name fallback below is skipped
            // for it.
            Log.e("CONSOLE", ex.getMessage());
            title = "Unknown Title";
        }
        // Released whether or not reading succeeded, so a retriever is freed for every listed
        // entry.
        try {
            metaRetriver.release();
        } catch (IOException ex) {
            Log.e("CONSOLE", ex.getMessage());
        }

        // With no title, the name up to its last dot is used: "track01.mp3" gives "track01"; a
        // name without a dot keeps the empty title.
        if (title.equals("") && file.getName().contains(".")) {
            title = file.getName().substring(0, file.getName().lastIndexOf('.'));
        }
        return title;
    }

    // file -> cache
    private String copyToCache(Uri uri) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File copyFile = null;
        // The copy lands in the cache root, the bottom entry of pathStack, under the picked item's
        // display name.
        File cacheDir = getExternalCacheDir();

        File files[] = cacheDir.listFiles();

        for (int i1 = 0; i1 < files.length; i1++) {
        }

        // Only the last component of the display name is kept, and the canonical check returns
        // null if the target would still resolve outside the cache, as for a name that is itself
        // "..".
        copyFile = new File(cacheDir, new File(getFileName(uri)).getName());
        if (!isInsideDirectory(cacheDir, copyFile)) {
            return null;
        }

        // This extension is compared with the filter entries below to decide whether the copy
        // happens.
        String extension = getExtension(copyFile);
        // The file is copied at most once: the first filter entry that matches, or an empty
        // extension, triggers the copy and then breaks out. If nothing matches, nothing is
        // written, but the target path is still returned. With no filter, as in refreshList,
        // every pick is copied.
        boolean noFilter = filterTypes == null || filterTypes.length() <= 0;
        for (int i = 0; i < (noFilter ? 1 : filterTypes.length()); i++) {
            try {
                if (noFilter || extension.equalsIgnoreCase(filterTypes.getString(i)) || extension.equals("")) {
                    try {
                        inputStream = this.getContentResolver().openInputStream(uri);
                        // FileOutputStream truncates an existing file of that name, so picking the
                        // same track again overwrites the earlier copy.
                        outputStream = new FileOutputStream(copyFile);
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;
                        // Copies in chunks of up to 4096 bytes until read reports end of stream
                        // with -1.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                    } catch (Exception ex) {
                        // On a failed open or copy the caller gets null, and a partly written copy
                        // is deleted. The streams opened so far are still closed below.
                        if (outputStream != null) {
                            copyFile.delete();
                        }
                        copyFile = null;
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            Log.e("CONSOLE", ex.getMessage());
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ex) {
                            Log.e("CONSOLE", ex.getMessage());
                        }
                    }
                    break;
                }
            } catch (JSONException ex) {
                // A JSONException from reading a filter entry is logged and the loop moves on to
                // the next entry.
                Log.e("CONSOLE", ex.getMessage());
            }
        }
        return (copyFile != null) ? copyFile.getAbsolutePath() : null;
    }

    // whether file resolves to an entry inside dir
    private static boolean isInsideDirectory(File dir, File file) {
        // The trailing separator stops a sibling with the same prefix from passing: with dir
        // "/cache", "/cache2/x" fails against "/cache/". Canonical paths resolve ".." and symbolic
        // links.
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Runs the picker at once when storage can be read; otherwise requests the permission, and
     * onRequestPermissionsResult starts the picker if it is then granted.
     */
    private void checkAndPick(){
        if(hasStoragePermission()) {
            new PickMusicRunnable(this.filter).run();
        } else {
            // "yes" was stored after an earlier denial with no rationale left to show; the dialog
            // offers the app's settings page, and the request below is still sent alongside it.
            if(permissionDialogFlag.equals("yes")) {
                // The dialog's texts are looked up by resource name in the app's own package.
                Resources res = getApplicationContext().getResources();
                new AlertDialog.Builder(OpenPanelActivity.this)
                        .setMessage(res.getString(res.getIdentifier("permission_dialog_title", "string", getApplicationContext().getPackageName())))
                        .setPositiveButton(res.getIdentifier("permission_dialog_setting", "string", getApplicationContext().getPackageName()), settingsClickListener)
                        .setNegativeButton(res.getIdentifier("permission_dialog_cancel", "string", getApplicationContext().getPackageName()), settingsClickListener)
                        .show();
            }
            // Below API 23 hasStoragePermission already returned true, so this branch is reached
            // only from 23 up; the check keeps requestPermissions off older levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
    }

    /**
     * Shared by both dialog buttons: positive opens this app's details page in system settings,
     * negative just lets the dialog close.
     */
    DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getApplicationContext().startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    // list the files of the folder on top of pathStack (the external cache directory at first)
    private void refreshList() {
        // The stack starts at the cache root on the first refresh; later refreshes list the
        // directory on top, pushed by a row tap and popped by back.
        if (this.pathStack == null) {
            this.pathStack = new ArrayList<String>();
            this.pathStack.add(getExternalCacheDir().getPath() + "/");
        }
        // Every entry ends in "/", so currentPath names a directory.
        String currentPath = pathStack.get(pathStack.size() - 1);
        this.files = new ArrayList<File>();
        this.fileNames = new ArrayList<String>();
        File file = new File(currentPath);

        // get files of list
        File[] listFiles = file.listFiles();

        if (listFiles != null) {
            List<File> filesList = Arrays.asList(listFiles);

            // sort: files before directories, then by name
            Collections.sort(
                    filesList,
                    new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            // Returning 1 when only o1 is a directory puts directories after
                            // files; entries of the same kind compare names case-sensitively, so
                            // "B.mp3" sorts before "a.mp3".
                            if (o1.isDirectory() && !o2.isDirectory()) {
                                return 1;
                            }
                            if (!o1.isDirectory() && o2.isDirectory()) {
                                return -1;
                            }
                            return o1.getName().compareTo(o2.getName());
                        }
                    });

            for (File f : filesList) {
                // Directories always pass, so the user can still descend through them when a
                // filter is set.
                if (f.isDirectory()
                        || filterTypes == null
                        || filterTypes.length() <= 0) {
                    this.files.add(f);
                    this.fileNames.add(getTitle(f));
                } else {
                    String extension = getExtension(f);
                    for (int i = 0; i < filterTypes.length(); i++)
                        try {
                            // An empty extension passes any filter, so with ["mp3"] both
                            // "song.mp3" and "readme" are listed but "notes.txt" is not; the break
                            // keeps a file from being added twice when the filter repeats a type.
                            if (extension.equalsIgnoreCase(filterTypes.getString(i))
                                    || extension.equals("")) {
                                this.files.add(f);
                                this.fileNames.add(getTitle(f));
                                break;
                            }
                        } catch (JSONException ex) {
                            Log.e("CONSOLE", ex.getMessage());
                        }
                }
            }
        }

        // The row whose path equals selectedPath is flagged, so it is drawn in the select color.
        List<FileItem> items = new ArrayList<>();
        for (int n = 0; n < fileNames.size(); n++) {
            if (files.get(n).getPath().equals(selectedPath)){
                items.add(new FileItem(fileNames.get(n), true));
            }else{
                items.add(new FileItem(fileNames.get(n)));
            }
        }

        // recyclerViewにアイテムをセット
        adapter = new FileListAdapter(this, items);
        // A new adapter replaces the old one on each refresh, rather than the old one being told
        // of changes.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Launches the system chooser over the media store's external audio collection; run is called
     * directly, so the activity starts on the calling thread.
     */
    class PickMusicRunnable implements Runnable {
        private String filter;

        PickMusicRunnable(String filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            Intent intent =
                    new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            // Request code 2 is what onActivityResult checks to import the chosen track.
            startActivityForResult(
                    Intent.createChooser(
                            intent,
                            getResources().getString(R.string.library)),
                    2);
        }
    }

    public boolean hasStoragePermission(){
        // Before API 23 the permission is granted at install, so true is returned without a check.
        // When it is granted, the stored dialog flag is removed, so later launches no longer show
        // the settings dialog.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                prefsEditor = prefs.edit();
                prefsEditor.remove("show_permisison_dialog");
                prefsEditor.apply();
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Android6.0以降の場合に、パーミッション取得結果を検知する。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (hasStoragePermission()) {
                new PickMusicRunnable(this.filter).run();
            } else {
                // user deny ( and checked "don't ask me again" )
                for (String permission : permissions) {
                    // A false result after a denial is the case named above, where the system will
                    // not prompt again; the stored "yes" makes checkAndPick offer the settings
                    // page on later launches.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(OpenPanelActivity.this, permission)) {
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("show_permisison_dialog", "yes");
                        prefsEditor.apply();
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch goes to the registered handler first and then through normal dispatch,
        // whatever the handler does with it.
        if (touchHandler != null) {
            touchHandler.handleTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setOnActivityTouchListener(OnActivityTouchListener touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick still refreshes the list; a successful one is first copied into the
        // cache so it is listed when the root is shown. The path copyToCache returns isn't used
        // here.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                copyToCache(data.getData());
            }
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_panel);
        // The extra is expected as a JSON array of extensions such as ["mp3","wav"]; a malformed
        // value leaves filterTypes null and so turns filtering off.
        filter = this.getIntent().getStringExtra("filter");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        if (filter != null) {
            try {
                filterTypes = new JSONArray(filter);
            } catch (JSONException ex) {
            }
        }
        headerText = findViewById(R.id.textView1);
        // Preferences are stored under the package name, private to the app, so the permission
        // flag persists between launches.
        prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        permissionDialogFlag = prefs.getString("show_permisison_dialog", "");

        cancelButton = findViewById(R.id.button1);
        // cancel: close without a result
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OpenPanelActivity.this.setResult(RESULT_CANCELED, new Intent());
                        OpenPanelActivity.this.finish();
                    }
                });

        TextView buttonMuisicLibrary = findViewById(R.id.openMusicLibraryButton);
        // open the music library picker
        buttonMuisicLibrary.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkAndPick();
                }
            });

        selectedRows = new ArrayList<>();
        highlightedRows = new ArrayList<>();
        rowNumbers = new String[25];
        for (int i = 0; i < rowNumbers.length; i ++) {
            rowNumbers[i] = String.valueOf(i + 1);
        }

        // refreshList needs recyclerView assigned, and it also creates pathStack, which the row
        // click and back handlers rely on.
        recyclerView = findViewById(R.id.recyclerView);
        refreshList();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The swipe helper is attached in onResume and detached in onPause.
        swipeHelper = new RecyclerTouchListener(this, recyclerView);

        swipeHelper.setClickable(
                new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                        final File file = files.get(position);
                        if (file.isDirectory()) {
                            // refreshList then lists the directory pushed here.
                            pathStack.add(file.getAbsolutePath() + "/");
                            refreshList();
                        } else {
                            // A file ends the panel with RESULT_OK and its absolute path under
                            // "file"; selectedPath is recorded so the next panel highlights it.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("file", file.getAbsolutePath());
                            intent.putExtras(bundle);
                            OpenPanelActivity.this.setResult(RESULT_OK, intent);
                            OpenPanelActivity.this.finish();
                            selectedPath = file.getPath();
                        }
                    }

                    @Override
                    public void onIndependentViewClicked(int independentViewID, int position) {
                        // Taps on the row's change view only show a toast with the 1-based row
                        // number.
                        Toast.makeText(getApplicationContext(), "Button in row " + (position + 1) + " clicked!", Toast.LENGTH_LONG).show();
                    }
                }).setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
                    @Override
                    public void onRowLongClicked(int position) {
                    }
                }).setIndependentViews(R.id.change).setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, int position) {
                // Deletes the file or empty directory at that row and rebuilds the list; a failed
                // delete just leaves the row in place.
                File file = files.get(position);
                file.delete();
                refreshList();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back pops one folder while deeper than the cache root; at the root it is consumed
            // and does nothing, and the panel is closed by cancel or by a file tap.
            if (pathStack.size() > 1) {
                pathStack.remove(pathStack.size() - 1);
                refreshList();
            }
            return true;
        }
        // Other keys are reported as not handled.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here and reattaching in onResume keeps swipeHelper registered once while the
        // activity is in the foreground.
        recyclerView.removeOnItemTouchListener(swipeHelper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        recyclerView.addOnItemTouchListener(swipeHelper);
    }

    /**
     * Draws one row per FileItem from recycler_row, setting the mainText label and its color from
     * the item's selected flag.
     */
    private class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.RowHolder> {
        LayoutInflater inflater;
        List<FileItem> items;

        public FileListAdapter(Context context, List<FileItem> items) {
            inflater = LayoutInflater.from(context);
            // The items are copied, so later changes to the caller's list don't reach the adapter.
            this.items = new ArrayList<>(items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.recycler_row, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {

            FileItem item = items.get(position);
            holder.bind(item);
        }

        class RowHolder extends RecyclerView.ViewHolder {
            TextView label;

            public RowHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.mainText);
            }

            public void bind(FileItem item){
                label.setText(item.getName());
                // Both branches set the color because a recycled holder would otherwise keep the
                // previous row's color.
                if (item.isSelected()){
                    label.setTextColor(ContextCompat.getColor(OpenPanelActivity.this, R.color.select));
                }else{
                    label.setTextColor(ContextCompat.getColor(OpenPanelActivity.this, R.color.un_select));
                }

            }
        }
    }

    /**
     * Row model holding the display title and whether the row is the last-picked file; the
     * one-argument constructor leaves selected false.
     */
    class FileItem{
        public boolean selected;
        public String name;

        public FileItem(String name){
            this.name = name;
        }
        public FileItem(String name,boolean selected){
            this.name = name;
            this.selected = selected;
        }

        public String getName(){
            return this.name;
        }
        public boolean isSelected(){
            return selected;
        }

    }
}
