package device.profile;

import com.google.zxing.FormatException;

/**
 * Fixed table of supported symbol layouts, looked up by exact input and output count; instances
 * are immutable and shared.
 */
public final class DeviceProfile {
    /**
     * Built once at class load; find scans it in this order and returns the first exact match.
     */
    private static final DeviceProfile[] PROFILES = DeviceProfile.buildTable();
    private final int index;
    private final int inputCount;
    private final int outputCount;
    private final int innerSize;
    private final int outerSize;
    private final Group group;
    private final int cost;

    private DeviceProfile(int index, int inputCount, int outputCount, int innerSize, int outerSize, Group group) {
        this.index = index;
        this.inputCount = inputCount;
        this.outputCount = outputCount;
        this.innerSize = innerSize;
        this.outerSize = outerSize;
        this.group = group;
        // Cost is the sum over spans of multiplier times (offset plus group count). Example:
        // Group(5, Span(1, 3)) gives 1 * (3 + 5) = 8; profile 24 gives 8 * (156 + 62) + 2 * (155 +
        // 62) = 2178.
        int groupCount = group.getCount();
        int total = 0;
        for (Span span : group.getSpans()) {
            total += span.getMultiplier() * (span.getOffset() + groupCount);
        }
        this.cost = total;
    }

    private static DeviceProfile[] buildTable() {
        // Entries 1 to 24 have equal input and output counts; entries 25 to 30 do not. Every count
        // is even, which find relies on when it rejects odd sizes.
        return new DeviceProfile[]{new DeviceProfile(1, 10, 10, 8, 8, new Group(5, new Span(1, 3))), new DeviceProfile(2, 12, 12, 10, 10, new Group(7, new Span(1, 5))), new DeviceProfile(3, 14, 14, 12, 12, new Group(10, new Span(1, 8))), new DeviceProfile(4, 16, 16, 14, 14, new Group(12, new Span(1, 12))), new DeviceProfile(5, 18, 18, 16, 16, new Group(14, new Span(1, 18))), new DeviceProfile(6, 20, 20, 18, 18, new Group(18, new Span(1, 22))), new DeviceProfile(7, 22, 22, 20, 20, new Group(20, new Span(1, 30))), new DeviceProfile(8, 24, 24, 22, 22, new Group(24, new Span(1, 36))), new DeviceProfile(9, 26, 26, 24, 24, new Group(28, new Span(1, 44))), new DeviceProfile(10, 32, 32, 14, 14, new Group(36, new Span(1, 62))), new DeviceProfile(11, 36, 36, 16, 16, new Group(42, new Span(1, 86))), new DeviceProfile(12, 40, 40, 18, 18, new Group(48, new Span(1, 114))), new DeviceProfile(13, 44, 44, 20, 20, new Group(56, new Span(1, 144))), new DeviceProfile(14, 48, 48, 22, 22, new Group(68, new Span(1, 174))), new DeviceProfile(15, 52, 52, 24, 24, new Group(42, new Span(2, 102))), new DeviceProfile(16, 64, 64, 14, 14, new Group(56, new Span(2, 140))), new DeviceProfile(17, 72, 72, 16, 16, new Group(36, new Span(4, 92))), new DeviceProfile(18, 80, 80, 18, 18, new Group(48, new Span(4, 114))), new DeviceProfile(19, 88, 88, 20, 20, new Group(56, new Span(4, 144))), new DeviceProfile(20, 96, 96, 22, 22, new Group(68, new Span(4, 174))), new DeviceProfile(21, 104, 104, 24, 24, new Group(56, new Span(6, 136))), new DeviceProfile(22, 120, 120, 18, 18, new Group(68, new Span(6, 175))), new DeviceProfile(23, 132, 132, 20, 20, new Group(62, new Span(8, 163))), new DeviceProfile(24, 144, 144, 22, 22, new Group(62, new Span(8, 156), new Span(2, 155))), new DeviceProfile(25, 8, 18, 6, 16, new Group(7, new Span(1, 5))), new DeviceProfile(26, 8, 32, 6, 14, new Group(11, new Span(1, 10))), new DeviceProfile(27, 12, 26, 10, 24, new Group(14, new Span(1, 16))), new DeviceProfile(28, 12, 36, 10, 16, new Group(18, new Span(1, 22))), new DeviceProfile(29, 16, 36, 14, 16, new Group(24, new Span(1, 32))), new DeviceProfile(30, 16, 48, 14, 22, new Group(28, new Span(1, 49)))};
    }

    /**
     * Throws FormatException when either count is odd or no entry has both counts; never
     * returns null.
     */
    public static DeviceProfile find(int inputCount, int outputCount) throws FormatException {
        // Odd counts never appear in the table, so they are rejected before the scan.
        if ((inputCount & 1) != 0 || (outputCount & 1) != 0) {
            throw FormatException.getFormatInstance();
        }
        DeviceProfile[] profiles = PROFILES;
        int count = profiles.length;
        int i = 0;
        while (i < count) {
            DeviceProfile deviceProfile = profiles[i];
            if (deviceProfile.inputCount == inputCount && deviceProfile.outputCount == outputCount) {
                return deviceProfile;
            }
            ++i;
        }
        throw FormatException.getFormatInstance();
    }

    public int getOuterSize() {
        return this.outerSize;
    }

    public int getInnerSize() {
        return this.innerSize;
    }

    Group getGroup() {
        return this.group;
    }

    public int getOutputCount() {
        return this.outputCount;
    }

    public int getInputCount() {
        return this.inputCount;
    }

    public int getCost() {
        return this.cost;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        return String.valueOf(this.index);
    }

    /**
     * One term of the cost sum: multiplier copies of (offset plus the group count).
     */
    static final class Span {
        private final int multiplier;
        private final int offset;

        private Span(int multiplier, int offset) {
            this.multiplier = multiplier;
            this.offset = offset;
        }

        int getMultiplier() {
            return this.multiplier;
        }

        int getOffset() {
            return this.offset;
        }
    }

    /**
     * A shared count plus one or two spans; only the two-argument form adds a second span.
     */
    static final class Group {
        private final int count;
        private final Span[] spans;

        private Group(int count, Span span) {
            this.count = count;
            this.spans = new Span[]{span};
        }

        private Group(int count, Span span, Span secondSpan) {
            this.count = count;
            this.spans = new Span[]{span, secondSpan};
        }

        /**
         * Returns the internal array, so callers must not modify it.
         */
        Span[] getSpans() {
            return this.spans;
        }

        int getCount() {
            return this.count;
        }
    }
}
