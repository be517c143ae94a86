/*
 * Holds a font of any type together with per-font rendering flags: similar-font replacement,
 * simulated glyph indices, embedding, and whether the replacement font can draw by text. It only
 * stores values, and callers read and set each flag on its own. Only the two-argument constructor
 * links two of the flags, tying the glyph-index flag to the replacement flag.
 */
package org.zallero.converter.font;

/**
 * 字体信息包装类
 *
 * @param <T> 字体类型
 */
public class FontWrapper<T> {

    /**
     * 字体
     */
    T font;

    /**
     * 是否启用相似字体替换
     */
    private boolean enableSimilarFontReplace;

    /**
     * 是否使用模拟字形索引
     */
    private boolean useSimulatedGlyphIndex;

    /**
     * 是否嵌入
     */
    private boolean embedded;

    /**
     * 替代字体是否支持按文本绘制，即替代字体是否包含可用的字符映射表
     */
    private boolean replacementSupportsText = true;

    /**
     * Leaves font null and every flag at its default, which is false for all of them except
     * replacementSupportsText, which starts true.
     */
    public FontWrapper() {
    }

    /**
     * Starts useSimulatedGlyphIndex equal to enableSimilarFontReplace, so a wrapper built with
     * replacement on also uses simulated glyph indices until setUseSimulatedGlyphIndex changes it;
     * embedded stays false.
     */
    public FontWrapper(T font, boolean enableSimilarFontReplace) {
        this.font = font;
        this.enableSimilarFontReplace = enableSimilarFontReplace;
        this.useSimulatedGlyphIndex = enableSimilarFontReplace;
    }

    public T getFont() {
        return font;
    }

    public void setFont(T font) {
        this.font = font;
    }

    public boolean isEnableSimilarFontReplace() {
        return enableSimilarFontReplace;
    }

    public void setEnableSimilarFontReplace(boolean enableSimilarFontReplace) {
        this.enableSimilarFontReplace = enableSimilarFontReplace;
    }

    public boolean isUseSimulatedGlyphIndex() {
        return useSimulatedGlyphIndex;
    }

    public void setUseSimulatedGlyphIndex(boolean useSimulatedGlyphIndex) {
        this.useSimulatedGlyphIndex = useSimulatedGlyphIndex;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isReplacementSupportsText() {
        return replacementSupportsText;
    }

    public void setReplacementSupportsText(boolean replacementSupportsText) {
        this.replacementSupportsText = replacementSupportsText;
    }
}
