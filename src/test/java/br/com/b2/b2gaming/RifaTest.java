/*
 * Robolectric tests that drive the raffle flow end to end: abrirRifa opens a raffle from the
 * drawer's banner list, comprar types a quantity and a phone number and confirms, numerosSorteados
 * waits for the drawn numbers, and imprimir lets the delayed print run and returns what reached
 * the printer. abrirRifa stores the activity in main, and comprar reads the current fragment
 * through it, so abrirRifa must run first. The tests check the ticket layout for several device
 * models, sharing by WhatsApp on a phone, the server's refusal message, and leaving a screen
 * before its response arrives.
 */
package br.com.b2.b2gaming;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RifaTest {
    /**
     * Set by abrirRifa or directly by a test, and read by comprar and the assertions to find the
     * fragment in content_frame.
     */
    MainActivity main;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    /** From the drawer to the raffle's screen: the list of banners, then a tap on the banner of the raffle. */
    private RifaTelaFragment abrirRifa(String dispositivo, int indice) throws Exception {
        main = Ambiente.abrirApp(dispositivo);
        Fragment lista = Ambiente.abrirItem(main, R.id.nav_rifa);
        LinearLayout banners = lista.getView().findViewById(R.id.listaRifaId);
        // Both banners must exist and the chosen one must have its image before the tap, because a
        // tap before that could miss the raffle.
        Ambiente.esperar(() -> banners.getChildCount() == 2);
        Ambiente.esperar(() -> ((ImageView) banners.getChildAt(indice)).getDrawable() != null);
        banners.getChildAt(indice).performClick();
        // Runs the queued fragment transaction so the raffle screen is in content_frame before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (RifaTelaFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Asks for the quantity, types the buyer's phone in the keypad modal and confirms; returns the confirmation screen. */
    private RifaTelaConfirmacaoFragment comprar(RifaTelaFragment tela, String quantidade) {
        ((EditText) tela.getView().findViewById(R.id.qtdeNumerosEscolhidos)).setText(quantidade);
        tela.getView().findViewById(R.id.btnEscolher).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog modal = ShadowDialog.getLatestDialog();
        // Each entry is one keypad tap, so the digits come out as 11987654321, the phone number
        // the first test later finds on the ticket.
        int[] teclas = {R.id.btn1, R.id.btn1, R.id.btn9, R.id.btn8, R.id.btn7, R.id.btn6, R.id.btn5, R.id.btn4, R.id.btn3, R.id.btn2, R.id.btn1};
        for (int tecla : teclas) modal.findViewById(tecla).performClick();
        modal.findViewById(R.id.btnConfirmar).performClick();
        return (RifaTelaConfirmacaoFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The numbers the stand-in drew, once the confirmation screen shows them. */
    private List<String> numerosSorteados(RifaTelaConfirmacaoFragment confirmacao) throws Exception {
        TextView numeros = confirmacao.getView().findViewById(R.id.num1);
        Ambiente.esperar(() -> numeros.getVisibility() == View.VISIBLE);
        // The screen shows the numbers comma separated, so four bought numbers give a list of four
        // strings.
        return Arrays.asList(numeros.getText().toString().split(","));
    }

    private String imprimir() throws Exception {
        // Advances the main looper's clock by two seconds so tasks posted with a delay within that
        // window, such as the print, run before the printer's output is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ImpressoraBluetooth.impresso();
    }

    @Test
    public void rifaCompradaMostraImprimeEReimprimeOsNumerosSorteados() throws Exception {
        RifaTelaFragment tela = abrirRifa("POS", 0);
        View v = tela.getView();
        assertEquals("Moto 0 km", ((TextView) v.findViewById(R.id.descricao)).getText().toString());
        // Raffle 0 on a POS device is shown with its description, draw time, price per number and
        // total of numbers.
        assertEquals("20/12/2030 19:00", ((TextView) v.findViewById(R.id.extracaoData)).getText().toString());
        assertEquals("5,00", ((TextView) v.findViewById(R.id.valorRifa)).getText().toString());
        assertEquals("10000 números", ((TextView) v.findViewById(R.id.qtdeNumerosRifa)).getText().toString());
        Ambiente.esperar(() -> ((ImageView) v.findViewById(R.id.bannerRifa)).getDrawable() != null);

        RifaTelaConfirmacaoFragment confirmacao = comprar(tela, "4");
        List<String> numeros = numerosSorteados(confirmacao);
        assertEquals(4, new HashSet<>(numeros).size());
        assertEquals("4 número(s)", ((TextView) confirmacao.getView().findViewById(R.id.qtdeNumeros)).getText().toString());
        // Four numbers at 5,00 each give the R$ 20,00 total.
        assertEquals("R$ 20,00", ((TextView) confirmacao.getView().findViewById(R.id.valorNumeros)).getText().toString());

        String ticket = imprimir();
        // The first three numbers share one line joined by " - ", while the fourth is only checked
        // to appear somewhere, so it may fall on the next line.
        assertTrue(ticket.contains(numeros.get(0) + " - " + numeros.get(1) + " - " + numeros.get(2)));
        assertTrue(ticket.contains(numeros.get(3)));
        assertTrue(ticket.contains("Telefone: 11987654321"));
        assertTrue(ticket.contains("----------------------------"));
        assertTrue("QR da consulta", ticket.contains("\u001Dv0"));

        // After printing, the latest dialog offers btnVoltar, which produces a second print marked
        // REIMPRESSAO holding the same numbers.
        Dialog impressaoRealizada = ShadowDialog.getLatestDialog();
        impressaoRealizada.findViewById(R.id.btnVoltar).performClick();
        String reimpresso = ImpressoraBluetooth.impresso();
        assertTrue(reimpresso.contains("REIMPRESSAO") && reimpresso.contains(numeros.get(3)));

        // Confirming the final modal must bring back the raffle screen for another sale.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RifaTelaFragment);
    }

    @Test
    public void noGpos700OBilheteSaiComAsteriscosESemQr() throws Exception {
        // On this model the ticket uses a line of asterisks in place of dashes and leaves out the
        // control sequence the first test checks for.
        ShadowBuild.setModel("GPOS700");
        List<String> numeros = numerosSorteados(comprar(abrirRifa("POS", 0), "2"));
        String ticket = imprimir();
        assertTrue(ticket.contains("***************************") && ticket.contains(numeros.get(0) + " - " + numeros.get(1)));
        assertFalse(ticket.contains("----------------------------"));
        assertFalse(ticket.contains("\u001Dv0"));
    }

    @Test
    public void noSmartG800OBilheteSaiNaPaginaDeCodigoLatin2() throws Exception {
        ShadowBuild.setModel("Smart G800");
        List<String> numeros = numerosSorteados(comprar(abrirRifa("POS", 0), "2"));
        String ticket = imprimir();
        assertTrue(ticket.contains("\u001Bt\u0012") && ticket.contains(numeros.get(0) + " - " + numeros.get(1)));
    }

    @Test
    public void naImpressoraDe15ColunasOsNumerosSaemRecuados() throws Exception {
        // On this model the numbers line is indented by four spaces and the dashed line by two.
        ShadowBuild.setModel("Q2");
        RifaTelaFragment tela = abrirRifa("POS", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> numeros = numerosSorteados(comprar(tela, "2"));
        String ticket = imprimir();
        assertTrue(ticket.contains("    " + numeros.get(0) + " - " + numeros.get(1)));
        assertTrue(ticket.contains("  ----------------------------"));
    }

    @Test
    public void noCelularOBilheteVaiPeloWhatsApp() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering the package lets the app find WhatsApp, so on the phone device the ticket is
        // shared through a chooser instead of printed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        List<String> numeros = numerosSorteados(comprar(abrirRifa("Celular", 1), "3"));
        imprimir();
        Intent escolha = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", envio.getPackage());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text joins the numbers with "-" and wraps them in asterisks; nothing reaches
        // the printer.
        assertTrue(texto.contains("*" + String.join("-", numeros) + "*"));
        assertTrue(texto.contains("Cesta de Natal") && texto.contains("*Quantidade:* 3"));
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void semNumerosLivresMostraAMensagemDoServidor() throws Exception {
        // Raffle 1 has 12 numbers left, so asking for 13 is refused: the server's message is
        // toasted, no numbers appear and nothing is printed.
        RifaTelaConfirmacaoFragment confirmacao = comprar(abrirRifa("POS", 1), "13");
        Ambiente.esperar(() -> "Restam apenas 12 números nesta rifa".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirmacao.getView().findViewById(R.id.num1).getVisibility() == View.VISIBLE);
        assertEquals("", imprimir());
    }

    @Test
    public void respostaQueChegaDepoisDeSairDaTelaNaoDerrubaOApp() throws Exception {
        main = Ambiente.abrirApp("POS");
        NavigationView navegacao = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navegacao.getMenu().findItem(R.id.nav_rifa));
        // Commits the raffle list at once, so its requests are pending when the test switches to
        // the consultation screen.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onNavigationItemSelected(navegacao.getMenu().findItem(R.id.nav_consulta));
        main.getSupportFragmentManager().executePendingTransactions();
        // The raffle responses then arrive after their screen is gone, and the app must still show
        // the consultation screen.
        Ambiente.esperarRespostas();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConsultarFragment);
    }
}
