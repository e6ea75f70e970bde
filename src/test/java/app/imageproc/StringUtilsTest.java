/*
 * Checks StringUtils.guessEncoding, which takes raw bytes and optional decode hints and returns an
 * encoding name such as "UTF8", "SJIS" or "ISO8859_1". guess encodes a Java string in the given
 * charset and passes no hints.
 */
package app.imageproc;

import static org.junit.Assert.assertEquals;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.util.Collections;

import org.junit.Test;

public class StringUtilsTest {

    private static String guess(String text, String charset) {
        return StringUtils.guessEncoding(text.getBytes(Charset.forName(charset)), null);
    }

    @Test
    public void guessesUtf8ShiftJisAndLatin1AndTheHintWins() {
        assertEquals("UTF8", guess("Grüße, 日本", "UTF-8"));
        assertEquals("SJIS", guess("日本語", "Shift_JIS"));
        assertEquals("ISO8859_1", guess("Café crème", "ISO-8859-1"));
        // A CHARACTER_SET hint is returned as given, spelled "UTF-8", even though the bytes are
        // Shift_JIS.
        assertEquals("UTF-8", StringUtils.guessEncoding("日本語".getBytes(Charset.forName("Shift_JIS")),
                Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")));
    }

    @Test
    public void byteOrderMarkMakesAsciiUtf8() {
        // The UTF-8 byte order mark EF BB BF makes otherwise plain ASCII count as UTF8, while
        // ASCII alone gives ISO8859_1.
        assertEquals("UTF8", StringUtils.guessEncoding(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 'b'}, null));
        assertEquals("ISO8859_1", guess("ab", "US-ASCII"));
    }

    @Test
    public void textValidInBothIsShiftJisForThreeDoubleByteCharsTwoKatakanaOrATenthSymbols() {
        // "àA" is also one Shift_JIS double-byte character.
        assertEquals("ISO8859_1", guess("àAéB", "ISO-8859-1"));
        // Two such pairs stay Latin-1; a third, "èC", tips the guess to SJIS.
        assertEquals("SJIS", guess("àAéBèC", "ISO-8859-1"));
        // 0xB0 is a degree sign in ISO-8859-1 and a half-width katakana in Shift_JIS.
        assertEquals("SJIS", guess("10°C is ok", "ISO-8859-1"));
        // "10°C is ok" is ten bytes with one 0xB0, a tenth of them; the added "!" makes eleven
        // bytes, and the guess goes back to ISO8859_1.
        assertEquals("ISO8859_1", guess("10°C is ok!", "ISO-8859-1"));
        // Two half-width katakana are enough even among much plain ASCII.
        assertEquals("SJIS", guess("ｱｲ and some plain text here", "Shift_JIS"));
    }
}
