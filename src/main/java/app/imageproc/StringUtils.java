package app.imageproc;

import java.nio.charset.Charset;
import java.util.Map;
import com.google.zxing.DecodeHintType;

/**
 * Common string-related functions.
 */
public final class StringUtils {

  /**
   * Read once at class load; later changes to the default charset are not seen.
   */
  private static final String DEFAULT_ENCODING = Charset.defaultCharset().name();
  /**
   * When true, any input that stays valid Shift_JIS is reported as SJIS, whatever its character
   * statistics.
   */
  private static final boolean ASSUME_SHIFT_JIS =
     "SJIS".equalsIgnoreCase(DEFAULT_ENCODING) || "EUC_JP".equalsIgnoreCase(DEFAULT_ENCODING);


  /**
   * Guesses the encoding of a byte array, based on a crude statistical analysis; this can be
   * wrong.
   *
   * @param bytes bytes encoding a string
   * @param hints decode hints if applicable
   * @return name of guessed encoding; at the moment will only guess one of:
   *  "SJIS", "UTF8", "ISO8859_1", 
   *  or the platform default encoding if none of these can possibly be correct
   */
  public static String guessEncoding(byte[] bytes, Map<DecodeHintType,?> hints) {
    // A character-set hint overrides all detection and is returned as its toString() value.
    if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
      return hints.get(DecodeHintType.CHARACTER_SET).toString();
    }
    int length = bytes.length;

    int isoHighChar=0x00;
    // sjisBytes: trail bytes still expected; sjisChars: current run of double-byte characters
    int sjisBytes = 0, sjisChars=0, sjisMaxKatakana = 0, sjisCurrentKatakana = 0;
    int sjisKatakanaChars = 0, sjisMaxChars = 0;
    // Does it start with BOM?
    boolean isUtf8Bom= (length > 3   &&
            bytes[0] == (byte) 0xEF &&
            bytes[1] == (byte) 0xBB &&
            bytes[2] == (byte) 0xBF);
    int utf8Continuation=0;
    int utf8Chars2=0,utf8Chars3=0,utf8Chars4=0;
    int byteValue;
    boolean canBeUtf8=true, canBeIso8859_1=true, canBeShiftJIS=true;
    // Scanning stops as soon as all three encodings are ruled out.
    for (int i = 0; i < length && (canBeIso8859_1 || canBeShiftJIS || canBeUtf8); i++) {
      byteValue = bytes[i] & 0xFF;

      //------------- Deteccao de UTF8 --------------------------
      // cada byte de continuacao UTF8 deve ter bit7=1
      if(canBeUtf8) {
        if (utf8Continuation>0) {
          if ((byteValue & 0x80) !=0) {
            utf8Continuation--;
          }else{
             canBeUtf8=false;
          }
        }else if ((byteValue & 0x80) != 0) {
            //utf8bytes: caracter unicode nao ASCII
            if ((byteValue & 0x40) != 0) {
              utf8Continuation++;
              if((byteValue & 0x20) == 0) {
                utf8Chars2++;
              }else{
                utf8Continuation++;
                if ((byteValue & 0x10) == 0) {
                  utf8Chars3++;
                }else{
                  utf8Continuation++;
                  if((byteValue & 0x08) == 0){
                    utf8Chars4++;
                  }else{
                    canBeUtf8=false;
                  }
                }
              }
            }else{
              canBeUtf8 = false;
            }
          }
      }


      // ------------- Deteccao de ISO8859-1 --------------------------
      if (canBeIso8859_1 ) {
        // Bytes 0x80-0x9F are C1 control codes and are not accepted as ISO-8859-1 text.
        if (byteValue>127 && byteValue < 0xA0) {
            canBeIso8859_1=false;
        }else if (byteValue > 0x9F && (byteValue < 0xC0 || byteValue == 0xD7 || byteValue == 0xF7)) {
              // Counts bytes 0xA0-0xBF plus 0xD7 and 0xF7, which are symbols rather than letters.
              isoHighChar++;
        }
      }



      // ------------- Deteccao de SHIFT-JIS --------------------------
      if (canBeShiftJIS) {
        if (sjisBytes > 0) {
          // A trail byte must be in 0x40-0xFC and must not be 0x7F.
          if (byteValue < 0x40 || byteValue == 0x7F || byteValue > 0xFC) {
              canBeShiftJIS=false;
          }else{
              sjisBytes--;
          }
        } else if (byteValue == 0x80 || byteValue == 0xA0 || byteValue > 0xEF) {
          canBeShiftJIS=false;
        } else if (byteValue > 0xA0 && byteValue < 0xE0) {
          sjisKatakanaChars++;
          sjisCurrentKatakana++;
          if (sjisCurrentKatakana > sjisMaxKatakana) {
                sjisMaxKatakana = sjisCurrentKatakana;
          }
          sjisChars = 0;
        } else if (byteValue > 0x7F) {
          // Any other high byte is a lead byte that must be followed by one trail byte.
          sjisBytes++;
          sjisChars++;
          if (sjisChars > sjisMaxChars) {
                sjisMaxChars = sjisChars;
          }
          sjisCurrentKatakana = 0;
        } else {
          sjisChars = 0;
          sjisCurrentKatakana = 0;
        }
      }
    }

    // an unfinished multi-byte sequence at the end rules the encoding out
    if (canBeUtf8 && utf8Continuation > 0) {
        canBeUtf8 = false;
    }
    if (canBeShiftJIS && sjisBytes > 0) {
        canBeShiftJIS = false;
    }


    // ------------- Deteccao de UTF8 --------------------------
    if(canBeUtf8) {
        // Valid UTF-8 containing only ASCII and no BOM does not return here; it falls through,
        // usually to ISO8859_1.
        if(isUtf8Bom ||(utf8Chars2+utf8Chars3+utf8Chars4)>0) {
            return "UTF8";
        }
    }

    // ------------- Deteccao de SHIFT-JIS --------------------------
    if(canBeShiftJIS) {
        if(ASSUME_SHIFT_JIS||sjisMaxKatakana>=3||sjisMaxChars>=3) {
            return "SJIS";
        }
    }

    // ------------- Deteccao de ISO8859-1 --------------------------
    if(canBeIso8859_1 && canBeShiftJIS) {
        // For example, 100 bytes with 10 of them in the symbol range give 10 * 10 >= 100, so SJIS
        // is chosen.
        if((sjisMaxKatakana==2 && sjisKatakanaChars==2)||
                isoHighChar*10 >= length){
            return "SJIS";
        }
    }

    // The remaining candidates are checked in fixed priority order: ISO-8859-1, then SJIS, then
    // UTF-8.
    if(canBeIso8859_1) {
        return "ISO8859_1";
    }

    if(canBeShiftJIS) {
        return "SJIS";
    }

    if(canBeUtf8) {
        return "UTF8";
    }

    // Otherwise, we take a wild guess with platform encoding
    return DEFAULT_ENCODING;
  }


}
