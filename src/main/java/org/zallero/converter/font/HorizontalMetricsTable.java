/*
 * Reads glyph advance widths from the hmtx table found by its {offset, length} record, then
 * answers width lookups by glyph id. parse must run before getAdvanceWidth, because it fills the
 * width array.
 */
package org.zallero.converter.font;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * hmtx 水平度量表：各字形的字宽（字体单位）。
 */
public class HorizontalMetricsTable {

    /**
     * hmtx 表记录 {offset, length}
     */
    private final long[] record;

    private int[] advanceWidths;

    /**
     * @param record hmtx 表记录 {offset, length}
     */
    public HorizontalMetricsTable(long[] record) {
        this.record = record;
    }

    /**
     * 读取 longHorMetric 记录（advanceWidth u16，lsb s16）。
     *
     * @param numberOfHMetrics hhea.numberOfHMetrics
     * @param numGlyphs        maxp.numGlyphs，-1 表示未知；字宽只取自 longHorMetric 记录，不依赖该值
     * @param stream           字体数据流
     * @return 当前表
     * @throws IOException 数据无法读取时抛出
     */
    public HorizontalMetricsTable parse(int numberOfHMetrics, int numGlyphs, TTFDataStream stream)
            throws IOException {
        // The whole font is read from the stream, so record[0] is an offset into the full font
        // data, not into the table.
        byte[] d = IOUtils.toByteArray(stream.getOriginalData());
        int[] widths = new int[numberOfHMetrics];
        for (int i = 0; i < numberOfHMetrics; i++) {
            // Each record is 4 bytes; a record past the data throws.
            widths[i] = FontDescriptor.readU16(d, (int) record[0] + i * 4);
        }
        this.advanceWidths = widths;
        return this;
    }

    /**
     * 获取字形字宽（字体单位）；gid 不小于 numberOfHMetrics 时取最后一条记录的字宽。
     *
     * @param gid 字形编号
     * @return 字宽
     */
    public int getAdvanceWidth(int gid) {
        // Clamping repeats the last record: with 3 records, gid 7 reads index 2, following the
        // hmtx rule that glyphs past numberOfHMetrics share the last advance.
        return advanceWidths[Math.min(gid, advanceWidths.length - 1)];
    }
}
