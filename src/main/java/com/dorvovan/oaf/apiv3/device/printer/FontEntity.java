/*
 * Immutable pair of dot-matrix fonts fixed in the constructor; either argument may be null, since
 * nothing checks it.
 */
package com.dorvovan.oaf.apiv3.device.printer;

/**
 * 点阵字体：中文字体和ASCII字体
 */
public class FontEntity {

    private DotMatrixFontEnum font;

    private DotMatrixFontEnum ascFont;

    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont) {
        this.font = font;
        this.ascFont = ascFont;
    }

    public DotMatrixFontEnum getFont() {
        return font;
    }

    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }
}
