/*
 * Robolectric tests for the winners screen, opened from the drawer item nav_ganhadores: each test
 * logs in through Ambiente, searches a draw number, then reads the rows of the result table or
 * pays a prize through the code dialog. The fields main and tela hold the state that all helpers
 * share, so abrir must run before buscar, tabela, celula or pagar. buscar treats a re-enabled
 * search button as the sign that a reply or error has been applied. The tests also check that the
 * drawer menu is locked while a search runs and unlocked once it ends.
 */
package br.com.b2.b2gaming;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GanhadoresTest {
    private MainActivity main;
    private View tela;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Keeps the activity and the root view of the opened fragment; every other helper reads these
     * two fields.
     */
    private void abrir(MainActivity principal) throws InterruptedException {
        main = principal;
        tela = Ambiente.abrirItem(main, R.id.nav_ganhadores).getView();
    }

    /**
     * Returns only after the button is enabled again, which the tests rely on as the end of the
     * search, whether it succeeded or failed.
     */
    private void buscar(String partida) throws Exception {
        ((EditText) tela.findViewById(R.id.buscaSorteio)).setText(partida);
        View buscar = tela.findViewById(R.id.btnBuscar);
        buscar.performClick();
        Ambiente.esperar(buscar::isEnabled);
    }

    private TableLayout tabela() {
        return tela.findViewById(R.id.tabela);
    }

    /**
     * Row 0 is the first winner of the table; a row index past the end makes getChildAt return
     * null and the lookup throw.
     */
    private String celula(int linha, int id) {
        return ((TextView) tabela().getChildAt(linha).findViewById(id)).getText().toString();
    }

    /**
     * True only when the start drawer is unlocked, which is how the tests see that the screen gave
     * the menu back.
     */
    private boolean menuLiberado() {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    /**
     * Opens the code dialog on the given row, fills in the code and confirms. The dialog must
     * close at once, before any reply, so the result is checked later through the toast.
     */
    private void pagar(int linha, String codigo) {
        tabela().getChildAt(linha).findViewById(R.id.btnPagar).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("Informe o código do prêmio", ((TextView) dialogo.findViewById(R.id.label_codigo_pagamento)).getText().toString());
        ((EditText) dialogo.findViewById(R.id.hash)).setText(codigo);
        dialogo.findViewById(R.id.btnConfirmar).performClick();
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void ganhadoresDaPartidaEPremioValidadoPeloCodigo() throws Exception {
        abrir(Ambiente.abrirApp("POS"));
        buscar("90");
        assertEquals("10/01/2024 20:00", ((TextView) tela.findViewById(R.id.dataSorteio)).getText().toString());
        assertEquals(3, tabela().getChildCount());
        assertEquals("KUADRA", celula(0, R.id.premio));
        assertEquals("1001", celula(0, R.id.cartela));
        assertEquals("Bar do Zé", celula(0, R.id.local));
        assertEquals("20,00", celula(0, R.id.valor));
        assertEquals("Pagar", celula(0, R.id.btnPagar));
        assertEquals("KINA", celula(1, R.id.premio));
        assertEquals("Mercearia Nova", celula(1, R.id.local));
        assertEquals(View.INVISIBLE, tabela().getChildAt(1).findViewById(R.id.btnPagar).getVisibility());
        assertEquals("KENO", celula(2, R.id.premio));
        assertEquals("Validado", celula(2, R.id.btnPagar));
        assertTrue(menuLiberado());

        pagar(0, "a1b2c3d4");
        // Waits for both the toast and a three-row table, so the row read next shows the state
        // after the reply.
        Ambiente.esperar(() -> "Prêmio validado com sucesso".equals(ShadowToast.getTextOfLatestToast()) && tabela().getChildCount() == 3);
        assertEquals("Validado", celula(0, R.id.btnPagar));
    }

    @Test
    public void codigoErradoNaoValidaOPremio() throws Exception {
        abrir(Ambiente.abrirApp("POS"));
        buscar("90");
        pagar(0, "FFFF0000");
        Ambiente.esperar(() -> "Código de validação inválido".equals(ShadowToast.getTextOfLatestToast()));
        // Searching again reloads the rows, showing that the rejected code left row 0 still
        // payable.
        buscar("90");
        assertEquals("Pagar", celula(0, R.id.btnPagar));
    }

    @Test
    public void comPagamentoAutomaticoNenhumaLinhaTemBotao() throws Exception {
        LoginActivity login = Ambiente.abrirLogin("7", "POS");
        // Logs in with another account and starts MainActivity from the Intent that entrar
        // returns.
        abrir(Robolectric.buildActivity(MainActivity.class, Ambiente.entrar(login, "novo@b2.example", "abcd")).setup().get());
        buscar("90");
        assertEquals("Mercearia Nova", celula(1, R.id.local));
        assertEquals(View.INVISIBLE, tabela().getChildAt(1).findViewById(R.id.btnPagar).getVisibility());
    }

    @Test
    public void sorteioNaoRealizadoRecusaEFalhaDeRedeLiberamOMenu() throws Exception {
        abrir(Ambiente.abrirApp("POS"));
        buscar("91");
        assertEquals("Sorteio não realizado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tabela().getChildCount());
        buscar("");
        assertEquals("Informe o número do sorteio", ShadowToast.getTextOfLatestToast());
        assertTrue(menuLiberado());

        // Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
        // listening there. Requests that go through the HTTP proxy then fail to connect.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        ((EditText) tela.findViewById(R.id.buscaSorteio)).setText("90");
        tela.findViewById(R.id.btnBuscar).performClick();
        // Checked right after the click and before any reply, while the search is still running.
        assertFalse(menuLiberado());
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
        assertTrue(menuLiberado());
        assertTrue(tela.findViewById(R.id.btnBuscar).isEnabled());
    }
}
