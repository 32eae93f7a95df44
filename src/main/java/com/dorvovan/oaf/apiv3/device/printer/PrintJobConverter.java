/*
 * Turns a list of print items into 1-bit BMP byte arrays, one per printed row, on a dedicated
 * background thread, and delivers each array to a caller's Handler. startConversion starts a
 * HandlerThread whose handler walks the items. Each step converts one item by queueing a render
 * task per row segment and then the next step, so rows come out in list order. A task renders a
 * 384-wide bitmap through the item's TextRenderer, encodes it, appends the feed byte and posts it
 * to the caller as what 0. When items run out, the caller receives what 1 and the thread's looper
 * quits.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PrintJobConverter {

    /**
     * One Paint shared by every renderer; SimpleTextRenderer resets its size, scale and alignment
     * on each use.
     */
    private final Paint paint;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private List<PrintItem> items;

    private Handler handler;

    private Typeface typeface;

    /**
     * Set by probeAdjustSpacing when the native adjustSpacing call cannot be made; toBmpBytes then
     * pads heights to a multiple of 8.
     */
    private boolean adjustSpacingMissing = false;

    public PrintJobConverter(List<PrintItem> items) {
        // The iterator taken in startConversion is read only on the conversion thread.
        this.items = Collections.synchronizedList(items);
        paint = new Paint();
        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        paint.setColor(Color.BLACK);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Probing once here fixes the BMP layout for every item this converter produces.
        probeAdjustSpacing();
    }

    /**
     * Kept to pass to TextRendererFactory for each item, and also applied to the shared Paint.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
    }

    /**
     * Returns the conversion thread's handler, or null before startConversion and after the looper
     * is stopped.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Inside handleMessage, handler names this parameter, the caller's Handler, not the field;
     * rendered rows and the completion message go there.
     */
    public void startConversion(Handler handler) {

        final Iterator<PrintItem> iterator = items.iterator();

        HandlerThread handlerThread = new HandlerThread("Printer_Convert");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // what 0 advances to the next item, 1 renders one queued segment, 2 finishes after
                // the last item, 3 stops at once.
                switch (msg.what) {
                    case 0: {
                        if (iterator.hasNext()) {
                            convertItem(iterator.next());
                        } else {
                            sendEmptyMessage(2);
                        }
                        break;
                    }
                    case 1: {
                        // convertItem posts an item's tasks before the next what 0, so the FIFO
                        // queue renders every segment of one item before the next item is
                        // converted.
                        ConvertTask task = ConvertTask.class.cast(msg.obj);
                        sendBytes(task.renderer, task.item, handler);
                        break;
                    }
                    case 2: {
                        stopSafely(handler);
                        break;
                    }
                    case 3: {
                        stopThread();
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        // Starts the first step; every later step is posted by convertItem.
        this.handler.sendMessage(this.handler.obtainMessage(0));
    }

    /**
     * Drops pending steps, tasks and finish messages and quits without draining, so rows not yet
     * rendered are not sent and the caller gets no what 1.
     */
    private void stopThread() {
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.handler.getLooper().quit();
        this.handler = null;
    }

    /**
     * By the time what 2 is handled, every earlier task has run; quitSafely still lets messages
     * already due finish before the looper exits.
     */
    private void stopSafely(Handler handler) {
        handler.sendMessage(handler.obtainMessage(1, 0, 0));
        this.handler.getLooper().quitSafely();
        this.handler = null;
    }

    private void sendBytes(TextRenderer renderer, PrintItem item, Handler handler) {
        handler.sendMessage(handler.obtainMessage(0, toPrinterBytes(renderer, item)));
    }

    private class ConvertTask {

        ConvertTask(TextRenderer renderer, PrintItem item) {
            this.renderer = renderer;
            this.item = item;
        }

        TextRenderer renderer;
        PrintItem item;
    }

    /**
     * Only type 0 text is split, into segments that each fit 384 minus indent dots, with one what
     * 1 task per segment; a what 0 for the next item is then queued.
     */
    private void convertItem(PrintItem item) {
        TextRenderer renderer = TextRendererFactory.getRenderer(item, typeface);
        if (item.getPrintType() == 0) {
            int textWidth = renderer.measureText(paint, item, item.getText());
            if (textWidth + item.getIndent() > 384) {
                char[] chars = item.getText().toCharArray();
                int sum = 0;
                int last = 0;
                for (int i = 0; i < chars.length; i++) {
                    int charWidth = renderer.measureChar(paint, item, chars[i]);
                    sum += charWidth;
                    //超出长度限制,开始截段
                    if (sum > 384 - item.getIndent()) {
                        // The character that overflowed starts the next segment, so sum restarts
                        // at its width. With indent 0 and 24-dot characters, sum hits 408 at i 16,
                        // so characters 0–15 form a segment and counting resumes at 24.
                        String str = item.getText().substring(last, i);
                        PrintItem seg = (PrintItem) item.clone();
                        seg.setText(str);
                        // Only the last segment keeps the right text, so it prints beside the
                        // final row.
                        seg.setRightText(null);
                        Message message = handler.obtainMessage(1, new ConvertTask(renderer, seg));
                        handler.sendMessage(message);
                        last = i;
                        sum = charWidth;
                    }
                }
                // last stays 0 when no cut moved past the first character; the whole item is then
                // queued as one task.
                if (last != 0) {
                    String str = item.getText().substring(last, item.getText().length());
                    PrintItem seg = (PrintItem) item.clone();
                    seg.setText(str);
                    Message message = handler.obtainMessage(1, new ConvertTask(renderer, seg));
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage(1, new ConvertTask(renderer, item));
                    handler.sendMessage(message);
                }
            } else {
                Message message = handler.obtainMessage(1, new ConvertTask(renderer, item));
                handler.sendMessage(message);
            }
        } else if (item.getPrintType() == 1) {
            Message message = handler.obtainMessage(1, new ConvertTask(renderer, item));
            handler.sendMessage(message);
        }
        // Queued after this item's tasks, so the next item starts only after they render.
        handler.sendEmptyMessage(0);
    }

    private Bitmap renderBitmap(TextRenderer renderer, PrintItem item) {
        // Width is fixed at 384 dots; height is the text row height or the image height, plus the
        // item's spacing as blank rows below.
        Bitmap bitmap = Bitmap.createBitmap(384, (item.getPrintType() == 0 ? renderer.measureHeight(paint, item) : item.getImage().getHeight()) + item.getSpacing(), BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The filter sets anti-alias and bitmap filtering on every draw, whatever the Paint's own
        // flags are.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        renderer.drawRow(bitmap, canvas, paint, 0, item);
        return bitmap;
    }

    /**
     * Calls the native function with a null buffer and length 0; any Exception it throws, or a
     * missing native symbol or method, marks it missing.
     */
    private void probeAdjustSpacing() {
        try {
            Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(null, 0);
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing is not exist");
            adjustSpacingMissing = true;
        }
    }

    /**
     * BMP数据末尾追加换行位数
     */
    private byte[] toPrinterBytes(TextRenderer renderer, PrintItem item) {
        Bitmap bitmap = renderBitmap(renderer, item);
        byte[] bmpBytes = toBmpBytes(bitmap);
        byte[] output = new byte[bmpBytes.length + 1];
        System.arraycopy(bmpBytes, 0, output, 0, bmpBytes.length);
        // The feed value goes as one extra byte after the complete BMP; e.g. a 2,462-byte BMP
        // becomes 2,463 bytes.
        output[bmpBytes.length] = item.getFeed();
        return output;
    }

    /**
     * 生成1 bit depth的bmp数据，缺少adjustSpacing接口时高度按8对齐
     */
    private byte[] toBmpBytes(Bitmap bitmap) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Rounds up to a multiple of 8 only when adjustSpacing is missing; e.g. 45 becomes 48,
        // while 48 stays 48.
        final int adjustHeight = adjustSpacingMissing ? ((height + 7) >> 3) << 3 : height;

        //一个像素用一bit表示
        final int bytesPerPixel = 1;

        // Each row is padded to a 32-bit boundary and counted in bytes; for the 384-wide bitmaps
        // renderBitmap makes, that is 48 bytes with no pad bits.
        final long rowBytes = ((width * bytesPerPixel + 31) & ~31) >> 3;
        final long bufferLen = adjustHeight * rowBytes;
        // 14-byte file header, 40-byte DIB header and two 4-byte palette entries; e.g. height 50
        // gives 62 + 50 × 48 = 2,462 bytes.
        final long headerLen = 14 + 40 + 8;
        final long fileLen = headerLen + bufferLen;

        // ByteBuffer.allocate zero-fills, so any field or bit not written stays 0.
        ByteBuffer buffer = ByteBuffer.allocate((int) fileLen);

        // Write a BMP header
        putShort(buffer, 0x4D42);
        putInt(buffer, fileLen);
        putShort(buffer, 0);
        putShort(buffer, 0);
        putInt(buffer, headerLen);

        // Write a DIB header
        putInt(buffer, 40);
        putUnsignedInt(buffer, width);
        // A positive height marks the rows as stored bottom-up, which the pixel loop follows.
        putUnsignedInt(buffer, adjustHeight);
        putShort(buffer, 1);
        // This writes the bit count, 1, since the variable holds bits per pixel.
        putShort(buffer, bytesPerPixel);
        putInt(buffer, 0);
        putInt(buffer, bufferLen);
        putUnsignedInt(buffer, 0);
        putUnsignedInt(buffer, 0);
        putInt(buffer, 0);
        putInt(buffer, 0);

        // 调色板：黑色、白色
        putUnsignedInt(buffer, 0xFF000000L);
        // Palette index 0 is black and index 1 is white, each written little-endian as blue,
        // green, red, reserved; so a set pixel bit means white.
        putUnsignedInt(buffer, 0xFFFFFFFFL);

        // Padding rows come first, which in bottom-up order puts them below the image; 0xFF bytes
        // set every bit to index 1, white.
        if (adjustSpacingMissing) {
            byte[] bytes = new byte[(adjustHeight - height) * (int) rowBytes];
            Arrays.fill(bytes, (byte) 0xFF);
            buffer.put(bytes);
        }

        byte[] data = buffer.array();
        // Pixel rows start right after the headers and any padding rows.
        int offset = buffer.position();

        // 按行倒序写入，每8个像素组成一个字节
        for (int y = 0, y2 = height - 1; y < height; y++, y2--) {
            // y2 counts down as y counts up, so source row 0 lands in the last stored row; bits
            // fill from the most significant end, leftmost pixel first.
            int value = 0;
            for (int x = 0; x < rowBytes << 3; ) {

                if (x < width) {
                    int color = bitmap.getPixel(x, y);
                    // Gray is the plain RGB average, with alpha not considered; above 180 the bit
                    // is 1 for white, anything else prints black.
                    int gray = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
                    boolean white = gray > 180 ? true : false;
                    value = value << 1 | (white ? 0x01 : 0x00);
                } else {
                    // Columns past the width become pad bits left at 0.
                    value = value << 1;
                }
                x++;

                if (x % 8 == 0) {
                    // After every 8th pixel x is a multiple of 8, so x >> 3 minus 1 indexes the
                    // byte just completed; e.g. x 16 writes byte 1 of row y2.
                    data[(int) (offset + y2 * rowBytes + (x >> 3) - 1)] = (byte) value;
                    value = 0;
                }
            }
        }
        return data;
    }

    /**
     * Writes the low 16 bits little-endian, as BMP fields require; 0x4D42 thus becomes the bytes B
     * then M.
     */
    private static void putShort(ByteBuffer buffer, int s) {
        buffer.put((byte) (s & 255));
        buffer.put((byte) ((s >> 8) & 255));
    }

    /**
     * Writes the low 32 bits little-endian; putUnsignedInt does exactly the same byte for byte.
     */
    private static void putInt(ByteBuffer buffer, long i) {
        buffer.put((byte) (i & 255));
        buffer.put((byte) ((i >> 8) & 255));
        buffer.put((byte) ((i >> 16) & 255));
        buffer.put((byte) ((i >> 24) & 255));
    }

    private static void putUnsignedInt(ByteBuffer buffer, long i) {
        buffer.put((byte) (i & 255));
        buffer.put((byte) ((i >> 8) & 255));
        buffer.put((byte) ((i >> 16) & 255));
        buffer.put((byte) ((i >> 24) & 255));
    }

}
