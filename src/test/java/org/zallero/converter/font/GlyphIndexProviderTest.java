/*
 * Tests GlyphIndexProvider, which picks a glyph id per character from an explicit id or from the
 * Unicode cmap, and flags a selection as substituted when it had to replace one. resolve takes one
 * character and an optional explicit gid, where -1 means none. select takes a code point sequence
 * and an optional glyph id list, and reports a text position per glyph.
 */
package org.zallero.converter.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zallero.converter.font.TestFonts.font;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.zallero.converter.font.GlyphIndexProvider.GlyphSelection;

class GlyphIndexProviderTest {

    @Test
    void selectsGlyphsForText() throws IOException {
        GlyphIndexProvider provider = provider(font("sans.ttf"));
        GlyphSelection single = provider.resolve(-1, 'A');
        assertEquals(34, single.getGlyphId(0));
        assertFalse(single.isSubstituted());

        GlyphSelection text = provider.select(new int[]{'A', 'B', 'C'}, null);
        assertArrayEquals(new int[]{34, 35, 36}, text.getGlyphIds());
        assertArrayEquals(new int[]{0, 0, 0}, positions(text));
        assertFalse(text.isSubstituted());
    }

    @Test
    void replacesExplicitOutOfRangeAndUnmappedGlyphs() throws IOException {
        GlyphIndexProvider provider = provider(font("sans.ttf"));
        // A valid explicit gid wins even when it does not match the character.
        assertEquals(5, provider.resolve(5, 'A').getGlyphId(0));

        // An explicit gid past the font's glyphs is replaced by the cmap glyph and flagged; with
        // that fallback turned off it becomes gid 0.
        GlyphSelection fallback = provider.resolve(391, 'A');
        assertEquals(34, fallback.getGlyphId(0));
        assertTrue(fallback.isSubstituted());
        assertEquals(0, provider.fallbackOnExplicitOutOfRange(false).resolve(391, 'A').getGlyphId(0));

        // A code point the cmap lacks maps to gid 0, the missing-glyph slot.
        GlyphSelection unmapped = provider.resolve(-1, 0x4E00);
        assertEquals(0, unmapped.getGlyphId(0));
        assertTrue(unmapped.isSubstituted());

        GlyphIndexProvider noCmap = provider(TestFonts.withoutTable("sans.ttf", "cmap"));
        assertFalse(noCmap.hasUnicodeCmap());
        // Without a cmap table, every character resolves to gid 0.
        assertEquals(0, noCmap.resolve(-1, 'A').getGlyphId(0));
    }

    @Test
    void selectGivesTextPositionsForTransformedGlyphs() throws IOException {
        GlyphIndexProvider provider = provider(font("sans.ttf"));
        int[] text = {'f', 'f', 'i'};
        // Positions depend on how the glyph count compares with the text length: two glyphs for
        // three characters give 0, -1; five give 0, 0, 0, -1, -1.
        assertArrayEquals(new int[]{0, -1}, positions(provider.select(text, new int[]{5, 6})));
        assertArrayEquals(new int[]{0, 0, 0, -1, -1}, positions(provider.select(text, new int[]{1, 2, 3, 4, 5})));

        // Only the out-of-range id in the list is replaced, with gid 0, and an empty text is
        // rejected.
        GlyphSelection bad = provider.select(text, new int[]{1, 9999, 3});
        assertArrayEquals(new int[]{1, 0, 3}, bad.getGlyphIds());
        assertTrue(bad.isSubstituted());
        assertThrows(IllegalArgumentException.class, () -> provider.select(new int[0], null));
    }

    private static GlyphIndexProvider provider(byte[] data) throws IOException {
        return new GlyphIndexProvider(new TrueTypeFont().parse(data));
    }

    private static int[] positions(GlyphSelection selection) {
        int[] positions = new int[selection.glyphCount()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = selection.getTextPosition(i);
        }
        return positions;
    }
}
