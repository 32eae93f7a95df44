/*
 * Contract shared by the dot-matrix and Paint renderers: measure a string, a single character or
 * the row height, then draw the item's row at startY.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

// Measures and draws one print row
interface TextRenderer {

    int measureText(Paint paint, PrintItem item, String text);

    int measureHeight(Paint paint, PrintItem item);

    int measureChar(Paint paint, PrintItem item, char character);

    void drawRow(Bitmap bitmap, Canvas canvas, Paint paint, int startY, PrintItem item);
}
