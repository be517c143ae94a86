/*
 * Command-line demo that reads a font file into memory and prints, in order, its embedded-font
 * summary, its descriptor entries, its metrics, the glyph id and advance for each character of a
 * text, and its ToUnicode CMap text. EmbeddedFontData, FontDescriptor and ToUnicodeCMap all get
 * the same raw bytes and collection index. TrueTypeFont is parsed from the embedded sfnt, which is
 * the collection member when the file is a collection, so glyph ids and metrics refer to the
 * selected font.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.zallero.converter.font.EmbeddedFontData;
import org.zallero.converter.font.FontDescriptor;
import org.zallero.converter.font.FontMetrics;
import org.zallero.converter.font.GlyphIndexProvider;
import org.zallero.converter.font.ToUnicodeCMap;
import org.zallero.converter.font.TrueTypeFont;

/**
 * 示例：打印一个字体文件的嵌入数据、FontDescriptor、度量、字形选择与 ToUnicode CMap。
 * <p>
 * 用法：{@code FontInfo <字体文件> [集合索引，默认 0] [文本，默认拉丁示例]}
 */
public class FontInfo {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("用法：FontInfo <字体文件> [集合索引] [文本]");
            System.exit(2);
        }
        byte[] data = Files.readAllBytes(Paths.get(args[0]));
        // A non-numeric index makes parseInt throw before any output.
        int index = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String text = args.length > 2 ? args[2] : "Hello, World";

        EmbeddedFontData embedded = EmbeddedFontData.of(data, index);
        System.out.println(embedded);

        for (Map.Entry<String, Object> e : FontDescriptor.from(data, index).toDescriptorEntries().entrySet()) {
            Object value = e.getValue();
            // Float arrays such as FontBBox print their elements instead of the array identity.
            System.out.println(e.getKey() + " = "
                    + (value instanceof float[] ? Arrays.toString((float[]) value) : value));
        }

        TrueTypeFont font = new TrueTypeFont().parse(embedded.getData());
        FontMetrics metrics = FontMetrics.of(font);
        System.out.println(metrics);

        int[] codePoints = text.codePoints().toArray();
        // With a null glyph list, select looks up each code point in the font's Unicode cmap.
        GlyphIndexProvider.GlyphSelection selection = new GlyphIndexProvider(font).select(codePoints, null);
        for (int i = 0; i < selection.glyphCount(); i++) {
            int gid = selection.getGlyphId(i);
            // The loop indexes codePoints by glyph position, so it relies on select returning one
            // glyph per code point when no glyph ids are given.
            System.out.println(new String(Character.toChars(codePoints[i])) + " -> gid " + gid
                    + ", advance " + metrics.getAdvanceWidth(gid));
        }

        System.out.print(ToUnicodeCMap.fromFont(data, index).toCMapText());
    }
}
