package org.zallero.converter.font;

import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.ttf.CmapSubtable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD 字形编号与渲染字体之间的字形选择器。
 * <p>
 * OFD 输入可以携带显式 {@code CGTransform/Glyphs/Glyph/@GlyphIndex}，
 * 也可以未传 {@code GlyphIndex} 后根据 Unicode 码位映射字形。
 * 无论是单个字形回退，还是整串 CGTransform 结果，都统一走这里进行校验。
 *
 * <p>
 * 选择优先级为：
 * <pre>
 *     1. 显式 GlyphIndex 且在字体字形范围内：直接使用
 *     2. 显式 GlyphIndex 越界：按开关决定是否转为按文本映射
 *     3. 按 Unicode 码位查询字体 cmap：使用映射后的字形
 *     4. 仍无映射：使用 .notdef(字形 0)
 * </pre>
 */
public class GlyphIndexProvider {
    private static final Logger logger = LoggerFactory.getLogger(GlyphIndexProvider.class);

    /**
     * TrueType 字体标准中的 .notdef 字形编号。
     * <p>
     * 当显式和间接映射都无法得到有效字形时，使用该字形。
     */
    public static final int NOTDEF_GLYPH = 0;

    private final TrueTypeFont font;
    /**
     * 字体内置 Unicode cmap，字体没有可用 cmap 时为 null。
     */
    private final CmapSubtable unicodeCmap;
    private final int numGlyphs;
    /**
     * 显式 GlyphIndex 越界时是否允许继续按 cmap 回退，默认允许。
     */
    private boolean fallbackOnExplicitOutOfRange = true;

    /**
     * 创建字形选择器。
     *
     * @param font 已解析好的 TrueType 字体，不能为 null
     */
    public GlyphIndexProvider(TrueTypeFont font) {
        if (font == null) {
            throw new IllegalArgumentException("字体（font）不能为空");
        }
        this.font = font;
        // numGlyphs is read once. A value of zero or less counts as unknown, and isValidGid then
        // accepts any non-negative id.
        this.numGlyphs = font.getNumGlyphs();
        CmapSubtable cmap;
        // Only IllegalArgumentException is taken to mean no cmap. With a null cmap, resolve skips
        // lookup and falls through to .notdef.
        try {
            cmap = (CmapSubtable) font.getUnicodeCmapLookup();
        } catch (IllegalArgumentException e) {
            logger.warn("字体 {} 没有可用的 Unicode cmap 表，字符到字形的映射只能依赖显式字形编号",
                    font.psName == null ? "UnknownFont" : font.psName);
            cmap = null;
        }
        this.unicodeCmap = cmap;
    }

    /**
     * 设置显式 GlyphIndex 越界时的处理策略。
     *
     * @param fallbackOnExplicitOutOfRange true 表示按当前 Unicode 字符查 cmap；false 表示直接使用 .notdef
     * @return 当前字形选择器
     */
    public GlyphIndexProvider fallbackOnExplicitOutOfRange(boolean fallbackOnExplicitOutOfRange) {
        this.fallbackOnExplicitOutOfRange = fallbackOnExplicitOutOfRange;
        // Returns this so the setting can be chained after the constructor.
        return this;
    }

    /**
     * 解析单个字符对应的字形编号。
     *
     * @param explicitGid OFD 显式字形编号；小于 0 表示未显式指定
     * @param codePoint   当前字符的 Unicode 码位
     * @return 已校验的字形选择结果；永远不会返回越界字形
     */
    public GlyphSelection resolve(int explicitGid, int codePoint) {
        // resolve always yields exactly one glyph, at text position 0.
        GlyphSelection selection = new GlyphSelection(1);
        if (explicitGid >= 0) {
            if (isValidGid(explicitGid)) {
                selection.add(explicitGid, 0);
                return selection;
            }
            // 显式字形越界，不能把错误编号继续传到渲染库。
            selection.markSubstituted();
            if (!fallbackOnExplicitOutOfRange) {
                logger.warn("显式字形编号 {} 超出字体 {} 的字形范围，回退字形 0",
                        explicitGid, fontName());
                selection.add(NOTDEF_GLYPH, 0);
                return selection;
            }
            logger.warn("显式字形编号 {} 超出字体 {} 的字形范围，回退 cmap 查表",
                    explicitGid, fontName());
        }

        // A negative explicitGid means not specified and arrives here without marking
        // substitution.
        if (unicodeCmap != null) {
            int gid = lookup(codePoint);
            // cmap 返回 0 或者越界时都退到 .notdef
            if (gid != NOTDEF_GLYPH && isValidGid(gid)) {
                selection.add(gid, 0);
                return selection;
            }
        }

        // Reached when there is no cmap, or the lookup gave 0 or an out-of-range id.
        logger.warn("字体 {} 中没有码位 U+{} 对应的字形，回退字形 0",
                fontName(), String.format("%04X", codePoint));
        selection.add(NOTDEF_GLYPH, 0);
        selection.markSubstituted();
        return selection;
    }

    /**
     * 将 CGTransform 的字形编号序列校验为可渲染字形序列。
     *
     * @param codePoints      OFD TextObject 的 TextCode 对应 Unicode 码位
     * @param outputGlyphIds  CGTransform 输出字形编号序列
     * @return 校验后的字形选择结果；越界的单个字形会使用 .notdef
     */
    public GlyphSelection select(int[] codePoints, int[] outputGlyphIds) {
        if (codePoints == null || codePoints.length == 0) {
            throw new IllegalArgumentException("字符序列（codePoints）不能为空");
        }
        if (outputGlyphIds == null || outputGlyphIds.length == 0) {
            // 没有 CGTransform 输出时按字符逐个解析字形
            GlyphSelection selection = new GlyphSelection(codePoints.length);
            for (int codePoint : codePoints) {
                GlyphSelection single = resolve(-1, codePoint);
                for (int i = 0; i < single.glyphCount(); i++) {
                    // resolve returns a single glyph, so each code point contributes one glyph at
                    // position 0, and its substitution flag carries over.
                    selection.add(single.getGlyphId(i), i == 0 ? 0 : -1);
                    if (single.isSubstituted()) {
                        selection.markSubstituted();
                    }
                }
            }
            return selection;
        }

        GlyphSelection selection = new GlyphSelection(codePoints.length);
        // Fewer glyphs than code points is treated as a merge, so only the first glyph starts a
        // character. For example, 2 glyphs for 3 characters gives 0,-1. Otherwise the first
        // codePoints.length glyphs get 0 and any extra glyphs get -1. For example, 5 glyphs for 3
        // characters gives 0,0,0,-1,-1.
        boolean manyToOne = outputGlyphIds.length < codePoints.length;
        for (int i = 0; i < outputGlyphIds.length; i++) {
            int gid = outputGlyphIds[i];
            int textPosition = manyToOne
                    ? (i == 0 ? 0 : -1)
                    : (i < codePoints.length ? 0 : -1);
            // Bad ids are replaced one at a time, so the result always has outputGlyphIds.length
            // glyphs.
            if (isValidGid(gid)) {
                selection.add(gid, textPosition);
                continue;
            }

            logger.warn("CGTransform 输出的字形编号 {} 超出字体 {} 的字形范围，回退字形 0",
                    gid, fontName());
            selection.add(NOTDEF_GLYPH, textPosition);
            selection.markSubstituted();
        }
        return selection;
    }


    /**
     * 通过字体内置 Unicode cmap 查询字符码位对应的字体字形编号。
     *
     * @param codePoint 字符 Unicode 码位
     * @return 字体内部字形编号；未命中返回 .notdef
     */
    private int lookup(int codePoint) {
        // Values outside the Unicode range 0..0x10FFFF never reach the cmap.
        if (codePoint < 0 || codePoint > 0x10FFFF) {
            return NOTDEF_GLYPH;
        }
        // Any lookup failure is logged and becomes .notdef, so one bad code point does not stop
        // the whole text.
        try {
            return unicodeCmap.getGlyphId(codePoint);
        } catch (Exception e) {
            logger.warn("cmap 查表失败，码位 0x" + Integer.toHexString(codePoint), e);
            return NOTDEF_GLYPH;
        }
    }

    /**
     * 判断字形编号是否可安全传给渲染库。
     *
     * @param gid 字体内部字形编号
     * @return true 表示 gid 在当前字体字形数组范围内（字形数量未知时只要求非负）
     */
    private boolean isValidGid(int gid) {
        // The upper bound applies only when numGlyphs is positive.
        return gid >= 0 && (numGlyphs <= 0 || gid < numGlyphs);
    }

    /**
     * 获取字体名称，只用于补充日志。
     *
     * @return 字体 PostScript 名称或占位名称
     */
    private String fontName() {
        return font.psName == null ? "UnknownFont" : font.psName;
    }

    /**
     * 判断字体是否包含可用于 Unicode 字符映射的 cmap。
     *
     * @return true 表示可以按字符码位查询字形
     */
    public boolean hasUnicodeCmap() {
        return unicodeCmap != null;
    }

    /**
     * 获取字体对象。
     *
     * @return 当前字形选择器绑定的字体
     */
    public TrueTypeFont getFont() {
        return font;
    }

    /**
     * 字形选择结果。
     * <p>
     * 每个字形都携带一个文本位置：
     * <pre>
     *     0  ：该字形对应一个字符的起点
     *     -1 ：该字形不对应新的字符
     * </pre>
     */
    public static final class GlyphSelection {
        /**
         * glyphIds and textPositions only grow together through add, so index i in one always
         * matches index i in the other.
         */
        private final List<Integer> glyphIds = new ArrayList<>();
        private final List<Integer> textPositions = new ArrayList<>();
        /**
         * This is the input character count, not the glyph count. The two differ when CGTransform
         * maps many characters to one glyph or one character to many.
         */
        private final int codePointCount;
        private boolean substituted;

        private GlyphSelection(int codePointCount) {
            this.codePointCount = codePointCount;
        }

        private void add(int gid, int textPosition) {
            glyphIds.add(gid);
            textPositions.add(textPosition);
        }

        private void markSubstituted() {
            this.substituted = true;
        }

        /**
         * 获取最终可用于渲染库的字形数量。
         *
         * @return 校验后的字形数量
         */
        public int glyphCount() {
            return glyphIds.size();
        }

        /**
         * 获取当前文本分片包含的 Unicode 字符数量。
         *
         * @return 文本分片包含的 Unicode 字符数量
         */
        public int codePointCount() {
            return codePointCount;
        }

        /**
         * 获取指定顺序上的字体字形编号。
         *
         * @param index 字形顺序号，从 0 开始
         * @return 校验后的字体内部字形编号
         */
        public int getGlyphId(int index) {
            return glyphIds.get(index);
        }

        /**
         * 获取指定字形对应的文本位置。
         *
         * @param index 字形顺序号，从 0 开始
         * @return 对应文本位置，-1 表示该字形不对应新的字符
         */
        public int getTextPosition(int index) {
            return textPositions.get(index);
        }

        /**
         * 获取可直接传给渲染库的字体字形编号数组。
         *
         * @return 校验后的字形编号副本
         */
        public int[] getGlyphIds() {
            int[] result = new int[glyphIds.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = glyphIds.get(i);
            }
            return result;
        }

        /**
         * 是否发生过越界回退或 .notdef 替换。
         *
         * @return true 表示当前结果不是 OFD 原始字形索引的完全直译
         */
        public boolean isSubstituted() {
            return substituted;
        }

        @Override
        public String toString() {
            return "GlyphSelection{glyphs=" + glyphIds
                    + ", positions=" + textPositions
                    + ", substituted=" + substituted + "}";
        }
    }
}
