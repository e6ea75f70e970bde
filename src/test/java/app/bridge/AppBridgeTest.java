/*
 * Tests the bridge object the page reaches as "app" on a freshly launched MainActivity per test.
 * Each test calls bridge methods and checks the resulting intents, toasts, window flags, static
 * MIDI flags, copied files or the script posted back to the page. The Bluetooth tests feed BLE
 * adverts to the shadow scanner and read the device list from the last onScanned script.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.midi.BleDeviceListManager;
import host.midi.MidiService;
import app.midi.MidiInputFilter;
import jp.co.solritec.quattro.MainActivity;
import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

    /**
     * A content URI is this authority plus the provider's folder name, such as cache/ or
     * external_files/, plus the file name.
     */
    private static final String PROVIDER = "content://jp.co.solritec.ae01_app.provider/";
    /**
     * Address of the BLE MIDI device used across the scan and connect tests.
     */
    private static final String PIANO = "11:22:33:44:55:66";
    private MainActivity activity;
    private AppBridge app;

    @Before
    public void launch() {
        // FileProvider keeps the folders of the first test's sandbox; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Page.launch();
        app = Page.bridge(activity, "app");
    }

    @Test
    public void reportsTheManifestVersion() {
        assertEquals("1.0", app.getVersionName());
        assertEquals("1", app.getBuildNumber());
    }

    @Test
    public void reportsTheAudioOutput() {
        assertEquals(192, app.getAudioBufSize());
        assertEquals(48000, app.getAudioSmplRate());
    }

    @Test
    public void namesChineseJapaneseAndOtherLocales() {
        Locale saved = Locale.getDefault();
        // Each case lists language, region and script, then the expected language and country
        // codes. A Hant script makes Chinese zht even with region CN, French reports en but keeps
        // FR, and an empty region stays empty.
        String[][] cases = {{"zh", "TW", "", "zht", "TW"}, {"zh", "CN", "Hant", "zht", "CN"},
                {"zh", "CN", "", "zhs", "CN"}, {"ja", "JP", "", "ja", "JP"}, {"fr", "FR", "", "en", "FR"},
                {"en", "", "", "en", ""}};
        // Locale.setDefault is process-wide, so finally restores it even when an assertion fails.
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale.Builder().setLanguage(c[0]).setRegion(c[1]).setScript(c[2]).build());
                assertEquals("{\"os\": \"android\",\"language\": \"" + c[3] + "\",\"country\": \"" + c[4] + "\"}",
                        app.getOsAndLang());
            }
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void copiesAnAssetIntoTheCache() throws Exception {
        String path = app.getRomPath("index", "html");

        // The copy lands in the cache folder as name.extension and matches the source asset byte
        // for byte.
        assertEquals(new File(activity.getCacheDir(), "index.html").getPath(), path);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/index.html").toPath()),
                Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void refusesMissingAssetsAndNamesLeavingTheFolder() {
        assertEquals("", app.getRomPath("missing", "html"));
        // A missing asset and a name containing .. both yield an empty string instead of a path.
        assertEquals("", app.getRomPath("../x", "html"));
        // Leaves the external files folder for the cache's copy, an existing file.
        File copy = new File(app.getRomPath("index", "html"));
        // Relativizing from the external files folder to the cache folder gives a path that climbs
        // out of the external files folder. The name therefore resolves to the existing cache
        // copy, which lies outside the allowed folder.
        app.openPdf(activity.getExternalFilesDir(null).toPath().relativize(copy.getParentFile().toPath()) + "/index", "html");

        assertEquals("File path is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void opensTheCopiedAssetInAViewerChooser() {
        app.openPdf("index", "html");

        Intent view = chosen(Intent.ACTION_VIEW);
        // openPdf first copies the asset into the external files folder, then shares it through
        // FileProvider.
        assertTrue(new File(activity.getExternalFilesDir(null), "index.html").exists());
        assertEquals(Uri.parse(PROVIDER + "external_files/index.html"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The flag grants the chosen viewer read access to the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void opensTheWebPage() {
        app.openWebPage("https://example.com/a");

        // A web page is started directly, with no chooser around it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a"), intent.getData());
    }

    @Test
    public void keepsTheScreenOnUnlessSleepable() {
        // Not sleepable sets FLAG_KEEP_SCREEN_ON on the window; sleepable clears it.
        app.setSleepable(false);
        assertTrue(keptOn());
        app.setSleepable(true);
        assertFalse(keptOn());
    }

    @Test
    public void setsTheMidiInputFlags() {
        // needToResetCC with an argument sets the flag and with none reads it. The other two
        // setters write static fields of MidiInputFilter, which are checked directly.
        app.needToResetCC(true);
        app.setGM2Mute(true);
        app.setIsDrumSetSelected(false);
        assertTrue(app.needToResetCC());
        assertTrue(MidiInputFilter.sendSuppressed);
        assertFalse(MidiInputFilter.noteOffsetEnabled);

        app.setGM2Mute(false);
        app.setIsDrumSetSelected(true);
        assertFalse(MidiInputFilter.sendSuppressed);
        assertTrue(MidiInputFilter.noteOffsetEnabled);
    }

    @Test
    public void sharesTheFiles() throws Exception {
        File a = new File(activity.getCacheDir(), "a.mid");
        File b = new File(activity.getCacheDir(), "b.mid");
        a.createNewFile();
        b.createNewFile();
        app.exportmultiplefile(new String[]{a.getPath(), b.getPath()});

        // EXTRA_STREAM keeps the order of the paths given, each mapped to a cache/ URI.
        List<Uri> uris = chosen(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse(PROVIDER + "cache/a.mid"), Uri.parse(PROVIDER + "cache/b.mid")), uris);
    }

    @Test
    public void scanListsEachMidiDeviceOnceAndStops() {
        // Two adverts come from one address, and a third lacks the MIDI service UUID. The list
        // must hold the piano once and leave out the other device.
        ShadowBluetoothLeScanner scanner = scanner(true);
        scanner.addScanResult(advert(PIANO, "Piano", true, -40));
        scanner.addScanResult(advert(PIANO, "Piano", true, -50));
        scanner.addScanResult(advert("AA:BB:CC:DD:EE:FF", "Mouse", false, -40));

        assertEquals("[{\"name\":\"Piano\",\"address\":\"" + PIANO + "\",\"connected\":false}]", scan());
        assertTrue(BleDeviceListManager.getInstance(activity).getDevicesChanged());
        app.stopScan();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithTheAdapterOffFindsNothing() {
        scanner(false).addScanResult(advert(PIANO, "Piano", true, -40));
        BleDeviceListManager.getInstance(activity).setDevicesChanged(true);

        // With the adapter off, the list is empty, and the changed flag set just before is
        // cleared.
        assertEquals("[]", scan());
        assertFalse(BleDeviceListManager.getInstance(activity).getDevicesChanged());
    }

    @Test
    public void togglingOpensTheDeviceThenClosesIt() {
        scanner(true).addScanResult(advert(PIANO, "Piano", true, -40));
        // Registers a virtual MIDI device for the piano's address, so toggling has something to
        // open.
        MidiService.VirtualDevice piano = MidiService.addBluetoothDevice(adapter().getRemoteDevice(PIANO), "Piano");

        app.toggleConnectBLEDevice(PIANO);
        assertEquals("[{\"name\":\"Piano\",\"address\":\"" + PIANO + "\",\"connected\":true}]", scan());
        assertTrue(piano.isOpen());
        app.toggleConnectBLEDevice(PIANO);
        // A second toggle closes the device; the list still holds the piano, now not connected.
        assertTrue(scan().contains("\"connected\":false"));
        assertFalse(piano.isOpen());
    }

    private ShadowBluetoothLeScanner scanner(boolean enabled) {
        BluetoothAdapter adapter = adapter();
        // getBluetoothLeScanner returns null while the adapter is off, so the shadow is taken with
        // the adapter on and the requested state is set afterwards.
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        shadowOf(adapter).setEnabled(enabled);
        return scanner;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** An advert of the device, with the BLE MIDI service UUID or another one. */
    private ScanResult advert(String address, String name, boolean midi, int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        UUID uuid = midi ? UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700") : UUID.randomUUID();
        // 18 bytes: a length of 17, covering one type byte and the 16 UUID bytes, then that type
        // byte, then the UUID with its least-significant half first, as little-endian order
        // requires.
        ByteBuffer data = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(data.array()), rssi, 0);
    }

    /** Starts a scan and returns the list the page gets after the wait. */
    private String scan() {
        app.startScan();
        // Advances the main looper clock by the scan delay, so the result posted after that wait
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppBridge.scanDelayMs));
        List<String> scripts = Page.scripts();
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith("$native.app.event.onScanned("));
        // 28 is the length of "$native.app.event.onScanned(", and dropping the last character
        // removes the closing parenthesis, leaving the JSON list.
        return last.substring(28, last.length() - 1);
    }

    private Intent chosen(String action) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real intent sits inside the chooser as EXTRA_INTENT; its action is checked before it
        // is returned.
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
