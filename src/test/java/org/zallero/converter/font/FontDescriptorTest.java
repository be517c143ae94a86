/*
 * Tests the font descriptor entries FontDescriptor produces and the style and naming rules behind
 * them. withSubfamily parses a real font and overwrites its subfamily name before building the
 * descriptor, so one file can be tried against many style names. The tests check which of the
 * subfamily, head.macStyle and the post table decides weight, italic angle and flags.
 */
package org.zallero.converter.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zallero.converter.font.FontDescriptor.FLAG_FIXED_PITCH;
import static org.zallero.converter.font.FontDescriptor.FLAG_FORCE_BOLD;
import static org.zallero.converter.font.FontDescriptor.FLAG_ITALIC;
import static org.zallero.converter.font.FontDescriptor.FLAG_NONSYMBOLIC;
import static org.zallero.converter.font.TestFonts.font;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FontDescriptorTest {

    @Test
    void describesTrueTypeAndCffFonts() throws IOException {
        Map<String, Object> ttf = FontDescriptor.from(font("sans.ttf"), 0).toDescriptorEntries();
        assertEquals("DejaVuSans", ttf.get("BaseFont"));
        assertEquals("DejaVu Sans", ttf.get("FontFamily"));
        assertEquals(400, ttf.get("FontWeight"));
        assertEquals(0f, ttf.get("ItalicAngle"));
        // An upright, proportional, regular TrueType font carries only the nonsymbolic flag.
        assertEquals(FLAG_NONSYMBOLIC, ttf.get("Flags"));
        // The font file entry is keyed by its own name and holds that name: FontFile2 for
        // TrueType, FontFile3 for CFF below.
        assertEquals("FontFile2", ttf.get("FontFile2"));
        // Box values are in 1000-unit space, so they are not whole numbers for a font with 2048
        // units per em.
        assertArrayEquals(new float[]{-411.1f, -260.7f, 1162.1f, 946.3f}, (float[]) ttf.get("FontBBox"), 0.05f);

        Map<String, Object> otf = FontDescriptor.from(font("sans.otf"), 0).toDescriptorEntries();
        assertEquals("Cantarell-Regular", otf.get("BaseFont"));
        assertEquals("FontFile3", otf.get("FontFile3"));
        assertArrayEquals(new float[]{-120, -227, 968, 818}, (float[]) otf.get("FontBBox"), 0.01f);
    }

    @Test
    void readsStyleFromMacStylePostTableAndSubfamily() throws IOException {
        FontDescriptor boldOblique = FontDescriptor.from(font("bold.ttf"), 0);
        assertEquals("DejaVuSans-BoldOblique", boldOblique.getRenamedPostScriptName());
        assertEquals(700, boldOblique.getFontWeight());

        // With a plain subfamily, bold and italic come from head.macStyle and the angle from post 2.0.
        FontDescriptor macStyle = withSubfamily("bold.ttf", "Book");
        // Weight comes only from the subfamily: Book gives 400 even though macStyle marks bold,
        // which instead sets FLAG_FORCE_BOLD.
        assertEquals(400, macStyle.getFontWeight());
        assertEquals(-11f, macStyle.getItalicAngle());
        assertEquals(FLAG_NONSYMBOLIC | FLAG_ITALIC | FLAG_FORCE_BOLD, macStyle.getFlags());

        // sans.ttf has post 3.0, so the angle is guessed from the subfamily.
        FontDescriptor named = withSubfamily("sans.ttf", "Mono Oblique");
        assertEquals(-12f, named.getItalicAngle());
        assertEquals(FLAG_NONSYMBOLIC | FLAG_ITALIC | FLAG_FIXED_PITCH, named.getFlags());

        // A CFF font has neither macStyle nor fixed pitch detection.
        FontDescriptor cff = withSubfamily("sans.otf", "SemiBold Mono Italic");
        // SemiBold gives weight 600 yet still sets FLAG_FORCE_BOLD, and Italic gives the same
        // guessed angle of -12.
        assertEquals(600, cff.getFontWeight());
        assertEquals(-12f, cff.getItalicAngle());
        assertEquals(FLAG_NONSYMBOLIC | FLAG_ITALIC | FLAG_FORCE_BOLD, cff.getFlags());

        // Each subfamily is passed as the failure message, so a wrong weight names the style that
        // caused it.
        String[] subfamilies = {"ExtraBlack", "UltraBold", "Bold", "Medium", "ExtraLight", "Hairline"};
        int[] weights = {900, 800, 700, 500, 300, 100};
        for (int i = 0; i < subfamilies.length; i++) {
            assertEquals(weights[i], withSubfamily("sans.otf", subfamilies[i]).getFontWeight(), subfamilies[i]);
        }
    }

    @Test
    void renamesInvalidOrSubsetNames() throws IOException {
        byte[] ttf = font("sans.ttf");
        TrueTypeFont font = new TrueTypeFont().parse(ttf);
        font.psName = "  My Font ";
        FontDescriptor spaced = FontDescriptor.of(font, EmbeddedFontData.of(ttf, 0));
        // Spaces at the ends are trimmed and inner spaces become hyphens, and any such change
        // requires renaming.
        assertEquals("My-Font", spaced.getPostScriptName());
        assertTrue(spaced.isRenamingRequired());
        // A renamed font gets a tag of six capital letters and a plus sign in front.
        assertTrue(spaced.getRenamedPostScriptName().matches("[A-Z]{6}\\+My-Font"));

        font.psName = "ABCDEF+Subset";
        // A name that already has the subset-tag form gets a second tag rather than being left
        // alone.
        assertTrue(FontDescriptor.of(font, EmbeddedFontData.of(ttf, 0)).getRenamedPostScriptName()
                .matches("[A-Z]{6}\\+ABCDEF\\+Subset"));
        font.psName = null;
        // A missing name falls back to UnknownFont before the tag is added.
        assertTrue(FontDescriptor.of(font, EmbeddedFontData.of(ttf, 0)).getRenamedPostScriptName()
                .matches("[A-Z]{6}\\+UnknownFont"));

        // Without a name table, the CFF font name stands in.
        FontDescriptor nameless = FontDescriptor.from(TestFonts.withoutTable("sans.otf", "name"), 0);
        assertEquals("Cantarell-Regular", nameless.getRenamedPostScriptName());
        assertFalse(nameless.isRenamingRequired());
    }

    private static FontDescriptor withSubfamily(String name, String subfamily) throws IOException {
        byte[] data = font(name);
        TrueTypeFont font = new TrueTypeFont().parse(data);
        font.fontSubFamily = subfamily;
        return FontDescriptor.of(font, EmbeddedFontData.of(data, 0));
    }
}
