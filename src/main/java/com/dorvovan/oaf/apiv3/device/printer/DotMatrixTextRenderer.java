/*
 * Renders print items as fixed-size dot-matrix glyphs on a 384-dot-wide row, measuring from the
 * font tables and drawing through native calls on a Ddi_BT instance. The item's FontEntity holds
 * one DotMatrixFontEnum for characters that pass the single-byte test and another for all other
 * characters. Each is scaled by 2 when the item asks for double width or double height. drawRow
 * takes the left edge from the measured width and the alignment, and hands the text to the native
 * drawing call. It then draws the underline and an optional right-aligned second text with the
 * shared Paint on the Canvas.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.xinguodu.ddiinterface2.Ddi_BT;

class DotMatrixTextRenderer implements TextRenderer {

    private Ddi_BT ddiBt = new Ddi_BT();

    /**
     * Width of one character in the single-byte font; e.g. a font 8 dots wide with double width
     * set gives 16.
     */
    private int measureAscFontWidth(PrintItem item) {
        FontEntity font = item.getFont();
        DotMatrixFontEnum fontEnum = font.getAscFont();
        return fontEnum.getWidth() * (item.isDoubleWidth() ? 2 : 1);
    }

    /**
     * @return 宽度固定
     */
    private int measureFontWidth(PrintItem item) {
        FontEntity font = item.getFont();
        DotMatrixFontEnum fontEnum = font.getFont();
        return fontEnum.getWidth() * (item.isDoubleWidth() ? 2 : 1);
    }

    /**
     * Height is scaled independently of width, so double height alone doubles only this value.
     */
    private int measureAscFontHeight(PrintItem item) {
        FontEntity font = item.getFont();
        DotMatrixFontEnum fontEnum = font.getAscFont();
        return fontEnum.getHeight() * (item.isDoubleHeight() ? 2 : 1);
    }

    private int measureFontHeight(PrintItem item) {
        FontEntity font = item.getFont();
        DotMatrixFontEnum fontEnum = font.getFont();
        return fontEnum.getHeight() * (item.isDoubleHeight() ? 2 : 1);
    }

    /**
     * Sums per-character widths, so three single-byte characters in an 8-dot font measure 24; an
     * empty string gives 0.
     */
    @Override
    public int measureText(Paint paint, PrintItem item, String text) {
        char[] chars = text.toCharArray();
        int totalWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            totalWidth += measureChar(paint, item, chars[i]);
        }
        return totalWidth;
    }

    /**
     * Row height is the taller of the two fonts, so mixed text fits; e.g. a 16-dot and a 24-dot
     * font give 24.
     */
    @Override
    public int measureHeight(Paint paint, PrintItem item) {
        int heightAscFont = measureAscFontHeight(item);
        int heightFont = measureFontHeight(item);
        return Math.max(heightAscFont, heightFont);
    }

    @Override
    public int measureChar(Paint paint, PrintItem item, char character) {
        // Casting to byte keeps the low 8 bits with sign, and casting back sign-extends, so the
        // round trip holds for U+0000–U+007F and also for U+FF80–U+FFFF; every other character is
        // measured with the other font.
        if ((char) (byte) character == character) {
            return measureAscFontWidth(item);
        } else {
            return measureFontWidth(item);
        }
    }

    @Override
    public void drawRow(Bitmap bitmap, Canvas canvas, Paint paint, int startY, PrintItem printItem) {

        // startX stays 0 for any align value other than 0, 1 and 2.
        int startX = 0;
        int printType = printItem.getPrintType();
        // Print type 1 draws the item's image bitmap; any other type is drawn as text.
        if (printType == 1) {
            int align = printItem.getAlign();
            switch (align) {
                case 0:
                    startX = printItem.getIndent();
                    break;
                case 1:
                    // Right alignment puts the image against the 384-dot edge, clamped to 0 when
                    // it is wider; e.g. a 100-wide image starts at 284 here, or at 142 when
                    // centred.
                    startX = Math.max(0, 384 - printItem.getImage().getWidth());
                    break;
                case 2:
                    startX = Math.max(0, 384 - printItem.getImage().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(printItem.getImage(), startX, startY, null);
        } else {
            FontEntity font = printItem.getFont();
            DotMatrixFontEnum ascFont = font.getAscFont();
            DotMatrixFontEnum fontEnum = font.getFont();
            int widthTimes = printItem.isDoubleWidth() ? 2 : 1;
            int heightTimes = printItem.isDoubleHeight() ? 2 : 1;
            int bold = printItem.isBold() ? 1 : 0;
            String text = printItem.getText();
            int textWidth = measureText(paint, printItem, text);
            int textHeight = measureHeight(paint, printItem);
            int align = printItem.getAlign();
            switch (align) {
                case 0:
                    startX = printItem.getIndent();
                    break;
                case 1:
                    startX = Math.max(0, 384 - textWidth);
                    break;
                case 2:
                    startX = Math.max(0, 384 - textWidth) / 2;
                    break;
            }
            // Fonts declared after CH_SONG_20X20 in the enum go through drawdottextblod_TW, which
            // receives the bold flag directly; earlier fonts use drawdottextblod only when bold is
            // set.
            if (fontEnum.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                ddiBt.drawdottextblod_TW(bitmap, ByteUtils.string2ASCIIByteArray(text), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes, bold);
            } else {
                if (printItem.isBold()) {
                    // If the loaded native library lacks the bold entry point, the linkage error
                    // is caught and the text is drawn without bold.
                    try {
                        ddiBt.drawdottextblod(bitmap, ByteUtils.string2ASCIIByteArray(text), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes, bold);
                    } catch (UnsatisfiedLinkError | NoSuchMethodError e) {
                        //兼容旧版本
                        ddiBt.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(text), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes);
                    }
                } else {
                    ddiBt.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(text), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes);
                }
            }
            // The underline runs along the row's bottom edge, startY plus the taller font height,
            // across the measured text width, using the shared Paint.
            if (printItem.isUnderline()) {
                canvas.drawLine(startX, startY + textHeight, startX + textWidth, startY + textHeight, paint);
            }
            String rightText = printItem.getRightText();
            // The right text is measured on its own, pushed to the right edge on the same row, and
            // drawn through the same font branch as the main text.
            if (!TextUtils.isEmpty(rightText)) {
                int rightTextWidth = measureText(paint, printItem, rightText);
                startX = Math.max(0, 384 - rightTextWidth);
                if (fontEnum.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                    ddiBt.drawdottextblod_TW(bitmap, ByteUtils.string2ASCIIByteArray(rightText), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes, bold);
                } else {
                    if (printItem.isBold()) {
                        try {
                            ddiBt.drawdottextblod(bitmap, ByteUtils.string2ASCIIByteArray(rightText), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes, bold);
                        } catch (UnsatisfiedLinkError | NoSuchMethodError e) {
                            //兼容旧版本
                            ddiBt.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(rightText), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes);
                        }
                    } else {
                        ddiBt.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(rightText), fontEnum.getHeight(), ascFont.ordinal(), startX, startY, widthTimes, heightTimes);
                    }
                }
                // The underline for the right text covers only its own width.
                if (printItem.isUnderline()) {
                    canvas.drawLine(startX, startY + textHeight, startX + rightTextWidth, startY + textHeight, paint);
                }
            }
        }
    }

}
