/*
 * Robolectric tests that drive the PIX purchase from typing a phone number to printing or sharing
 * the QR receipt. The helpers run in a fixed order. consultar opens PixFragment and requests the
 * balance, which lands on PixValoresFragment. abrirCompra waits for Comprar and opens the value
 * screen. comprar taps a value and confirms its dialog, which leads to PixTelaFragment. Each
 * helper acts on whatever fragment is in content_frame at that moment, so calling one out of order
 * fails on a missing view. Printed output is read back through ImpressoraBluetooth.impresso.
 */
package br.com.b2.b2gaming;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PixTest {
    /**
     * Set only by consultar; tela() dereferences it, so any test must call consultar before using
     * the other helpers.
     */
    MainActivity main;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    private Fragment tela() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Opens PixFragment as the drawer would, with MainActivity's bundle, types the phone and asks its balance. */
    private void consultar(String dispositivo, String telefone) throws Exception {
        main = Ambiente.abrirApp(dispositivo);
        PixFragment pix = new PixFragment();
        // The Bundle copy constructor gives the fragment its own mapping, so anything the fragment
        // puts in its arguments does not change the activity's bundle field.
        pix.setArguments(new Bundle((Bundle) ReflectionHelpers.getField(main, "bundle")));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pix).commit();
        // Runs the queued commit so the fragment's view exists; without it getView() below is
        // still null.
        shadowOf(Looper.getMainLooper()).idle();
        int[] botoes = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        // Maps each character to its key by offset from '0', so "119" taps btn1, btn1, btn9; a
        // non-digit character would index outside the ten buttons and throw.
        for (char c : telefone.toCharArray()) pix.getView().findViewById(botoes[c - '0']).performClick();
        pix.getView().findViewById(R.id.btnConsultarPix).performClick();
        // Runs the navigation the query click posted, so the assertion sees the screen it switched
        // to.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela() instanceof PixValoresFragment);
    }

    /** From the balance, once it is shown: Comprar. */
    private View abrirCompra() throws Exception {
        // Comprar stays disabled until the balance response arrives
        // (telefoneSemCarteiraNaoLiberaACompra relies on that), so clicking earlier would do
        // nothing.
        Ambiente.esperar(() -> tela().getView().findViewById(R.id.btnComprar).isEnabled());
        tela().getView().findViewById(R.id.btnComprar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tela().getView();
    }

    /** A value button and its dialog's confirmation; returns PixTelaFragment. */
    private Fragment comprar(int botao) throws Exception {
        tela().getView().findViewById(botao).performClick();
        // The latest dialog is the one the value button just opened; its btnConfirmarRifa starts
        // the purchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarRifa).performClick();
        Ambiente.esperar(() -> tela() instanceof PixTelaFragment);
        return tela();
    }

    @Test
    public void pixGeraOQrDoValorEImprime() throws Exception {
        consultar("POS", "11987654321");
        Ambiente.esperar(() -> tela().getView().findViewById(R.id.btnComprar).isEnabled());
        assertEquals("35,50", texto(tela().getView(), R.id.saldoDoado));
        abrirCompra();
        Fragment pix = comprar(R.id.btnDoar1);
        assertEquals("10,00", texto(pix.getView(), R.id.valor_doado));
        assertTrue(((ImageView) pix.getView().findViewById(R.id.qrcodeTela)).getDrawable() instanceof BitmapDrawable);

        // Printing must include the amount, the place name and the byte sequence the assertion
        // message ties to the PIX QR, and then open a modal with btnConfirmarModal.
        pix.getView().findViewById(R.id.btnImprimirRifa).performClick();
        String recibo = ImpressoraBluetooth.impresso();
        assertTrue(recibo.contains("10,00") && recibo.contains("Bar do Zé"));
        assertTrue("QR do PIX", recibo.contains("\u001Dv0"));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal) != null);
    }

    @Test
    public void valorDoSeletorVaiDe60A100() throws Exception {
        consultar("POS", "11987654321");
        View v = abrirCompra();
        // One tap on menos must land on the $60 floor; six taps on mais must reach $100 and
        // disable mais, so the selector cannot go past its top.
        v.findViewById(R.id.menos).performClick();
        assertEquals("$60", texto(v, R.id.qtdeCartelasSeletor));
        for (int i = 0; i < 6; i++) v.findViewById(R.id.mais).performClick();
        assertEquals("$100", texto(v, R.id.qtdeCartelasSeletor));
        assertFalse(v.findViewById(R.id.mais).isEnabled());

        // Tapping the selector's label buys the value it shows, here the $100 it was set to.
        Fragment pix = comprar(R.id.qtdeCartelasSeletor);
        assertEquals("100,00", texto(pix.getView(), R.id.valor_doado));
    }

    @Test
    public void telefoneSemCarteiraNaoLiberaACompra() throws Exception {
        // This number has no wallet, so Comprar never becomes enabled and there is nothing to wait
        // on; a fixed sleep plus idle lets the response arrive and be handled before asserting.
        consultar("POS", "11900000000");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tela().getView().findViewById(R.id.btnComprar).isEnabled());
        assertEquals("", texto(tela().getView(), R.id.saldoDoado).trim());
    }

    @Test
    public void noCelularOPixVaiPeloWhatsApp() throws Exception {
        // Registering a package named com.whatsapp, with a "Celular" device, makes the receipt go
        // out as a share instead of to the printer.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        consultar("Celular", "21988887777");
        abrirCompra();
        Fragment pix = comprar(R.id.btnDoar5);
        pix.getView().findViewById(R.id.btnImprimirRifa).performClick();
        // The started activity wraps the real send intent in EXTRA_INTENT, which holds the target
        // package and the text.
        Intent envio = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", envio.getPackage());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto.contains("*Valor.:* 50,00") && texto.contains("Bar do Zé  #"));
        // Sharing must leave the printer untouched.
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void impressoraDesconectadaAvisaELiberaAImpressao() throws Exception {
        consultar("POS", "11987654321");
        abrirCompra();
        Fragment pix = comprar(R.id.btnDoar1);
        // Disconnecting after the purchase but before the click makes the print fail; the expected
        // result is the toast plus the print button left enabled for a retry.
        MainActivity.printerMain.disconnectPrinter();
        View imprimir = pix.getView().findViewById(R.id.btnImprimirRifa);
        imprimir.performClick();
        assertEquals("Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir",
                ShadowToast.getTextOfLatestToast());
        assertTrue(imprimir.isEnabled());
    }

    @Test
    public void saldoQueChegaDepoisDeSairDaTelaNaoDerrubaOApp() throws Exception {
        consultar("POS", "11987654321");
        // Leaves the values screen while its balance request may still be running; once the
        // responses arrive the app must still show PixFragment instead of failing on a detached
        // view.
        main.getSupportFragmentManager().popBackStackImmediate();
        Ambiente.esperarRespostas();
        assertTrue(tela() instanceof PixFragment);

        // Binds a free port (0 asks the OS for one) and closes it at the end of the block, then
        // sets that port as the HTTP proxy port, so requests made after this through that proxy
        // cannot connect.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        tela().getView().findViewById(R.id.btnConsultarPix).performClick();
        // Commits the navigation the click queued, so the pop below leaves the values screen while
        // its request is failing.
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().popBackStackImmediate();
        Ambiente.esperarRespostas();
        assertTrue(tela() instanceof PixFragment);
    }
}
