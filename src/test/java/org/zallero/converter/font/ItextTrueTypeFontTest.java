/*
 * Tests ItextTrueTypeFont, opened by file path, by bytes or as a collection member, along with its
 * static helpers that count, list and fetch collection members. The test calls deprecated members,
 * so deprecation warnings are suppressed.
 */
package org.zallero.converter.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zallero.converter.font.TestFonts.font;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class ItextTrueTypeFontTest {

    @Test
    void readsFontFileAndCollectionMember() throws IOException {
        ItextTrueTypeFont ttf = new ItextTrueTypeFont(TestFonts.path("sans.ttf").toString());
        assertEquals("DejaVuSans", ttf.getFontName());
        assertEquals("DejaVu Sans", ttf.getFamilyName());
        assertFalse(ttf.isEmptyCmap);
        // The box width is in font units, reached through the Unicode cmap.
        assertEquals(1368f, ttf.getUnicodeGlyph('A').getBoundingBox().getWidth());
        assertNull(ttf.getGlyph(391));

        byte[] ttc = font("pair.ttc");
        assertEquals("Cantarell-Regular", new ItextTrueTypeFont(ttc, 1).getFontName());
        assertEquals(2, ItextTrueTypeFont.getTrueTypeCollectionFontCount(ttc));
        List<TrueTypeFont> fonts = ItextTrueTypeFont.getTrueTypeFonts(ttc);
        assertEquals("DejaVuSans-BoldOblique", fonts.get(0).psName);
        assertEquals("Cantarell-Regular", fonts.get(1).psName);
        // A plain font counts as a one-font list, while fetching a collection member from it
        // throws.
        assertEquals(1, ItextTrueTypeFont.getTrueTypeFonts(font("sans.ttf")).size());
        assertThrows(IOException.class, () -> ItextTrueTypeFont.getTrueTypeFontAtIndex(font("sans.ttf"), 0));
    }

    @Test
    void marksFontWithoutUnicodeCmapAsEmpty() throws IOException {
        ItextTrueTypeFont font = new ItextTrueTypeFont(TestFonts.withoutTable("sans.ttf", "cmap"));
        assertTrue(font.isEmptyCmap);
        // Here the lookup is null without a Unicode cmap, whereas
        // TrueTypeFont.getUnicodeCmapLookup throws.
        assertNull(font.getUnicodeCmapLookup());
    }
}
