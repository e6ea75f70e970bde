package app.midi;

/**
 * Flags that the page sets for the MIDI input path.
 */
public class MidiInputFilter {

    /** Whether controllers need resetting because data was sent. */
    public static boolean dataSent = false;

    /** GM2 mute: sending is suppressed. */
    public static boolean sendSuppressed = false;

    /** A drum set is selected, so note numbers are offset. */
    public static boolean noteOffsetEnabled = false;
}
