/*
 * Holds the 30 Data Matrix symbol sizes as a static table built once when the class loads. Each
 * entry gives its symbol rows and columns, its data region size and its error-correction layout.
 * The total codeword count is worked out once in the constructor from the EC blocks, so
 * getTotalCodewords only reads a field. find maps a measured symbol size to its entry by exact
 * match and rejects odd sizes before the search. ECB and ECBlocks are package-private value
 * holders read by the constructor and exposed to the package through getECBlocks.
 */
package barcode.datamatrix;

import com.google.zxing.FormatException;

/**
 * Fixed table of Data Matrix symbol versions, looked up by exact row and column count; instances
 * are immutable and shared.
 */
public final class DataMatrixVersion {
    /**
     * find walks this table front to back; no two entries share a row and column pair, so the
     * first match is the only one.
     */
    private static final DataMatrixVersion[] VERSIONS = DataMatrixVersion.buildVersions();
    private final int versionNumber;
    private final int symbolSizeRows;
    private final int symbolSizeColumns;
    /**
     * Data region sizes can be far below the symbol size: version 10 is 32 by 32 with a 14 by 14
     * region, and version 25 is 8 by 18 with a 6 by 16 region.
     */
    private final int dataRegionSizeRows;
    private final int dataRegionSizeColumns;
    private final ECBlocks ecBlocks;
    /**
     * More examples of the cached sum: version 15 gives 2 * (102 + 42) = 288, version 17 gives 4 *
     * (92 + 36) = 512, and version 25 gives 1 * (5 + 7) = 12.
     */
    private final int totalCodewords;

    private DataMatrixVersion(int versionNumber, int symbolSizeRows, int symbolSizeColumns, int dataRegionSizeRows, int dataRegionSizeColumns, ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.symbolSizeRows = symbolSizeRows;
        this.symbolSizeColumns = symbolSizeColumns;
        this.dataRegionSizeRows = dataRegionSizeRows;
        this.dataRegionSizeColumns = dataRegionSizeColumns;
        this.ecBlocks = ecBlocks;
        // Total codewords are the sum over blocks of count times (data codewords plus EC codewords).
        // Example: ECBlocks(5, ECB(1, 3)) gives 1 * (3 + 5) = 8; version 24 gives 8 * (156 + 62) +
        // 2 * (155 + 62) = 2178.
        int ecCodewords = ecBlocks.getECCodewords();
        int total = 0;
        // One-block layouts give a single term; version 24 is the only entry with two.
        for (ECB block : ecBlocks.getBlocks()) {
            total += block.getCount() * (block.getDataCodewords() + ecCodewords);
        }
        this.totalCodewords = total;
    }

    private static DataMatrixVersion[] buildVersions() {
        // Entries 1 to 24 have equal row and column counts; entries 25 to 30 do not. Every count
        // is even, which find relies on when it rejects odd sizes.
        return new DataMatrixVersion[]{new DataMatrixVersion(1, 10, 10, 8, 8, new ECBlocks(5, new ECB(1, 3))), new DataMatrixVersion(2, 12, 12, 10, 10, new ECBlocks(7, new ECB(1, 5))), new DataMatrixVersion(3, 14, 14, 12, 12, new ECBlocks(10, new ECB(1, 8))), new DataMatrixVersion(4, 16, 16, 14, 14, new ECBlocks(12, new ECB(1, 12))), new DataMatrixVersion(5, 18, 18, 16, 16, new ECBlocks(14, new ECB(1, 18))), new DataMatrixVersion(6, 20, 20, 18, 18, new ECBlocks(18, new ECB(1, 22))), new DataMatrixVersion(7, 22, 22, 20, 20, new ECBlocks(20, new ECB(1, 30))), new DataMatrixVersion(8, 24, 24, 22, 22, new ECBlocks(24, new ECB(1, 36))), new DataMatrixVersion(9, 26, 26, 24, 24, new ECBlocks(28, new ECB(1, 44))), new DataMatrixVersion(10, 32, 32, 14, 14, new ECBlocks(36, new ECB(1, 62))), new DataMatrixVersion(11, 36, 36, 16, 16, new ECBlocks(42, new ECB(1, 86))), new DataMatrixVersion(12, 40, 40, 18, 18, new ECBlocks(48, new ECB(1, 114))), new DataMatrixVersion(13, 44, 44, 20, 20, new ECBlocks(56, new ECB(1, 144))), new DataMatrixVersion(14, 48, 48, 22, 22, new ECBlocks(68, new ECB(1, 174))), new DataMatrixVersion(15, 52, 52, 24, 24, new ECBlocks(42, new ECB(2, 102))), new DataMatrixVersion(16, 64, 64, 14, 14, new ECBlocks(56, new ECB(2, 140))), new DataMatrixVersion(17, 72, 72, 16, 16, new ECBlocks(36, new ECB(4, 92))), new DataMatrixVersion(18, 80, 80, 18, 18, new ECBlocks(48, new ECB(4, 114))), new DataMatrixVersion(19, 88, 88, 20, 20, new ECBlocks(56, new ECB(4, 144))), new DataMatrixVersion(20, 96, 96, 22, 22, new ECBlocks(68, new ECB(4, 174))), new DataMatrixVersion(21, 104, 104, 24, 24, new ECBlocks(56, new ECB(6, 136))), new DataMatrixVersion(22, 120, 120, 18, 18, new ECBlocks(68, new ECB(6, 175))), new DataMatrixVersion(23, 132, 132, 20, 20, new ECBlocks(62, new ECB(8, 163))), new DataMatrixVersion(24, 144, 144, 22, 22, new ECBlocks(62, new ECB(8, 156), new ECB(2, 155))), new DataMatrixVersion(25, 8, 18, 6, 16, new ECBlocks(7, new ECB(1, 5))), new DataMatrixVersion(26, 8, 32, 6, 14, new ECBlocks(11, new ECB(1, 10))), new DataMatrixVersion(27, 12, 26, 10, 24, new ECBlocks(14, new ECB(1, 16))), new DataMatrixVersion(28, 12, 36, 10, 16, new ECBlocks(18, new ECB(1, 22))), new DataMatrixVersion(29, 16, 36, 14, 16, new ECBlocks(24, new ECB(1, 32))), new DataMatrixVersion(30, 16, 48, 14, 22, new ECBlocks(28, new ECB(1, 49)))};
    }

    /**
     * Throws FormatException when either count is odd or no entry has both counts; never
     * returns null.
     */
    public static DataMatrixVersion find(int symbolSizeRows, int symbolSizeColumns) throws FormatException {
        // The low-bit test rejects an odd count before the search, e.g. find(9, 9) throws at once,
        // while find(10, 10) goes on to the table and returns version 1.
        if ((symbolSizeRows & 1) != 0 || (symbolSizeColumns & 1) != 0) {
            throw FormatException.getFormatInstance();
        }
        DataMatrixVersion[] versions = VERSIONS;
        int count = versions.length;
        int i = 0;
        // Linear scan over the 30 entries: find(8, 18) returns version 25 after 24 misses, and a
        // pair such as (12, 14) matches nothing and falls through to the throw.
        while (i < count) {
            DataMatrixVersion version = versions[i];
            if (version.symbolSizeRows == symbolSizeRows && version.symbolSizeColumns == symbolSizeColumns) {
                return version;
            }
            ++i;
        }
        // Thrown the same way as for odd sizes and with no argument, so callers cannot tell the
        // two cases apart.
        throw FormatException.getFormatInstance();
    }

    public int getDataRegionSizeColumns() {
        return this.dataRegionSizeColumns;
    }

    public int getDataRegionSizeRows() {
        return this.dataRegionSizeRows;
    }

    /**
     * Package-private, so the EC layout stays inside this package while sizes and counts are
     * public.
     */
    ECBlocks getECBlocks() {
        return this.ecBlocks;
    }

    public int getSymbolSizeColumns() {
        return this.symbolSizeColumns;
    }

    public int getSymbolSizeRows() {
        return this.symbolSizeRows;
    }

    public int getTotalCodewords() {
        return this.totalCodewords;
    }

    public int getVersionNumber() {
        return this.versionNumber;
    }

    @Override
    public String toString() {
        // Only the number, e.g. version 24 prints as "24" with no sizes.
        return String.valueOf(this.versionNumber);
    }

    /**
     * One term of the totalCodewords sum: count copies of (data codewords plus EC codewords).
     */
    static final class ECB {
        private final int count;
        private final int dataCodewords;

        private ECB(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }

        int getCount() {
            return this.count;
        }

        int getDataCodewords() {
            return this.dataCodewords;
        }
    }

    /**
     * A shared EC codeword count plus one or two blocks; only the two-argument form adds a second
     * block.
     */
    static final class ECBlocks {
        private final int ecCodewords;
        private final ECB[] blocks;

        private ECBlocks(int ecCodewords, ECB block) {
            this.ecCodewords = ecCodewords;
            // Wrapped in an array so the constructor's loop treats one-block and two-block layouts
            // alike.
            this.blocks = new ECB[]{block};
        }

        private ECBlocks(int ecCodewords, ECB block, ECB secondBlock) {
            this.ecCodewords = ecCodewords;
            // Blocks keep the order given: for version 24, the 8 blocks of 156 come before the 2
            // of 155, though the sum does not depend on it.
            this.blocks = new ECB[]{block, secondBlock};
        }

        ECB[] getBlocks() {
            return this.blocks;
        }

        int getECCodewords() {
            return this.ecCodewords;
        }
    }
}
