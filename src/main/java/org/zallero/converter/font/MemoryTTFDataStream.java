/*
 * Backs a TTFDataStream with a byte array; each getOriginalData call opens a fresh stream at
 * position zero, so callers can read it repeatedly.
 */
package org.zallero.converter.font;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 内存中的字体数据流。
 */
public class MemoryTTFDataStream extends TTFDataStream {

    private final byte[] data;

    public MemoryTTFDataStream(byte[] data) {
        this.data = data;
    }

    @Override
    public InputStream getOriginalData() {
        return new ByteArrayInputStream(data);
    }
}
