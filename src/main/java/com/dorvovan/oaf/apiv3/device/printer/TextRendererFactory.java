/*
 * Returns a new renderer on each call, choosing it only by whether the PrintItem carries a font.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Typeface;

class TextRendererFactory {

    /**
     * 点阵字体(FontEntity)用驱动绘制，否则用Paint(typeface已设置在Paint上)
     */
    static TextRenderer getRenderer(PrintItem item, Typeface typeface) {
        if (item.getFont() != null) {
            return new DotMatrixTextRenderer();
        }
        return new SimpleTextRenderer();
    }
}
