/*
 * Holds one printable unit, either text or an image bitmap. Text comes with font, size, alignment,
 * styling and an optional right-hand text. Either kind carries the spacing and feed that follow
 * it. The renderers read it to measure and draw a row, and the converter clones it to split long
 * text into several rows.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;

/**
 * Cloneable so that a long text can be cut into segments that keep every setting except the text.
 */
public class PrintItem implements Cloneable {

    /**
     * 打印类型
     */
    private int printType;

    /**
     * 打印文本
     */
    private String text;

    /**
     * 文本对齐方式
     */
    private int align;

    /**
     * 右侧文本信息
     */
    private String rightText;

    /**
     * 字体信息
     */
    private FontEntity font;

    /**
     * 行间距
     */
    private int spacing;

    /**
     * 字号
     */
    private int fontSize;

    /**
     * 行缩进(仅左对齐有效)
     */
    private int indent = 0;

    /**
     * 加粗标志
     */
    private boolean bold;

    /**
     * 下划线标志
     */
    private boolean underline = false;

    /**
     * 宽度加倍
     */
    private boolean doubleWidth = false;

    /**
     * 高度加倍
     */
    private boolean doubleHeight = false;

    /**
     * 图像
     */
    private Bitmap image;

    /**
     * 换行位数
     */
    private byte feed;

    /**
     * The feed byte is appended after the bitmap data as the final byte of the printer output.
     */
    public byte getFeed() {
        return feed;
    }

    public void setFeed(byte feed) {
        this.feed = feed;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    /**
     * 0 is left and honours indent, 1 is right and 2 is centred, against 384 dots; other values
     * leave the row at x 0.
     */
    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * Blank rows added below the rendered content when the row bitmap's height is computed.
     */
    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * 0 means text and 1 means image; the converter queues nothing for any other value.
     */
    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Read only by the Paint-based renderer, where the double flags multiply or scale this size.
     */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isBold() {
        return bold;
    }


    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public FontEntity getFont() {
        return font;
    }

    public void setFont(FontEntity font) {
        this.font = font;
    }

    /**
     * Read only when alignment is 0; it also narrows the width available before text is split.
     */
    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isDoubleWidth() {
        return doubleWidth;
    }

    public void setDoubleWidth(boolean doubleWidth) {
        this.doubleWidth = doubleWidth;
    }

    public boolean isDoubleHeight() {
        return doubleHeight;
    }

    public void setDoubleHeight(boolean doubleHeight) {
        this.doubleHeight = doubleHeight;
    }

    /**
     * Object.clone copies fields shallowly, so segments share the same FontEntity and Bitmap
     * instances; on CloneNotSupportedException it prints the trace and returns null.
     */
    @Override
    public Object clone() {
        PrintItem item = null;
        try {
            item = (PrintItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return item;
    }
}
