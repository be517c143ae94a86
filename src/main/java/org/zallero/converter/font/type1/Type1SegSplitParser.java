/*
 * Static check that tells Type1 font data apart from other formats by its first two bytes; null or
 * shorter input counts as not Type1.
 */
package org.zallero.converter.font.type1;

/**
 * Type1 字体（PFB / PFA）识别。
 */
public final class Type1SegSplitParser {

    private Type1SegSplitParser() {
    }

    /**
     * 按文件头判断是否为 Type1 字体：PFB 以 {@code 0x80 0x01} 开头，PFA 以 {@code %!} 开头。
     *
     * @param head 字体数据头部字节
     * @return true 为 Type1 字体
     */
    public static boolean isType1(byte[] head) {
        if (head == null || head.length < 2) {
            return false;
        }
        // The mask is needed because byte 0x80 is negative in Java.
        return ((head[0] & 0xFF) == 0x80 && head[1] == 0x01) || (head[0] == '%' && head[1] == '!');
    }
}
