/*
 * Checks for a TTC/OTC header, records the member count, and builds a standalone TrueTypeFont for
 * a chosen member. parse must run first, since it stores the bytes that getFontAtIndex reuses.
 */
package org.zallero.converter.font;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * 字体集合（TTC/OTC）。
 */
public class TrueTypeCollection {

    private byte[] data;

    private int numFonts;

    /**
     * 读取字体集合头。
     *
     * @param stream 字体集合数据流
     * @return 当前集合
     * @throws IOException 数据不是 {@code ttcf} 字体集合时抛出
     */
    public TrueTypeCollection parse(MemoryTTFDataStream stream) throws IOException {
        byte[] d = IOUtils.toByteArray(stream.getOriginalData());
        if (d.length < 12 || !EmbeddedFontData.isCollection(d)) {
            throw new IOException("不是字体集合（TTC/OTC）数据");
        }
        // The count is the unsigned 32-bit numFonts at byte 8, capped at Integer.MAX_VALUE so the
        // int cast stays non-negative.
        this.numFonts = (int) Math.min(Integer.MAX_VALUE, FontDescriptor.readU32(d, 8));
        this.data = d;
        return this;
    }

    /**
     * 集合中的字体个数
     */
    public int getNumFonts() {
        return numFonts;
    }

    /**
     * 解析集合中指定索引的字体（重建为独立 sfnt 后解析）。
     *
     * @param index 字体索引
     * @return 字体
     * @throws IOException 字体无法解析时抛出
     */
    public TrueTypeFont getFontAtIndex(int index) throws IOException {
        return new TrueTypeFont().parse(EmbeddedFontData.of(data, index).getData());
    }
}
