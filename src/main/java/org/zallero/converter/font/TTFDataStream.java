package org.zallero.converter.font;

import java.io.IOException;
import java.io.InputStream;

/**
 * 字体数据流。
 */
public abstract class TTFDataStream {

    /**
     * 打开字体原始数据的输入流。
     *
     * @throws IOException 数据无法读取时抛出
     */
    public abstract InputStream getOriginalData() throws IOException;
}
