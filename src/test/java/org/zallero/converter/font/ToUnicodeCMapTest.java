/*
 * Tests ToUnicodeCMap, built from a font's cmap or by adding gid-to-code-point mappings, and the
 * CMap text it writes. The expected text shows the layout rules. Consecutive gids with consecutive
 * code points merge into bfrange lines, and other mappings become bfchar lines. Code points past
 * 0xFFFF are written as UTF-16 surrogate pairs, and the code space width follows the gid range or
 * setCodeBytes.
 */
package org.zallero.converter.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zallero.converter.font.TestFonts.font;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ToUnicodeCMapTest {

    @Test
    void mapsEveryGlyphOfFont() throws IOException {
        ToUnicodeCMap cmap = ToUnicodeCMap.fromFont(TestFonts.path("sans.ttf"), 0);
        assertEquals(321, cmap.size());
        assertArrayEquals(new Integer[]{(int) 'A'}, cmap.getMappings().get(34));
        assertTrue(cmap.toCMapText().contains("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n"));

        assertEquals(0, ToUnicodeCMap.fromFont(TestFonts.withoutTable("sans.ttf", "cmap"), 0).size());
    }

    @Test
    void writesCharsRangesAndLigatures() {
        ToUnicodeCMap cmap = new ToUnicodeCMap("Test")
                .add(1, 'a').add(2, 'b').add(3, 'c')
                .add(5, 'x')
                .add(7, new int[]{'f', 'i'})
                .add(8, 0x1F600)
                .add(-1, 'y')
                .add(9, 0x110000);
        // Of eight adds, the negative gid and the code point past 0x10FFFF are dropped, leaving
        // six mappings.
        assertEquals(6, cmap.size());
        assertThrows(IllegalArgumentException.class, () -> cmap.add(9, new int[0]));
        // Gids 1 to 3 map to a, b, c in a row and merge into one range; 0x1F600 is written as its
        // surrogate pair D83D DE00.
        assertTrue(cmap.toCMapText().contains("<00> <FF>\nendcodespacerange\n"
                + "3 beginbfchar\n<07> <00660069>\n<05> <0078>\n<08> <D83DDE00>\nendbfchar\n"
                + "1 beginbfrange\n<01> <03> <0061>\nendbfrange\nendcmap\n"));

        // A bfrange never runs across a low byte 0x00, neither of the gid nor of the code point.
        ToUnicodeCMap crossing = new ToUnicodeCMap("Test")
                .add(0xFE, 0x4E00).add(0xFF, 0x4E01).add(0x100, 0x4E02).add(0x101, 0x4E03)
                .add(0x200, 0xFE).add(0x201, 0xFF).add(0x202, 0x100).add(0x203, 0x101);
        assertTrue(crossing.toCMapText().contains("4 beginbfrange\n<00FE> <00FF> <4E00>\n<0100> <0101> <4E02>\n"
                + "<0200> <0201> <00FE>\n<0202> <0203> <0100>\nendbfrange\n"));
    }

    @Test
    void choosesCodeBytesAndSplitsBlocks() {
        // A gid above 0xFF makes the default code width two bytes; setCodeBytes(1) forces one
        // byte.
        ToUnicodeCMap cmap = new ToUnicodeCMap(null).add(0x1A3, 'z');
        assertTrue(cmap.toCMapText().contains("<0000> <FFFF>\nendcodespacerange\n1 beginbfchar\n<01A3> <007A>\n"));
        assertTrue(cmap.setCodeBytes(1).toCMapText().contains("<00> <FF>\nendcodespacerange\n"));

        ToUnicodeCMap small = new ToUnicodeCMap("Test").add(1, 'a').setCodeBytes(2);
        assertTrue(small.toCMapText().contains("<0000> <FFFF>\nendcodespacerange\n1 beginbfchar\n<0001> <0061>\n"));
        // 0 returns to the automatic width, which is one byte here since gid 1 fits; only 0, 1 and
        // 2 are accepted.
        assertTrue(small.setCodeBytes(0).toCMapText().contains("<00> <FF>\n"));
        assertThrows(IllegalArgumentException.class, () -> small.setCodeBytes(3));

        ToUnicodeCMap many = new ToUnicodeCMap("Test");
        for (int gid = 0; gid < 300; gid += 2) {
            many.add(gid, 'a');
        }
        String text = many.toCMapText();
        // 150 mappings are written in blocks of at most 100 entries: 100, then 50.
        assertTrue(text.contains("100 beginbfchar\n") && text.contains("50 beginbfchar\n"));
    }
}
