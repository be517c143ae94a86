/*
 * Pairs a PDFBox PDFont with a similar-font replacement flag; it is a plain holder with no logic
 * of its own.
 */
package org.zallero.converter.font;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * pdf字体信息包装类
 */
@Deprecated
public class PdfFontWrapper {

    /**
     * Stays null when the object is built with the no-argument constructor until setPdfFont is
     * called.
     */
    private PDFont pdfFont;

    /**
     * 是否启用相似字体替换
     */
    private boolean enableSimilarFontReplace;

    public PdfFontWrapper() {
    }

    /**
     * Leaves enableSimilarFontReplace at its default of false.
     */
    public PdfFontWrapper(PDFont pdfFont) {
        this.pdfFont = pdfFont;
    }

    public PdfFontWrapper(PDFont pdfFont, boolean enableSimilarFontReplace) {
        this.pdfFont = pdfFont;
        this.enableSimilarFontReplace = enableSimilarFontReplace;
    }

    public PDFont getPdfFont() {
        return pdfFont;
    }

    public void setPdfFont(PDFont pdfFont) {
        this.pdfFont = pdfFont;
    }

    public boolean isEnableSimilarFontReplace() {
        return enableSimilarFontReplace;
    }

    public void setEnableSimilarFontReplace(boolean enableSimilarFontReplace) {
        this.enableSimilarFontReplace = enableSimilarFontReplace;
    }
}
