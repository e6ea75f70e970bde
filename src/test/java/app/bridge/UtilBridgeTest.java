/*
 * Checks that the "util" bridge turns text into lowercase UTF-8 hex and back, and that the "sh"
 * bridge's exec returns 0 and its kill returns without error.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class UtilBridgeTest {

    @Test
    public void convertsTextToUtf8HexAndBack() {
        UtilBridge util = Page.bridge(Page.launch(), "util");

        assertEquals("41c3a9", util.bytes("Aé"));
        assertEquals("Aé", util.text("41c3a9"));
        // A trailing odd hex digit is ignored: "414" decodes only 0x41, which is "A".
        assertEquals("A", util.text("414"));
        assertEquals("", util.text(""));
    }

    @Test
    public void shellRunsNothing() {
        ShellBridge sh = Page.bridge(Page.launch(), "sh");

        assertEquals(0, sh.exec("ls"));
        sh.kill(1);
    }
}
