/*
 * Formats values for display in pt-BR style. Each call builds a new formatter, so no formatter
 * instance is shared between threads.
 */
package br.com.b2.b2gaming.business;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    private static final Locale PT_BR = new Locale("pt", "BR");

    /**
     * Valor no formato monetario pt-BR, sem o simbolo da moeda: 1234.5 -> "1.234,50".
     */
    public static String formatMoneyPTBR(double valor) {
        // The separators are set explicitly, so -1234.567 formats to "-1.234,57" under
        // DecimalFormat's default half-even rounding.
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(PT_BR);
        simbolos.setDecimalSeparator(',');
        simbolos.setGroupingSeparator('.');
        simbolos.setMinusSign('-');
        return new DecimalFormat("#,##0.00", simbolos).format(valor);
    }

    /**
     * Data no formato dd/MM/yyyy.
     */
    public static String formatDateDiaMesAno(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy", PT_BR).format(data);
    }
}
