package org.zallero.converter.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.fontbox.util.BoundingBox;
import org.zallero.converter.font.type1.Type1SegSplitParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 字体字典（Font Descriptor）解析结果
 * <p>
 * 对 {@link EmbeddedFontData} 中的字体数据使用 {@code TrueTypeFont} 做语义解析，统一收集写入 PDF
 * {@code FontDescriptor} 字典所需的各项信息。
 * <h3>仅限 TrueType / OpenType 字体</h3>
 * 本解析<b>仅支持 TrueType / OpenType
 * 字体</b>（{@code glyf} 字形或 {@code CFF } 轮廓）
 * <h3>解析范围</h3>
 * <ul>
 *     <li>字体重命名：名称不合法或含 {@code '+'} 时写为 {@code XXXXXX+PostScriptName}。</li>
 *     <li><b>字体文件键</b>：TrueType 写入 {@code FontFile2}；其余（CFF / Type1）写入 {@code FontFile3}，
 *     本类仅提供 {@link #getFontFileKey()} 标识即可。</li>
 *     <li>{@code FontWeight}、{@code ItalicAngle}、{@code Flags}：
 *     优先读取 {@code head.macStyle}、{@code post.italicAngle}，读取不了时从字型子族名称推断。</li>
 *     <li>{@code FontBBox}：累积字形的 {@code BoundingBox}，并乘以缩放乘子。</li>
 * </ul>
 */
public class FontDescriptor {
    private static final Logger logger = LoggerFactory.getLogger(FontDescriptor.class);

    /**
     * 字体文件键名
     */
    public static final String FONT_FILE_2 = "FontFile2";
    public static final String FONT_FILE_3 = "FontFile3";

    // Flags 标志位（PDF 字体描述符规范）
    /**
     * 标志位等宽
     */
    public static final int FLAG_FIXED_PITCH = 1 << 0;
    /**
     * 标志位衬线
     */
    public static final int FLAG_SERIF = 1 << 1;
    /**
     * 标志位非拉丁
     */
    public static final int FLAG_SYMBOLIC = 1 << 2;
    /**
     * 标志位草书
     */
    public static final int FLAG_SCRIPT = 1 << 3;
    /**
     * 标志位拉丁
     */
    public static final int FLAG_NONSYMBOLIC = 1 << 5;
    /**
     * 标志位斜体
     */
    public static final int FLAG_ITALIC = 1 << 6;
    /**
     * 标志位大写字母
     */
    public static final int FLAG_ALLCAP = 1 << 16;
    /**
     * 标志位全粗
     */
    public static final int FLAG_FORCE_BOLD = 1 << 18;

    // head.macStyle 字段偏移与位掩码
    private static final int HEAD_MAC_STYLE_OFFSET = 44;
    private static final int HEAD_MAC_STYLE_BOLD = 0x01;
    private static final int HEAD_MAC_STYLE_ITALIC = 0x02;

    /**
     * post 表 italicAngle 字段偏移：Version(4) + italicAngle(fixed 32)，相对表起始。
     */
    private static final int POST_ITALIC_ANGLE_OFFSET = 4;

    /**
     * 计算包围盒时遍历的字形个数上限（GID 0..LIMIT-1）。
     */
    private static final int BBOX_SAMPLE_LIMIT = 4096;

    /**
     * 字型形状格式（PDF 子类型路由依据）。
     */
    public enum GlyphFormat {
        /**
         * TrueType 轮廓（FontFile2）
         */
        TRUE_TYPE,
        /**
         * OpenType / CFF 轮廓（FontFile3）
         */
        CFF,
        /**
         * Type 1 字体（FontFile3）
         */
        TYPE_1,
    }

    // ==================== 字段 ====================

    /**
     * 字型子类型
     */
    private final GlyphFormat glyphFormat;
    /**
     * 字型的 Postscript 名称（清理空白后）
     */
    private final String postScriptName;
    /**
     * 字型的 Postscript 重写后名称：需要重命名时为 XXXXXX+postScriptName，否则为 postScriptName
     * 该字段写入 PDF BaseFont
     */
    private final String renamedPostScriptName;
    /**
     * 字体族名称
     */
    private final String familyName;
    /**
     * 字体粗细 100 - 900
     */
    private final int fontWeight;
    /**
     * 字体斜体角度 degree
     */
    private final float italicAngle;
    /**
     *  PDF 字体 flags
     */
    private final int flags;
    /**
     * 字体包围盒 千分制 [baseX, baseY, upperX, upperY]
     */
    private final float[] fontBBox;
    /**
     * FontFile2（TrueType）或 FontFile3（CFF），由 {@link #glyphFormat}决定
     */
    private final String fontFileKey;

    /**
     * 是否需要重写字型名
     */
    private final boolean renamingRequired;

    /**
     * 字型数据提供者
     */
    private final FontDataProvider dataProvider;

    /**
     * 从字型文件创建字型描述符
     *
     * @param fontPath 字型文件路径
     * @param ttcIndex ttc otc 容器中的字型索引，非容器字型忽略即可
     */
    public static FontDescriptor from(Path fontPath, int ttcIndex) throws IOException {
        return from(Files.readAllBytes(fontPath), ttcIndex);
    }

    /**
     * 从字型数据创建字型描述符
     *
     * @param fontData 字型文件数据
     * @param ttcIndex ttc otc 容器中的字型索引，非容器字型忽略即可
     */
    public static FontDescriptor from(byte[] fontData, int ttcIndex) throws IOException {
        EmbeddedFontData embedded = EmbeddedFontData.of(fontData, ttcIndex);
        TrueTypeFont font = parseFont(embedded);

        // The format comes from the embedded data, not from the parsed font, so fontFileKey
        // follows the byte-level detection.
        return new FontDescriptor(embedded.getGlyphFormat(), font, embedded);
    }

    /**
     * 从已解析字型和嵌入数据创建字型描述符
     *
     * @param font 字型
     * @param embedded 字型数据
     */
    public static FontDescriptor of(TrueTypeFont font, EmbeddedFontData embedded) {
        if (font == null) {
            throw new IllegalArgumentException("字体（font）不能为空");
        }
        if (embedded == null) {
            throw new IllegalArgumentException("嵌入数据（embedded）不能为空");
        }
        return new FontDescriptor(embedded.getGlyphFormat(), font, embedded);
    }

    private FontDescriptor(GlyphFormat glyphFormat, TrueTypeFont font, EmbeddedFontData embedded) {
        this.glyphFormat = glyphFormat;
        // Only TRUE_TYPE maps to FontFile2. CFF and TYPE_1 both map to FontFile3.
        this.fontFileKey = (glyphFormat == GlyphFormat.TRUE_TYPE) ? FONT_FILE_2 : FONT_FILE_3;
        this.dataProvider = embedded;

        // 重命名
        String originPsName = font.psName;
        // BaseFont uses the sanitized name, but the rename decision below looks at the original
        // name. So a name with inner spaces is both dash-joined and prefixed.
        this.postScriptName = sanitizeName(originPsName);
        this.familyName = font.fontFamily;
        this.renamingRequired = shouldRename(originPsName);
        // The prefix is derived from the sanitized name alone, so the same name always yields the
        // same six letters.
        this.renamedPostScriptName = renamingRequired ? subsetPrefix(this.postScriptName) + this.postScriptName : this.postScriptName;
        // 读取字型属性
        this.fontWeight = detectFontWeight(font.fontSubFamily);
        // Read before the flags because its bold and italic bits feed them. It is always 0 for
        // non-TrueType formats.
        int macStyle = readMacStyle(font, glyphFormat);
        this.flags = detectFlags(font.fontSubFamily, macStyle, glyphFormat);
        this.italicAngle = detectItalicAngle(font, glyphFormat);
        // 计算字型盒
        this.fontBBox = computeFontBBox(font, glyphFormat);
    }
    /**
     * 解析字体数据，并补充 postscript name
     *
     * @param embedded 字型数据
     * @return TrueType 结果
     */
    private static TrueTypeFont parseFont(EmbeddedFontData embedded) throws IOException {
        TrueTypeFont font = new TrueTypeFont().parse(embedded.getData());
        // 某些字型可能不存在 `name` 表下 `postscript name`，则使用 CFF 字体名
        if (font.psName == null) {
            font.psName = embedded.getCffFontName();
        }
        return font;
    }

    /**
     * 生成 FontDescriptor 的 PDF 名称字典（key 与 PDF 规范字面一致），按插入顺序组织。
     * <p>
     * {@code FontFile2} / {@code FontFile3} 的值暂以键名自身占位。
     * </p>
     */
    public Map<String, Object> toDescriptorEntries() {
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("BaseFont", renamedPostScriptName);
        entries.put("FontFamily", familyName == null ? "" : familyName);
        entries.put("FontWeight", fontWeight);
        entries.put("ItalicAngle", italicAngle);
        entries.put("Flags", flags);
        // A fresh copy, so edits to the returned map do not reach fontBBox.
        entries.put("FontBBox", new float[]{fontBBox[0], fontBBox[1], fontBBox[2], fontBBox[3]});
        // key = FontFile2（TrueType）或 FontFile3（CFF / Type1）
        entries.put(fontFileKey, fontFileKey);

        return entries;
    }

    /**
     * 获取字型形状子类型（用于路由 {@code fontFileKey}）
     */
    public GlyphFormat getGlyphFormat() {
        return glyphFormat;
    }

    /**
     * FontFile 引用键名（{@code FontFile2} 或 {@code FontFile3}）。
     */
    public String getFontFileKey() {
        return fontFileKey;
    }

    /**
     * 获取 PostScript 字体名
     */
    public String getPostScriptName() {
        return postScriptName;
    }

    /**
     * 返回写入 BaseFont 的 PostScript 字体名：需要重命名时为 <i>XXXXXX+</i>{@link #getPostScriptName()}，
     * XXXXXX 是 6 个大写字母；否则与 {@link #getPostScriptName()} 相同。
     */
    public String getRenamedPostScriptName() {
        return renamedPostScriptName;
    }

    /**
     * @return 字型数据中没有找到 family name，则该值为 null
     */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * 字体粗细 100 表示细细的字体，而 900 表示极浓的线条宽度。 400 通常表示 Roman（字体）而 700 通常表示 Bold（粗体）
     */
    public int getFontWeight() {
        return fontWeight;
    }

    /**
     * 斜体角度：0 表示竖直，负数向右倾斜（与 PDF ItalicAngle 约定一致）
     */
    public float getItalicAngle() {
        return italicAngle;
    }

    /**
     * PDF 字体 flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * 字型包围盒，已经换算成千分制 (1000 em 单位)。
     * 字体包围盒，按顺序为 - baseX, baseY, upperX, upperY
     */
    public float[] getFontBBox() {
        // Cloned so callers cannot alter the stored box.
        return fontBBox.clone();
    }

    /**
     * true 表示 {@link #getRenamedPostScriptName()} 与 {@link #getPostScriptName()} 不一致。
     */
    public boolean isRenamingRequired() {
        return renamingRequired;
    }

    /**
     * 获取字型数据提供者
     */
    FontDataProvider getDataProvider() {
        return dataProvider;
    }

    // =====================================================================
    // 静态判定方法
    // =====================================================================

    /**
     * 识别原始字型文件的形状格式，仅看字节，不解析字型内表。
     * <p>魔数判定：Type1 头 = TYPE_1；{@code 0x00010000} / {@code 'true'} 含 CFF 表则为 CFF，否则 TrueType；
     * {@code 'OTTO'} 或裸 CFF 头 = CFF；{@code 'ttcf'} 取首字型后同上。</p>
     *
     * @param data 字型文件原始字节
     * @return 字型数据格式
     */
    public static GlyphFormat detectFormat(byte[] data) throws IOException {
        // Four bytes are the minimum needed to read the magic number. Null and shorter input are
        // rejected rather than guessed.
        if (data == null || data.length < 4) {
            throw new IOException("字体数据长度不足，无法识别格式");
        }
        // The Type 1 check runs first, so a Type 1 header wins over any sfnt magic below.
        if (Type1SegSplitParser.isType1(new byte[]{data[0], data[1], data[2], data[3]})) {
            return GlyphFormat.TYPE_1;
        }
        int magic = readS32(data, 0);
        switch (magic) {
            case 0x00010000:
            case 0x74727565: // 'true'（经典 Mac TrueType）
                // An sfnt with version 0x00010000 or 'true' may still carry CFF outlines, so the
                // table directory decides.
                return hasSfntTable(data, 0, "CFF ") ? GlyphFormat.CFF : GlyphFormat.TRUE_TYPE;
            case 0x4F54544F: // 'OTTO'
                return GlyphFormat.CFF;
            case 0x74746366: // 'ttcf' 字型集合容器，从 offsetTable[0] 指向的首字型判定
                // Only the first font of the collection is examined. The result does not depend on
                // any ttcIndex.
                long firstOffset = readTtcfFirstFontOffset(data);
                return hasSfntTable(data, firstOffset, "CFF ") ? GlyphFormat.CFF : GlyphFormat.TRUE_TYPE;
            default:
                // 裸 CFF 数据头：major=1, minor=0, hdrSize=4, offSize=2/3
                if (magic == 0x01000402 || magic == 0x01000403) {
                    return GlyphFormat.CFF;
                }
                throw new IOException(String.format("无法识别的字体数据格式，首 4 字节：0x%08X", magic));
        }
    }

    // ---- TTC ----

    static long readTtcfFirstFontOffset(byte[] data) {
        // A TTC header is tag(4), version(4), numFonts(4), then the offset table starting at byte
        // 12. Shorter data gives 0.
        if (data.length < 16) {
            return 0L;
        }
        // Unsigned 32-bit read, so offsets above 0x7FFFFFFF stay positive and then fail the range
        // check in findSfntTable.
        return readU32(data, 12);
    }

    // ---- sfnt Table Directory ----

    /**
     * 判断 sfnt 中是否存在指定表
     * @param data        字型文件内容
     * @param sfntOffset  sfnt 在文件中的偏移（单字体为 0，TTC 为 offsetTable[i]）
     * @param tag         目标表标签
     * @return 在该表存在时为 true
     */
    static boolean hasSfntTable(byte[] data, long sfntOffset, String tag) {
        return findSfntTable(data, sfntOffset, tag) != null;
    }

    /**
     * 查找 sfnt 表记录
     *
     * @return [表偏移, 表长度]，不存在时为 null
     */
    static long[] findSfntTable(byte[] data, long sfntOffset, String tag) {
        // The sfnt header is 12 bytes, with numTables as a u16 at +4. This check also keeps
        // sfntOffset small enough for the int casts below.
        if (sfntOffset < 0 || sfntOffset + 12 > data.length) {
            return null;
        }
        int numTables = readU16(data, (int) sfntOffset + 4);
        for (int i = 0; i < numTables; i++) {
            // Each table record is 16 bytes: tag, checksum, offset at +8, length at +12. A record
            // running past the data ends the search with null.
            int p = (int) sfntOffset + 12 + i * 16;
            if (p + 16 > data.length) {
                return null;
            }
            // ISO-8859-1 maps each byte to one char, so the tag compares byte for byte. Tags are
            // exactly four characters, e.g. "CFF " with its trailing space.
            String tableTag = new String(data, p, 4, StandardCharsets.ISO_8859_1);
            if (tableTag.equals(tag)) {
                // Offset and length are returned as stored, without checking them against the
                // data. Callers bound-check their own reads.
                return new long[]{readU32(data, p + 8), readU32(data, p + 12)};
            }
        }
        return null;
    }

    // ---- 重命名 ----

    /**
     * 判断是否需要重写字型名
     * <pre>
     * 原始名称含 '+' / 非法名称 → 需要重命名
     * </pre>
     */
    private static boolean shouldRename(String psName) {
        // Null, empty or whitespace-containing names always get a prefix.
        if (!isValidName(psName)) {
            return true;
        }
        return psName.indexOf('+') >= 0;
    }

    /**
     * 简单的字符校验，不允许出现空白字符
     */
    private static boolean isValidName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isWhitespace(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清理 name：去首尾空白，内部空白替换为 '-'
     */
    private static String sanitizeName(String name) {
        if (name == null) {
            // 兜底：字型缺失名称字段时回退字面量，写入仍继续，避免抛错
            logger.warn("字体缺少 PostScript 名，按兜底名称 UnknownFont 写入");
            return "UnknownFont";
        }
        // For example "  My Font  Bold " becomes "My-Font-Bold". A name of only whitespace becomes
        // UnknownFont.
        String s = name.trim().replaceAll("\\s+", "-");
        return s.isEmpty() ? "UnknownFont" : s;
    }

    /**
     * 子集前缀：由名称哈希得到的 6 位大写字母加 '+'
     */
    private static String subsetPrefix(String psName) {
        // Takes six base-26 digits of the hash, least significant first. For n = 27: 27 % 26 = 1
        // gives 'B', 27 / 26 = 1 gives 'B', then four 'A', giving "BBAAAA+". String.hashCode is
        // fixed by the language, so the prefix is stable across runs.
        long n = Math.abs((long) psName.hashCode());
        StringBuilder sb = new StringBuilder(7);
        for (int i = 0; i < 6; i++) {
            sb.append((char) ('A' + (n % 26)));
            n /= 26;
        }
        return sb.append('+').toString();
    }

    // ---- FontWeight ----

    /**
     * 根据字型子族名称识别出字重
     */
    private static int detectFontWeight(String subFamily) {
        // A null subfamily means the regular weight 400.
        if (subFamily == null) {
            return 400;
        }
        // 优先检查更精确的标识（bold 是 extrabold / semibold 的子串）
        String s = subFamily.toLowerCase();
        // "black" and "heavy" are tested before any "bold" test, so "ExtraBlack" gives 900.
        // "ExtraLight" and "UltraLight" fall to 300 because only "light" is matched.
        if (s.contains("black") || s.contains("heavy")) {
            return 900;
        }
        if (s.contains("extrabold") || s.contains("ultrabold")) {
            return 800;
        }
        if (s.contains("semibold") || s.contains("demibold")) {
            return 600;
        }
        if (s.contains("bold")) {
            return 700;
        }
        if (s.contains("medium")) {
            return 500;
        }
        if (s.contains("light")) {
            return 300;
        }
        if (s.contains("thin") || s.contains("hairline")) {
            return 100;
        }
        return 400;
    }

    // ---- head.macStyle --------------------------------------------------

    /**
     * 读取 head.macStyle。非 TrueType 字型或读取失败时返回 0。
     */
    private static int readMacStyle(TrueTypeFont font, GlyphFormat glyphFormat) {
        // Non-TrueType fonts get 0, so their bold and italic flags come only from the subfamily
        // name.
        if (glyphFormat != GlyphFormat.TRUE_TYPE) {
            return 0;
        }
        try {
            byte[] d = readFontData(font);
            // The table directory is searched at offset 0 of the parser's original data.
            long[] head = findSfntTable(d, 0, "head");
            // macStyle is a u16 at byte 44 of head. The bound check needs both bytes inside the
            // data.
            if (head == null || head[0] + HEAD_MAC_STYLE_OFFSET + 2 > d.length) {
                return 0;
            }
            // Bit 0 is bold and bit 1 is italic, matching the HEAD_MAC_STYLE masks.
            return readU16(d, (int) head[0] + HEAD_MAC_STYLE_OFFSET);
        } catch (Exception e) {
            logger.debug("读取 head 表 macStyle 失败，忽略等宽/斜体标志位", e);
            return 0;
        }
    }

    /**
     * 读取字型文件原始字节。
     */
    private static byte[] readFontData(TrueTypeFont font) throws IOException {
        return IOUtils.toByteArray(font.getDataStream().getOriginalData());
    }

    // ---- post.italicAngle ---------------------------------------------------

    /**
     * 读取 post.italicAngle（16.16 fixed），仅 TrueType 且 post 表版本为 2.0 时读取；
     * 否则从子族名推断，斜体为 -12，其余为 0。
     */
    private static float detectItalicAngle(TrueTypeFont font, GlyphFormat glyphFormat) {
        if (glyphFormat == GlyphFormat.TRUE_TYPE) {
            try {
                byte[] d = readFontData(font);
                long[] post = findSfntTable(d, 0, "post");
                if (post != null) {
                    // The version is 16.16 fixed, so 0x00020000 is 2.0. Any other version falls
                    // through to the name-based guess.
                    long version = readU32(d, (int) post[0]);
                    // 2.0型post表
                    if (version == 0x00020000) {
                        // No bounds check here: a truncated post table throws, and the catch falls
                        // back to the name. Example: bytes FF F4 00 00 read as -786432 / 65536 =
                        // -12.0.
                        return read32Fixed(d, (int) (post[0] + POST_ITALIC_ANGLE_OFFSET));
                    }
                }
            } catch (Exception e) {
                logger.debug("读取 post 表斜体角度失败，按子族名推断", e);
            }
        }
        // 回退：从子族名推断
        String subFamily = font.fontSubFamily;
        if (subFamily != null) {
            String s = subFamily.toLowerCase();
            if (s.contains("italic") || s.contains("oblique")) {
                // Italic or oblique in the name gives -12 degrees. A value read from a 2.0 post
                // table, even 0, is returned as is and never reaches this guess.
                return -12.0f;
            }
        }
        return 0f;
    }

    // ---- Flags ----------------------------------------------------------------

    /**
     * 综合计算 flags：始终设 NONSYMBOLIC，再按 macStyle 与子族名补充斜体、粗体、等宽、衬线。
     *
     * @param macStyle head.macStyle（仅 TrueType 有值，CFF 为 0）
     */
    private static int detectFlags(String subFamily, int macStyle, GlyphFormat glyphFormat) {
        // NonSymbolic is always set and Symbolic never is, whatever the font's encoding.
        int flags = FLAG_NONSYMBOLIC;
        // macStyle
        if ((macStyle & HEAD_MAC_STYLE_ITALIC) != 0) {
            flags |= FLAG_ITALIC;
        }
        if ((macStyle & HEAD_MAC_STYLE_BOLD) != 0) {
            // The macStyle bold bit maps to ForceBold, bit 19 in PDF numbering (1 << 18).
            flags |= FLAG_FORCE_BOLD;
        }
        // 等宽
        if (glyphFormat == GlyphFormat.TRUE_TYPE) {
            flags |= detectFixedPitch(subFamily);
        }
        // 从字型子族名称补充字型标志
        if (subFamily != null) {
            String s = subFamily.toLowerCase();
            // 粗体
            if (s.contains("bold")) {
                flags |= FLAG_FORCE_BOLD;
            }
            // 斜体
            if (s.contains("italic") || s.contains("oblique")
            ) {
                flags |= FLAG_ITALIC;
            }
            // 衬线
            if (s.contains("serif") || s.contains("song") || s.contains("ming")) {
                flags |= FLAG_SERIF;
            }
        }
        return flags;
    }

    /**
     * 按字型名识别等宽（无字型名称，则默认为非等宽）
     */
    private static int detectFixedPitch(String subFamily) {
        if (subFamily == null) {
            return 0;
        }
        String s = subFamily.toLowerCase();
        return (s.contains("mono") || s.contains("fixed") || s.contains("courier")) ? FLAG_FIXED_PITCH : 0;
    }
    // ---- FontBBox ---------------------------------------------------------------------

    /**
     * 遍历 GID [0, LIMIT)，调用 {@link TrueTypeFont#getGlyph} 读取字形包围盒，
     * 累积 min/max，再乘以 {@link #emScale} 得到千分制。无字形时返回 [0,0,1000,1000]。
     */
    private static float[] computeFontBBox(TrueTypeFont font, GlyphFormat glyphFormat) {
        // With FontMatrix[0] = 1/2048 the scale is about 0.488, so a glyph top of 1900 units
        // becomes about 928.
        float emScale = emScale(font);
        // The extremes start inverted so the first counted glyph sets all four.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean hasGlyph = false;

        // At most 4096 glyphs are scanned, so outlines past GID 4095 never widen the box. A glyph
        // that fails to load is skipped; a null glyph ends the scan.
        for (int gid = 0; gid < BBOX_SAMPLE_LIMIT; gid++) {
            GlyphData g;
            try {
                g = font.getGlyph(gid);
            } catch (Exception e) {
                logger.debug("读取字形包围盒失败，gid=" + gid, e);
                continue;
            }
            if (g == null) {
                break;  // 到达字型末尾
            }
            BoundingBox bb = g.getBoundingBox();
            // Empty outlines such as spaces are skipped so they do not drag the box to the origin.
            if (bb == null || (bb.getWidth() == 0 && bb.getHeight() == 0)) {
                continue;
            }
            hasGlyph = true;
            if (bb.getLowerLeftX() < minX) {
                minX = bb.getLowerLeftX();
            }
            if (bb.getLowerLeftY() < minY) {
                minY = bb.getLowerLeftY();
            }
            if (bb.getUpperRightX() > maxX) {
                maxX = bb.getUpperRightX();
            }
            if (bb.getUpperRightY() > maxY) {
                maxY = bb.getUpperRightY();
            }
        }

        // No usable glyph yields the full 1000-unit em box.
        if (!hasGlyph) {
            return new float[]{0f, 0f, 1000f, 1000f};
        }
        // 乘以 FontMatrix[0] * 1000 得到千分制
        return new float[]{minX * emScale, minY * emScale, maxX * emScale, maxY * emScale};
    }
    /**
     * 取 FontMatrix[0] * 1000；非正、NaN 或无穷时取 1.0
     */
    static float emScale(TrueTypeFont font) {
        List<Number> fontMatrix = font.getFontMatrix();
        // An empty matrix throws IndexOutOfBoundsException. Example: 0.001 gives 1.0 for a
        // 1000-unit font, and 1/2048 gives about 0.488.
        float scale = fontMatrix.get(0).floatValue() * 1000f;
        // The fallback 1.0 leaves font units unscaled rather than zeroing or flipping every
        // metric.
        if (scale <= 0 || Float.isNaN(scale) || Float.isInfinite(scale)){
            scale = 1.0F;
        }
        return scale;
    }

    static int readU16(byte[] data, int pos) {
        // Big-endian, as in all sfnt tables. pos + 1 must lie inside data.
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    static int readS16(byte[] data, int pos) {
        // The short cast sign-extends, so 0xFFF4 reads as -12.
        return (short) readU16(data, pos);
    }

    static long readU32(byte[] data, int pos) {
        // Built in a long so values at or above 0x80000000 stay non-negative.
        return ((long) (data[pos] & 0xFF) << 24) | ((long) (data[pos + 1] & 0xFF) << 16)
                | ((long) (data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    static int readS32(byte[] data, int pos) {
        // Keeps the low 32 bits as a signed int, so 0xFFF40000 is -786432.
        return (int) readU32(data, pos);
    }

    /**
     * 读 16.16 fixed-point 为实数
     */
    static float read32Fixed(byte[] data, int pos) {
        // Dividing by 65536 gives the 16.16 value, e.g. 0x00018000 gives 1.5.
        return readS32(data, pos) / 65536.0f;
    }

    // =====================================================================
    // 输出辅助
    // =====================================================================

    @Override
    public String toString() {
        return "FontDescriptor{" + glyphFormat + ", " + renamedPostScriptName +
                ", flags=" + flags + ", italicAngle=" + italicAngle + ", " + fontFileKey + "}";
    }

    // =====================================================================
    // 字型数据提供者
    // =====================================================================

    /**
     * 统一的字型字节数据源接口。
     */
    public interface FontDataProvider {
        /**
         * 获取字型字节。
         */
        byte[] getData() throws IOException;

        /**
         * 打开输入流（默认包装 {@link #getData()}）。
         */
        default InputStream openStream() throws IOException {
            // Each call fetches getData() again.
            return new ByteArrayInputStream(getData());
        }
    }
}
