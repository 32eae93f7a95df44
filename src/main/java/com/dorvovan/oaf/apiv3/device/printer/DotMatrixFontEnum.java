/*
 * Dot-matrix fonts with their glyph width and height in dots; ASC_SONG_8X16, for example, reports
 * 8 and 16.
 */
package com.dorvovan.oaf.apiv3.device.printer;

/**
 * 点阵字体(宽x高)。ASCII字体在前，序号即驱动的ASCII字体编号；
 * CH_SONG_20X20之后为繁体字体
 */
public enum DotMatrixFontEnum {

    /**
     * These ordinals are 0, 1 and 2, so inserting a constant before them shifts every later
     * ordinal.
     */
    ASC_SONG_6X12(6, 12),
    ASC_SONG_8X16(8, 16),
    ASC_SONG_12X24(12, 24),

    CH_SONG_12X12(12, 12),
    CH_SONG_16X16(16, 16),
    CH_SONG_24X24(24, 24),
    CH_SONG_20X20(20, 20),

    TW_SONG_16X16(16, 16),
    TW_SONG_24X24(24, 24);

    private final int width;

    private final int height;

    DotMatrixFontEnum(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
