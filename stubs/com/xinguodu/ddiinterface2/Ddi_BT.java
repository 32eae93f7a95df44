// Stand-in for the POS terminal's native dot-matrix text renderer com.xinguodu.ddiinterface2.Ddi_BT:
// draws text (ASCII bytes in the ASCII font given by its index, two-byte GBK characters in the square
// Chinese font of the given height) into the Bitmap at (x, y), each character a hollow box filling its
// cell, widened and heightened by the times given; bold thickens the vertical strokes. Spaces stay blank.
// Returns 0, or -1 on a bad parameter.
package com.xinguodu.ddiinterface2;

import android.graphics.Bitmap;

public class Ddi_BT {

    private static final int PRETO = 0xFF000000;

    // ASCII fonts by index: width, height
    private static final int[][] FONTES_ASC = {{6, 12}, {8, 16}, {12, 24}};

    public int drawdottext(Bitmap bmp, byte[] text, int fontHeight, int ascFontIndex, int x, int y, int widthTimes, int heightTimes) {
        return desenhar(bmp, text, fontHeight, ascFontIndex, x, y, widthTimes, heightTimes, 0);
    }

    public int drawdottextblod(Bitmap bmp, byte[] text, int fontHeight, int ascFontIndex, int x, int y, int widthTimes, int heightTimes, int bold) {
        return desenhar(bmp, text, fontHeight, ascFontIndex, x, y, widthTimes, heightTimes, bold);
    }

    /** Traditional Chinese fonts; the boxes are drawn the same way. */
    public int drawdottextblod_TW(Bitmap bmp, byte[] text, int fontHeight, int ascFontIndex, int x, int y, int widthTimes, int heightTimes, int bold) {
        return desenhar(bmp, text, fontHeight, ascFontIndex, x, y, widthTimes, heightTimes, bold);
    }

    private int desenhar(Bitmap bmp, byte[] text, int fontHeight, int ascFontIndex, int x, int y, int widthTimes, int heightTimes, int bold) {
        if (bmp == null || text == null || fontHeight <= 0 || ascFontIndex < 0 || ascFontIndex >= FONTES_ASC.length
                || widthTimes < 1 || heightTimes < 1) {
            return -1;
        }
        int i = 0;
        while (i < text.length) {
            int b = text[i] & 0xFF;
            int largura;
            int altura;
            if (b < 0x80) {
                largura = FONTES_ASC[ascFontIndex][0] * widthTimes;
                altura = FONTES_ASC[ascFontIndex][1] * heightTimes;
                i++;
            } else {
                largura = fontHeight * widthTimes;
                altura = fontHeight * heightTimes;
                i += 2;
            }
            if (b > 0x20) {
                caixa(bmp, x + 1, y + 1, x + largura - 2, y + altura - 2, bold != 0);
            }
            x += largura;
        }
        return 0;
    }

    private static void caixa(Bitmap bmp, int x0, int y0, int x1, int y1, boolean negrito) {
        for (int px = x0; px <= x1; px++) {
            ponto(bmp, px, y0);
            ponto(bmp, px, y1);
        }
        for (int py = y0; py <= y1; py++) {
            ponto(bmp, x0, py);
            ponto(bmp, x1, py);
            if (negrito) {
                ponto(bmp, x0 + 1, py);
                ponto(bmp, x1 - 1, py);
            }
        }
    }

    private static void ponto(Bitmap bmp, int x, int y) {
        if (x >= 0 && y >= 0 && x < bmp.getWidth() && y < bmp.getHeight()) {
            bmp.setPixel(x, y, PRETO);
        }
    }
}
