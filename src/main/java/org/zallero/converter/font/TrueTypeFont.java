/*
 * Wraps a FontBox OpenTypeFont parsed from sfnt bytes and caches what later code asks for: names,
 * outline kind, glyph count, font matrix, cmap subtables and the Unicode cmap lookup. parse must
 * be called once before any getter, because it fills every field. It also keeps the raw bytes as a
 * MemoryTTFDataStream for table readers such as HorizontalMetricsTable. Glyph bounds are not
 * cached: getGlyph reads them on each call from either the glyf table or the CFF charstrings, and
 * getUnicodeGlyph feeds the Unicode lookup into it.
 */
package org.zallero.converter.font;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * 已解析的 TrueType / OpenType（CFF 轮廓）字体。
 * <p>
 * 由 FontBox 解析 sfnt，并预先读取名称、cmap、字形数与字体矩阵；字形包围盒按需读取。
 */
public class TrueTypeFont {

    /**
     * name 表中的 PostScript 名称，缺失时为 null
     */
    public String psName;

    /**
     * name 表中的字体族名称，缺失时为 null
     */
    public String fontFamily;

    /**
     * name 表中的字型子族名称，缺失时为 null
     */
    public String fontSubFamily;

    /**
     * FontBox font kept for glyph reads on demand in getGlyph; set by parse.
     */
    private OpenTypeFont font;
    private TTFDataStream dataStream;
    private List<Number> fontMatrix;
    private CmapSubtable[] cmaps;
    /**
     * Null when the font has no usable Unicode cmap; getUnicodeCmapLookup turns that into an
     * exception.
     */
    private CmapLookup unicodeCmap;
    private int numGlyphs;
    private boolean cffOutline;

    /**
     * 解析 TrueType 或 OpenType/CFF 字体数据（name、post、cmap 表可缺失）。
     *
     * @param data sfnt 字体数据
     * @return 当前字体
     * @throws IOException 字体数据无法解析时抛出
     */
    public TrueTypeFont parse(byte[] data) throws IOException {
        // The embedded mode lets post and cmap be absent.
        this.font = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
        // Keeps the same bytes FontBox parsed, so callers can read raw tables by offset.
        this.dataStream = new MemoryTTFDataStream(data);
        NamingTable naming = font.getNaming();
        // Without a name table, the three name fields stay null.
        if (naming != null) {
            this.psName = naming.getPostScriptName();
            this.fontFamily = naming.getFontFamily();
            this.fontSubFamily = naming.getFontSubFamily();
        }
        this.cffOutline = font.isPostScript();
        this.numGlyphs = font.getNumberOfGlyphs();
        // A CFF outline carries its own matrix; FontBox derives the TrueType one from unitsPerEm.
        this.fontMatrix = cffOutline ? font.getCFF().getFont().getFontMatrix() : font.getFontMatrix();
        CmapTable cmap = font.getCmap();
        // An absent cmap table yields an empty array rather than null, so callers can loop without
        // a check.
        this.cmaps = cmap == null ? new CmapSubtable[0] : cmap.getCmaps();
        try {
            // Strict mode refuses a font whose only subtables are not Unicode.
            this.unicodeCmap = font.getUnicodeCmapLookup(true);
        } catch (IOException e) {
            // A failed lookup is recorded as null instead of failing the parse, so fonts without a
            // Unicode cmap still load.
            this.unicodeCmap = null;
        }
        return this;
    }

    /**
     * 字体矩阵：TrueType 为 {@code [1/unitsPerEm, 0, 0, 1/unitsPerEm, 0, 0]}，CFF 轮廓取 CFF 字体自身的矩阵。
     */
    public List<Number> getFontMatrix() {
        return fontMatrix;
    }

    /**
     * 获取 Unicode cmap 子表（{@link CmapSubtable}）。
     *
     * @throws IllegalArgumentException 字体没有 Unicode cmap 时抛出
     */
    public CmapLookup getUnicodeCmapLookup() {
        if (unicodeCmap == null) {
            throw new IllegalArgumentException("字体 " + psName + " 没有 Unicode cmap 表");
        }
        return unicodeCmap;
    }

    /**
     * 获取全部 cmap 子表，无 cmap 表时为空数组。
     */
    public CmapSubtable[] getCmaps() {
        return cmaps;
    }

    /**
     * 字形数（maxp.numGlyphs）
     */
    public int getNumGlyphs() {
        return numGlyphs;
    }

    /**
     * 是否为 CFF 轮廓
     */
    public boolean isCffOutline() {
        return cffOutline;
    }

    /**
     * 读取字形包围盒（字体单位）。
     *
     * @param gid 字形编号
     * @return 字形数据；gid 超出 0..numGlyphs-1 时为 null，空字形为空包围盒
     * @throws IOException 字形数据无法解析时抛出
     */
    public GlyphData getGlyph(int gid) throws IOException {
        // Negative ids and ids at or past numGlyphs give null, not an exception.
        if (gid < 0 || gid >= numGlyphs) {
            return null;
        }
        if (!cffOutline) {
            return new GlyphData(font.getGlyph().getGlyph(gid).getBoundingBox());
        }
        CFFFont cff = font.getCFF().getFont();
        // A CID-keyed CFF font indexes its charstrings by CID, which the charset maps from the gid.
        int key = cff instanceof CFFCIDFont ? cff.getCharset().getCIDForGID(gid) : gid;
        // The charstring bounds are doubles in font units and are narrowed to float for the
        // BoundingBox.
        Rectangle2D bounds = cff.getType2CharString(key).getBounds();
        return new GlyphData(new BoundingBox((float) bounds.getMinX(), (float) bounds.getMinY(),
                (float) bounds.getMaxX(), (float) bounds.getMaxY()));
    }

    /**
     * 读取 Unicode 码位经 cmap 映射后的字形包围盒。
     *
     * @param codePoint Unicode 码位
     * @return 字形数据，同 {@link #getGlyph(int)}
     * @throws IOException 字形数据无法解析时抛出
     */
    public GlyphData getUnicodeGlyph(int codePoint) throws IOException {
        // Throws IllegalArgumentException when there is no Unicode cmap; the gid the lookup
        // returns then goes through the range check in getGlyph.
        return getGlyph(getUnicodeCmapLookup().getGlyphId(codePoint));
    }

    /**
     * 获取解析所用字体数据的数据流。
     */
    public TTFDataStream getDataStream() {
        return dataStream;
    }
}
