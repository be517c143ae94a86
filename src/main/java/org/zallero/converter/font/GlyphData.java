/*
 * Immutable holder for one glyph's bounding box in font units; TrueTypeFont.getGlyph builds it for
 * both glyf and CFF outlines.
 */
package org.zallero.converter.font;

import org.apache.fontbox.util.BoundingBox;

/**
 * 字形数据：字形包围盒（字体单位）。
 */
public class GlyphData {

    private final BoundingBox boundingBox;

    public GlyphData(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /**
     * 获取字形包围盒（字体单位）
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
