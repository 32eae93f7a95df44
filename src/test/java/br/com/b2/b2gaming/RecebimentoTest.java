/*
 * Robolectric tests of the collection (recebimento) screen. abrir opens the screen from the drawer
 * once the drawer is unlocked, chooses KENO or CREDITO in a spinner dialog and waits for the
 * statement table and balances. The money helpers then chain: digitar types through the field's
 * mask, digitarValor presses whichever Confirmar is visible and reports whether an agent dialog
 * opened, and recolher also fills in the agent's login and password. Outcomes are checked through
 * printed receipts, toasts, button states, balance labels and WhatsApp share intents. The main and
 * tela fields are set by abrir and read by every helper.
 */
package br.com.b2.b2gaming;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import gamehost.ServidorApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecebimentoTest {
    /**
     * Set by abrir, or by the test itself when abrir gets a null device.
     */
    private MainActivity main;
    /**
     * Root view of the collection fragment; texto and the money helpers look up their widgets in
     * it.
     */
    private View tela;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    /** Opens the screen from the drawer, picks the product in its dialog and waits for the statement. */
    private void abrir(String dispositivo, String produto) throws Exception {
        // A null device keeps the activity the test already opened, so preferences written to it
        // (valorMaiorQueOSaldoSemTravaPedeOAgente) are in place before the screen loads.
        if (dispositivo != null) main = Ambiente.abrirApp(dispositivo);
        // Advances the main looper two seconds so delayed startup work runs before the drawer is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DrawerLayout gaveta = main.findViewById(R.id.drawer_layout);
        // Drawer items can only be opened once the start drawer is unlocked, so opening earlier
        // would not reach the screen.
        Ambiente.esperar(() -> gaveta.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
        tela = Ambiente.abrirItem(main, R.id.nav_recebimento).getView();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((Spinner) dialogo.findViewById(R.id.kenoOuRifa)).setSelection(produto.equals("CREDITO") ? 1 : 0);
        dialogo.findViewById(R.id.btnConfirmarProduto).performClick();
        // A gone progress bar marks the statement load as finished, so tables and balances can be
        // read.
        Ambiente.esperar(() -> tela.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Types the digits through the app's money mask. The mask writes a no-break space, which Android's (ICU) regex
     * takes as \s and the JVM's doesn't, so the app then reads the text with a plain space, as on a device.
     */
    private void digitar(String digitos) {
        EditText campo = tela.findViewById(R.id.vlrRecebimento);
        campo.setText(digitos);
        // mListeners is TextView's private watcher list; the first entry is taken to be the money
        // mask, since it is the first watcher on this field.
        List<TextWatcher> ouvintes = ReflectionHelpers.getField(campo, "mListeners");
        TextWatcher mascara = ouvintes.get(0);
        // Removing the mask before rewriting keeps it from reformatting the corrected text. Adding
        // it back keeps later edits masked.
        campo.removeTextChangedListener(mascara);
        campo.setText(campo.getText().toString().replace('\u00a0', ' '));
        campo.addTextChangedListener(mascara);
    }

    /** Types the amount and taps the visible Confirmar; returns the dialog that asks the agent, if one opened. */
    private Dialog digitarValor(String digitos) {
        // An empty string skips typing, so the empty-field validation can be reached.
        if (!digitos.isEmpty()) digitar(digitos);
        // If the latest dialog is the same object before and after the click, no dialog opened and
        // null is returned; the tests use that null to show validation stopped before asking for
        // the agent.
        Dialog antes = ShadowDialog.getLatestDialog();
        View confirmar = tela.findViewById(R.id.btnConfirmar);
        // With a negative balance only btnConfirmar2 is visible, so the hidden primary button is
        // swapped for it.
        if (confirmar.getVisibility() != View.VISIBLE) confirmar = tela.findViewById(R.id.btnConfirmar2);
        confirmar.performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo == antes ? null : dialogo;
    }

    /** Types the amount, confirms it and gives the agent's login and password to the confirmar_recebimento dialog. */
    private void recolher(String digitos, String login, String senha) {
        // Assumes validation passes; a null dialog here would throw on the next line.
        Dialog dialogo = digitarValor(digitos);
        ((EditText) dialogo.findViewById(R.id.nome)).setText(login);
        ((EditText) dialogo.findViewById(R.id.senha)).setText(senha);
        // Clears earlier toasts so tests that wait for a non-null toast see only the one this
        // confirmation produces.
        ShadowToast.reset();
        dialogo.findViewById(R.id.btnConfirmarReceb).performClick();
    }

    private void esperarSaldo(String saldo) throws InterruptedException {
        // Compares the whole label, so the balance must be written exactly as the screen formats
        // it, e.g. "65,00".
        Ambiente.esperar(() -> texto(R.id.saldoAtual).equals("Saldo atual: " + saldo));
    }

    @Test
    public void extratoDoKenoMostraUmaLinhaPorDiaOTotalEOsSaldos() throws Exception {
        abrir("POS", "KENO");
        TableLayout tabela = tela.findViewById(R.id.tabela);
        // Three rows: two days plus the total row; day one shows 100,00 - 10,00 = 90,00.
        assertEquals(3, tabela.getChildCount());
        View dia = tabela.getChildAt(0);
        assertEquals("06/05/2024", ((TextView) dia.findViewById(R.id.dataVenda)).getText().toString());
        assertEquals("100,00", ((TextView) dia.findViewById(R.id.doacoes)).getText().toString());
        assertEquals("10,00", ((TextView) dia.findViewById(R.id.comissao)).getText().toString());
        assertEquals("90,00", ((TextView) dia.findViewById(R.id.resultado)).getText().toString());
        assertEquals("20,00", ((TextView) tabela.getChildAt(1).findViewById(R.id.premios)).getText().toString());
        View total = tabela.getChildAt(2);
        // Totals of 150,00 and 115,00 mean the second day adds 50,00 in donations and 25,00 to the
        // result after its 20,00 in prizes; the positive balance shows btnConfirmar and hides
        // btnConfirmar2.
        assertEquals("150,00", ((TextView) total.findViewById(R.id.totalDoacoes)).getText().toString());
        assertEquals("115,00", ((TextView) total.findViewById(R.id.totalResultado)).getText().toString());
        assertEquals("Saldo anterior: 0,00", texto(R.id.saldoAnterior));
        assertEquals("Saldo atual: 115,00", texto(R.id.saldoAtual));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.btnConfirmar).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.btnConfirmar2).getVisibility());
    }

    @Test
    public void recolherImprimeAsDuasViasERecarregaOExtratoZerado() throws Exception {
        abrir("POS", "KENO");
        // Digits are typed as cents, so "11500" is 115,00, the full balance, and the reloaded
        // statement should show 0,00.
        recolher("11500", "agente1", "4321");
        esperarSaldo("0,00");
        String impresso = ImpressoraBluetooth.impresso();
        // The -1 limit keeps trailing empty strings, so pieces minus one counts every RECIBO even
        // at the end of the text; two means both copies were printed.
        assertEquals(2, impresso.split("RECIBO", -1).length - 1);
        // On this printer the receipt writes amounts with a decimal point, unlike the comma format
        // of the screen.
        assertTrue(impresso.contains("Valor.:S/ 115.00"));
        assertTrue(impresso.contains("Valor recebido: 115.0"));
        assertTrue(impresso.contains("Movto.:06/05/2024") && impresso.contains("Movto.:07/05/2024"));
        // The agent's name must be printed before the last mention of the place name.
        assertTrue(impresso.indexOf("Carlos Agente") < impresso.lastIndexOf("Bar do Z"));
        // After collecting everything the reloaded statement is empty and Confirmar stays
        // disabled.
        assertEquals(0, ((TableLayout) tela.findViewById(R.id.tabela)).getChildCount());
        assertFalse(tela.findViewById(R.id.btnConfirmar).isEnabled());
    }

    @Test
    public void saldoNegativoDoCreditoUsaConfirmar2ERecolheValorNegativo() throws Exception {
        abrir("POS", "CREDITO");
        assertEquals("Saldo atual: -53,00", texto(R.id.saldoAtual));
        assertEquals(2, ((TableLayout) tela.findViewById(R.id.tabela)).getChildCount());
        assertEquals(View.GONE, tela.findViewById(R.id.btnConfirmar).getVisibility());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.btnConfirmar2).getVisibility());
        // "2000" is 20,00; -53,00 + 20,00 = -33,00, and the receipt records the amount as -20.0.
        recolher("2000", "agente1", "4321");
        esperarSaldo("-33,00");
        assertTrue(ImpressoraBluetooth.impresso().contains("Valor recebido: -20.0"));
    }

    @Test
    public void valorVazioOuMaiorQueOSaldoTravadoNaoPedeOAgente() throws Exception {
        abrir("POS", "KENO");
        assertEquals(null, digitarValor(""));
        assertEquals(main.getString(R.string.informe_valor), ShadowToast.getTextOfLatestToast());
        // "11501" is 115,01, one cent above the 115,00 balance, which is rejected with valor_maior
        // when no travarRecebimento preference has been written.
        assertEquals(null, digitarValor("11501"));
        assertEquals(main.getString(R.string.valor_maior), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valorMaiorQueOSaldoSemTravaPedeOAgente() throws Exception {
        main = Ambiente.abrirApp("POS");
        // commit() writes synchronously, so the value is stored before abrir loads the screen.
        main.getSharedPreferences(main.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putString("travarRecebimento", "NAO").commit();
        abrir(null, "KENO");
        // 200,00 exceeds the 115,00 balance, yet with the "NAO" preference the agent dialog still
        // opens.
        assertTrue(digitarValor("20000").isShowing());
    }

    @Test
    public void agenteComSenhaErradaMostraAMensagemENaoImprime() throws Exception {
        abrir("POS", "KENO");
        // A rejected agent login shows the server's message, re-enables Confirmar, leaves the
        // balance at 115,00 and prints nothing.
        recolher("5000", "agente1", "errada");
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login ou senha do agente inválidos", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.findViewById(R.id.btnConfirmar).isEnabled());
        assertEquals("Saldo atual: 115,00", texto(R.id.saldoAtual));
        assertFalse(ImpressoraBluetooth.impresso().contains("RECIBO"));
    }

    @Test
    public void recolhimentoRepetidoAvisaValorJaRecolhido() throws Exception {
        abrir("POS", "KENO");
        recolher("5000", "agente1", "4321");
        esperarSaldo("65,00");
        // Discards what the first collection printed, so the assertion below looks only at output
        // from the repeated attempt.
        ImpressoraBluetooth.impresso();
        recolher("5000", "agente1", "4321");
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The second identical 50,00 collection is refused, nothing is printed and Confirmar can
        // be pressed again.
        assertEquals("Valor já recolhido", ShadowToast.getTextOfLatestToast());
        assertFalse(ImpressoraBluetooth.impresso().contains("RECIBO"));
        assertTrue(tela.findViewById(R.id.btnConfirmar).isEnabled());
    }

    @Test
    public void versaoDesatualizadaAvisaAntesDeImprimir() throws Exception {
        abrir("POS", "KENO");
        // A server minimum version of 9.0 makes the app warn with nova_vesao_recolhe before
        // printing; the positive button then goes on, so the balance drops to 115,00 - 50,00 =
        // 65,00 and the receipt prints.
        ServidorApi.definirVersaoMinima("9.0");
        recolher("5000", "agente1", "4321");
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.nova_vesao_recolhe), ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertFalse(ImpressoraBluetooth.impresso().contains("RECIBO"));
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperarSaldo("65,00");
        assertTrue(ImpressoraBluetooth.impresso().contains("Valor recebido: 50.0"));
    }

    @Test
    public void impressoraDe15ColunasImprimeOReciboGolinkEReimprime() throws Exception {
        // The "Q2" model selects the 15-column layout, which pads lines and writes amounts with
        // commas.
        ShadowBuild.setModel("Q2");
        abrir("POS", "KENO");
        recolher("11500", "agente1", "4321");
        esperarSaldo("0,00");
        String impresso = ImpressoraBluetooth.impresso();
        assertEquals(2, impresso.split("          RECIBO", -1).length - 1);
        assertTrue(impresso.contains("        Valor.:115,00"));
        assertTrue(impresso.contains("       Comissao: 10,00"));
        // The reprint button is enabled before the click and enabled again only after the reprint
        // finishes, so the second wait marks its end.
        Ambiente.esperar(() -> tela.findViewById(R.id.btnReimprimirRecolhe).isEnabled());
        tela.findViewById(R.id.btnReimprimirRecolhe).performClick();
        Ambiente.esperar(() -> tela.findViewById(R.id.btnReimprimirRecolhe).isEnabled());
        impresso = ImpressoraBluetooth.impresso();
        // A reprint also produces two copies, each with the amount received.
        assertEquals(2, impresso.split("Valor recebido: 115,00", -1).length - 1);
        assertTrue(impresso.contains("Saldo atual: 0,00") && impresso.contains("Movto.:07/05/2024"));
    }

    @Test
    public void noCelularOReciboVaiPeloWhatsApp() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        abrir("Celular", "KENO");
        recolher("11500", "agente1", "4321");
        // A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes the intent it returns, so it has to be stored on the poll that found it.
        Intent[] aberta = new Intent[1];
        Ambiente.esperar(() -> (aberta[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent envio = aberta[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", envio.getPackage());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto.contains("Valor.: 115,00") && texto.contains("Movto.:06/05/2024") && texto.contains("*Local:* Bar do Zé"));
        // Sharing must not send a receipt to the printer.
        assertFalse(ImpressoraBluetooth.impresso().contains("RECIBO"));
    }

    @Test
    public void reimprimirOUltimoRecebimentoImprimeAsDuasVias() throws Exception {
        abrir("POS", "KENO");
        recolher("5000", "agente1", "4321");
        esperarSaldo("65,00");
        ImpressoraBluetooth.impresso();
        Ambiente.esperar(() -> tela.findViewById(R.id.btnReimprimirRecolhe).isEnabled());
        tela.findViewById(R.id.btnReimprimirRecolhe).performClick();
        Ambiente.esperar(() -> tela.findViewById(R.id.btnReimprimirRecolhe).isEnabled());
        String impresso = ImpressoraBluetooth.impresso();
        // The reprint gives two copies of the last 50.0 collection, each carrying the version
        // line.
        assertEquals(2, impresso.split("Valor.:50.0", -1).length - 1);
        assertEquals(2, impresso.split("Versao 5.2", -1).length - 1);
        assertTrue(impresso.contains("Saldo atual: 65,00") && impresso.contains("Movto.:06/05/2024"));
    }

    @Test
    public void reimprimirSemRecebimentoMostraAMensagem() throws Exception {
        abrir("POS", "KENO");
        ShadowToast.reset();
        // With no earlier collection the reprint shows a message, re-enables its button and prints
        // nothing.
        tela.findViewById(R.id.btnReimprimirRecolhe).performClick();
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Nenhum recebimento para reimprimir", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.findViewById(R.id.btnReimprimirRecolhe).isEnabled());
        assertFalse(ImpressoraBluetooth.impresso().contains("RECIBO"));
    }

    @Test
    public void apagarOValorDigitadoDeixaOCampoVazioEPedeOValor() throws Exception {
        abrir("POS", "KENO");
        digitar("5000");
        EditText campo = tela.findViewById(R.id.vlrRecebimento);
        // Clearing after masked input must leave the field truly empty, so Confirmar then hits the
        // empty-value check.
        campo.setText("");
        assertEquals("", campo.getText().toString());
        assertEquals(null, digitarValor(""));
        assertEquals(main.getString(R.string.informe_valor), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void falhaDeRedeAoRecolherDevolveOsBotoes() throws Exception {
        abrir("POS", "KENO");
        // Same closed-proxy-port setup as in PixTest: later requests through the proxy fail to
        // connect.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        recolher("5000", "agente1", "4321");
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // A network failure surfaces as a toast prefixed "ERROR: " and both Confirmar buttons come
        // back enabled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
        assertTrue(tela.findViewById(R.id.btnConfirmar).isEnabled());
        assertTrue(tela.findViewById(R.id.btnConfirmar2).isEnabled());
    }

    @Test
    public void reimprimirPeloWhatsAppMostraOsSaldosDoRecebimento() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        abrir("Celular", "KENO");
        recolher("5000", "agente1", "4321");
        // Consumes the share intent of the collection itself, so the intent read after the reprint
        // click belongs to the reprint.
        Ambiente.esperar(() -> shadowOf(main).getNextStartedActivity() != null);
        esperarSaldo("65,00");
        Ambiente.esperar(() -> tela.findViewById(R.id.btnReimprimirRecolhe).isEnabled());
        tela.findViewById(R.id.btnReimprimirRecolhe).performClick();
        Intent[] aberta = new Intent[1];
        Ambiente.esperar(() -> (aberta[0] = shadowOf(main).getNextStartedActivity()) != null);
        String texto = aberta[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared reprint carries the balances as they stood at the collection: 0,00 before and
        // 65,00 after.
        assertTrue(texto.contains("Saldo anterior: 0,00") && texto.contains("Saldo atual: 65,00"));
    }
}
