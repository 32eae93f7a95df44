/*
 * Robolectric tests of buying credit from the drawer item nav_credito. comprar taps an amount,
 * confirms it, and waits for CreditoTelaFragment. The tests then check the PIN, code and QR on
 * screen and what ImpressoraBluetooth.impresso returns after imprimir. ShadowBuild.setModel and
 * the "POS" or "Celular" choice pick among the receipt variants: full, without image, without cut,
 * the 15-column layout, or WhatsApp instead of the printer.
 */
package br.com.b2.b2gaming;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import gamehost.ServidorApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreditoTest {
    /**
     * Set by comprar or by the test itself, so the assertions can reach the fragment manager and
     * the started activities.
     */
    MainActivity main;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    /** From the drawer: an amount button, then "confirmar" in its dialog; returns the screen then shown. */
    private Fragment comprar(String dispositivo, int botao) throws Exception {
        main = Ambiente.abrirApp(dispositivo);
        Fragment credito = Ambiente.abrirItem(main, R.id.nav_credito);
        // Lets two seconds of main-looper time pass before the tap, so anything the credit screen
        // posts with a delay has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        credito.getView().findViewById(botao).performClick();
        // The amount button opens a dialog, and its btnConfirmarRifa sends the purchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarRifa).performClick();
        // Waits until the reply has replaced the screen with CreditoTelaFragment.
        Ambiente.esperar(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CreditoTelaFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Taps "imprimir" on the credit's screen and returns what reached the printer. */
    private static String imprimir(Fragment tela) throws Exception {
        // An empty string from impresso after the tap means nothing reached the printer.
        tela.getView().findViewById(R.id.btnImprimirRifa).performClick();
        return ImpressoraBluetooth.impresso();
    }

    @Test
    public void creditoCompradoMostraPinECodigoImprimeEReimprime() throws Exception {
        // btnDoar2 buys 20,00. The PIN must be eight digits and the code three digits after a
        // space, and the same values must appear on the receipt.
        Fragment tela = comprar("POS", R.id.btnDoar2);
        View v = tela.getView();
        String pin = texto(v, R.id.pin);
        assertTrue(pin.matches("\\d{8}"));
        assertEquals("20,00", texto(v, R.id.valor_doado));
        assertEquals(" Bar do Zé", texto(v, R.id.local));
        assertTrue(texto(v, R.id.codigo).matches(" \\d{3}"));
        assertTrue(((ImageView) v.findViewById(R.id.qrcodeTela)).getDrawable() instanceof BitmapDrawable);

        String recibo = imprimir(tela);
        assertTrue(recibo.contains("PIN: ") && recibo.contains(pin));
        // The code on screen starts with a space, so it is trimmed before searching the receipt.
        assertTrue(recibo.contains(texto(v, R.id.codigo).trim()));
        assertTrue("QR da consulta", recibo.contains("\u001Dv0"));
        assertTrue("corte", recibo.contains("\u001DV"));

        // After printing, a dialog offers btnVoltar, which reprints with the REIMPRESSAO mark, and
        // then btnConfirmarModal, which goes back to CreditoFragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnVoltar).performClick();
        String reimpresso = ImpressoraBluetooth.impresso();
        assertTrue(reimpresso.contains("REIMPRESSAO") && reimpresso.contains(pin));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal).performClick();
        // The fragment swap is posted, so the looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CreditoFragment);
    }

    @Test
    public void noGpos700OReciboSaiSemImagem() throws Exception {
        // Robolectric resets ShadowBuild between tests, so this model applies only here. On
        // GPOS700 the receipt holds the PIN and the 10,00 from btnDoar1 but no raster image.
        ShadowBuild.setModel("GPOS700");
        Fragment tela = comprar("POS", R.id.btnDoar1);
        String recibo = imprimir(tela);
        assertTrue(recibo.contains(texto(tela.getView(), R.id.pin)) && recibo.contains("10,00"));
        assertFalse(recibo.contains("\u001Dv0"));
    }

    @Test
    public void noV2OReciboTemOQrESemCorte() throws Exception {
        // On V2 the QR image is sent, but no cut command.
        ShadowBuild.setModel("V2");
        Fragment tela = comprar("POS", R.id.btnDoar3);
        String recibo = imprimir(tela);
        assertTrue(recibo.contains(texto(tela.getView(), R.id.pin)) && recibo.contains("\u001Dv0"));
        assertFalse(recibo.contains("\u001DV"));
    }

    @Test
    public void naImpressoraDe15ColunasOReciboUsaOLayoutAntigo() throws Exception {
        // Q2 uses the 15-column layout, which pads with leading spaces, as in "       PIN: " and "
        // 60,00". Here the button qtdeCartelasSeletor buys 60,00.
        ShadowBuild.setModel("Q2");
        Fragment tela = comprar("POS", R.id.qtdeCartelasSeletor);
        String recibo = imprimir(tela);
        assertTrue(recibo.contains("       PIN: " + texto(tela.getView(), R.id.pin)));
        assertTrue(recibo.contains("     60,00"));
    }

    @Test
    public void noCelularOReciboVaiPeloWhatsApp() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installs a package named com.whatsapp in Robolectric's package manager, so the app finds
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        Fragment tela = comprar("Celular", R.id.btnDoar5);
        imprimir(tela);
        // The started Intent carries the WhatsApp Intent in EXTRA_INTENT. That Intent's text uses
        // WhatsApp bold markers, as in "*Valor.:* 50,00" for btnDoar5.
        Intent envio = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", envio.getPackage());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto.contains("*PIN.:* " + texto(tela.getView(), R.id.pin)));
        assertTrue(texto.contains("*Valor.:* 50,00"));
        // The closing dialog with btnConfirmarModal still appears after sharing, and nothing
        // reaches the printer.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal));
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void vendaRecusadaMostraAMensagemDoServidor() throws Exception {
        main = Ambiente.abrirApp("POS");
        // Reads ServidorApi's private static dados by reflection. The change lasts until preparar
        // starts the API afresh for the next test.
        JsonObject dados = ReflectionHelpers.getStaticField(ServidorApi.class, "dados");
        for (JsonElement u : dados.getAsJsonArray("usuarios")) {
            // config.credito is set to the string "false", not to a boolean. With it, every user's
            // purchase is refused, the server's message appears as a toast, and the screen stays
            // on CreditoFragment.
            u.getAsJsonObject().getAsJsonObject("config").addProperty("credito", "false");
        }
        Fragment credito = Ambiente.abrirItem(main, R.id.nav_credito);
        credito.getView().findViewById(R.id.btnDoar4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarRifa).performClick();
        Ambiente.esperar(() -> "Venda de créditos não habilitada para este PDV".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CreditoFragment);
    }

    @Test
    public void respostaQueChegaDepoisDeSairDaTelaNaoDerrubaOApp() throws Exception {
        // Confirms a 20,00 purchase and then switches to the lookup item before the reply arrives.
        // The late reply must neither crash the app nor replace ConsultarFragment.
        main = Ambiente.abrirApp("POS");
        Fragment credito = Ambiente.abrirItem(main, R.id.nav_credito);
        credito.getView().findViewById(R.id.btnDoar2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarRifa).performClick();
        NavigationView navegacao = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navegacao.getMenu().findItem(R.id.nav_consulta));
        // Runs the fragment swap now, so the lookup screen is in place before the reply is
        // handled.
        main.getSupportFragmentManager().executePendingTransactions();
        Ambiente.esperarRespostas();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConsultarFragment);
    }

    @Test
    public void impressoraDesconectadaAvisaEDeixaReimprimir() throws Exception {
        Fragment tela = comprar("POS", R.id.btnDoar1);
        // printerMain is a static field of MainActivity, shared by every screen that prints. Once
        // it is disconnected the receipt comes out empty, a toast asks the user to check Bluetooth
        // and reprint, and the print button stays enabled for another try.
        MainActivity.printerMain.disconnectPrinter();
        assertEquals("", imprimir(tela));
        assertEquals("Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir",
                ShadowToast.getTextOfLatestToast());
        assertTrue(tela.getView().findViewById(R.id.btnImprimirRifa).isEnabled());
    }
}
