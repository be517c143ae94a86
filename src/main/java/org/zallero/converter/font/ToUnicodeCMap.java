package org.zallero.converter.font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.fontbox.ttf.CmapSubtable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字形到 Unicode 的映射表
 *
 * <p>
 * 该类用于根据装载到文档中嵌入字体的 TTF 文件的字形信息，自动生成
 * <em>OFD</em> 文档中的 {@code ToUnicode.cmap} 文件。在 <em>OFD</em>
 * 文档中，该映射表将字体中的字形编号映射到 Unicode 标准。
 * </p>
 *
 * <p><strong>用法</strong></p>
 * <p>
 * 根据字形信息调用相应的方法，最终生成
 * {@code ToUnicode.cmap} 文件。
 * </p>
 * <pre>{@code
 * // 收集字形编号与 Unicode 的对应关系
 * ToUnicodeCMap cmap = new ToUnicodeCMap(fontName, metrics);
 * for (...) {
 *     cmap.add(gid, codePoint);
 * }
 *
 * // 写出到指定文件中
 * byte[] bytes = cmap.toCMapBytes();
 * Files.write(path, bytes);
 * }</pre>
 */
public class ToUnicodeCMap {

    /**
     * 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(ToUnicodeCMap.class);

    /**
     * 一个 beginbfchar / beginbfrange <br>
     * 块中不能包含超过 100 个操作符。
     */
    private static final int MAX_BLOCK_SIZE = 100;

    /**
     * CMap中记录的字体唯一名称
     */
    private final String fontName;

    /**
     * 字形编号 → Unicode码位序列
     * TreeMap 以字形编号升序保存
     */
    private final TreeMap<Integer, Integer[]> mappings = new TreeMap<>();

    /**
     * 字体字形指标信息
     */
    private final FontMetrics metrics;

    /**
     * 码位字节数覆盖值
     * <ul>
     *     <li>0：自动取码位字节数（默认）</li>
     *     <li>1：单字节（字形编号小于等于 {@code 0xFF} 时使用）</li>
     *     <li>2：双字节（字形编号大于 {@code 0xFF} 时使用）</li>
     * </ul>
     */
    private int codeBytesOverride = 0;

    /**
     * 单字节码位
     */
    private static final int ONE_BYTE = 1;

    /**
     * 双字节码位
     */
    private static final int TWO_BYTE = 2;

    /**
     * 字形到 Unicode 的映射表
     *
     * @param fontName 字体唯一名称
     */
    public ToUnicodeCMap(String fontName) {
        // A null or empty name is replaced so the table always carries a font name.
        this.fontName = (fontName == null || fontName.isEmpty())
                ? "UnknownFont" : fontName;
        this.metrics = null;
    }

    /**
     * 字形到 Unicode 的映射表
     *
     * @param fontName 字体唯一名称
     * @param metrics  字体字形指标信息
     */
    public ToUnicodeCMap(String fontName, FontMetrics metrics) {
        this.fontName = (fontName == null || fontName.isEmpty())
                ? "UnknownFont" : fontName;
        this.metrics = metrics;
    }

    /**
     * 从 Ttf 字体文件中生成 ToUnicode 映射表
     *
     * @param fontPath 字体文件路径（TTF）
     * @param ttcIndex 如果是 TTC 文件时需要指定字体索引
     * @return ToUnicode 映射表
     * @throws IOException 读取字体文件失败
     */
    public static ToUnicodeCMap fromFont(Path fontPath, int ttcIndex) throws IOException {
        return fromFont(Files.readAllBytes(fontPath), ttcIndex);
    }

    /**
     * 从 Ttf 字体数据中生成 ToUnicode 映射表
     *
     * @param fontData 字体数据（TTF）
     * @param ttcIndex 如果是 TTC 文件时需要指定字体索引
     * @return ToUnicode 映射表
     * @throws IOException 读取字体文件失败
     */
    public static ToUnicodeCMap fromFont(byte[] fontData, int ttcIndex) throws IOException {
        // The TTC index chooses one font from a collection before parsing.
        EmbeddedFontData embedded = EmbeddedFontData.of(fontData, ttcIndex);
        TrueTypeFont ttf = new TrueTypeFont().parse(embedded.getData());
        FontMetrics metrics = FontMetrics.of(ttf);
        // The PostScript name becomes the font name; a null or empty name falls back to
        // "UnknownFont".
        ToUnicodeCMap cmap = new ToUnicodeCMap(ttf.psName, metrics);
        cmap.addAllFromFont(ttf);
        return cmap;
    }

    /**
     * 添加字形编号与 Unicode 码位之间的关系
     * <p>
     * 如果字形编号重复则最后添加生效。
     * 例如实现"连字"效果时，字形编号表示为：
     * <pre>
     *     fi -> 4
     *     ff -> 6
     *     ffi -> 7
     *     ffl -> 8
     * </pre>
     * </p>
     *
     * @param gid         字形编号（Glyph ID），不能为负数
     * @param codePoint   Unicode 码位，范围 {@code [0, 0x10FFFF]}
     * @return 当前映射表
     */
    public ToUnicodeCMap add(int gid, int codePoint) {
        // Invalid input is logged and skipped rather than thrown, so a caller in a loop keeps
        // going.
        if (gid < 0) {
            logger.warn("忽略非法的字形编号：{}", gid);
            return this;
        }
        if (codePoint < 0 || codePoint > 0x10FFFF) {
            logger.warn("忽略非法的 Unicode 码位：0x{}，字形编号 {}",
                    Integer.toHexString(codePoint), gid);
            return this;
        }
        return this.add(gid, new int[]{codePoint});
    }

    /**
     * 添加字形编号与 Unicode 码位序列之间的关系（映射到一个字符串）
     *
     * @param gid       字形编号（Glyph ID），不能为负数
     * @param codePoint Unicode 码位序列（每个码位范围 {@code [0, 0x10FFFF]}）
     * @return 当前映射表
     */
    public ToUnicodeCMap add(int gid, int[] codePoint) {
        if (gid < 0) {
            logger.warn("忽略非法的字形编号：{}", gid);
            return this;
        }
        // An empty or null sequence throws, while an invalid gid or code point is only logged and
        // ignored.
        if (codePoint == null || codePoint.length == 0) {
            throw new IllegalArgumentException("Unicode 码位序列不能为空");
        }
        // Every code point is checked before anything is stored. One invalid value leaves the
        // table unchanged, and an existing entry for the same gid is simply replaced.
        Integer[] values = new Integer[codePoint.length];
        for (int i = 0; i < codePoint.length; i++) {
            if (codePoint[i] < 0 || codePoint[i] > 0x10FFFF) {
                logger.warn("忽略非法的 Unicode 码位：0x{}，字形编号 {}",
                        Integer.toHexString(codePoint[i]), gid);
                return this;
            }
            values[i] = codePoint[i];
        }
        this.mappings.put(gid, values);
        return this;
    }

    /**
     * 添加字形编号与单个 Unicode 码位之间的关系
     *
     * @param codePoint   Unicode 码位，范围 {@code [0, 0x10FFFF]}
     * @param gid         字形编号（Glyph ID），不能为负数
     * @return 当前映射表
     */
    public ToUnicodeCMap addCodePoint(int codePoint, int gid) {
        return this.add(gid, codePoint);
    }

    /**
     * 判断指定字形编号是否已经添加映射
     *
     * @param gid 字形编号
     * @return <ul>
     *     <li><code>true</code> - 在映射表中</li>
     *     <li><code>false</code> - 不在映射表中</li>
     * </ul>
     */
    public boolean contains(int gid) {
        return mappings.containsKey(gid);
    }

    /**
     * 获取当前映射表中已添加的映射数量
     *
     * @return 映射数量
     */
    public int size() {
        return mappings.size();
    }

    /**
     * 获取字形编号到 Unicode 码位序列的映射
     *
     * @return 映射关系
     */
    public Map<Integer, Integer[]> getMappings() {
        // The view is read-only but reflects later additions. The stored arrays are returned as
        // they are.
        return Collections.unmodifiableMap(mappings);
    }

    /**
     * 将所有映射转换为 <em>ToUnicode.cmap</em> 文件内部的字符串
     *
     * @return <em>ToUnicode.cmap</em> 的文本内容
     */
    public String toCMapText() {
        // A nonzero override always wins. Otherwise the largest gid decides: for example, a
        // largest gid of 0x1A3 selects two bytes and 0xFF selects one.
        final int codeBytes = (this.codeBytesOverride != 0)
                ? this.codeBytesOverride
                : (this.requiresTwoBytes() ? TWO_BYTE : ONE_BYTE);

        StringBuilder out = new StringBuilder(1024);
        out.append("/CIDInit /ProcSet findresource begin\n");
        out.append("12 dict begin\n");
        out.append("begincmap\n");
        out.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        out.append("/CMapName /Adobe-Identity-UCS def\n");
        out.append("/CMapType 2 def\n");

        // 码位字节数由覆盖值或最大字形编号决定
        if (codeBytes == TWO_BYTE) {
            out.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        } else {
            out.append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
        }

        // 分析并分割出可连续区域，支持Bfrange格式
        List<int[]> ranges = new ArrayList<>();
        // 单个字符需要使用 bfchar 格式
        List<Integer> singles = new ArrayList<>();
        collectRanges(ranges, singles);

        // 只含一个字形的区域降级为 bfchar
        List<int[]> realRanges = new ArrayList<>();
        // Ligature gids come first, then gids demoted from one-gid ranges. The bfchar entries are
        // therefore grouped in that order rather than fully sorted by gid.
        Set<Integer> charGids = new LinkedHashSet<>(singles);
        for (int[] r : ranges) {
            // A range of one gid would still be valid, but a bfchar entry expresses it directly.
            if (r[0] == r[1]) {
                charGids.add(r[0]);
            } else {
                realRanges.add(r);
            }
        }

        writeChars(out, new ArrayList<>(charGids), codeBytes);
        writeRanges(out, realRanges, codeBytes);

        out.append("endcmap\n");
        out.append("CMapName currentdict /CMap defineresource pop\n");
        out.append("end\n");
        out.append("end\n");
        return out.toString();
    }

    /**
     * 将所有映射转换为 <em>ToUnicode.cmap</em> 文件内容
     *
     * @return <em>ToUnicode.cmap</em> 的字节码
     */
    public byte[] toCMapBytes() {
        // Every character the builder writes is ASCII, so each maps to exactly one byte.
        return this.toCMapText().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * 文档字形编号是否需要使用双字节编码
     *
     * @return <code>true</code> - 需要双字节
     */
    public boolean requiresTwoBytes() {
        // Because the TreeMap keeps keys sorted, lastKey() is the largest gid. An empty table
        // needs only one byte.
        return !mappings.isEmpty() && mappings.lastKey() > 0xFF;
    }

    /**
     * 设置输出代码字节数，默认情况下会自动取最优值
     * <ul>
     *     <li>传入 0 则回退为自动判定值</li>
     *     <li>1 - 强制使用单字节编码</li>
     *     <li>2 - 强制使用双字节编码</li>
     * </ul>
     *
     * @param codeBytes 码位编码字节数
     * @return 当前映射对象
     */
    public ToUnicodeCMap setCodeBytes(int codeBytes) {
        // Passing 0 clears a previous override and returns to automatic selection.
        if (codeBytes != 0 && codeBytes != ONE_BYTE && codeBytes != TWO_BYTE) {
            throw new IllegalArgumentException("码位字节数只能是 1 或 2：" + codeBytes);
        }
        this.codeBytesOverride = codeBytes;
        return this;
    }

    /**
     * 收集映射表中的可连续区域
     *
     * @param ranges List of [gidStart, gidEnd, unicodeStart] 可连续区域
     * @param singles List of [gid] 单个字符
     */
    private void collectRanges(List<int[]> ranges, List<Integer> singles) {
        int rangeStartGid = -1;
        int rangeStartUnicode = -1;
        int prevGid = -1;
        int prevUnicode = -1;

        // 遍历所有映射，按字形编号升序（TreeMap），分析并分割出可连续区域
        for (Map.Entry<Integer, Integer[]> e : mappings.entrySet()) {
            int gid = e.getKey();
            Integer[] unicodes = e.getValue();
            boolean singleCodePoint = unicodes.length == 1;

            // 判断当前字形（字形编号 + Unicode）是否刚好接在前一个区域末尾
            // A bfrange may only vary the last byte of its codes, so a run never crosses into a new
            // low byte 0x00 of the gid or of the code point (0xFF to 0x100 starts a new range).
            boolean extendsRun = rangeStartGid >= 0
                    && singleCodePoint
                    && gid == prevGid + 1
                    && unicodes[0] == prevUnicode + 1
                    && (gid & 0xFF) != 0 && (unicodes[0] & 0xFF) != 0;

            if (extendsRun) {
                // 继续补充到同一个连续区域中
                prevGid = gid;
                prevUnicode = unicodes[0];
                continue;
            }

            // 当前字形无法接于前一个字形，先把前一个区域落盘
            if (rangeStartGid >= 0) {
                ranges.add(new int[]{rangeStartGid, prevGid, rangeStartUnicode});
                rangeStartGid = -1;
            }
            if (singleCodePoint) {
                // 单字符开启一个新的区域
                rangeStartGid = gid;
                rangeStartUnicode = unicodes[0];
                prevGid = gid;
                prevUnicode = unicodes[0];
            } else {
                // 连字（一个字形映射到多个字符）单独输出
                singles.add(gid);
                // 不作为任何区域的起点
                prevGid = gid;
                prevUnicode = -1;
            }
        }
        // 落盘遗留的连续字符区域
        if (rangeStartGid >= 0) {
            ranges.add(new int[]{rangeStartGid, prevGid, rangeStartUnicode});
        }
    }

    /**
     * 写入单个字形到 Unicode 码位映射 <code>beginbfchar</code> 语法块
     *
     * @param out       输出文本
     * @param singles   待输出字形编号序列
     * @param codeBytes 每个字形编号编码所占字节数
     */
    private void writeChars(StringBuilder out, List<Integer> singles, int codeBytes) {
        if (singles.isEmpty()) {
            return;
        }
        // Each block holds at most MAX_BLOCK_SIZE entries. For example, 250 entries are written as
        // blocks of 100, 100 and 50.
        for (int pos = 0; pos < singles.size(); pos += MAX_BLOCK_SIZE) {
            int end = Math.min(pos + MAX_BLOCK_SIZE, singles.size());
            out.append(end - pos).append(" beginbfchar\n");
            for (int i = pos; i < end; i++) {
                int gid = singles.get(i);
                out.append('<').append(hex(gid, codeBytes)).append("> <");
                // Several code points are concatenated into one UTF-16 string, which is how a
                // ligature maps to more than one character.
                for (int cp : mappings.get(gid)) {
                    out.append(utf16Hex(cp));
                }
                out.append(">\n");
            }
            out.append("endbfchar\n");
        }
    }

    /**
     * 写入可连续区域
     *
     * @param out       输出文本
     * @param ranges    List of [gidStart, gidEnd, unicodeStart] 可连续区域
     * @param codeBytes 每个字形编号编码所占字节数
     */
    private void writeRanges(StringBuilder out, List<int[]> ranges, int codeBytes) {
        if (ranges.isEmpty()) {
            return;
        }
        for (int pos = 0; pos < ranges.size(); pos += MAX_BLOCK_SIZE) {
            int endPos = Math.min(pos + MAX_BLOCK_SIZE, ranges.size());
            out.append(endPos - pos).append(" beginbfrange\n");
            for (int i = pos; i < endPos; i++) {
                int[] rg = ranges.get(i);
                // A bfrange gives only the first destination code point. Each later gid in the
                // range maps to the next code point.
                out.append('<').append(hex(rg[0], codeBytes)).append("> <")
                        .append(hex(rg[1], codeBytes)).append("> <")
                        .append(utf16Hex(rg[2])).append(">\n");
            }
            out.append("endbfrange\n");
        }
    }

    /**
     * 将字体文件中的所有字符及 Unicode 收集，用于生成完全覆盖的 OFD <code>ToUnicode.cmap</code> 文件
     *
     * @param ttf 解析后的字体对象
     */
    private void addAllFromFont(TrueTypeFont ttf) {
        CmapSubtable[] cmaps = ttf.getCmaps();
        if (cmaps == null || cmaps.length == 0) {
            logger.warn("字体 {} 没有 cmap 表，无法生成 ToUnicode 映射", ttf.psName);
            return;
        }
        // 查找 Unicode cmap 表
        CmapSubtable ucmap;
        try {
            // A font without a usable Unicode cmap signals this with IllegalArgumentException,
            // which is treated the same as having no cmap at all.
            ucmap = (CmapSubtable) ttf.getUnicodeCmapLookup();
        } catch (IllegalArgumentException e) {
            logger.warn("字体 {} 没有可用的 Unicode cmap 表，无法生成 ToUnicode 映射", ttf.psName);
            return;
        }

        // 遍历有效字形并收集 Unicode
        int count = 0;
        final int numGlyphs = ttf.getNumGlyphs();
        // Gid 0 is never mapped. The loop starts at 1.
        for (int gid = 1; gid < numGlyphs; gid++) {
            List<Integer> codes = ucmap.getCharCodes(gid);
            if (codes == null || codes.isEmpty()) {
                continue;
            }
            // 选择最小的Unicode
            int code = codes.get(0);
            for (Integer c : codes) {
                if (c >= 0 && c < code) {
                    code = c;
                }
            }
            // 跳过超出范围或落在代理对区间的码位
            if (code < 0 || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF)) {
                continue;
            }
            // This writes the map directly, so add()'s logging is not involved here.
            mappings.put(gid, new Integer[]{code});
            count++;
        }
        logger.debug("字体 {} 生成 ToUnicode 映射 {} 条", ttf.psName, count);
    }

    /**
     * 将整数编码成指定字节数的16进制字符串
     *
     * @param value     整数值
     * @param codeBytes 字节数值
     * @return 16进制字符串，长度是 2 * codeBytes
     */
    private static String hex(int value, int codeBytes) {
        // The format pads to two or four digits but never truncates, so a value above the width
        // prints longer.
        return codeBytes == ONE_BYTE ? String.format("%02X", value)
                : String.format("%04X", value);
    }

    /**
     * 将码位编码为 UTF-16 十六进制字符串
     *
     * @param codePoint Unicode 码位
     * @return UTF-16 十六进制表示字符串
     */
    private static String utf16Hex(int codePoint) {
        StringBuilder out = new StringBuilder(8);
        // A supplementary code point becomes a surrogate pair. For example, U+1F600 is written as
        // D83DDE00.
        for (char ch : Character.toChars(codePoint)) {
            out.append(String.format("%04X", (int) ch));
        }
        return out.toString();
    }

}
