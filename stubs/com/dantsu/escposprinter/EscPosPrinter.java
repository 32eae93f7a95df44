// Stands in for DantSu's ESCPOS-ThermalPrinter-Android library (com.dantsu.escposprinter), which is not
// served by any package registry. Written from the app's calls, with only the members the app uses.
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints formatted text on an ESC/POS printer.
 * <p>
 * Each line of the text is made of columns, each opened by [L], [C] or [R] (left, centre, right);
 * a line with one column is aligned with ESC a, several columns share the line's characters.
 * Tags: &lt;b&gt;, &lt;u&gt;, &lt;font size='normal|wide|tall|big'&gt;, &lt;img&gt;hex of a raster image&lt;/img&gt;
 * and &lt;qrcode size='mm'&gt;content&lt;/qrcode&gt;.
 */
public class EscPosPrinter {

    private static final byte[] INIT = {0x1B, 0x40};

    private static final byte[] FEED_AND_CUT = {0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01};

    private static final byte LF = 0x0A;

    private static final Pattern COLUMN = Pattern.compile("\\[([LCR])\\]");

    /**
     * Only img, qrcode, b, u and font tags are matched here. The library's barcode tag, like any
     * other tag, is left in the text and printed as it stands.
     */
    private static final Pattern TAG = Pattern.compile(
            "<img>(.*?)</img>|<qrcode([^>]*)>(.*?)</qrcode>|<(/?)(b|u|font)(\\s[^>]*)?>");

    private static final Pattern SIZE = Pattern.compile("size\\s*=\\s*['\"]?([\\w-]+)");

    private DeviceConnection printerConnection;

    private final int printerDpi;

    private final float printerWidthMM;

    private final int printerNbrCharactersPerLine;

    private final EscPosCharsetEncoding charsetEncoding;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws EscPosConnectionException {
        this(printerConnection, printerDpi, printerWidthMM, printerNbrCharactersPerLine, null);
    }

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding) throws EscPosConnectionException {
        if (printerConnection == null) {
            throw new EscPosConnectionException("Unable to connect to printer.");
        }
        this.printerConnection = printerConnection.connect();
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        this.charsetEncoding = charsetEncoding != null ? charsetEncoding : new EscPosCharsetEncoding("windows-1252", 16);
    }

    /**
     * Printable width in dots.
     */
    public int getPrinterWidthPx() {
        return Math.round(this.printerWidthMM * this.printerDpi / 25.4f);
    }

    public EscPosPrinter disconnectPrinter() {
        if (this.printerConnection != null) {
            this.printerConnection.disconnect();
            this.printerConnection = null;
        }
        return this;
    }

    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        return this.print(text, false);
    }

    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        return this.print(text, true);
    }

    private EscPosPrinter print(String text, boolean cut) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        if (this.printerConnection == null || !this.printerConnection.isConnected()) {
            throw new EscPosConnectionException("Unable to connect to printer.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT, 0, INIT.length);
        out.write(this.charsetEncoding.charsetCommand, 0, this.charsetEncoding.charsetCommand.length);
        Style printed = new Style();
        String[] lines = text.split("\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            this.printLine(lines[i], out, printed);
        }
        if (cut) {
            out.write(FEED_AND_CUT, 0, FEED_AND_CUT.length);
        }
        this.printerConnection.write(out.toByteArray());
        this.printerConnection.send();
        return this;
    }

    private void printLine(String line, ByteArrayOutputStream out, Style printed) throws EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        List<Character> aligns = new ArrayList<>();
        List<List<Piece>> columns = new ArrayList<>();
        Style style = new Style();
        Deque<Integer> sizes = new ArrayDeque<>();
        boolean hasImage = false;

        Matcher m = COLUMN.matcher(line);
        int start = 0;
        Character align = null;
        while (true) {
            boolean found = m.find();
            int end = found ? m.start() : line.length();
            if (align != null || end > 0 || !found) {
                aligns.add(align != null ? align : 'L');
                List<Piece> pieces = this.parseColumn(line.substring(start, end), style, sizes);
                for (Piece p : pieces) {
                    hasImage |= p.image != null;
                }
                columns.add(pieces);
            }
            if (!found) {
                break;
            }
            align = m.group(1).charAt(0);
            start = m.end();
        }

        if (hasImage) {
            for (int c = 0; c < columns.size(); c++) {
                List<Piece> text = new ArrayList<>();
                for (Piece p : columns.get(c)) {
                    if (p.image == null) {
                        text.add(p);
                        continue;
                    }
                    this.printTextLine(text, aligns.get(c), out, printed);
                    text.clear();
                    writeAlign(out, aligns.get(c));
                    out.write(p.image, 0, p.image.length);
                }
                this.printTextLine(text, aligns.get(c), out, printed);
            }
            return;
        }

        if (columns.size() == 1) {
            writeAlign(out, aligns.get(0));
            this.writePieces(columns.get(0), out, printed);
        } else {
            writeAlign(out, 'L');
            int width = this.printerNbrCharactersPerLine / columns.size();
            for (int c = 0; c < columns.size(); c++) {
                int columnWidth = c == columns.size() - 1 ? this.printerNbrCharactersPerLine - width * c : width;
                int length = 0;
                for (Piece p : columns.get(c)) {
                    length += p.text.length() * p.style.widthFactor();
                }
                int padding = Math.max(0, columnWidth - length);
                int left = aligns.get(c) == 'R' ? padding : aligns.get(c) == 'C' ? padding / 2 : 0;
                this.writeSpaces(left, out, printed);
                this.writePieces(columns.get(c), out, printed);
                this.writeSpaces(padding - left, out, printed);
            }
        }
        writeStyle(new Style(), out, printed);
        out.write(LF);
    }

    /**
     * Text found beside an image gets a line of its own, unless it is blank.
     */
    private void printTextLine(List<Piece> pieces, char align, ByteArrayOutputStream out, Style printed) throws EscPosEncodingException {
        boolean blank = true;
        for (Piece p : pieces) {
            blank &= p.text.trim().isEmpty();
        }
        if (!blank) {
            writeAlign(out, align);
            this.writePieces(pieces, out, printed);
            writeStyle(new Style(), out, printed);
            out.write(LF);
        }
    }

    private List<Piece> parseColumn(String text, Style style, Deque<Integer> sizes) throws EscPosParserException, EscPosBarcodeException {
        List<Piece> pieces = new ArrayList<>();
        Matcher m = TAG.matcher(text);
        int start = 0;
        while (m.find()) {
            if (m.start() > start) {
                pieces.add(new Piece(text.substring(start, m.start()), style.copy(), null));
            }
            start = m.end();
            if (m.group(1) != null) {
                pieces.add(new Piece("", style.copy(), hexToBytes(m.group(1).trim())));
            } else if (m.group(3) != null) {
                pieces.add(new Piece("", style.copy(), this.qrCode(m.group(2), m.group(3))));
            } else {
                boolean closing = !m.group(4).isEmpty();
                String tag = m.group(5);
                if (tag.equals("b")) {
                    style.bold = !closing;
                } else if (tag.equals("u")) {
                    style.underline = !closing;
                } else if (closing) {
                    style.size = sizes.isEmpty() ? 0 : sizes.pop();
                } else {
                    sizes.push(style.size);
                    style.size = fontSize(m.group(6));
                }
            }
        }
        if (start < text.length()) {
            pieces.add(new Piece(text.substring(start), style.copy(), null));
        }
        return pieces;
    }

    /**
     * Only the size attribute is read. A color attribute, which the library's font tag accepts,
     * has no effect in this stub.
     */
    private static int fontSize(String attributes) throws EscPosParserException {
        Matcher m = SIZE.matcher(attributes == null ? "" : attributes);
        String size = m.find() ? m.group(1) : "normal";
        switch (size) {
            case "normal":
                return 0x00;
            case "wide":
                return 0x10;
            case "tall":
                return 0x01;
            case "big":
                return 0x11;
            default:
                throw new EscPosParserException("Invalid font size: " + size);
        }
    }

    /**
     * Raster image of a QR code; its size attribute is the side in millimetres.
     */
    private byte[] qrCode(String attributes, String content) throws EscPosParserException, EscPosBarcodeException {
        Matcher m = SIZE.matcher(attributes);
        int sizePx = this.getPrinterWidthPx();
        if (m.find()) {
            try {
                sizePx = Math.min(sizePx, Math.round(Integer.parseInt(m.group(1)) * this.printerDpi / 25.4f));
            } catch (NumberFormatException e) {
                throw new EscPosParserException("Invalid QR code size: " + m.group(1));
            }
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx);
        } catch (WriterException | IllegalArgumentException e) {
            throw new EscPosBarcodeException("Unable to encode QR code: " + e.getMessage());
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return hexToBytes(PrinterTextParserImg.bitmapToHexadecimalString(this, bitmap));
    }

    private static byte[] hexToBytes(String hex) throws EscPosParserException {
        if (hex.length() % 2 != 0) {
            throw new EscPosParserException("Invalid hexadecimal image.");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new EscPosParserException("Invalid hexadecimal image.");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static void writeAlign(ByteArrayOutputStream out, char align) {
        out.write(0x1B);
        out.write(0x61);
        out.write(align == 'C' ? 1 : align == 'R' ? 2 : 0);
    }

    private void writeSpaces(int count, ByteArrayOutputStream out, Style printed) throws EscPosEncodingException {
        if (count > 0) {
            List<Piece> spaces = new ArrayList<>();
            spaces.add(new Piece(new String(new char[count]).replace('\0', ' '), new Style(), null));
            this.writePieces(spaces, out, printed);
        }
    }

    /**
     * Writes the text of the pieces in their styles.
     */
    private void writePieces(List<Piece> pieces, ByteArrayOutputStream out, Style printed) throws EscPosEncodingException {
        for (Piece p : pieces) {
            if (p.text.isEmpty()) {
                continue;
            }
            writeStyle(p.style, out, printed);
            try {
                byte[] bytes = p.text.getBytes(this.charsetEncoding.charsetName);
                out.write(bytes, 0, bytes.length);
            } catch (UnsupportedEncodingException e) {
                throw new EscPosEncodingException("Unsupported charset: " + this.charsetEncoding.charsetName);
            }
        }
    }

    /**
     * Sends ESC E, ESC - and GS ! only where the wanted style differs from the printer's.
     */
    private static void writeStyle(Style wanted, ByteArrayOutputStream out, Style printed) {
        if (wanted.bold != printed.bold) {
            out.write(0x1B);
            out.write(0x45);
            out.write(wanted.bold ? 1 : 0);
            printed.bold = wanted.bold;
        }
        if (wanted.underline != printed.underline) {
            out.write(0x1B);
            out.write(0x2D);
            out.write(wanted.underline ? 1 : 0);
            printed.underline = wanted.underline;
        }
        if (wanted.size != printed.size) {
            out.write(0x1D);
            out.write(0x21);
            out.write(wanted.size);
            printed.size = wanted.size;
        }
    }

    private static class Style {
        int size;
        boolean bold;
        boolean underline;

        int widthFactor() {
            return ((this.size >> 4) & 0x0F) + 1;
        }

        Style copy() {
            Style s = new Style();
            s.size = this.size;
            s.bold = this.bold;
            s.underline = this.underline;
            return s;
        }
    }

    private static class Piece {
        final String text;
        final Style style;
        final byte[] image;

        Piece(String text, Style style, byte[] image) {
            this.text = text;
            this.style = style;
            this.image = image;
        }
    }
}
