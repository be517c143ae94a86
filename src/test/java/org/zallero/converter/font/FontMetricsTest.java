/*
 * Tests the values FontMetrics gives, which are scaled to 1000 units per em, for a TrueType and a
 * CFF font, and its handling of glyph ids outside the hmtx records.
 */
package org.zallero.converter.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.zallero.converter.font.TestFonts.font;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class FontMetricsTest {

    @Test
    void measuresTrueTypeFont() throws IOException {
        FontMetrics metrics = FontMetrics.of(TestFonts.path("sans.ttf"), 0);
        assertEquals(2048, metrics.getUnitsPerEm());
        assertEquals(928.2f, metrics.getAscent(), 0.05f);
        assertEquals(-235.8f, metrics.getDescent(), 0.05f);
        assertEquals(684.1f, metrics.getAdvanceWidth(34), 0.05f);
        assertArrayEquals(new float[]{-411.1f, -260.7f, 1162.1f, 946.3f}, metrics.getBBox(), 0.05f);
    }

    @Test
    void derivesCffUnitsAndBoundsAdvanceWidths() throws IOException {
        FontMetrics cff = FontMetrics.of(font("sans.otf"), 0);
        assertEquals(1000, cff.getUnitsPerEm());
        assertEquals(721f, cff.getAdvanceWidth(8), 0.01f);

        FontMetrics full = FontMetrics.of(font("sans.ttf"), 0);
        // Ids below zero or past the font's glyphs give advance 0 instead of an exception.
        assertEquals(0f, full.getAdvanceWidth(-1));
        assertEquals(0f, full.getAdvanceWidth(391));

        // Glyphs past hhea.numberOfHMetrics take the last record's advance.
        byte[] data = font("sans.ttf");
        // hhea.numberOfHMetrics is at byte 34 of the hhea table; writing 10 there leaves ten
        // records, so gid 34 takes the width of gid 9, the last record.
        int numberOfHMetrics = (int) FontDescriptor.findSfntTable(data, 0, "hhea")[0] + 34;
        data[numberOfHMetrics] = 0;
        data[numberOfHMetrics + 1] = 10;
        assertEquals(full.getAdvanceWidth(9), FontMetrics.of(data, 0).getAdvanceWidth(34));
    }
}
