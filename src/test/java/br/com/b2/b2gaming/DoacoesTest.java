package br.com.b2.b2gaming;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoacoesTest {

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    public void partidasDaApiPreenchemOComboMostramOsValoresEFicamGuardadas() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        DoacoesFragment doacoes = abrirDoacoes(main);
        Spinner periodo = doacoes.getView().findViewById(R.id.periodo);
        assertEquals(4, periodo.getCount());
        assertTrue(periodo.getItemAtPosition(1).toString().startsWith("Keno da Tarde - "));
        assertTrue(periodo.getItemAtPosition(3).toString().startsWith("Keno da Noite - "));
        assertEquals("Sorteio 3", texto(doacoes, R.id.idPartida));
        assertEquals("R$ 800,00", texto(doacoes, R.id.vlrDoacaoDia));
        assertEquals("R$ 1.000,00", texto(doacoes, R.id.vlrCartela));
        String hora = periodo.getItemAtPosition(1).toString().replace("Keno da Tarde - ", "");
        assertEquals("O próximo sorteio será às " + hora, texto(doacoes, R.id.tempoPartida));
        assertTrue(main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString("jsonPartidas", "").contains("Keno Relâmpago"));

        doacoes.getView().findViewById(R.id.mais).performClick();
        assertEquals("20", texto(doacoes, R.id.qtdeCartelasSeletor));
        for (int i = 0; i < 5; i++) doacoes.getView().findViewById(R.id.menos).performClick();
        assertEquals("6", texto(doacoes, R.id.qtdeCartelasSeletor));
        assertFalse(doacoes.getView().findViewById(R.id.menos).isEnabled());
    }

    @Test
    public void semNovidadesARecargaDe60sUsaAsPartidasGuardadas() throws Exception {
        DoacoesFragment doacoes = abrirDoacoes(Ambiente.abrirApp("POS"));
        Spinner periodo = doacoes.getView().findViewById(R.id.periodo);
        periodo.setSelection(0);
        shadowOf(getMainLooper()).idle();
        assertEquals("", texto(doacoes, R.id.idPartida));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        Ambiente.esperar(() -> texto(doacoes, R.id.idPartida).equals("Sorteio 3"));
        assertEquals(4, periodo.getCount());
    }

    @Test
    public void abaixoDoMinimoMostraAMensagemENaoSegue() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        DoacoesFragment doacoes = abrirDoacoes(main);
        ((Spinner) doacoes.getView().findViewById(R.id.periodo)).setSelection(2);
        shadowOf(getMainLooper()).idle();
        doacoes.getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("A doação mínima é de R$ 2,00", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertTrue(tela(main) instanceof DoacoesFragment);

        doacoes.getView().findViewById(R.id.btnDoar4).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Total de cartelas: 4", texto(tela(main), R.id.qtdeInformada));
        assertEquals("Valor da doação: 2,00", texto(tela(main), R.id.vlrTotalInformado));
    }

    @Test
    public void vendaDeUmaCartelaImprimeReimprimeEVoltaAsDoacoes() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        abrirDoacoes(main).getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Sorteio 3", texto(tela(main), R.id.idPartida));
        Dialog modal = confirmar(main);
        JSONObject venda = ultimaVenda();
        assertEquals(2.0, venda.getDouble("doado"), 0);
        JSONObject cartela = venda.getJSONArray("cartelas").getJSONObject(0);
        String impresso = ImpressoraBluetooth.impresso();
        assertImprimiu(impresso, cartela);
        assertTrue(impresso.contains(cartela.getString("hash")));
        assertTrue(impresso.contains("\u001Dv0"));

        modal.findViewById(R.id.btnVoltar).performClick();
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog() != modal && ShadowDialog.getLatestDialog().isShowing());
        impresso = ImpressoraBluetooth.impresso();
        assertTrue(impresso.contains("REIMPRESSAO"));
        assertImprimiu(impresso, cartela);

        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(tela(main) instanceof DoacoesFragment);
    }

    @Test
    public void deDoisANoveCartelasImprimeCadaUmaComSeusNumeros() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        DoacoesFragment doacoes = abrirDoacoes(main);
        for (int i = 0; i < 4; i++) doacoes.getView().findViewById(R.id.menos).performClick();
        doacoes.getView().findViewById(R.id.qtdeCartelasSeletor).performClick();
        shadowOf(getMainLooper()).idle();
        confirmar(main);
        JSONArray cartelas = ultimaVenda().getJSONArray("cartelas");
        assertEquals(6, cartelas.length());
        String impresso = ImpressoraBluetooth.impresso();
        for (int i = 0; i < 6; i++) assertImprimiu(impresso, cartelas.getJSONObject(i));
    }

    @Test
    public void maisDeNoveImprimeAosParesOuSoOsNumerosDasCartelinhas() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        abrirDoacoes(main).getView().findViewById(R.id.qtdeCartelasSeletor).performClick();
        shadowOf(getMainLooper()).idle();
        confirmar(main).findViewById(R.id.btnConfirmarModal).performClick();
        JSONArray cartelas = ultimaVenda().getJSONArray("cartelas");
        String impresso = ImpressoraBluetooth.impresso();
        for (int i = 0; i < 10; i += 2) {
            JSONObject a = cartelas.getJSONObject(i), b = cartelas.getJSONObject(i + 1);
            assertTrue(impresso.contains(linha(a, 2) + "   " + linha(b, 2)));
        }

        main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE).edit().putBoolean("cartelaReduzida", true).apply();
        shadowOf(getMainLooper()).idle();
        abrirDoacoes(main).getView().findViewById(R.id.qtdeCartelasSeletor).performClick();
        shadowOf(getMainLooper()).idle();
        confirmar(main);
        cartelas = ultimaVenda().getJSONArray("cartelas");
        assertEquals(11, cartelas.getJSONObject(0).getInt("id_cartela"));
        impresso = ImpressoraBluetooth.impresso();
        assertTrue(impresso.contains("Cartelinha:\u001B\u0045\u0000" + cartelas.getJSONObject(8).getInt("id_cartela")));
        assertFalse(impresso.contains(linha(cartelas.getJSONObject(8), 1)));
    }

    @Test
    public void impressoraDe15ColunasImprimeNoLayoutAntigo() throws Exception {
        DoacoesFragment doacoes = abrirNoQ2();
        MainActivity main = (MainActivity) doacoes.getActivity();
        doacoes.getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        confirmar(main);
        JSONObject cartela = ultimaVenda().getJSONArray("cartelas").getJSONObject(0);
        String impresso = ImpressoraBluetooth.impresso();
        assertTrue(impresso.contains("Sorteio:3  | Cartela:" + cartela.getInt("id_cartela")));
        assertImprimiu(impresso, cartela);
    }

    @Test
    public void noCelularCompartilhaAsCartelasNoWhatsApp() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        MainActivity main = Ambiente.abrirApp("Celular");
        abrirDoacoes(main).getView().findViewById(R.id.btnDoar2).performClick();
        shadowOf(getMainLooper()).idle();
        confirmar(main);
        Intent escolha = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", envio.getPackage());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        JSONObject venda = ultimaVenda();
        for (int i = 0; i < 2; i++) assertImprimiu(texto, venda.getJSONArray("cartelas").getJSONObject(i));
        assertTrue(texto.endsWith(venda.getString("url_consulta")));
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void vendaRecusadaMostraAMensagemEReativaConfirmarEVoltar() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        abrirDoacoes(main).getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        ReflectionHelpers.setField(tela(main), "idSorteio", 2L);
        View confirmar = tela(main).getView().findViewById(R.id.btnConfirmarImpressaoCartela);
        confirmar.performClick();
        assertFalse(confirmar.isEnabled());
        Ambiente.esperar(confirmar::isEnabled);
        assertEquals("As doações do sorteio 2 estão encerradas", ShadowToast.getTextOfLatestToast());
        assertTrue(tela(main).getView().findViewById(R.id.btnVoltar).isEnabled());
    }

    @Test
    public void listaDeSorteiosAbreAsDoacoesNaPartidaTocada() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        Fragment lista = Ambiente.abrirItem(main, R.id.nav_sorteios);
        TableLayout tabela = lista.getView().findViewById(R.id.tabela);
        Ambiente.esperar(() -> tabela.getChildCount() == 3);
        View linha = tabela.getChildAt(1);
        assertTrue(((TextView) linha.findViewById(R.id.sorteioLista)).getText().toString().startsWith("Sorteio 4 - "));
        linha.performClick();
        shadowOf(getMainLooper()).idle();
        DoacoesFragment doacoes = (DoacoesFragment) tela(main);
        carregar(doacoes);
        assertEquals("Sorteio 4", texto(doacoes, R.id.idPartida));
        assertEquals("R$ 250,00", texto(doacoes, R.id.vlrCartela));
    }

    @Test
    public void aRecargaDe60sMantemAPartidaEscolhida() throws Exception {
        DoacoesFragment doacoes = abrirDoacoes(Ambiente.abrirApp("POS"));
        Spinner periodo = doacoes.getView().findViewById(R.id.periodo);
        periodo.setSelection(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Sorteio 5", texto(doacoes, R.id.idPartida));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        View carregando = doacoes.getView().findViewById(R.id.progressBar1);
        Ambiente.esperar(() -> carregando.getVisibility() == View.GONE);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, periodo.getSelectedItemPosition());
        assertEquals("Sorteio 5", texto(doacoes, R.id.idPartida));
        assertEquals("R$ 5.000,00", texto(doacoes, R.id.vlrCartela));
    }

    @Test
    public void onzeCartelasSaemTodasNaImpressaoNaReimpressaoENoWhatsApp() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        abrirDoacoes(main);
        Dialog modal = confirmar(venderOnze(main));
        JSONArray cartelas = ultimaVenda().getJSONArray("cartelas");
        assertEquals(11, cartelas.length());
        String impresso = ImpressoraBluetooth.impresso();
        for (int i = 0; i < 11; i++) assertImprimiu(impresso, cartelas.getJSONObject(i));

        modal.findViewById(R.id.btnVoltar).performClick();
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog() != modal && ShadowDialog.getLatestDialog().isShowing());
        impresso = ImpressoraBluetooth.impresso();
        assertTrue(impresso.contains("REIMPRESSAO"));
        for (int i = 0; i < 11; i++) assertImprimiu(impresso, cartelas.getJSONObject(i));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putBoolean("isPOS", false).putBoolean("isUSB", false).apply();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal).performClick();
        shadowOf(getMainLooper()).idle();
        carregar((DoacoesFragment) tela(main));
        confirmar(venderOnze(main));
        String texto = ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        cartelas = ultimaVenda().getJSONArray("cartelas");
        for (int i = 0; i < 11; i++) assertTrue(texto.matches("(?s).*:\\* " + cartelas.getJSONObject(i).getInt("id_cartela") + "\\s.*"));
    }

    @Test
    public void impressoraDe15ColunasImprimeAsOnzeCartelas() throws Exception {
        MainActivity main = (MainActivity) abrirNoQ2().getActivity();
        confirmar(venderOnze(main));
        JSONArray cartelas = ultimaVenda().getJSONArray("cartelas");
        String impresso = ImpressoraBluetooth.impresso();
        for (int i = 0; i < 11; i++) assertImprimiu(impresso, cartelas.getJSONObject(i));
    }

    @Test
    public void impressoraDesconectadaAvisaEDevolveBotoesEMenu() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        abrirDoacoes(main).getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        MainActivity.printerMain.disconnectPrinter();
        assertAvisouErroDeImpressao(main);
        assertFalse(main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE).getBoolean("isPrinting", true));
    }

    @Test
    public void impressoraDe15ColunasDesconectadaAvisaEDevolveBotoesEMenu() throws Exception {
        DoacoesFragment doacoes = abrirNoQ2();
        MainActivity main = (MainActivity) doacoes.getActivity();
        doacoes.getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        MainActivity.printerMain.disconnectPrinter();
        assertAvisouErroDeImpressao(main);
    }

    @Test
    public void semImpressoraPareadaAvisaEDevolveBotoesEMenu() throws Exception {
        MainActivity.printerMain = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        DoacoesFragment doacoes = abrirNoQ2();
        MainActivity main = (MainActivity) doacoes.getActivity();
        doacoes.getView().findViewById(R.id.btnDoar1).performClick();
        shadowOf(getMainLooper()).idle();
        assertAvisouErroDeImpressao(main);
    }

    @Test
    public void listaDeSorteiosRecarregadaDepoisDeSairNaoQuebra() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        // the first load of the Doações is in flight when the user opens the list of draws
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sorteios));
        main.getSupportFragmentManager().executePendingTransactions();
        Ambiente.esperarRespostas();
        Fragment lista = tela(main);
        TableLayout tabela = lista.getView().findViewById(R.id.tabela);
        Ambiente.esperar(() -> tabela.getChildCount() == 3);
        // the 90 s reload is in flight when the user taps a partida
        ReflectionHelpers.callInstanceMethod(lista, "getPeriodosRetrofit", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        tabela.getChildAt(1).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotEquals(lista, tela(main));
        Thread.sleep(500);
        DoacoesFragment doacoes = (DoacoesFragment) tela(main);
        carregar(doacoes);
        assertEquals("Sorteio 4", texto(doacoes, R.id.idPartida));
    }

    private static Fragment tela(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String texto(Fragment tela, int id) {
        return ((TextView) tela.getView().findViewById(id)).getText().toString();
    }

    /** Logs in on a POS with the 15-column printer (model Q2) and lets the first Doações load. */
    private static DoacoesFragment abrirNoQ2() throws InterruptedException {
        ShadowBuild.setModel("Q2");
        MainActivity main = Ambiente.abrirApp("POS");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        DoacoesFragment doacoes = (DoacoesFragment) tela(main);
        carregar(doacoes);
        return doacoes;
    }

    private static DoacoesFragment abrirDoacoes(MainActivity main) throws InterruptedException {
        DoacoesFragment doacoes = (DoacoesFragment) Ambiente.abrirItem(main, R.id.nav_doar);
        carregar(doacoes);
        return doacoes;
    }

    /** Lets the first load (200 ms after onResume) reach the stand-in and fill the combo. */
    private static void carregar(DoacoesFragment doacoes) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        View carregando = doacoes.getView().findViewById(R.id.progressBar1);
        Ambiente.esperar(() -> carregando.getVisibility() == View.GONE);
    }

    /** Taps Confirmar on ConfirmarDoacaoFragment and waits for the "impressão realizada?" dialog. */
    private static Dialog confirmar(MainActivity main) throws InterruptedException {
        Dialog antes = ShadowDialog.getLatestDialog();
        tela(main).getView().findViewById(R.id.btnConfirmarImpressaoCartela).performClick();
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog() != antes && ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the quantity selector to 11 (an odd count above nine) and opens ConfirmarDoacaoFragment with it. */
    private static MainActivity venderOnze(MainActivity main) {
        Button seletor = tela(main).getView().findViewById(R.id.qtdeCartelasSeletor);
        seletor.setText("11");
        seletor.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Total de cartelas: 11", texto(tela(main), R.id.qtdeInformada));
        return main;
    }

    /** Taps Confirmar on a sale whose receipt can't be printed: the print failure message, the buttons and the menu come back. */
    private static void assertAvisouErroDeImpressao(MainActivity main) throws InterruptedException {
        View confirmar = tela(main).getView().findViewById(R.id.btnConfirmarImpressaoCartela);
        confirmar.performClick();
        Ambiente.esperar(confirmar::isEnabled);
        assertEquals("Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", ShadowToast.getTextOfLatestToast());
        assertTrue(tela(main).getView().findViewById(R.id.btnVoltar).isEnabled());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    /** The last sale of the PDV as the stand-in keeps it (its /reimprimir reply). */
    private static JSONObject ultimaVenda() throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL("http://api.07.gamehost.example/reimprimir").openConnection();
        conexao.setDoOutput(true);
        conexao.getOutputStream().write("{\"token\":\"tk-pdv-101\"}".getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(conexao.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String linha(JSONObject cartela, int n) throws JSONException {
        return String.format("%02d|%02d|%02d|%02d|%02d", cartela.getInt("b" + n), cartela.getInt("i" + n),
                cartela.getInt("n" + n), cartela.getInt("g" + n), cartela.getInt("o" + n));
    }

    private static void assertImprimiu(String impresso, JSONObject cartela) throws JSONException {
        for (int n = 1; n <= 3; n++) assertTrue(linha(cartela, n), impresso.contains(linha(cartela, n)));
        assertTrue(impresso.contains(String.valueOf(cartela.getInt("id_cartela"))));
    }
}
