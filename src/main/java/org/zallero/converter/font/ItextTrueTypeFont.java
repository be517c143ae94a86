/*
 * Loads TrueType font bytes, from an array or a file path, and parses either a single font or one
 * font out of a TrueType collection, keeping the raw bytes beside the parsed TrueTypeFont. Each
 * constructor reads the bytes, parses them, then runs init, which copies the PostScript and family
 * names (empty string when absent) and sets isEmptyCmap by probing the Unicode cmap over printable
 * ASCII. Static helpers detect a collection by its four-byte header tag, count its fonts and
 * extract fonts by index. Instance getters pass glyph and matrix queries to the parsed font.
 */
package org.zallero.converter.font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.ttf.CmapLookup;

/**
 * 表示一个 TrueType 字体数据。
 *
 * @deprecated 仅保留兼容解析能力。
 */
@Deprecated
public class ItextTrueTypeFont {
    /**
     * Collections start with these four ASCII bytes; the check decodes them as ISO-8859-1 so each
     * byte maps to exactly one char.
     */
    private static final String TTC_TAG = "ttcf";

    /**
     * 原字体字节
     */
    private final byte[] raw;

    private final TrueTypeFont font;

    /**
     * 字体名称
     */
    private String name;

    /**
     * 字体家族名称
     */
    private String familyName;

    /**
     * Set only by init: true when no code point from 32 to 125 maps to a nonzero glyph, or when
     * the cmap cannot be read.
     */
    public boolean isEmptyCmap = false;

    /**
     * 使用字体的字节数据初始化处理对象
     *
     * @param ttf 字体字节
     */
    @Deprecated
    public ItextTrueTypeFont(byte[] ttf) throws IOException {
        this(ttf, 0);
    }

    @Deprecated
    public ItextTrueTypeFont(byte[] ttc, int ttcIndex) throws IOException {
        this.raw = ttc;
        this.font = parse(ttc, ttcIndex);
        // init reads the parsed font, so it must run after parse has assigned it.
        init();
    }

    @Deprecated
    public ItextTrueTypeFont(String path) throws IOException {
        this(readFile(path), 0);
    }

    @Deprecated
    public ItextTrueTypeFont(String ttcPath, int ttcIndex) throws IOException {
        this(readFile(ttcPath), ttcIndex);
    }

    @Deprecated
    public static boolean isTrueTypeCollection(byte[] data) {
        // Returns false for null data or arrays shorter than four bytes instead of failing.
        return data != null && data.length >= 4
                && TTC_TAG.equals(new String(data, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Deprecated
    public static int getTrueTypeCollectionFontCount(byte[] data) throws IOException {
        // Zero here means the data is a single font rather than an empty collection, which
        // getTrueTypeFonts relies on.
        if (!isTrueTypeCollection(data)) {
            return 0;
        }
        return new TrueTypeCollection().parse(new MemoryTTFDataStream(data)).getNumFonts();
    }

    @Deprecated
    public static TrueTypeFont getTrueTypeFontAtIndex(byte[] data, int ttcIndex) throws IOException {
        TrueTypeCollection collection = new TrueTypeCollection().parse(new MemoryTTFDataStream(data));
        int count = collection.getNumFonts();
        if (count <= 0) {
            throw new IOException("字体集合中没有可用字体");
        }
        // Clamps an out-of-range index into 0..count-1 instead of throwing: with 3 fonts, index 5
        // yields the last font and -2 yields the first.
        return collection.getFontAtIndex(Math.max(0, Math.min(ttcIndex, count - 1)));
    }

    @Deprecated
    public static List<TrueTypeFont> getTrueTypeFonts(byte[] data) throws IOException {
        List<TrueTypeFont> fonts = new ArrayList<>();
        int count = getTrueTypeCollectionFontCount(data);
        // Non-collection data gives a one-element list holding the whole data parsed as one font.
        if (count <= 0) {
            fonts.add(new TrueTypeFont().parse(data));
            return fonts;
        }
        for (int i = 0; i < count; i++) {
            fonts.add(getTrueTypeFontAtIndex(data, i));
        }
        return fonts;
    }

    @Deprecated
    public String getFontName() {
        return this.name;
    }

    @Deprecated
    public String getFamilyName() {
        return familyName;
    }

    @Deprecated
    public List<Number> getFontMatrix() {
        return font.getFontMatrix();
    }


    @Deprecated
    public TrueTypeFont getFont() {
        return font;
    }

    @Deprecated
    public byte[] getRawData() {
        return raw;
    }

    public CmapLookup getUnicodeCmapLookup() {
        try {
            // Unlike the other getters, any failure is swallowed and null returned, so callers
            // must check for null.
            return font.getUnicodeCmapLookup();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Deprecated
    public GlyphData getGlyph(int gid) throws IOException {
        return font.getGlyph(gid);
    }

    @Deprecated
    public GlyphData getUnicodeGlyph(int c) throws IOException {
        return font.getUnicodeGlyph(c);
    }

    private static TrueTypeFont parse(byte[] data, int ttcIndex) throws IOException {
        // For plain TrueType data the ttcIndex is ignored.
        if (isTrueTypeCollection(data)) {
            return getTrueTypeFontAtIndex(data, ttcIndex);
        }
        return new TrueTypeFont().parse(data);
    }

    private static byte[] readFile(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        try (InputStream in = Files.newInputStream(path)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports no more bytes; try-with-resources closes
            // the stream even on failure.
            while ((len = in.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    /**
     * 初始化字体信息
     */
    private void init() {
        this.name = font.psName == null ? "" : font.psName;
        this.familyName = font.fontFamily == null ? "" : font.fontFamily;
        try {
            CmapLookup lookup = font.getUnicodeCmapLookup();
            boolean empty = true;
            // 基础ASCII范围内字符均无法映射到字形，则认为CMap表为空
            for (int c = 32; c < 126; c++) {
                // One mapped character is enough to treat the cmap as usable; glyph 0 is the
                // .notdef glyph.
                if (lookup.getGlyphId(c) != 0) {
                    empty = false;
                    break;
                }
            }
            isEmptyCmap = empty;
        } catch (Exception e) {
            // Any exception while obtaining or probing the cmap marks it empty.
            isEmptyCmap = true;
        }
    }
}
