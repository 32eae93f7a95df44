/*
 * Measures and draws print items with the Android Paint and Canvas text APIs, sizing the shared
 * Paint from the item's font size and doubling flags before each use. drawRow places text by
 * alignment on a 384-wide row, centres the baseline in the measured height, and draws any right
 * text at the right edge. Image items are placed by alignment as in the dot-matrix renderer.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

class SimpleTextRenderer implements TextRenderer {

    private void applyFont(Paint paint, PrintItem item) {

        // The scale is reset first because the Paint is shared and an earlier item may have left
        // another value. Double height alone doubles the size and halves the horizontal scale,
        // keeping width at the base size; e.g. size 24 becomes 48 at scale 0.5.
        paint.setTextScaleX(1f);
        if (item.isDoubleWidth() && item.isDoubleHeight()) {
            paint.setTextSize(item.getFontSize() * 2);
        } else if (item.isDoubleHeight()) {
            paint.setTextSize(item.getFontSize() * 2);
            paint.setTextScaleX(0.5f);
        } else if (item.isDoubleWidth()) {
            paint.setTextSize(item.getFontSize());
            paint.setTextScaleX(2f);
        } else {
            paint.setTextSize(item.getFontSize());
        }
        paint.setFakeBoldText(item.isBold());
        paint.setUnderlineText(item.isUnderline());
    }

    @Override
    public int measureText(Paint paint, PrintItem item, String text) {

        applyFont(paint, item);

        // Each glyph width is rounded up before summing, so two glyphs of 10.2 measure 22, not 20.
        int count = text.length();
        float[] widths = new float[count];
        paint.getTextWidths(text, widths);
        int totalWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            totalWidth += (int) Math.ceil(widths[i]);
        }
        return totalWidth;
    }

    @Override
    public int measureHeight(Paint paint, PrintItem item) {
        applyFont(paint, item);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, rounded up.
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    @Override
    public int measureChar(Paint paint, PrintItem item, char character) {
        applyFont(paint, item);
        // Unlike measureText, a single character's width is truncated, so 10.7 gives 10.
        return (int) (paint.measureText(new char[]{character}, 0, 1));
    }


    @Override
    public void drawRow(Bitmap bitmap, Canvas canvas, Paint paint, int startY, PrintItem printItem) {
        applyFont(paint, printItem);
        int startX = 0;
        int printType = printItem.getPrintType();
        if (printType == 1) {
            int align = printItem.getAlign();
            switch (align) {
                case 0:
                    startX = printItem.getIndent();
                    break;
                case 1:
                    startX = Math.max(0, 384 - printItem.getImage().getWidth());
                    break;
                case 2:
                    startX = Math.max(0, 384 - printItem.getImage().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(printItem.getImage(), startX, startY, null);
        } else {

            String text = printItem.getText();
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();

            measureText(paint, printItem, text);
            // FontMetrics top is negative; e.g. height 30, top -28 and bottom 7 give a baseline
            // 25.5 below startY.
            float baseline = startY + (measureHeight(paint, printItem) - fontMetrics.bottom - fontMetrics.top) / 2;
            int align = printItem.getAlign();
            switch (align) {
                case 0:
                    startX = printItem.getIndent();
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 1:
                    // For right and centre the x is an anchor, 384 or 192, and Paint's text
                    // alignment places the text around it; indent applies only to left.
                    startX = 384;
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
                case 2:
                    startX = 192;
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
            }
            // Bold and underline come from the Paint flags set in applyFont, so drawText produces
            // them with no extra line.
            canvas.drawText(text, startX, baseline, paint);
            String rightText = printItem.getRightText();
            if (!TextUtils.isEmpty(rightText)) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(rightText, 384f, baseline, paint);
            }
            // Restores left alignment so the shared Paint does not carry right or centre into its
            // next use.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
