package org.zallero.converter.font;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.apache.fontbox.util.BoundingBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 轻量字型度量：一次解析后查询各项度量。
 * <h3>仅限 TrueType / OpenType 字体</h3>
 * 本解析<b>仅支持 TrueType / OpenType
 * 字体</b>（{@code glyf} 字形或 {@code CFF } 轮廓）。
 * <h3>提供项</h3>
 * <ul>
 *     <li>{@link #getUnitsPerEm()}：字型设计单位 / EM，优先读 head.unitsPerEm</li>
 *     <li>{@link #getAdvanceWidth(int)}：{@code hmtx} 字宽（乘以缩放乘子）（如不可用，则返回为0）</li>
 *     <li>{@link #getAscent()}、{@link #getDescent()}、{@link #getLineGap()}：{@code hhea} 度量</li>
 *     <li>{@link #getBBox()}：字型包围盒</li>
 * </ul>
 */
public class FontMetrics {

    private static final Logger logger = LoggerFactory.getLogger(FontMetrics.class);

    /**
     * 缺省 unitsPerEm
     */
    private static final int DEFAULT_UNITS_PER_EM = 1000;

    /**
     * head.unitsPerEm 字段偏移：version(4) + fontRevision(4) + checkSumAdjustment(4) + magicNumber(4) + flags(2)，相对表起始。
     */
    private static final int HEAD_UNITS_PER_EM_OFFSET = 18;

    /**
     * 包围盒查询的字形个数上限（GID 0..LIMIT-1）
     */
    private static final int BBOX_SAMPLE_LIMIT = 4096;

    // ==================== 字段（千分制） ====================

    private final int unitsPerEm;
    /**
     * All metrics except unitsPerEm and scale are already in thousandths of an em. hmtx is null
     * when widths are unavailable, and numGlyphs is -1 when maxp is missing.
     */
    private final float scale;
    private final float ascent;
    private final float descent;
    private final float lineGap;
    private final float[] bbox;
    private final HorizontalMetricsTable hmtx;
    private final int numGlyphs;

    /**
     * 从字型文件构造度量入口
     *
     * @param fontPath 字型文件
     * @param ttcIndex ttc otc 容器中的字型索引，非容器字型忽略即可
     * @return 字型度量解析结果
     */
    public static FontMetrics of(Path fontPath, int ttcIndex) throws IOException {
        return of(Files.readAllBytes(fontPath), ttcIndex);
    }

    /**
     * 从字型数据构造度量入口
     *
     * @param fontData 字型数据
     * @param ttcIndex ttc otc 容器中的字型索引，非容器字型忽略即可
     * @see EmbeddedFontData#of(byte[], int)
     */
    public static FontMetrics of(byte[] fontData, int ttcIndex) throws IOException {
        EmbeddedFontData embedded = EmbeddedFontData.of(fontData, ttcIndex);
        TrueTypeFont font = new TrueTypeFont().parse(embedded.getData());
        return of(font);
    }

    /**
     * 从 ttf 或者 CFF 解析字型度量入口
     *
     * @param font 字型
     * @return 字型度量解析结果
     */
    public static FontMetrics of(TrueTypeFont font) {
        if (font == null) {
            throw new IllegalArgumentException("字体（font）不能为空");
        }
        return new FontMetrics(font);
    }

    /**
     * 组装：表缺失时取 0 或默认值，不抛错
     */
    private FontMetrics(TrueTypeFont font) {
        TTFDataStream dataStream = font.getDataStream();
        byte[] d;
        try {
            // A null data stream or a read failure leaves d null, so every table lookup below is
            // skipped and defaults apply.
            d = dataStream == null ? null : IOUtils.toByteArray(dataStream.getOriginalData());
        } catch (IOException e) {
            logger.warn("读取字体原始数据失败，字体度量按默认值汇总", e);
            d = null;
        }

        // EM 单位
        this.scale = FontDescriptor.emScale(font);
        // unitsPerEm
        int units = 0;
        if (d != null) {
            // head.unitsPerEm is read only for non-CFF outlines. CFF fonts derive it from the
            // scale.
            if (!font.isCffOutline()) {
                long[] head = FontDescriptor.findSfntTable(d, 0, "head");
                if (head != null && head[0] + HEAD_UNITS_PER_EM_OFFSET + 2 <= d.length) {
                    units = FontDescriptor.readU16(d, (int) head[0] + HEAD_UNITS_PER_EM_OFFSET);
                }
            }
        }
        if (units <= 0) {
            // 无 head.unitsPerEm 时由缩放乘子反推
            units = Math.round(1000f / scale);
        }
        this.unitsPerEm = units > 0 ? units : DEFAULT_UNITS_PER_EM;
        // ascent、descent、lineGap：缺省按 3/4 em、-1/4 em、0
        float ascentRaw = 750f / scale, descentRaw = -250f / scale, lineGapRaw = 0f;
        if (d != null) {
            long[] hheaRecord = FontDescriptor.findSfntTable(d, 0, "hhea");
            if (hheaRecord != null && hheaRecord[0] + 8 <= d.length) {
                try {
                    // ascender, descender and lineGap are signed 16-bit values at offsets 4, 6 and
                    // 8 of hhea. A read past the data is caught and logged.
                    int base = (int) hheaRecord[0];
                    ascentRaw = FontDescriptor.readS16(d, base + 4);
                    descentRaw = FontDescriptor.readS16(d, base + 6);
                    lineGapRaw = FontDescriptor.readS16(d, base + 8);
                } catch (Exception e) {
                    logger.debug("读取 hhea 表失败，上行/下行高度按 3/4 em 与 -1/4 em 估计", e);
                }
            }
        }
        this.ascent = ascentRaw * scale;
        this.descent = descentRaw * scale;
        this.lineGap = lineGapRaw * scale;
        // hmtx
        this.hmtx = readHmtx(font, d);
        this.numGlyphs = countGlyphs(font, d);
        // FontBBox
        this.bbox = computeBBox(font);
    }

    /**
     * 构造 {@link HorizontalMetricsTable} 并 parse
     */
    private static HorizontalMetricsTable readHmtx(TrueTypeFont font, byte[] d) {
        TTFDataStream stream = font.getDataStream();
        if (d == null || stream == null) {
            return null;
        }
        long[] hhea = FontDescriptor.findSfntTable(d, 0, "hhea");
        long[] hmtx = FontDescriptor.findSfntTable(d, 0, "hmtx");
        if (hhea == null || hmtx == null) {
            return null;
        }
        // May be -1 when maxp is missing. It is passed to the parse unchanged.
        int numGlyphs = countGlyphs(font, d);
        try{
            // hhea 表偏移 34 处：numberOfHMetrics
            int numberOfHMetricsOffset = (int) hhea[0] + 34;
            if (numberOfHMetricsOffset + 2 > d.length) {
                return null;
            }
            int numberOfHMetrics = FontDescriptor.readU16(d, numberOfHMetricsOffset);
            // 解析 hmtx 表
            return new HorizontalMetricsTable(hmtx).parse(numberOfHMetrics, numGlyphs, stream);
        } catch (Exception e) {
            logger.warn("解析 hmtx 字宽表失败，字形宽度将按 0 返回", e);
            return null;
        }
    }

    /**
     * 取 maxp.numGlyphs 作为上限（无 maxp 时返回 -1 表示无上限校验）
     */
    private static int countGlyphs(TrueTypeFont font, byte[] d) {
        if (d == null) {
            return -1;
        }
        long[] maxp = FontDescriptor.findSfntTable(d, 0, "maxp");
        if (maxp == null || maxp[0] + 6 > d.length) {
            return -1;
        }
        // numGlyphs is a u16 at byte 4 of maxp. -1 signals a missing table rather than zero
        // glyphs.
        return FontDescriptor.readU16(d, (int) maxp[0] + 4);
    }

    /**
     * 累积所有非空字形的 {@link BoundingBox}，再乘缩放乘子换算千分制。
     * 无字形时返回 [0,0,1000,1000] 默认值
     *
     * @param font 字型
     * @return 字型包围盒 千分制 [baseX, baseY, upperX, upperY]
     */
    private static float[] computeBBox(TrueTypeFont font) {
        // Same scan as FontDescriptor.computeFontBBox: GIDs 0 to 4095, failing glyphs skipped, a
        // null glyph ends the scan, empty outlines ignored.
        float scale = FontDescriptor.emScale(font);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean hasGlyph = false;
        for (int gid = 0; gid < BBOX_SAMPLE_LIMIT; gid++) {
            GlyphData g;
            try {
                g = font.getGlyph(gid);
            } catch (Exception e) {
                logger.debug("读取字形包围盒失败，gid=" + gid, e);
                continue;
            }
            if (g == null) {
                break;
            }
            BoundingBox bbox = g.getBoundingBox();
            if (bbox == null || (bbox.getWidth() == 0f && bbox.getHeight() == 0f)) {
                continue;
            }
            hasGlyph = true;
            if (bbox.getLowerLeftX() < minX) {
                minX = bbox.getLowerLeftX();
            }
            if (bbox.getLowerLeftY() < minY) {
                minY = bbox.getLowerLeftY();
            }
            if (bbox.getUpperRightX() > maxX) {
                maxX = bbox.getUpperRightX();
            }
            if (bbox.getUpperRightY() > maxY) {
                maxY = bbox.getUpperRightY();
            }
        }
        if (!hasGlyph) {
            return new float[]{0f, 0f, 1000f, 1000f};
        }
        return new float[]{minX * scale, minY * scale, maxX * scale, maxY * scale};
    }

    // ==================== Getter ====================

    /**
     * 每 EM 单位数
     *
     * @return  每 EM 单位数，默认 1000
     */
    public int getUnitsPerEm() {
        return unitsPerEm;
    }

    /**
     * 字型单位 → 千分制换算乘子
     *
     * @return 字体单位数值转换为千分比的乘子
     */
    public float getScale() {
        return scale;
    }

    /**
     * GID 下字形字宽（已乘缩放乘子，千分制），无 hmtx 表时返回 0
     *
     * @param gid 字型字符 Glyph 标识
     * @return 字宽，无效时返回 0
     */
    public float getAdvanceWidth(int gid) {
        if (hmtx == null) {
            return 0f;
        }
        // gid 须在 maxp.numGlyphs 范围内
        if (gid < 0 || (numGlyphs > 0 && gid >= numGlyphs)) {
            logger.debug("字形索引越界，字宽按 0 返回，gid={}", gid);
            return 0f;
        }
        try {
            int raw = hmtx.getAdvanceWidth(gid);
            // Example: a raw width of 1024 with scale 0.48828 gives 500. A negative raw width is
            // clamped to 0.
            return raw < 0 ? 0f : raw * scale;
        } catch (Exception e) {
            logger.debug("读取字形宽度失败，gid=" + gid, e);
            return 0f;
        }
    }

    /**
     * 获取字上升高度
     *
     * @return 字上升高度 千分制
     */
    public float getAscent() {
        return ascent;
    }

    /**
     * 字底部延伸线长度
     *
     * @return 字底部延伸线距离 千分制
     */
    public float getDescent() {
        return descent;
    }

    /**
     * hhea 表 lineGap：上一行 descent 与下一行 ascent 之间的额外留白
     * 千分制
     */
    public float getLineGap() {
        return lineGap;
    }

    /**
     * 字型包围盒，已经换算为千分制。
     *
     * @return 字体包围盒，按顺序为 - baseX, baseY, upperX, upperY
     */
    public float[] getBBox() {
        // Cloned so callers cannot change the stored box.
        return bbox.clone();
    }

    /**
     * hmtx 字宽是否可用
     *
     * @return true 则字型包含 hmtx 并解析成功
     */
    public boolean hasAdvanceWidth() {
        return hmtx != null;
    }

    @Override
    public String toString() {
        return "FontMetrics{unitsPerEm=" + unitsPerEm + ", ascent=" + ascent
                + ", descent=" + descent + ", bbox=[" + bbox[0] + ", " + bbox[1] +
                ", " + bbox[2] + ", " + bbox[3] + "]}";
    }
}
