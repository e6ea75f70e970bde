package jp.co.solritec.Sound;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the app's native sound engine: it keeps the values it is given and logs each
 * message sent to it; no sound is made.
 */
public class SoundDriver {

    private static int buffer = 0;
    private static boolean thru = false;
    private static final HashMap<Integer, Integer> params = new HashMap<Integer, Integer>();

    public static void send(byte[] message, long nanoTime) {
        StringBuilder hex = new StringBuilder();
        for (byte b : message) {
            hex.append(String.format("%02x", b));
        }
        Log.d("SoundDriver", nanoTime + " " + hex);
    }

    public static int getBuffer() {
        return buffer;
    }

    public static void setBuffer(int value) {
        buffer = value;
    }

    public static int getParam(int type) {
        Integer value = params.get(type);
        return value == null ? 0 : value;
    }

    public static void setParam(int type, int value) {
        params.put(type, value);
    }

    public static void setThru(boolean flag) {
        thru = flag;
    }
}
