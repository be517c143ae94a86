/*
 * Tests that EmbeddedFontData turns TrueType, OpenType/CFF, collection members and Type1 data into
 * embeddable form and refuses anything else. The collection cases check that an extracted member
 * is a valid standalone sfnt. They recompute each table checksum and the whole-file sum with the
 * local checksum helper.
 */
package org.zallero.converter.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zallero.converter.font.TestFonts.font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zallero.converter.font.FontDescriptor.GlyphFormat;

class EmbeddedFontDataTest {

    @Test
    void embedsEachSfntFormatAndRefusesBareCff() throws IOException {
        // A plain TrueType file, given here as a Path, passes through byte for byte and is not
        // marked as extracted.
        EmbeddedFontData ttf = EmbeddedFontData.of(TestFonts.path("sans.ttf"), 0);
        assertEquals(GlyphFormat.TRUE_TYPE, ttf.getGlyphFormat());
        assertArrayEquals(font("sans.ttf"), ttf.getData());
        assertFalse(ttf.isExtractedFromCollection());

        EmbeddedFontData otf = EmbeddedFontData.of(font("sans.otf"), 0);
        assertEquals(GlyphFormat.CFF, otf.getGlyphFormat());
        assertEquals("Cantarell-Regular", otf.getCffFontName());

        EmbeddedFontData member = EmbeddedFontData.of(font("pair.ttc"), 1);
        assertEquals(GlyphFormat.CFF, member.getGlyphFormat());
        assertTrue(member.isExtractedFromCollection());
        assertEquals("Cantarell-Regular", member.getCffFontName());
        // 0xB1B0AFBA is the whole-file sum that head.checkSumAdjustment is set to reach under the
        // sfnt rules, so this checks the rebuilt adjustment.
        assertEquals(0xB1B0AFBAL, checksum(member.getData(), 0, member.getLength()));

        assertThrows(IOException.class, () -> EmbeddedFontData.of(font("sans.cff"), 0));
    }

    @Test
    void clampsCollectionIndexAndRebuildsChecksums() throws IOException {
        byte[] ttc = font("pair.ttc");
        // An index past the last member is clamped to the last one: with two members, 5 becomes 1,
        // and -1 below becomes 0.
        assertEquals(1, EmbeddedFontData.of(ttc, 5).getCollectionIndex());
        EmbeddedFontData first = EmbeddedFontData.of(ttc, -1);
        assertEquals(0, first.getCollectionIndex());
        assertEquals(GlyphFormat.TRUE_TYPE, first.getGlyphFormat());

        byte[] sfnt = first.getData();
        // Walks the table directory: numTables sits at byte 4, and 16-byte records from byte 12
        // hold tag, checksum, offset and length.
        for (int i = 0; i < FontDescriptor.readU16(sfnt, 4); i++) {
            int record = 12 + 16 * i;
            int offset = (int) FontDescriptor.readU32(sfnt, record + 8);
            long sum = checksum(sfnt, offset, (int) FontDescriptor.readU32(sfnt, record + 12));
            String tag = new String(sfnt, record, 4, StandardCharsets.ISO_8859_1);
            if ("head".equals(tag)) {
                // The table checksum is taken with checkSumAdjustment still zero.
                sum = (sum - FontDescriptor.readU32(sfnt, offset + 8)) & 0xFFFFFFFFL;
            }
            assertEquals(sum, FontDescriptor.readU32(sfnt, record + 4), tag);
        }
        assertEquals(0xB1B0AFBAL, checksum(sfnt, 0, sfnt.length));
    }

    @Test
    void refusesShortTruncatedOrUnknownData() {
        assertThrows(IOException.class, () -> EmbeddedFontData.of(new byte[3], 0));
        // 14 bytes end inside the member offset list that starts at byte 12; 100 bytes go further
        // but do not hold the member's tables.
        assertThrows(IOException.class, () -> EmbeddedFontData.of(Arrays.copyOf(font("pair.ttc"), 14), 0));
        assertThrows(IOException.class, () -> EmbeddedFontData.of(Arrays.copyOf(font("pair.ttc"), 100), 0));
        // Data that starts with no sfnt, collection or Type1 signature is refused.
        assertThrows(IOException.class, () -> EmbeddedFontData.of("PK\3\4 not a font".getBytes(StandardCharsets.ISO_8859_1), 0));
    }

    @Test
    void splitsPfbIntoLengthEntries() throws IOException {
        Map<Integer, Integer> expected = new LinkedHashMap<>();
        expected.put(1, 4392);
        expected.put(2, 38419);
        expected.put(3, 532);
        // Keys 1 to 3 number the three portion lengths of the Type1 font; PFA text and non-Type1
        // fonts give an empty map.
        assertEquals(expected, EmbeddedFontData.of(font("dingbats.pfb"), 0).getPfbSegmentLengths());
        byte[] pfa = "%!PS-AdobeFont-1.0: Dingbats\n".getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(EmbeddedFontData.of(pfa, 0).getPfbSegmentLengths().isEmpty());
        assertTrue(EmbeddedFontData.of(font("sans.ttf"), 0).getPfbSegmentLengths().isEmpty());
    }

    /**
     * Sums big-endian 32-bit words and pads a final partial word with zeros: byte i shifts left by
     * 24, 16, 8 or 0 by its position mod 4, and the total wraps to 32 bits.
     */
    private static long checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (data[offset + i] & 0xFFL) << (24 - 8 * (i % 4));
        }
        return sum & 0xFFFFFFFFL;
    }
}
