/*
 * Robolectric tests of the card lookup screen, opened from the drawer item nav_consulta on a POS.
 * Each test types a draw number and a card number, taps Buscar, and checks the number cells, prize
 * views and navigation buttons against the data in ServidorApi. Ambiente.preparar runs before each
 * test. The screen's View is kept in tela, so repeated searches within one test stay on the same
 * screen.
 */
package br.com.b2.b2gaming;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gamehost.ServidorApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsultarTest {
    /**
     * Set by the first buscar of a test and reused after that. JUnit creates a new instance for
     * each test, so it starts null every time.
     */
    private View tela;

    /**
     * Runs before each test, so every test starts with a fresh API and a paired printer.
     */
    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Fills the draw and card fields and taps Buscar. The first call in a test opens the app as a
     * POS and goes to the lookup item.
     */
    private void buscar(String partida, String cartela) throws Exception {
        if (tela == null) tela = Ambiente.abrirItem(Ambiente.abrirApp("POS"), R.id.nav_consulta).getView();
        ((TextView) tela.findViewById(R.id.idPartida)).setText(partida);
        ((TextView) tela.findViewById(R.id.idCartela)).setText(cartela);
        View buscar = tela.findViewById(R.id.btnBuscar);
        buscar.performClick();
        // Runs the main looper until Buscar is enabled again; this is taken as the end of the
        // search, so the assertions that follow see the filled screen.
        Ambiente.esperar(buscar::isEnabled);
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Returns the TextView at row linha, column coluna of the card table; for example, casa(0, 4)
     * is the fifth cell of the first row.
     */
    private TextView casa(int linha, int coluna) {
        return (TextView) ((TableRow) ((TableLayout) tela.findViewById(R.id.cartela)).getChildAt(linha)).getChildAt(coluna);
    }

    /**
     * Card 1001 of draw 90 comes from ServidorApi's data. Drawn numbers get a #952726 background
     * and undrawn numbers get none, as cells (0,3) and (0,4) show.
     */
    @Test
    public void cartelaSorteadaMostraOsNumerosSaidosEmDestaqueEOPremio() throws Exception {
        buscar("90", "1001");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.boxCartela).getVisibility());
        assertEquals("1001", texto(R.id.codCartelaTxt));
        assertEquals("Bar do Zé", texto(R.id.local));
        assertEquals("10/01/2024 20:00", texto(R.id.dataHora));
        assertEquals("01", casa(0, 0).getText().toString());
        // Cell (0,3) holds a drawn number, so its background must be a ColorDrawable of that
        // color; the cast throws if it is not.
        assertEquals(Color.parseColor("#952726"), ((ColorDrawable) casa(0, 3).getBackground()).getColor());
        assertEquals("61", casa(0, 4).getText().toString());
        // Cell (0,4), which shows 61, was not drawn and has no background at all.
        assertNull(casa(0, 4).getBackground());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.premiada).getVisibility());
        assertEquals("Kuadra: R$ 20,00", texto(R.id.vlrPremio));
    }

    @Test
    public void partidaAindaNaoSorteadaMostraAsLinhasSimplesSemPremio() throws Exception {
        ServidorApi.registrarVenda("tk-pdv-101", "KENO", 95, 2.0, JsonParser.parseString("{\"status\":true,\"cartelas\":[{\"id_cartela\":5001,"
                + "\"data_hora_partida\":\"20/01/2024 20:00\",\"nome_pdv\":\"Bar do Zé\",\"b1\":1,\"i1\":16,\"n1\":31,\"g1\":46,\"o1\":61,"
                + "\"b2\":2,\"i2\":17,\"n2\":32,\"g2\":47,\"o2\":62,\"b3\":3,\"i3\":18,\"n3\":33,\"g3\":48,\"o3\":63}]}").getAsJsonObject());
        buscar("95", "5001");
        assertEquals("5001", texto(R.id.codCartelaTxt));
        // The first line is shown as text, with two-digit numbers joined by three spaces: 1, 16,
        // 31, 46, 61 becomes "01   16   31   46   61".
        assertEquals("01   16   31   46   61", ((TextView) tela.findViewById(R.id.linha_cartela_txt)).getText().toString());
        // One TableRow for each of the three lines in the JSON.
        assertEquals(3, ((TableLayout) tela.findViewById(R.id.cartela)).getChildCount());
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.premiada).getVisibility());
        // The sale holds a single card, so there is no next card and the next button is hidden.
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.cartelaProximo).getVisibility());
    }

    /**
     * The sale of card 1001 holds cards 1001 to 1003. anterior and proximo step through them and
     * are disabled at each end.
     */
    @Test
    public void anteriorEProximoPercorremAsCartelasDaVendaAteAsPontas() throws Exception {
        buscar("90", "1001");
        View anterior = tela.findViewById(R.id.cartelaAnterior), proximo = tela.findViewById(R.id.cartelaProximo);
        assertFalse(anterior.isEnabled());
        assertTrue(proximo.isEnabled());
        proximo.performClick();
        assertEquals("1002", texto(R.id.codCartelaTxt));
        // The prize text of 1002 ends with a space, unlike the Kuadra text of 1001, so the exact
        // string matters.
        assertEquals("Keno: R$ 500,00 ", texto(R.id.vlrPremio));
        assertTrue(anterior.isEnabled());
        proximo.performClick();
        assertEquals("1003", texto(R.id.codCartelaTxt));
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.premiada).getVisibility());
        assertFalse(proximo.isEnabled());
        // Two steps back from 1003 land on 1001, where anterior is disabled again.
        anterior.performClick();
        anterior.performClick();
        assertEquals("1001", texto(R.id.codCartelaTxt));
        assertFalse(anterior.isEnabled());
        assertTrue(proximo.isEnabled());
    }

    @Test
    public void campoVazioPedeONumeroECartelaDeOutroPdvNaoEEncontrada() throws Exception {
        // An empty card number gives the informe_numero toast instead of a search.
        buscar("90", "");
        assertEquals(tela.getContext().getString(R.string.informe_numero), ShadowToast.getTextOfLatestToast());
        // Card 2001 is not found with this login: the screen kept in tela shows the toast and the
        // card box stays hidden.
        buscar("90", "2001");
        assertEquals("Cartela não encontrada", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.boxCartela).getVisibility());
    }

    /**
     * Looks up the prize-winning 1001 first and then the undrawn 5001, so the prize views must be
     * hidden again instead of keeping 1001's text.
     */
    @Test
    public void cartelaSemPremioDepoisDeUmaPremiadaNaoMostraOPremioAnterior() throws Exception {
        buscar("90", "1001");
        ServidorApi.registrarVenda("tk-pdv-101", "KENO", 95, 2.0, JsonParser.parseString("{\"status\":true,\"cartelas\":[{\"id_cartela\":5001,"
                + "\"data_hora_partida\":\"20/01/2024 20:00\",\"nome_pdv\":\"Bar do Zé\",\"b1\":1,\"i1\":16,\"n1\":31,\"g1\":46,\"o1\":61,"
                + "\"b2\":2,\"i2\":17,\"n2\":32,\"g2\":47,\"o2\":62,\"b3\":3,\"i3\":18,\"n3\":33,\"g3\":48,\"o3\":63}]}").getAsJsonObject());
        buscar("95", "5001");
        assertEquals("5001", texto(R.id.codCartelaTxt));
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.premiada).getVisibility());
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.vlrPremio).getVisibility());
    }

    /**
     * Taps Buscar and recreates MainActivity before the reply arrives. The late reply must not
     * show a toast or throw.
     */
    @Test
    public void girarATelaDuranteABuscaNaoDerrubaOApp() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        tela = Ambiente.abrirItem(main, R.id.nav_consulta).getView();
        ((TextView) tela.findViewById(R.id.idPartida)).setText("90");
        ((TextView) tela.findViewById(R.id.idCartela)).setText("1001");
        // Clears earlier toasts, so the final null check sees only toasts from this search.
        ShadowToast.reset();
        tela.findViewById(R.id.btnBuscar).performClick();
        // recreate destroys the activity and its fragment while the request is still waiting on
        // Ambiente's task thread.
        main.recreate();
        // Waits until no CallAPI task is pending, so the late reply has been delivered before the
        // check.
        Ambiente.esperarRespostas();
        assertNull(ShadowToast.getLatestToast());
    }
}
