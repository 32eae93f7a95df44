/*
 * Checks how PrintJobConverter turns a list of PrintItem rows into 1-bit BMP images, one per row,
 * sent as messages to a caller's Handler. iniciar starts the conversion with a Handler on its own
 * HandlerThread, which copies each message's what, obj and arg1+arg2 into the saida queue.
 * converter drains that queue until the done message arrives. The pixel helpers read the BMP bytes
 * directly: a 62-byte header, 48 bytes per 384-pixel row, rows stored bottom-up, and a 0 bit for
 * black.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.xinguodu.ddiinterface.Ddi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobConverterTest {

    /**
     * The output HandlerThread fills this queue and the test thread reads it, hence a blocking
     * queue.
     */
    private final LinkedBlockingQueue<Object[]> saida = new LinkedBlockingQueue<>();

    private PrintJobConverter iniciar(PrintItem... itens) {
        // A separate looper thread receives the converter's messages, so the test thread is free
        // to block on saida.
        HandlerThread thread = new HandlerThread("saida");
        thread.start();
        PrintJobConverter conversor = new PrintJobConverter(new ArrayList<>(Arrays.asList(itens)));
        conversor.startConversion(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 and arg2 are summed so that a single value can be checked; the done message
                // must carry 0 there.
                saida.add(new Object[]{msg.what, msg.obj, msg.arg1 + msg.arg2});
            }
        });
        return conversor;
    }

    // rows until the done message
    private List<byte[]> converter(PrintItem... itens) throws InterruptedException {
        iniciar(itens);
        List<byte[]> linhas = new ArrayList<>();
        while (true) {
            // The wait is 10 seconds per message. A null result means the converter stopped
            // sending, and the test fails.
            Object[] m = saida.poll(10, TimeUnit.SECONDS);
            assertTrue("conversion did not end", m != null);
            // what 1 is the done message. Every other message is taken to carry one row's BMP
            // bytes in obj.
            if ((Integer) m[0] == 1) {
                assertEquals(0, m[2]);
                return linhas;
            }
            linhas.add((byte[]) m[1]);
        }
    }

    private static PrintItem texto(String texto, int align, DotMatrixFontEnum font, DotMatrixFontEnum asc) {
        PrintItem item = new PrintItem();
        item.setText(texto);
        item.setAlign(align);
        // A null font leaves the item without a FontEntity, as for the title in the first test,
        // which sets only size and bold.
        item.setFont(font == null ? null : new FontEntity(font, asc));
        return item;
    }

    private static int le32(byte[] b, int at) {
        // Reads a little-endian 32-bit int, which is how BMP header fields are stored.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static int altura(byte[] bmp) {
        // Offset 22 of a BMP header is the height in rows.
        return le32(bmp, 22);
    }

    // pixel of the image row y (top = 0): true when black
    private static boolean preto(byte[] bmp, int x, int y) {
        // Rows are stored bottom-up, so image row y sits at stored row height-1-y. Each row is 48
        // bytes (384 pixels at 1 bit) after the 62-byte header, and pixel x is bit 7-(x&7) of byte
        // x>>3.
        int linha = altura(bmp) - 1 - y;
        return (bmp[62 + linha * 48 + (x >> 3)] >> (7 - (x & 7)) & 1) == 0;
    }

    private static boolean temPreto(byte[] bmp, int x0, int x1) {
        // Scans every row, between columns x0 and x1 inclusive.
        for (int y = 0; y < altura(bmp); y++) {
            for (int x = x0; x <= x1; x++) {
                if (preto(bmp, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void callersRowsBecomeBmpRowsWithTheirFeedThenDone() throws Exception {
        PrintItem titulo = texto("BINGO", 2, null, null);
        titulo.setFontSize(24);
        titulo.setBold(true);
        PrintItem total = texto("Total", 0, DotMatrixFontEnum.CH_SONG_24X24, DotMatrixFontEnum.ASC_SONG_12X24);
        total.setRightText("10,00");
        total.setUnderline(true);
        total.setFeed((byte) 2);
        PrintItem dobro = texto("CARTELA 12", 1, DotMatrixFontEnum.CH_SONG_16X16, DotMatrixFontEnum.ASC_SONG_8X16);
        dobro.setDoubleWidth(true);
        dobro.setDoubleHeight(true);
        PrintItem imagem = new PrintItem();
        imagem.setPrintType(1);
        imagem.setImage(Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888));
        imagem.getImage().eraseColor(Color.BLACK);
        imagem.setAlign(2);
        imagem.setSpacing(4);

        List<byte[]> linhas = converter(titulo, total, dobro, imagem);

        // There is one BMP per PrintItem, so four items give four rows.
        assertEquals(4, linhas.size());
        for (byte[] bmp : linhas) {
            assertEquals('B', bmp[0]);
            assertEquals('M', bmp[1]);
            // Offset 18 is the width, which is 384 pixels for every row.
            assertEquals(384, le32(bmp, 18));
            // Offset 2 holds the BMP size, and the array is one byte longer. The extra trailing
            // byte is the row's feed, as the total row's last byte of 2 shows.
            assertEquals(le32(bmp, 2) + 1, bmp.length);
        }
        // Align 2 centres the text: BINGO's pixels fall within 150..233 and none within 0..100.
        assertTrue(temPreto(linhas.get(0), 150, 233));
        assertFalse(temPreto(linhas.get(0), 0, 100));
        assertEquals(2, linhas.get(1)[linhas.get(1).length - 1]);
        assertEquals(24, altura(linhas.get(1)));
        // Total in the 12x24 ASCII font takes 5 x 12 = 60 pixels at 0..59, and 10,00 is pushed
        // right to 324..383. The gap at 61..323 stays white even with underline set.
        assertTrue(temPreto(linhas.get(1), 0, 59));
        assertTrue(temPreto(linhas.get(1), 324, 383));
        assertFalse(temPreto(linhas.get(1), 61, 323));
        // Double height turns the 16-row font into 32 rows. Align 1 puts the 10 characters, 10 x 8
        // x 2 = 160 pixels, at 224..383.
        assertEquals(32, altura(linhas.get(2)));
        assertFalse(temPreto(linhas.get(2), 0, 223));
        assertTrue(temPreto(linhas.get(2), 224, 383));
        // The 10-row image plus spacing 4 gives 14 rows. Centred, the 100-pixel image starts at
        // (384-100)/2 = 142, and row 10 is a white spacing row.
        assertEquals(14, altura(linhas.get(3)));
        assertFalse(temPreto(linhas.get(3), 0, 141));
        assertTrue(preto(linhas.get(3), 142, 0));
        assertFalse(preto(linhas.get(3), 142, 10));
    }

    @Test
    public void stopMessageEndsTheJob() throws Exception {
        PrintItem[] itens = new PrintItem[20];
        for (int i = 0; i < itens.length; i++) {
            itens[i] = texto("LINHA " + i, 0, DotMatrixFontEnum.CH_SONG_24X24, DotMatrixFontEnum.ASC_SONG_12X24);
        }
        // getHandler returns the converter's own handler. Its looper thread is the one doing the
        // conversion, so that thread ends when the job stops.
        Handler handler = iniciar(itens).getHandler();
        Thread thread = handler.getLooper().getThread();
        // what 3 stops the job. The thread must end within 10 seconds, having sent at most one row
        // and no done message.
        handler.sendEmptyMessage(3);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(saida.size() < 2);
        for (Object[] m : saida) {
            assertEquals(0, m[0]);
        }
    }

    @Test
    public void bmpHeaderRowStrideAndBlackWhiteThreshold() throws Exception {
        Bitmap imagem = Bitmap.createBitmap(384, 2, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(Color.WHITE);
        // Greys 180 and 181 sit on either side of the black/white threshold. Pixel 2 is a bright
        // yellow that must come out white.
        imagem.setPixel(0, 0, Color.rgb(180, 180, 180));
        imagem.setPixel(1, 0, Color.rgb(181, 181, 181));
        imagem.setPixel(2, 0, Color.rgb(255, 255, 36));
        imagem.setPixel(383, 0, Color.BLACK);
        PrintItem item = new PrintItem();
        item.setPrintType(1);
        item.setImage(imagem);
        // Spacing 1 adds one blank row, so the height is 2 + 1 = 3 rows.
        item.setSpacing(1);

        byte[] bmp = converter(item).get(0);

        // The length is 62 header bytes plus 3 rows x 48 bytes, plus the trailing feed byte.
        assertEquals(62 + 3 * 48 + 1, bmp.length);
        assertEquals(62 + 3 * 48, le32(bmp, 2));
        // Offset 10 is the pixel-data offset, 14 the info-header size, 26 the plane count and 28
        // the bits per pixel.
        assertEquals(62, le32(bmp, 10));
        assertEquals(40, le32(bmp, 14));
        assertEquals(3, le32(bmp, 22));
        assertEquals(1, bmp[26]);
        assertEquals(1, bmp[28]);
        // There is no compression, and the image size is 3 x 48 bytes.
        assertEquals(0, le32(bmp, 30));
        assertEquals(3 * 48, le32(bmp, 34));
        // Palette entry 0 is black and entry 1 is white, so a 0 bit prints black.
        assertEquals(0xFF000000, le32(bmp, 54));
        assertEquals(0xFFFFFFFF, le32(bmp, 58));
        // bottom-up: the spacing row first, then image row 1, then image row 0
        byte[] branca = new byte[48];
        Arrays.fill(branca, (byte) 0xFF);
        assertTrue(Arrays.equals(branca, Arrays.copyOfRange(bmp, 62, 62 + 48)));
        assertTrue(Arrays.equals(branca, Arrays.copyOfRange(bmp, 62 + 48, 62 + 96)));
        // In 0x7F only pixel 0 (grey 180) is black in the row's first byte. In 0xFE pixel 383, in
        // the last byte, is black.
        assertEquals((byte) 0x7F, bmp[62 + 96]);
        assertEquals((byte) 0xFE, bmp[62 + 96 + 47]);
    }

    @Test
    public void widerTextIsSplitAndTheRightTextGoesOnTheLastPiece() throws Exception {
        char[] x = new char[40];
        Arrays.fill(x, 'X');
        // The two blanks at 28 and 29 end the first piece. The indent of 24 leaves 360 pixels,
        // which is 30 characters at 12 pixels each.
        x[28] = ' ';
        x[29] = ' ';
        PrintItem item = texto(new String(x), 0, DotMatrixFontEnum.CH_SONG_24X24, DotMatrixFontEnum.ASC_SONG_12X24);
        item.setIndent(24);
        item.setRightText("99");

        List<byte[]> linhas = converter(item);

        // 360 px after the indent: 30 characters (the last two blank), then 10 and the right text
        assertEquals(2, linhas.size());
        assertFalse(temPreto(linhas.get(0), 0, 23));
        // Character 27, the last X of the first piece, covers 24+27*12 = 348 through 359.
        assertTrue(temPreto(linhas.get(0), 24 + 27 * 12, 24 + 28 * 12 - 1));
        assertFalse(temPreto(linhas.get(0), 360, 383));
        // The remaining 10 X fill 24..143, since the indent still applies. The text 99 sits at the
        // right edge, 360..383.
        assertTrue(temPreto(linhas.get(1), 24, 143));
        assertFalse(temPreto(linhas.get(1), 144, 359));
        assertTrue(temPreto(linhas.get(1), 360, 383));
        // Splitting leaves the item's own text and right text unchanged.
        assertEquals(new String(x), item.getText());
        assertEquals("99", item.getRightText());
    }

    @Test
    public void heightIsPaddedTo8RowsOnlyWhenThePrintCallIsMissing() throws Exception {
        PrintItem item = texto("A", 0, DotMatrixFontEnum.CH_SONG_24X24, DotMatrixFontEnum.ASC_SONG_12X24);
        item.setSpacing(3);
        // The 24-row font plus spacing 3 gives 27 rows, with no padding.
        assertEquals(27, altura(converter(item).get(0)));

        // Ddi state is static and this class has no setUp reset, so the flag is restored in
        // finally for the tests that follow.
        Ddi.impressoraComAjusteEspacamento(false);
        byte[] bmp;
        try {
            bmp = converter(item).get(0);
        } finally {
            Ddi.impressoraComAjusteEspacamento(true);
        }
        // With the flag off, 27 rows are rounded up to the next multiple of 8, which is 32, and
        // the image size grows to 32 x 48.
        assertEquals(32, altura(bmp));
        assertEquals(32 * 48, le32(bmp, 34));
        // the 5 blank rows come first in the bottom-up data
        for (int i = 62; i < 62 + 5 * 48; i++) {
            assertEquals((byte) 0xFF, bmp[i]);
        }
        // The 5 padding rows sit at the bottom of the image, so the text keeps its rows and row 22
        // still holds a black pixel of A.
        assertTrue(preto(bmp, 1, 22));
    }
}
