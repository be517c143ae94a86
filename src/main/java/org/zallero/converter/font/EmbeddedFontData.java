package org.zallero.converter.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zallero.converter.font.type1.Type1SegSplitParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 嵌入式字体数据 —— 可直接写入 PDF 字体文件流的字节容器。
 * <p>
 * 支持 Type1、单字体 sfnt 容器（{@code 0x00010000 / true / OTTO}）以及字体集合（TTC/OTC）；
 * 字体集合会按指定索引拆解并重建为独立的 sfnt。没有 sfnt 表目录的裸 CFF 数据会被拒绝。
 */
public class EmbeddedFontData implements FontDescriptor.FontDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedFontData.class);

    /**
     * sfnt 集合（TTC/OTC）头魔数：ASCII "ttcf"。
     */
    private static final int TAG_TTCF = 0x74746366;

    /**
     * 表目录项大小：Tag / checkSum / offset / length 各 4 字节 = 16 字节。
     */
    private static final int SFNT_RECORD_LENGTH = 16;

    /**
     * sfnt 表数据按 4 字节对齐。
     */
    private static final int SFNT_ALIGNMENT = 4;

    /**
     * Type1 PFB 段类型：可读 ASCII 段。
     */
    private static final int PFB_ASCII = 1;

    /**
     * Type1 PFB 段类型：二进制段。
     */
    private static final int PFB_BINARY = 2;

    /**
     * Type1 PFB 段类型：文件结束段。
     */
    private static final int PFB_END = 3;

    /**
     * 字形数据格式
     */
    private final FontDescriptor.GlyphFormat glyphFormat;

    /**
     * 字体文件字节序列（来自字集合时为重建后的 sfnt，其余为输入数据的拷贝）。
     */
    private final byte[] data;

    /**
     * 是否来自字集合（TTC/OTC）。
     * <p>
     * 为 true 时 {@link #data} 已被重建为指定索引字体的独立 sfnt。
     */
    private final boolean extractedFromCollection;

    /**
     * 字集合（TTC/OTC）内的字体索引，仅集合提取时有效，其他来源为 -1。
     */
    private final int collectionIndex;

    /**
     * CFF 字体名（CFF Name INDEX 中的首个名称）；非 CFF 字体或解析失败时为 null。
     */
    private final String cffFontName;

    /**
     * Instances are created only through the of factories.
     */
    private EmbeddedFontData(FontDescriptor.GlyphFormat glyphFormat, byte[] data,
                             boolean extractedFromCollection, int collectionIndex,
                             String cffFontName) {
        this.glyphFormat = glyphFormat;
        this.data = data;
        this.extractedFromCollection = extractedFromCollection;
        this.collectionIndex = collectionIndex;
        this.cffFontName = cffFontName;
    }

    /**
     * 从字体文件构造嵌入式字体数据。
     *
     * @param fontPath 字体文件路径（OTF / TTF / Type1 / TTC / OTC）
     * @param ttcIndex 若为字集合（TTC/OTC），指定使用的字体索引
     * @return 嵌入式字体数据
     * @throws IOException 字体数据无法解析或不支持时抛出
     */
    public static EmbeddedFontData of(Path fontPath, int ttcIndex) throws IOException {
        // The whole file is read into memory.
        return of(Files.readAllBytes(fontPath), ttcIndex);
    }

    /**
     * 从字体字节序列构造嵌入式字体数据。
     *
     * @param fontData 字体文件字节序列（OTF / TTF / Type1 / TTC / OTC）
     * @param ttcIndex 若为字集合（TTC/OTC），指定使用的字体索引
     * @return 嵌入式字体数据
     * @throws IOException 字体数据无法解析或不支持时抛出
     */
    public static EmbeddedFontData of(byte[] fontData, int ttcIndex) throws IOException {
        // Four bytes are needed to read the format tag.
        if (fontData == null || fontData.length < 4) {
            throw new IOException("字体数据长度不足，无法识别格式");
        }
        // 1. 识别格式
        FontDescriptor.GlyphFormat format = FontDescriptor.detectFormat(fontData);
        if (format == FontDescriptor.GlyphFormat.TYPE_1) {
            // Type1 data is kept as is, without checking the sfnt tag. The copy keeps later caller
            // changes out of the stored bytes.
            return new EmbeddedFontData(format, fontData.clone(), false, -1, null);
        }
        // 2. 字集合（TTC/OTC） —— 拆解指定索引字体
        int tag = FontDescriptor.readS32(fontData, 0);
        if (tag == TAG_TTCF) {
            return extractFromCollection(fontData, ttcIndex);
        }
        // 3. OpenType CFF 字体（"OTTO"）
        if (tag == 0x4F54544F) {
            // If no CFF table is found, the font name stays null.
            return new EmbeddedFontData(format, fontData.clone(), false, -1,
                    readCffName(fontData, FontDescriptor.findSfntTable(fontData, 0, "CFF ")));
        }
        // 4. 既非 TrueType（0x00010000 / "true"），视为没有 sfnt 表目录的裸 CFF
        if (tag != 0x00010000 && tag != 0x74727565) {
            throw new IOException("裸 CFF 字体数据没有 sfnt 表目录，无法直接嵌入 PDF；"
                    + "请在转换时改用替代字体");
        }
        return new EmbeddedFontData(format, fontData.clone(), false, -1, null);
    }

    /**
     * 从字集合（TTC/OTC）拆解指定索引字体，重建为独立的 sfnt 字节。
     * <p>
     * 索引越界时会被限制到有效范围内；含 CFF 表的字体按 CFF 格式输出，否则按 TrueType 输出。
     */
    private static EmbeddedFontData extractFromCollection(byte[] ttcData, int index) throws IOException {
        if (ttcData.length < 16) {
            throw new IOException("字体集合（TTC）文件头长度不足");
        }
        // TTCHeader: tag(4) + version(4) + numFonts(4) + offsetTable[numFonts]
        int numFonts = (int) Math.min(Integer.MAX_VALUE, FontDescriptor.readU32(ttcData, 8));
        if (numFonts <= 0) {
            throw new IOException("字体集合（TTC）中没有字体");
        }
        // Out-of-range indexes are clamped, not rejected. With 3 fonts, index 5 becomes 2 and -1
        // becomes 0.
        int selected = Math.max(0, Math.min(index, numFonts - 1));
        if (selected != index) {
            logger.warn("字体集合内索引 {} 越界（共 {} 个字体），改用索引 {}", index, numFonts, selected);
        }
        // 选中字体表目录的绝对偏移
        long offsetTableEntry = 12L + selected * 4L;
        if (offsetTableEntry + 4 > ttcData.length) {
            throw new IOException("字体集合（TTC）偏移表被截断");
        }
        int directoryOffset = (int) FontDescriptor.readU32(ttcData, (int) offsetTableEntry);
        // The cast to int turns offsets of 2^31 or more negative, so they are rejected here. At
        // least 12 header bytes must follow.
        if (directoryOffset < 0 || directoryOffset + 12L > ttcData.length) {
            throw new IOException("字体集合（TTC）中被选字体的表目录偏移越界：" + directoryOffset);
        }
        // 读取字体表目录：sfnt version + tableCount
        int sfntVersion = FontDescriptor.readS32(ttcData, directoryOffset);
        int numTables = FontDescriptor.readU16(ttcData, directoryOffset + 4);
        // Insertion order keeps the tables in the same order as the original directory records.
        Map<String, long[]> tables = new LinkedHashMap<>();
        for (int i = 0; i < numTables; i++) {
            long recordPosition = directoryOffset + 12L + (long) i * SFNT_RECORD_LENGTH;
            if (recordPosition + SFNT_RECORD_LENGTH > ttcData.length) {
                throw new IOException("字体集合（TTC）表目录被截断");
            }
            int recordOffset = (int) recordPosition;
            String tag = new String(ttcData, recordOffset, 4, StandardCharsets.ISO_8859_1);
            long tableOffset = FontDescriptor.readU32(ttcData, recordOffset + 8);
            long tableLength = FontDescriptor.readU32(ttcData, recordOffset + 12);
            // The table must lie entirely inside the collection, or the copy below would read past
            // the end.
            if (tableOffset < 0 || tableLength < 0 || tableOffset + tableLength > ttcData.length) {
                throw new IOException("字体集合（TTC）中表 " + tag + " 的数据越界");
            }
            tables.put(tag, new long[]{tableOffset, tableLength});
        }
        // 计算重建后每张表的新偏移（表目录 + 各表数据接续排列）
        int headerLength = 12 + numTables * SFNT_RECORD_LENGTH;
        long rebuiltLength = headerLength;
        for (long[] table : tables.values()) {
            // Each table is padded to a multiple of 4, so a 13-byte table takes 16 bytes.
            rebuiltLength += ((table[1] + SFNT_ALIGNMENT - 1) / SFNT_ALIGNMENT) * SFNT_ALIGNMENT;
        }
        // The result must fit in a Java array.
        if (rebuiltLength > Integer.MAX_VALUE) {
            throw new IOException("字体集合（TTC）重建后的字体数据过大：" + rebuiltLength);
        }
        int totalLength = (int) rebuiltLength;
        byte[] sfnt = new byte[totalLength];
        // 重建 sfnt 表目录头
        writeS32(sfnt, 0, sfntVersion);
        // searchRange / entrySelector / rangeShift（按规范计算）
        int entrySelector = (int) (Math.log(numTables) / Math.log(2));
        writeU16(sfnt, 4, numTables);
        writeU16(sfnt, 6, (1 << entrySelector) * SFNT_RECORD_LENGTH);
        writeU16(sfnt, 8, entrySelector);
        writeU16(sfnt, 10, numTables * SFNT_RECORD_LENGTH - (1 << entrySelector) * SFNT_RECORD_LENGTH);
        int recordOffset = 12;
        int dataOffset = headerLength;
        // head.checkSumAdjustment 需对整表计算完后再补写；记录 head 表新偏移
        int headOffsetInFile = -1;
        for (Map.Entry<String, long[]> entry : tables.entrySet()) {
            byte[] tag = entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(tag, 0, sfnt, recordOffset, 4);
            long tableOffset = entry.getValue()[0];
            // The cast cannot lose data, because every length was already bounded by the input
            // size.
            int tableLength = (int) entry.getValue()[1];
            System.arraycopy(ttcData, (int) tableOffset, sfnt, dataOffset, tableLength);
            if ("head".equals(entry.getKey())) {
                headOffsetInFile = dataOffset;
                // checkSumAdjustment 在重建前置 0，校验和计算后按规范补写
                writeS32(sfnt, dataOffset + 8, 0);
            }
            // The checksum covers the unpadded length. The padding bytes are still zero in the
            // fresh array, which matches the zero fill in calcChecksum.
            long checkSum = calcChecksum(sfnt, dataOffset, tableLength);
            writeU32(sfnt, recordOffset + 4,  checkSum);
            writeU32(sfnt, recordOffset + 8,  dataOffset);
            writeU32(sfnt, recordOffset + 12, tableLength);
            recordOffset += SFNT_RECORD_LENGTH;
            // The next table starts on a 4-byte boundary, matching the length computed above.
            dataOffset += (tableLength + SFNT_ALIGNMENT - 1) / SFNT_ALIGNMENT * SFNT_ALIGNMENT;
        }
        // 按规范补写 head.checkSumAdjustment = 0xB1B0AFBA - wholeFileChecksum
        if (headOffsetInFile >= 0) {
            // This runs only after every table and directory record has been written, because the
            // sum covers the whole rebuilt file. Fonts without a head table skip this adjustment.
            long fileChecksum = calcChecksum(sfnt, 0, sfnt.length);
            writeU32(sfnt, headOffsetInFile + 8, (0xB1B0AFBAL - fileChecksum) & 0xFFFFFFFFL);
        }
        // 按选中字体的 sfnt 表目录判定字形格式：存在 CFF 表即 CFF 字体，否则按 TrueType 嵌入
        FontDescriptor.GlyphFormat format = tables.containsKey("CFF ")
                ? FontDescriptor.GlyphFormat.CFF : FontDescriptor.GlyphFormat.TRUE_TYPE;
        String cffName = null;
        if (format == FontDescriptor.GlyphFormat.CFF) {
            // The CFF name is read from the rebuilt sfnt, because table offsets in the collection
            // refer to the original bytes.
            cffName = readCffName(sfnt, FontDescriptor.findSfntTable(sfnt, 0, "CFF "));
        }
        logger.debug("已从字体集合（TTC）提取索引 {} 的字体并重建 sfnt，原始大小 {} 字节，重建后 {} 字节",
                selected, ttcData.length, totalLength);
        return new EmbeddedFontData(format, sfnt, true, selected, cffName);
    }

    /**
     * 从 CFF 表数据读取 Name INDEX 中的首个字体名。
     *
     * @param cffContainer 包含 CFF 表的 sfnt 字节
     * @param cffRecord    CFF 表记录 {offset, length}，置 null 时返回 null
     * @return 字体名；解析失败返回 null
     */
    private static String readCffName(byte[] cffContainer, long[] cffRecord) {
        if (cffRecord == null) {
            return null;
        }
        int cffOffset = (int) cffRecord[0];
        try {
            // Byte 2 of the CFF header gives its size, and the Name INDEX follows the header
            // directly.
            int hdrSize = cffContainer[cffOffset + 2] & 0xFF;
            int indexOffset = cffOffset + hdrSize;
            int count = FontDescriptor.readU16(cffContainer, indexOffset);
            if (count == 0) {
                return null;
            }
            int offSize = cffContainer[indexOffset + 2] & 0xFF;
            // CFF INDEX 偏移为 1 起始；读取首个元素（字体名）的起止偏移
            long firstOffset = readCffOffset(cffContainer, indexOffset + 3, offSize);
            long secondOffset = readCffOffset(cffContainer, indexOffset + 3 + offSize, offSize);
            int nameLength = (int) (secondOffset - firstOffset);
            // Name data begins after count+1 offsets, and offsets count from 1. For example, with
            // count 1, offSize 1 and offsets 1 and 6, the name is 5 bytes at indexOffset+5.
            int nameStart = indexOffset + 3 + (count + 1) * offSize + (int) (firstOffset - 1);
            if (nameLength <= 0 || nameStart + nameLength > cffContainer.length) {
                return null;
            }
            return new String(cffContainer, nameStart, nameLength, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            logger.debug("读取 CFF 字体名失败", e);
            return null;
        }
    }

    private static long readCffOffset(byte[] data, int pos, int offSize) {
        long value = 0;
        for (int i = 0; i < offSize; i++) {
            // Offsets are big-endian, offSize bytes wide.
            value = (value << 8) | (data[pos + i] & 0xFFL);
        }
        return value;
    }

    /**
     * 计算字节区间的 sfnt 校验和（按 4 字节大端累加，末尾不足处以 0 补齐）。
     */
    private static long calcChecksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += SFNT_ALIGNMENT) {
            long word = 0;
            for (int j = 0; j < SFNT_ALIGNMENT; j++) {
                int pos = offset + i + j;
                // A trailing partial word is padded with zero bytes.
                word = (word << 8) | (pos < offset + length ? (data[pos] & 0xFF) : 0);
            }
            sum += word;
        }
        // The sum wraps modulo 2^32.
        return sum & 0xFFFFFFFFL;
    }

    private static void writeU16(byte[] data, int pos, int value) {
        data[pos] = (byte) ((value >>> 8) & 0xFF);
        data[pos + 1] = (byte) (value & 0xFF);
    }

    private static void writeU32(byte[] data, int pos, long value) {
        data[pos] = (byte) ((value >>> 24) & 0xFF);
        data[pos + 1] = (byte) ((value >>> 16) & 0xFF);
        data[pos + 2] = (byte) ((value >>> 8) & 0xFF);
        data[pos + 3] = (byte) (value & 0xFF);
    }

    private static void writeS32(byte[] data, int pos, int value) {
        writeU32(data, pos, value & 0xFFFFFFFFL);
    }

    /**
     * 获取字形数据格式
     *
     * @return 字形数据格式
     */
    public FontDescriptor.GlyphFormat getGlyphFormat() {
        return this.glyphFormat;
    }

    @Override
    public byte[] getData() {
        // Callers get a copy, so the stored bytes cannot be altered through it.
        return this.data.clone();
    }

    public int getLength() {
        // This reports the size without copying the data.
        return this.data.length;
    }

    @Override
    public InputStream openStream() {
        // The stream reads the stored array directly, without copying.
        return new ByteArrayInputStream(this.data);
    }

    /**
     * 是否来自字集合（TTC/OTC）
     *
     * @return true 来自字集合
     */
    public boolean isExtractedFromCollection() {
        return this.extractedFromCollection;
    }

    /**
     * 获取字集合内的字体索引
     *
     * @return 字体索引，非字集合来源返回 -1
     */
    public int getCollectionIndex() {
        return this.collectionIndex;
    }

    /**
     * 获取 CFF 字体名。
     *
     * @return 字体名；非 CFF 字体或解析失败返回 null
     */
    public String getCffFontName() {
        return this.cffFontName;
    }

    /**
     * 获取字体的 {@code /Length1}（嵌入数据长度）。
     *
     * @return 数据长度
     */
    public int getLength1() {
        return this.data.length;
    }

    /**
     * 获取 Type1 PFB 字体的各段长度，供写入 {@code /Length1 /Length2 /Length3}。
     *
     * @return key 1 为明文 {@link #PFB_ASCII} 段、2 为 {@link #PFB_BINARY} 段、3 为二进制段之后的 ASCII 尾段，
     * value 为该部分字节数；非 PFB 返回空 Map
     */
    public Map<Integer, Integer> getPfbSegmentLengths() {
        Map<Integer, Integer> lengths = new LinkedHashMap<>();
        if (this.glyphFormat != FontDescriptor.GlyphFormat.TYPE_1) {
            return lengths;
        }
        int pos = 0;
        // Each segment is 0x80, a type byte and, but for the end segment, a 4-byte little-endian
        // length, then its data. Parsing stops at a missing marker, at the end segment
        // (PFB_END) or at an unknown type, so a PFA gives an empty map. Segments of the same part
        // add up, and an ASCII segment after the binary one is the trailer, under key 3.
        while (pos + 6 <= this.data.length && (this.data[pos] & 0xFF) == 0x80) {
            int segmentType = this.data[pos + 1] & 0xFF;
            if (segmentType != PFB_ASCII && segmentType != PFB_BINARY) {
                break;
            }
            int segmentLength = (this.data[pos + 2] & 0xFF) | ((this.data[pos + 3] & 0xFF) << 8)
                    | ((this.data[pos + 4] & 0xFF) << 16) | ((this.data[pos + 5] & 0xFF) << 24);
            int key = segmentType == PFB_ASCII && lengths.containsKey(PFB_BINARY) ? 3 : segmentType;
            lengths.merge(key, segmentLength, Integer::sum);
            pos += 6 + segmentLength;
        }
        return lengths;
    }

    /**
     * 判断字节序列是否为字体集合（TTC/OTC）。
     *
     * @param data 字体数据
     * @return true 为字体集合
     */
    public static boolean isCollection(byte[] data) {
        return data != null && data.length >= 4 && FontDescriptor.readS32(data, 0) == TAG_TTCF;
    }

    /**
     * 按头 4 字节判断字节序列是否为 Type1 字体。
     *
     * @param data 字体数据（至少需含头 4 字节）
     * @return true 为 Type1 字体
     */
    public static boolean isType1(byte[] data) {
        return data != null && data.length >= 4
                && Type1SegSplitParser.isType1(Arrays.copyOf(data, 4));
    }

    @Override
    public String toString() {
        return "EmbeddedFontData{" + this.glyphFormat
                + ", " + this.data.length + " 字节"
                + (this.extractedFromCollection ? ", 提取自字体集合索引 " + this.collectionIndex : "")
                + (this.cffFontName == null ? "" : ", " + this.cffFontName)
                + "}";
    }
}
