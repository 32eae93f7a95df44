/*
 * Robolectric tests of the Reimprimir menu item. Each test first creates a sale: bingo cards from
 * DoacoesFragment, a credit from nav_credito, raffle numbers, or cards sold by a direct HTTP call
 * to the server. It then opens Reimprimir, confirms, and checks that the printer output or
 * WhatsApp text matches the sale. Card expectations come from ServidorApi's private static vendas
 * list, whose last entry is the most recent sale. reimprimir keeps collecting printer output until
 * the REIMPRESSAO marker appears.
 */
package br.com.b2.b2gaming;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gamehost.ServidorApi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReimprimirTest {
    MainActivity main;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    private Fragment tela() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the first screen (DoacoesFragment) has loaded its partidas. */
    private Fragment esperarDoacoes() throws Exception {
        // Captures the fragment before waiting so the lambda keeps checking that same screen even
        // if content_frame changes.
        Fragment doacoes = tela();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        Ambiente.esperar(() -> doacoes.getView().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return doacoes;
    }

    /** Sells bingo cards on the first screen (DoacoesFragment) with an amount button; returns the cards the stand-in sold. */
    private List<JsonElement> venderCartelas(int botao) throws Exception {
        Fragment doacoes = esperarDoacoes();
        doacoes.getView().findViewById(botao).performClick();
        shadowOf(getMainLooper()).idle();
        // The amount button leads to a confirmation screen; btnConfirmarImpressaoCartela there
        // performs the sale and printing.
        tela().getView().findViewById(R.id.btnConfirmarImpressaoCartela).performClick();
        // The modal with btnConfirmarModal appears once printing is done, so the sale is complete
        // here.
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal) != null);
        // Discards the sale's printout and any started activities, so the later reprint checks see
        // only reprint output.
        ImpressoraBluetooth.impresso();
        shadowOf(main).clearNextStartedActivities();
        List<JsonObject> vendas = ReflectionHelpers.getStaticField(ServidorApi.class, "vendas");
        List<JsonElement> cartelas = new ArrayList<>();
        // Copies the cards from resposta.cartelas of the last recorded sale, the one just made.
        vendas.get(vendas.size() - 1).getAsJsonObject("resposta").getAsJsonArray("cartelas").forEach(cartelas::add);
        return cartelas;
    }

    /** Sells cards of partida 3 for this PDV straight at the stand-in (a count the app's buttons don't offer); returns them. */
    private List<JsonElement> venderNoServidor(int quantidade) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST with the JSON body below instead
        // of a GET.
        HttpURLConnection conexao = (HttpURLConnection) new URL("http://api.07.gamehost.example/vender-cartela").openConnection();
        conexao.setDoOutput(true);
        conexao.getOutputStream().write(("{\"token\":\"tk-pdv-101\",\"id_partida\":3,\"qtd_cartelas\":" + quantidade + "}").getBytes(StandardCharsets.UTF_8));
        // A 200 means the server recorded the sale, so the last vendas entry read below is this
        // one.
        assertEquals(200, conexao.getResponseCode());
        List<JsonObject> vendas = ReflectionHelpers.getStaticField(ServidorApi.class, "vendas");
        List<JsonElement> cartelas = new ArrayList<>();
        vendas.get(vendas.size() - 1).getAsJsonObject("resposta").getAsJsonArray("cartelas").forEach(cartelas::add);
        return cartelas;
    }

    /** Buys a credit of R$ 20 from the drawer; returns its PIN. */
    private String comprarCredito() throws Exception {
        Ambiente.abrirItem(main, R.id.nav_credito).getView().findViewById(R.id.btnDoar2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarRifa).performClick();
        Ambiente.esperar(() -> tela() instanceof CreditoTelaFragment);
        return ((TextView) tela().getView().findViewById(R.id.pin)).getText().toString();
    }

    /** Opens Reimprimir from the drawer, confirms, and returns what reached the printer once the reprint is there. */
    private String reimprimir() throws Exception {
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        StringBuilder impresso = new StringBuilder();
        // Appends each poll's output, so a reprint that arrives across several polls is kept whole
        // and returned in full.
        Ambiente.esperar(() -> {
            try {
                impresso.append(ImpressoraBluetooth.impresso());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return impresso.indexOf("REIMPRESSAO") >= 0;
        });
        return impresso.toString();
    }

    /**
     * True when the start drawer is unlocked, meaning the menu can be used again.
     */
    private boolean menuLiberado() {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    /**
     * Rebuilds row n of a card as printed: columns b, i, n, g, o read from keys such as "b1", each
     * padded to two digits and joined by '|', so 5, 17, 33, 48, 61 give "05|17|33|48|61".
     */
    private static String linha(JsonObject cartela, int n) {
        StringBuilder linha = new StringBuilder();
        for (String coluna : new String[]{"b", "i", "n", "g", "o"}) {
            linha.append(linha.length() > 0 ? "|" : "").append(String.format("%02d", cartela.get(coluna + n).getAsInt()));
        }
        return linha.toString();
    }

    private static void assertCartelas(String impresso, List<JsonElement> cartelas) {
        // Every card id and its rows 1 to 3 must appear; the row string doubles as the failure
        // message.
        for (JsonElement c : cartelas) {
            assertTrue(impresso.contains(c.getAsJsonObject().get("id_cartela").getAsString()));
            for (int n = 1; n <= 3; n++) assertTrue(linha(c.getAsJsonObject(), n), impresso.contains(linha(c.getAsJsonObject(), n)));
        }
    }

    @Test
    public void reimprimeAsCartelasDaUltimaVendaFeitaNoApp() throws Exception {
        main = Ambiente.abrirApp("POS");
        List<JsonElement> cartelas = venderCartelas(R.id.btnDoar2);
        // btnDoar2 sells two cards.
        assertEquals(2, cartelas.size());
        String impresso = reimprimir();
        assertCartelas(impresso, cartelas);
        // substring(4) drops the first four characters of the first card's hash; the rest must be
        // printed.
        assertTrue(impresso.contains(cartelas.get(0).getAsJsonObject().get("hash").getAsString().substring(4)));
    }

    @Test
    public void reimprimeOCreditoComPinECodigo() throws Exception {
        main = Ambiente.abrirApp("POS");
        String pin = comprarCredito();
        String codigo = ((TextView) tela().getView().findViewById(R.id.codigo)).getText().toString().trim();
        String impresso = reimprimir();
        assertTrue(impresso.contains("PIN: ") && impresso.contains(pin));
        assertTrue(impresso.contains("Codigo: ") && impresso.contains(codigo));
        assertTrue(impresso.contains("20,00"));
        // The assertion message names this byte sequence as the paper cut.
        assertTrue("corte", impresso.contains("\u001DV"));
    }

    @Test
    public void naImpressoraDe15ColunasReimprimeCartelaECreditoNoLayoutAntigo() throws Exception {
        ShadowBuild.setModel("Q2");
        main = Ambiente.abrirApp("POS");
        // Two seconds of looper time let startup finish before the cards are sold.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<JsonElement> cartelas = venderCartelas(R.id.btnDoar1);
        String impresso = reimprimir();
        // The 15-column layout puts the game and the card id on one header line.
        assertTrue(impresso.contains("Sorteio:3  | Cartela:" + cartelas.get(0).getAsJsonObject().get("id_cartela").getAsString()));
        assertCartelas(impresso, cartelas);
        assertEquals("Reimpressão realizada com sucesso", ((TextView) tela().getView().findViewById(R.id.reimprimir)).getText().toString());

        String pin = comprarCredito();
        // In the 15-column layout the PIN line is padded.
        assertTrue(reimprimir().contains("       PIN: " + pin));
    }

    @Test
    public void reimprimeOsNumerosDaRifa() throws Exception {
        main = Ambiente.abrirApp("POS");
        LinearLayout banners = Ambiente.abrirItem(main, R.id.nav_rifa).getView().findViewById(R.id.listaRifaId);
        // Waits for both raffle banners and the second one's image, since the banner is clicked
        // only after it has loaded.
        Ambiente.esperar(() -> banners.getChildCount() == 2 && ((ImageView) banners.getChildAt(1)).getDrawable() != null);
        banners.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        ((EditText) tela().getView().findViewById(R.id.qtdeNumerosEscolhidos)).setText("4");
        tela().getView().findViewById(R.id.btnEscolher).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog telefone = ShadowDialog.getLatestDialog();
        // The phone keys spell 11987654321, the number the reprint must show.
        for (int tecla : new int[]{R.id.btn1, R.id.btn1, R.id.btn9, R.id.btn8, R.id.btn7, R.id.btn6, R.id.btn5, R.id.btn4, R.id.btn3, R.id.btn2, R.id.btn1}) {
            telefone.findViewById(tecla).performClick();
        }
        telefone.findViewById(R.id.btnConfirmar).performClick();
        TextView numeros = tela().getView().findViewById(R.id.num1);
        Ambiente.esperar(() -> numeros.getVisibility() == View.VISIBLE);
        // The numbers are shown comma-separated, and the reprint is expected to join the first
        // three with " - ".
        String[] n = numeros.getText().toString().split(",");
        // Lets the sale's own printing finish and discards it, so the output read later comes from
        // the reprint.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        ImpressoraBluetooth.impresso();

        String impresso = reimprimir();
        assertTrue(impresso.contains(n[0] + " - " + n[1] + " - " + n[2]));
        assertTrue(impresso.contains(n[3]) && impresso.contains("Cesta de Natal"));
        assertTrue(impresso.contains("Quantidade: 4") && impresso.contains("Telefone: 11987654321"));
    }

    @Test
    public void noCelularReenviaAsCartelasPeloWhatsApp() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        main = Ambiente.abrirApp("Celular");
        List<JsonElement> cartelas = venderCartelas(R.id.btnDoar2);
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        Intent[] escolha = new Intent[1];
        Ambiente.esperar(() -> (escolha[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent envio = escolha[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", envio.getPackage());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        assertCartelas(texto, cartelas);
        assertTrue(texto.contains("*REIMPRESSAO*"));
        // The share path must not print anything.
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void semVendaParaReimprimirAvisaOErro() throws Exception {
        main = Ambiente.abrirApp("POS");
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        // With no previous sale the reprint ends in a toast starting "Ocorreu um erro" and prints
        // nothing.
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Ocorreu um erro"));
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void vendaImparAcimaDeNoveReimprimeTodasAsCartelas() throws Exception {
        main = Ambiente.abrirApp("POS");
        esperarDoacoes();
        // Eleven cards, an odd count above nine, which the app's buttons cannot sell.
        List<JsonElement> cartelas = venderNoServidor(11);
        assertCartelas(reimprimir(), cartelas);

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        // apply() updates the in-memory preferences at once, so the next reprint already takes the
        // shared path.
        main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE).edit().putBoolean("isPOS", false).putBoolean("isUSB", false).apply();
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        Intent[] escolha = new Intent[1];
        Ambiente.esperar(() -> (escolha[0] = shadowOf(main).getNextStartedActivity()) != null);
        String texto = escolha[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets '.' cross line breaks; requiring ":* " before each id and whitespace after it
        // keeps one id from matching inside a longer one.
        for (JsonElement c : cartelas) assertTrue(texto.matches("(?s).*:\\* " + c.getAsJsonObject().get("id_cartela").getAsString() + "\\s.*"));

        // the same login on a 15-column printer, as LoginActivity sends it for a GOLINK printer
        main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE).edit().putBoolean("isPOS", true).apply();
        // setup() runs the activity through create, start and resume with the extra set to 15
        // columns, on the same stored login.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(main.getIntent()).putExtra("IMPRESSORANUMCHAR", "15")).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        esperarDoacoes();
        assertCartelas(reimprimir(), cartelas);
    }

    @Test
    public void impressoraDesligadaNaReimpressaoAvisaELiberaOMenu() throws Exception {
        main = Ambiente.abrirApp("POS");
        venderCartelas(R.id.btnDoar2);
        // Disconnecting after the sale makes the reprint fail; the expected result is the toast
        // plus an unlocked menu.
        MainActivity.printerMain.disconnectPrinter();
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        Ambiente.esperar(() -> "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menuLiberado());
    }

    @Test
    public void falhaDeRedeDepoisDeSairDaTelaNaoDerrubaOApp() throws Exception {
        main = Ambiente.abrirApp("POS");
        esperarDoacoes();
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        // Same closed-proxy-port setup as in PixTest, so the reprint request fails.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        NavigationView navegacao = main.findViewById(R.id.nav_view);
        // Leaves for the password screen while the failing request is still running.
        main.onNavigationItemSelected(navegacao.getMenu().findItem(R.id.nav_senha));
        main.getSupportFragmentManager().executePendingTransactions();
        // The sleep gives the failing request time to finish, and idle delivers its callback; the
        // app must stay on SenhaFragment.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(tela() instanceof SenhaFragment);
    }
}
