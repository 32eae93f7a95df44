/*
 * Robolectric tests of the daily and period movement reports, opened from the drawer of a
 * MainActivity logged in on POS. The helpers open a report, pick the product in its dialog, set
 * dates through the date picker, tap Buscar and wait for responses. They then read back each table
 * row and the four totals as text. The tests check rows and totals for given dates, the date
 * validation toasts, and that a refused search or a network failure leaves Buscar enabled and the
 * drawer unlocked. They also check that a rotation during a search raises no toast.
 */
package br.com.b2.b2gaming;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovimentoTest {
    MainActivity main;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
        main = Ambiente.abrirApp("POS");
    }

    /** Opens the report from the drawer and picks the product (KENO or CREDITO) in its dialog. */
    private Fragment abrir(int item, int produto) throws InterruptedException {
        Fragment tela = Ambiente.abrirItem(main, item);
        // Once the report fragment opens, its product dialog is the latest dialog.
        Dialog escolha = ShadowDialog.getLatestDialog();
        ((Spinner) escolha.findViewById(R.id.kenoOuRifa)).setSelection(produto);
        escolha.findViewById(R.id.btnConfirmarProduto).performClick();
        // Idling runs the confirm handler and the fragment's update before the caller goes on.
        shadowOf(getMainLooper()).idle();
        return tela;
    }

    /** Taps the date field and sets the day in its date picker (month 1-12; 0 keeps today). */
    private static void data(Fragment tela, int campo, int ano, int mes, int dia) {
        tela.getView().findViewById(campo).performClick();
        DatePickerDialog seletor = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run 0-11, so mes 5 becomes 4, which is May. With ano 0 the
        // picker keeps its current date.
        if (ano > 0) seletor.updateDate(ano, mes - 1, dia);
        // Only the positive button writes the picked date into the field.
        seletor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void buscar(Fragment tela) throws InterruptedException {
        tela.getView().findViewById(R.id.btnBuscar).performClick();
        Ambiente.esperarRespostas();
    }

    /** The texts of each row of the table (the totals row last). */
    private static List<String> linhas(Fragment tela) {
        TableLayout tabela = tela.getView().findViewById(R.id.tabela);
        List<String> linhas = new ArrayList<>();
        // Each row is a ViewGroup whose children are TextViews. Its cells are joined by single
        // spaces, giving text such as "Sorteio 3 2 4,00 0,40 0,00".
        for (int i = 0; i < tabela.getChildCount(); i++) {
            ViewGroup linha = (ViewGroup) tabela.getChildAt(i);
            List<String> celulas = new ArrayList<>();
            for (int c = 0; c < linha.getChildCount(); c++) celulas.add(((TextView) linha.getChildAt(c)).getText().toString());
            linhas.add(String.join(" ", celulas));
        }
        return linhas;
    }

    private static String totais(Fragment tela) {
        StringBuilder totais = new StringBuilder();
        // The fixed order is donations, prizes, commission, result; trim drops the trailing space.
        for (int id : new int[]{R.id.totalDoacoes, R.id.totalPremios, R.id.totalComissao, R.id.totalResultado}) {
            totais.append(((TextView) tela.getView().findViewById(id)).getText()).append(" ");
        }
        return totais.toString().trim();
    }

    /**
     * Any search that ends, whether by success, refusal or failure, must re-enable Buscar and
     * unlock the drawer.
     */
    private void assertLivre(Fragment tela) {
        assertTrue(tela.getView().findViewById(R.id.btnBuscar).isEnabled());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void movimentoDoDiaMostraAsCartelasVendidasHojeEOsTotais() throws Exception {
        // The start screen is the donations fragment. Its data arrives after a delay, so the
        // looper is advanced 300 ms and the progress bar is awaited.
        Fragment doacoes = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        Ambiente.esperar(() -> doacoes.getView().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        // Sells one cartela and confirms its printing, waiting for the confirmation modal, so that
        // today's report has a sale to show.
        doacoes.getView().findViewById(R.id.btnDoar2).performClick();
        shadowOf(getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.btnConfirmarImpressaoCartela).performClick();
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal) != null);

        Fragment tela = abrir(R.id.nav_movimento, 0);
        // Year 0 keeps the picker's date, which is today, so the report covers the sale just made.
        data(tela, R.id.dtInicial, 0, 0, 0);
        buscar(tela);
        assertEquals(List.of("Sorteio 3 2 4,00 0,40 0,00", "Totais"), linhas(tela));
        // The result is donations minus prizes minus commission: 4,00 - 0,00 - 0,40 = 3,60.
        assertEquals("4,00 0,00 0,40 3,60", totais(tela));
        assertLivre(tela);
    }

    @Test
    public void movimentoDoDiaSomaCadaSorteioComPremiosEMostraOCredito() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento, 0);
        data(tela, R.id.dtInicial, 2024, 5, 6);
        buscar(tela);
        assertEquals(List.of("Sorteio 5001 50 100,00 10,00 0,00", "Totais"), linhas(tela));
        data(tela, R.id.dtInicial, 2024, 1, 10);
        buscar(tela);
        assertEquals("Sorteio 90 3 6,00 0,60 520,00", linhas(tela).get(0));
        // Prizes above sales give a negative result: 6,00 - 520,00 - 0,60 = -514,60.
        assertEquals("6,00 520,00 0,60 -514,60", totais(tela));

        tela = abrir(R.id.nav_movimento, 1);
        data(tela, R.id.dtInicial, 2024, 5, 7);
        buscar(tela);
        // Product 1 is CREDITO, whose row has one count column fewer than a draw row; 30,00 -
        // 80,00 - 3,00 = -53,00.
        assertEquals(List.of("Credito 1 30,00 3,00 80,00", "Totais"), linhas(tela));
        assertEquals("30,00 80,00 3,00 -53,00", totais(tela));
    }

    @Test
    public void movimentoDoDiaSemDataPedeAData() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento, 0);
        buscar(tela);
        assertEquals(main.getString(R.string.informe_data), ShadowToast.getTextOfLatestToast());
        assertTrue(tela.getView().findViewById(R.id.btnBuscar).isEnabled());
    }

    @Test
    public void movimentoDoPeriodoMostraUmaLinhaPorDiaEOsTotais() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento_p, 0);
        data(tela, R.id.dtInicial, 2024, 1, 1);
        data(tela, R.id.dtFinal, 2024, 5, 31);
        buscar(tela);
        // There is one row per day with sales, in date order, and days without sales are left out.
        assertEquals(List.of("10/01/2024 3 6,00 0,60 520,00", "06/05/2024 50 100,00 10,00 0,00",
                "07/05/2024 25 50,00 5,00 20,00", "Totais"), linhas(tela));
        // The totals sum the days: 6 + 100 + 50 = 156,00 in, 520 + 0 + 20 = 540,00 in prizes, 0,60
        // + 10 + 5 = 15,60 in commission, giving 156 - 540 - 15,60 = -399,60.
        assertEquals("156,00 540,00 15,60 -399,60", totais(tela));
        assertLivre(tela);
    }

    @Test
    public void movimentoDoPeriodoSemDataOuRecusadoDevolveBuscarEOMenu() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento_p, 1);
        // Only the start date is set, so the search asks for the period instead of running.
        data(tela, R.id.dtInicial, 2024, 5, 7);
        buscar(tela);
        assertEquals(main.getString(R.string.informe_periodo), ShadowToast.getTextOfLatestToast());
        assertLivre(tela);

        // The end date, 6 May, comes before the start date, 7 May.
        data(tela, R.id.dtFinal, 2024, 5, 6);
        buscar(tela);
        assertEquals("A data inicial é posterior à data final", ShadowToast.getTextOfLatestToast());
        assertLivre(tela);

        data(tela, R.id.dtFinal, 2024, 5, 7);
        buscar(tela);
        assertEquals(List.of("07/05/2024 1 30,00 3,00 80,00", "Totais"), linhas(tela));
        assertEquals("30,00 80,00 3,00 -53,00", totais(tela));
    }

    @Test
    public void movimentoDoDiaComFalhaDeRedeDevolveBuscarEOMenu() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento, 0);
        data(tela, R.id.dtInicial, 2024, 5, 6);
        // Port 0 binds a free port, and closing it leaves nothing listening there. Pointing
        // http.proxyPort at it makes the next proxied request fail to connect.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        buscar(tela);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
        assertLivre(tela);
    }

    @Test
    public void girarATelaDuranteABuscaDoDiaNaoDerrubaOApp() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento, 0);
        data(tela, R.id.dtInicial, 2024, 5, 6);
        // Resetting means any toast raised by a response reaching the old screen would be caught.
        ShadowToast.reset();
        tela.getView().findViewById(R.id.btnBuscar).performClick();
        // recreate destroys and rebuilds the activity while the search is still in flight.
        main.recreate();
        Ambiente.esperarRespostas();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void girarATelaDuranteABuscaDoPeriodoNaoDerrubaOApp() throws Exception {
        Fragment tela = abrir(R.id.nav_movimento_p, 0);
        data(tela, R.id.dtInicial, 2024, 1, 1);
        data(tela, R.id.dtFinal, 2024, 5, 31);
        ShadowToast.reset();
        tela.getView().findViewById(R.id.btnBuscar).performClick();
        main.recreate();
        Ambiente.esperarRespostas();
        assertNull(ShadowToast.getLatestToast());
    }
}
