/*
 * Exposes device, app and Bluetooth functions to page scripts in a WebView: each
 * @JavascriptInterface method reads audio properties, package version data or the default locale,
 * copies a bundled asset to a file, flips static flags on MidiInputFilter, or drives BLE scanning
 * through the BleDeviceListManager singleton. Asset copies go to the cache or external files
 * directory only after a canonical-path check against that directory. openPdf stores the asset
 * name and extension in fields that openFileWithViewer then reads, so those two calls share
 * instance state. startScan reports its result back to the page later, through the activity's
 * webView, after scanDelayMs.
 */
package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.midi.BleDeviceListManager;
import app.midi.MidiInputFilter;
import jp.co.solritec.quattro.MainActivity;

public class AppBridge extends WebBridgeBase {

    /**
     * Set only by openPdf; both stay empty strings until the first openPdf call, so a direct
     * openFileWithViewer call before that looks for an asset named ".".
     */
    private String pdfName = "";
    private String pdfExtension = "";
    /**
     * Static, so a change applies to every instance; startScan reads it when posting its delayed
     * task, so a new value affects only scans started afterwards.
     */
    static public int scanDelayMs = 4500;

    public AppBridge(BridgeHost host) {
        super(host);
    }

    @JavascriptInterface
    public void exportmultiplefile(String[] filepaths){
        AppContext.exportMultipleFiles(filepaths);
    }

    @JavascriptInterface
    public int getAudioBufSize() {
        // AudioManager reports the property as a decimal string, such as "256", which is parsed to
        // an int.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        return Integer.parseInt(am.getProperty(AudioManager.
                PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    }

    @JavascriptInterface
    public int getAudioSmplRate() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        return Integer.parseInt(am.getProperty(AudioManager.
                PROPERTY_OUTPUT_SAMPLE_RATE));
    }

    @JavascriptInterface
    public String getBuildNumber() {
        String build = "";
        try {
            // PackageInfoCompat folds the major and minor version codes into one long; if the
            // package lookup fails, the empty string is returned.
            build = String.valueOf(PackageInfoCompat.getLongVersionCode(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CONSOLE", "Name not found" + e.getMessage());
        }
        return build;
    }

    @JavascriptInterface
    public String getOsAndLang() {
        // Locale strings look like "zh_TW", "zh_CN_#Hant" or "fr_FR". Every language other than
        // Chinese and Japanese is reported as "en" with the locale's own country, so "fr_FR" gives
        // en/FR and "en" alone an empty country.
        String lang = Locale.getDefault().toString();
        // For "fr_FR" this gives ["fr", "FR"]; element 1, the country, is used only in the final
        // branch.
        String[] elemsInfo = lang.split("_");
        // Order matters: TW is tested before Hant, so "zh_TW_#Hant" maps to zht/TW, while
        // "zh_CN_#Hant" maps to zht/CN.
        if (lang.startsWith("zh")) {
            if (lang.contains("TW")) {
                return "{\"os\": \"android\",\"language\": \"zht\",\"country\": \"TW\"}";
            } else if (lang.contains("Hant")) {
                return "{\"os\": \"android\",\"language\": \"zht\",\"country\": \"CN\"}";
            } else {
                return "{\"os\": \"android\",\"language\": \"zhs\",\"country\": \"CN\"}";
            }
        } else if (lang.startsWith("ja")) {
            return "{\"os\": \"android\",\"language\": \"ja\",\"country\": \"JP\"}";
        } else {
            return String.format("{\"os\": \"android\",\"language\": \"en\",\"country\": \"%s\"}", elemsInfo.length > 1 ? elemsInfo[1] : "");
        }
    }

    @JavascriptInterface
    public String getRomPath(String name, String ext) {
        // Builds "<cache>/name.ext"; for example, name "rom" and ext "bin" give cacheDir/rom.bin,
        // copied from the asset of the same name.
        String outPName = getContext().getCacheDir() + "/" + name + "." + ext;
        File out = new File(outPName);
        try {
            // A name such as "../x" resolves outside the cache directory and is rejected; the
            // thrown IOException falls into the catch below, so the caller gets "".
            if (!isInside(getContext().getCacheDir(), out)) {
                throw new IOException("Invalid file name: " + name + "." + ext);
            }
            // The whole asset is read into one buffer sized by available() and written over any
            // existing file, so each call refreshes the copy.
            InputStream ims = getContext().getAssets().open(name + "." + ext);
            byte[] data = new byte[ims.available()];
            ims.read(data);
            ims.close();
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage());
            // Any failure, from the path check, the asset open or the write, yields an empty
            // string instead of a path.
            return "";
        }
        return out.getPath();
    }

    @JavascriptInterface
    public String getVersionName() {
        String ver = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CONSOLE", "Name not found" + e.getMessage());
        }
        return ver;
    }

    /**
     * Copies the asset named by pdfName and pdfExtension into the external files directory, then
     * offers it to PDF viewers through a chooser, or shows a toast if the path check failed or no
     * file exists.
     */
    public void openFileWithViewer() {
        File out = new File(getContext().getExternalFilesDir(null) + "/" + pdfName + "." + pdfExtension);
        boolean inside = false;
        try {
            // inside stays false if the check throws, which routes control to the toast branch
            // below.
            inside = isInside(getContext().getExternalFilesDir(null), out);
            if (!inside) {
                throw new IOException("Invalid file name: " + pdfName + "." + pdfExtension);
            }
            InputStream ims = getContext().getAssets().open(pdfName + "." + pdfExtension);
            byte[] data = new byte[ims.available()];
            ims.read(data);
            ims.close();
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage());
        }

        // The viewer opens whenever the file exists, so a copy left from an earlier call is shown
        // even if this call's copy failed.
        if (inside && out.exists()) {
            Log.d("CONSOLE", out.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A FileProvider content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the receiving
            // app read a file that is private to this app.
            Uri uri = FileProvider.getUriForFile(getContext(), "jp.co.solritec.ae01_app.provider", out);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent i = Intent.createChooser(intent, "Open File");
            try {
                AppContext.getActivity().startActivity(i);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            Toast.makeText(getContext(), "File path is incorrect.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The trailing separator stops prefix matches on sibling directories: with base "/data/cache",
     * the file "/data/cacheX/a" fails because "/data/cache/" is not its prefix.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    @JavascriptInterface
    public void needToResetCC(boolean reset) {
        // The two needToResetCC overloads set and read the same static flag, so the value written
        // here is what the no-argument form returns.
        MidiInputFilter.dataSent = reset;
    }

    @JavascriptInterface
    public boolean needToResetCC() {
        return MidiInputFilter.dataSent;
    }

    @JavascriptInterface
    public String openPdf(String filename, String ext) {
        // The fields must be set before openFileWithViewer runs, since that method reads them; the
        // return value is always "".
        pdfName = filename;
        pdfExtension = ext;
        openFileWithViewer();
        return "";
    }

    @JavascriptInterface
    public void openWebPage(String url) {
        // Any app that handles ACTION_VIEW for the parsed URI may receive it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        AppContext.getActivity().startActivity(browserIntent);
    }

    @JavascriptInterface
    public void setGM2Mute(boolean suppressed) {
        MidiInputFilter.sendSuppressed = suppressed;
    }

    @JavascriptInterface
    public void setIsDrumSetSelected(boolean selected) {
        MidiInputFilter.noteOffsetEnabled = selected;
    }

    /**
     * The flag is inverted: sleepable true turns keep-screen-on off, and false keeps the screen
     * on.
     */
    @JavascriptInterface
    public void setSleepable(boolean sleepable) {
        ((MainActivity) AppContext.getActivity()).setKeepScreenOn(!sleepable);
    }

    @JavascriptInterface
    public void startScan() {
        final MainActivity activity = ((MainActivity) AppContext.getActivity());
        final BleDeviceListManager manager = BleDeviceListManager.getInstance(activity);
        // The changed flag is cleared before the refresh, so when the delayed task reads it, it
        // reports only changes seen during this scan window.
        manager.setDevicesChanged(false);
        manager.refreshDevices();
        // The scan is left running for scanDelayMs; the task then reads the device list and
        // decides about auto-connect.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String json = manager.getDeviceListJson();
                // The WebView is touched only on the UI thread, so the page callback is posted to
                // it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is inserted as a literal argument, so the page receives a
                        // parsed object, not a string.
                        activity.webView.evaluate(String.format("$native.app.event.onScanned(%s)", json));
                    }
                });
                // With no change in the device list and auto-connect on, location is enabled only
                // below Android 12, with Bluetooth on, an LE scanner present and fine location
                // already granted.
                if(!manager.getDevicesChanged()) {
                    if(manager.getAutoConnect()) {
                        Log.i("AEApplication", "## isNeedGPS: true");
                        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        if(bluetoothAdapter!=null
                        && bluetoothAdapter.isEnabled()
                        && bluetoothAdapter.getBluetoothLeScanner()!=null
                        && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
                        && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            BleDeviceListManager.getInstance(activity).enableLocation();
                        }
                    } else {
                        Log.i("AEApplication", "## isNeedGPS: false");
                    }
                } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
                        && !manager.getLocationEnabled()) {
                    manager.setAutoConnect(false);
                    Log.i("AEApplication", "## 位置情報不要端末");
                }
            }
        }, scanDelayMs);
    }

    @JavascriptInterface
    public void stopScan() {
        // All three BLE calls act on the same singleton, so stopScan ends the scan that startScan
        // began.
        BleDeviceListManager.getInstance((MainActivity) AppContext.getActivity()).stopScanning();
    }

    @JavascriptInterface
    public void toggleConnectBLEDevice(String macAddress) {
        BleDeviceListManager.getInstance((MainActivity) AppContext.getActivity()).toggleConnect(macAddress);
    }
}
