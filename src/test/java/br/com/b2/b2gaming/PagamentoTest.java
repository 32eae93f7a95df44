/*
 * Robolectric tests of prize payment. A R$20 credit is sold from the drawer. Its PIN and
 * validation code then reach the payment screens either through a QR read, simulated on a separate
 * thread, or through the on-screen keypad. PagamentoConfirmarFragment shows the balances, a first
 * confirm shows the PIN and prize, and a second confirm pays. Afterwards the prize stored on the
 * last sale in ServidorApi's vendas list is checked. Other tests cover unknown and already-paid
 * credits, an empty code, QR codes missing fields, keypad focus, the confirm button during
 * payment, responses arriving after the screen was left, and camera release.
 */
package br.com.b2.b2gaming;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import gamehost.ServidorApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagamentoTest {
    MainActivity main;
    /**
     * venderCredito fills these, and later steps read them; qrDoBilhete is the url_consulta
     * returned for the latest sale.
     */
    String pin, codigo, qrDoBilhete;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
        main = Ambiente.abrirApp("POS");
    }

    /** Sells a R$20 credit from the drawer and keeps its PIN and validation code. */
    private void venderCredito() throws Exception {
        Fragment credito = Ambiente.abrirItem(main, R.id.nav_credito);
        // Advancing two seconds lets the credit screen's delayed work run before Doar is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        credito.getView().findViewById(R.id.btnDoar2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarRifa).performClick();
        // The sale replaces the content with CreditoTelaFragment, which shows the PIN and the
        // code.
        Ambiente.esperar(() -> tela() instanceof CreditoTelaFragment);
        pin = texto(tela().getView(), R.id.pin);
        // teclar turns each character into a button index, so any space in the shown code would
        // index outside the button array.
        codigo = texto(tela().getView(), R.id.codigo).trim();
        List<JsonObject> vendas = ReflectionHelpers.getStaticField(ServidorApi.class, "vendas");
        // vendas is a static list in ServidorApi. Its last entry is this sale, and its resposta
        // object holds url_consulta.
        qrDoBilhete = vendas.get(vendas.size() - 1).getAsJsonObject("resposta").get("url_consulta").getAsString();
    }

    private Fragment tela() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The camera reads a ticket code: the scanner calls back on its own thread. */
    private void ler(String texto) throws Exception {
        CodeScanner scanner = ReflectionHelpers.getField(tela(), "codeScanner");
        // The decode callback is invoked from a new thread and joined before returning. This
        // exercises the fragment's handoff from the scanner thread to the UI.
        Thread camera = new Thread(() -> scanner.getDecodeCallback().onDecoded(new Result(texto, null, null, BarcodeFormat.QR_CODE)));
        camera.start();
        camera.join();
    }

    /** Taps the keypad of PagamentoDigitarFragment: the PIN, a touch on the code field, then the code. */
    private void digitar(Fragment digitar, String pin, String codigo) {
        View v = digitar.getView();
        teclar(v, pin);
        // Touching validacao moves keypad input from the PIN field to the code field.
        tocar(v, R.id.validacao);
        teclar(v, codigo);
        v.findViewById(R.id.btnConfirmar).performClick();
    }

    private static void tocar(View v, int campo) {
        long agora = SystemClock.uptimeMillis();
        v.findViewById(campo).dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Points the app at a closed port, so its next requests fail; returns the stand-in's port. */
    private static String derrubarServidor() throws Exception {
        // Returns the previous port so that the caller can restore it once the failure has been
        // exercised.
        String porta = System.getProperty("http.proxyPort");
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        return porta;
    }

    private static void teclar(View v, String digitos) {
        int[] botoes = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        // c - '0' maps the characters '0' to '9' onto indices 0-9, so '7' presses btn7. Any other
        // character falls outside the array.
        for (char c : digitos.toCharArray()) v.findViewById(botoes[c - '0']).performClick();
    }

    /** From the balances shown: confirm, then pay; returns the toast. */
    private String pagar() throws Exception {
        // The first confirm opens the screen showing the PIN and the 50,00 prize; the second one
        // sends the payment.
        tela().getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pin número: " + pin, texto(tela().getView(), R.id.pinPagamento));
        assertEquals("50,00", texto(tela().getView(), R.id.valorPinPagamento));
        // Resetting makes the wait end only on the payment's own toast.
        ShadowToast.reset();
        tela().getView().findViewById(R.id.btnConfirmar).performClick();
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static double premioDaVenda() {
        List<JsonObject> vendas = ReflectionHelpers.getStaticField(ServidorApi.class, "vendas");
        // The tests expect 50.0 here after one or more payment attempts on the same credit.
        return vendas.get(vendas.size() - 1).get("premio").getAsDouble();
    }

    @Test
    public void premioPagoPeloQrCode() throws Exception {
        venderCredito();
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        ler(qrDoBilhete);
        Ambiente.esperar(() -> tela() instanceof PagamentoConfirmarFragment);
        View v = tela().getView();
        assertEquals("CONSULTA " + pin, texto(v, R.id.tituloPagamento));
        // valorDoado and saldoDoado show the 20,00 credit sold, and saldoPremio shows the 50,00 to
        // be paid.
        assertEquals("20,00", texto(v, R.id.valorDoado));
        assertEquals("20,00", texto(v, R.id.saldoDoado));
        assertEquals("50,00", texto(v, R.id.saldoPremio));

        assertEquals("Pagamento realizado com sucesso", pagar());
        assertTrue(tela() instanceof PagamentoFragment);
        assertEquals(50.0, premioDaVenda(), 0);
    }

    @Test
    public void premioPagoDigitandoPinECodigo() throws Exception {
        venderCredito();
        Ambiente.abrirItem(main, R.id.nav_pagamento).getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        digitar(tela(), pin, codigo);
        Ambiente.esperar(() -> tela() instanceof PagamentoConfirmarFragment);
        assertEquals("CONSULTA " + pin, texto(tela().getView(), R.id.tituloPagamento));
        assertEquals("50,00", texto(tela().getView(), R.id.saldoPremio));

        assertEquals("Pagamento realizado com sucesso", pagar());
        assertEquals(50.0, premioDaVenda(), 0);
    }

    @Test
    public void campoVazioNaoConsulta() throws Exception {
        Ambiente.abrirItem(main, R.id.nav_pagamento).getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        // With an empty code, Confirmar must do nothing. The 300 ms sleep gives any background
        // request time to answer, after which the screen, the PIN text and the missing toast must
        // all be unchanged.
        digitar(tela(), "12345678", "");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela() instanceof PagamentoDigitarFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("12345678", ((EditText) tela().getView().findViewById(R.id.pincode)).getText().toString());
    }

    @Test
    public void creditoDesconhecidoMostraAMensagemEApagaOsCampos() throws Exception {
        Ambiente.abrirItem(main, R.id.nav_pagamento).getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown PIN and code pair raises a toast and clears both fields, leaving the keypad
        // screen in place.
        digitar(tela(), "12345678", "999999");
        Ambiente.esperar(() -> "Crédito não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tela() instanceof PagamentoDigitarFragment);
        assertEquals("", ((EditText) tela().getView().findViewById(R.id.pincode)).getText().toString());
        assertEquals("", ((EditText) tela().getView().findViewById(R.id.validacao)).getText().toString());
    }

    @Test
    public void premioJaPagoNaoEPagoDeNovo() throws Exception {
        venderCredito();
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        ler(qrDoBilhete);
        Ambiente.esperar(() -> tela() instanceof PagamentoConfirmarFragment);
        assertEquals("Pagamento realizado com sucesso", pagar());

        ShadowToast.reset();
        // Reading the same QR code again is refused by a toast, and the screen stays on
        // PagamentoFragment.
        ler(qrDoBilhete);
        Ambiente.esperar(() -> "O prêmio deste crédito já foi pago".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tela() instanceof PagamentoFragment);

        ShadowToast.reset();
        // Popping the back stack returns to the last confirmation screen of the first payment,
        // where confirming again is refused as well.
        main.getSupportFragmentManager().popBackStackImmediate();
        tela().getView().findViewById(R.id.btnConfirmar).performClick();
        Ambiente.esperar(() -> "O prêmio deste crédito já foi pago".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tela() instanceof PagamentoConfirmarConfirmacaoFragment);
        assertEquals(50.0, premioDaVenda(), 0);
    }

    @Test
    public void confirmarPagamentoFicaDesligadoAteAResposta() throws Exception {
        venderCredito();
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        ler(qrDoBilhete);
        Ambiente.esperar(() -> tela() instanceof PagamentoConfirmarFragment);
        tela().getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View confirmar = tela().getView().findViewById(R.id.btnConfirmar);
        // This is the tap that would send the payment; right after it, the button must be disabled
        // until the response arrives.
        confirmar.performClick();
        assertFalse(confirmar.isEnabled());
        Ambiente.esperar(() -> "Pagamento realizado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50.0, premioDaVenda(), 0);
    }

    @Test
    public void respostaDoPagamentoDepoisDeSairDaTelaNaoDerrubaOApp() throws Exception {
        venderCredito();
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        ler(qrDoBilhete);
        Ambiente.esperar(() -> tela() instanceof PagamentoConfirmarFragment);
        // With the proxy port closed, each pass confirms, taps the final confirm and leaves before
        // the failure comes back. The port is restored after the first pass, so the second pass's
        // request reaches ApiServidor and the prize ends up paid.
        String porta = derrubarServidor();
        for (int i = 0; i < 2; i++) {
            tela().getView().findViewById(R.id.btnConfirmar).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            tela().getView().findViewById(R.id.btnConfirmar).performClick();
            main.getSupportFragmentManager().popBackStackImmediate();
            Ambiente.esperarRespostas();
            assertTrue(tela() instanceof PagamentoConfirmarFragment);
            System.setProperty("http.proxyPort", porta);
        }
        assertEquals(50.0, premioDaVenda(), 0);
    }

    @Test
    public void respostaDaConsultaDepoisDeSairDaTelaNaoDerrubaOApp() throws Exception {
        venderCredito();
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        ler(qrDoBilhete);
        // Opening the item again puts PagamentoFragment back in the content frame before the loop
        // starts.
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        assertTrue(tela() instanceof PagamentoFragment);

        String porta = derrubarServidor();
        // Each pass types the PIN and code and then leaves before the lookup answers. The first
        // pass fails with the server unreachable; after the port is restored, the second pass gets
        // a real answer for a screen already gone.
        for (int i = 0; i < 2; i++) {
            tela().getView().findViewById(R.id.btnConfirmar).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            digitar(tela(), pin, codigo);
            main.getSupportFragmentManager().popBackStackImmediate();
            Ambiente.esperarRespostas();
            assertTrue(tela() instanceof PagamentoFragment);
            System.setProperty("http.proxyPort", porta);
        }
    }

    @Test
    public void codigoLidoSemPinEValidacaoAvisaSemFecharOApp() throws Exception {
        Ambiente.abrirItem(main, R.id.nav_pagamento);
        // One URL has no pin and the other has a pin but no validation code. Both must toast the
        // generic error and stay on PagamentoFragment.
        for (String lido : new String[] {"https://b2.example/consulta", "https://b2.example/consulta?pin=12"}) {
            ShadowToast.reset();
            ler(lido);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tela() instanceof PagamentoFragment);
            assertEquals("Ocorreu um erro, verifique os dados e tente novamente", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tocarNoPinDepoisDoCodigoVoltaOTecladoAoPin() throws Exception {
        Ambiente.abrirItem(main, R.id.nav_pagamento).getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View v = tela().getView();
        // Seven PIN digits, a switch to the code for 123, a switch back, then one more digit. The
        // eighth digit must land in the PIN while the code keeps 123.
        teclar(v, "1234567");
        tocar(v, R.id.validacao);
        teclar(v, "123");
        tocar(v, R.id.pincode);
        teclar(v, "8");
        assertEquals("12345678", ((EditText) v.findViewById(R.id.pincode)).getText().toString());
        assertEquals("123", ((EditText) v.findViewById(R.id.validacao)).getText().toString());
    }

    @Test
    public void cameraLiberadaAoSairDaTela() throws Exception {
        // Clicking the scanner view starts the preview. previewActive is a private field of the
        // CodeScanner library, read by reflection.
        Ambiente.abrirItem(main, R.id.nav_pagamento).getView().findViewById(R.id.scanner_view).performClick();
        CodeScanner scanner = ReflectionHelpers.getField(tela(), "codeScanner");
        assertTrue(ReflectionHelpers.getField(scanner, "previewActive"));
        // Leaving the screen through Confirmar must stop the camera preview.
        tela().getView().findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ReflectionHelpers.getField(scanner, "previewActive"));
    }
}
