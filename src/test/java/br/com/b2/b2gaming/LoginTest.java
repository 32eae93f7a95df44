/*
 * Robolectric tests of the login flow and of what MainActivity does straight after it. They cover
 * the first-run line dialog and where the line is stored, the endpoint chosen per line, accepted,
 * refused and first-access logins, and the minimum-version update download with its package and
 * signature checks. They also cover each drawer item, the printer checks for Bluetooth and USB,
 * logging out, and Bluetooth state broadcasts. Every test starts from Ambiente.preparar in
 * @Before, drives the app through the Ambiente helpers, and reads results from Robolectric shadows
 * of dialogs, toasts, started activities and the download manager.
 */
package br.com.b2.b2gaming;

import android.app.DownloadManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import gamehost.ServidorApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    public void primeiraExecucaoPedeALinhaEGuardaParaAsProximas() {
        // With no line saved yet, setup shows the line dialog on top of the login fields.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertNotNull(dialogo.findViewById(R.id.linha));
        assertNotNull(login.findViewById(R.id.txtEmail));
        assertNotNull(login.findViewById(R.id.txtSenha));
        assertNotNull(login.findViewById(R.id.btnEntrar));

        Ambiente.abrirLogin("7", "POS");
        // ENDPOINT is a static field set from the chosen line; the asserted value carries the line
        // as two digits, so 7 becomes 07.
        assertEquals("http://api.07.gamehost.example", ReflectionHelpers.getStaticField(LoginActivity.class, "ENDPOINT"));
        // The line is read straight from the app's SQLite file, where config.url holds the bare
        // number rather than an address.
        SQLiteDatabase db = login.openOrCreateDatabase("b2gaming_v2", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT url FROM config", null);
        assertTrue(c.moveToFirst());
        assertEquals("7", c.getString(0));
        // Choosing POS stores isPOS true in the preference file named by pref_key. The default of
        // false means a missing key fails the assert.
        assertTrue(login.getSharedPreferences(login.getString(R.string.pref_key), Context.MODE_PRIVATE).getBoolean("isPOS", false));

        // Clearing the tracked dialog lets the last assert see whether a second launch shows one;
        // with a line already saved it must not.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void linhaZeroUsaOEnderecoGeralECelularNaoImprime() {
        LoginActivity login = Ambiente.abrirLogin("0", "Celular");
        assertEquals("http://api.gamehost.example", ReflectionHelpers.getStaticField(LoginActivity.class, "ENDPOINT"));
        // Celular stores isPOS false, and the default here is true, so a missing key would fail.
        assertFalse(login.getSharedPreferences(login.getString(R.string.pref_key), Context.MODE_PRIVATE).getBoolean("isPOS", true));
    }

    @Test
    public void loginAceitoAbreOMenuComOsItensDoUsuario() throws Exception {
        // abrirApp logs in on POS and returns MainActivity. The header shows the account code and
        // name, and the title shows the name alone.
        MainActivity main = Ambiente.abrirApp("POS");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("101 - Bar do Zé", ((TextView) nav.getHeaderView(0).findViewById(R.id.tituloApp)).getText().toString());
        assertEquals("Bar do Zé", main.getTitle().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_rifa).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_pagamento).isVisible());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DoacoesFragment);

        // A new login screen comes up prefilled with the last accepted credentials, which proves
        // they were saved on success.
        LoginActivity proxima = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Ambiente.EMAIL, ((TextView) proxima.findViewById(R.id.txtEmail)).getText().toString());
        assertEquals(Ambiente.SENHA, ((TextView) proxima.findViewById(R.id.txtSenha)).getText().toString());
    }

    @Test
    public void primeiroAcessoAbreATrocaDeSenhaSemRifaNemCredito() throws Exception {
        LoginActivity login = Ambiente.abrirLogin("7", "POS");
        // This account's first access hides rifa and credito and opens SenhaFragment instead of
        // the usual DoacoesFragment.
        Intent intent = Ambiente.entrar(login, "novo@b2.example", "abcd");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_rifa).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_credito).isVisible());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SenhaFragment);
    }

    @Test
    public void senhaErradaMostraAMensagemEReativaEntrar() throws Exception {
        LoginActivity login = Ambiente.abrirLogin("7", "POS");
        ((TextView) login.findViewById(R.id.txtEmail)).setText(Ambiente.EMAIL);
        ((TextView) login.findViewById(R.id.txtSenha)).setText("errada");
        View entrar = login.findViewById(R.id.btnEntrar);
        entrar.performClick();
        // Entrar is disabled as soon as it is clicked and only re-enabled when the request ends,
        // which is the condition esperar polls for.
        assertFalse(entrar.isEnabled());
        Ambiente.esperar(entrar::isEnabled);
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        // No activity was started, so a refused login stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void versaoAntigaAvisaBaixaOApkESegueComOLogin() throws Exception {
        // Raising ServidorApi's minimum version to 9.0 makes the login answer with the nova_versao
        // notice and queue the APK download.
        ServidorApi.definirVersaoMinima("9.0");
        LoginActivity login = pedirAtualizacao();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.nova_versao), ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        DownloadManager dm = (DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://api.gamehost.example/apk/b2gaming.apk",
                shadowOf(shadowOf(dm).getRequest(ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter"))).getUri().toString());
        // Dismissing the notice continues the login and starts MainActivity, so an update never
        // blocks access.
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void atualizacaoSoInstalaOPacoteDesteAppAssinadoComOMesmoCertificado() throws Exception {
        ServidorApi.definirVersaoMinima("9.0");
        // como num aparelho, Download fica dentro do armazenamento externo (a raiz do FileProvider)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Signature assinatura = new Signature("0a0b0c");
        // The installed app is given one signature, so the downloaded archive can be compared
        // against it.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{assinatura};

        // o download terminou com algo que não é o pacote do app (uma página de erro, um arquivo cortado)
        LoginActivity login = pedirAtualizacao();
        // Nothing is registered for the downloaded path yet, so a completed download must not
        // start an installer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());

        PackageInfo apk = new PackageInfo();
        apk.packageName = RuntimeEnvironment.getApplication().getPackageName();
        apk.signatures = new Signature[]{assinatura};
        // Now the archive at Download/newApp.apk reports this package with the same signature, so
        // a completed download starts an ACTION_VIEW intent to install it.
        shadowOf(pm).setPackageArchiveInfo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/newApp.apk", apk);
        login = pedirAtualizacao();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
    }

    private LoginActivity pedirAtualizacao() throws InterruptedException {
        ShadowDialog.reset();
        LoginActivity login = Ambiente.abrirLogin("7", "POS");
        ((TextView) login.findViewById(R.id.txtEmail)).setText(Ambiente.EMAIL);
        ((TextView) login.findViewById(R.id.txtSenha)).setText(Ambiente.SENHA);
        login.findViewById(R.id.btnEntrar).performClick();
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).length() > 0);
        return login;
    }

    @Test
    public void linhaVaziaPedeONumeroENaoGuardaNada() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // Confirming with the line field empty raises a toast, keeps the dialog open and writes no
        // config row.
        dialogo.findViewById(R.id.btnConfirmar).performClick();
        assertEquals("Informe o número da linha", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogo.isShowing());
        Cursor c = login.openOrCreateDatabase("b2gaming_v2", Context.MODE_PRIVATE, null).rawQuery("SELECT url FROM config", null);
        assertEquals(0, c.getCount());
    }

    @Test
    public void mainSemDadosDoLoginVoltaAoLogin() {
        // Only create() runs, with no intent. Given no login data, MainActivity finishes itself
        // and starts LoginActivity during creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cadaItemDoMenuAbreSuaTela() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        // nav_testar and nav_sair are left out of this list and covered by their own tests.
        int[] itens = {R.id.nav_doar, R.id.nav_rifa, R.id.nav_credito, R.id.nav_pix, R.id.nav_consulta, R.id.nav_movimento,
                R.id.nav_movimento_p, R.id.nav_senha, R.id.nav_reimprimir, R.id.nav_ganhadores, R.id.nav_recebimento, R.id.nav_pagamento,
                R.id.nav_sorteios};
        for (int item : itens) {
            assertNotNull(Ambiente.abrirItem(main, item).getView());
        }
    }

    @Test
    public void testarImpressaoChegaAImpressora() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        Ambiente.abrirItem(main, R.id.nav_testar);
        // impresso returns what reached the paired printer, so the test page text must be in it.
        assertTrue(ImpressoraBluetooth.impresso().contains("TESTE DE IMPRESSAO"));
    }

    @Test
    public void semImpressoraPareadaAvisaAoIniciar() throws Exception {
        // An empty set of bonded devices leaves no printer to connect to when MainActivity starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        Ambiente.abrirApp("POS");
        assertEquals("Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testarImpressaoSemImpressoraAvisa() throws Exception {
        // Static fields outlive the activities each test builds, so the printer a previous test
        // created is cleared first.
        MainActivity.printerMain = null; // uma instalação nova: nenhuma impressora criada ainda
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        MainActivity main = Ambiente.abrirApp("POS");
        Ambiente.abrirItem(main, R.id.nav_testar);
        assertEquals("Verifique se o bluetooth esta ativo e conectado com a impressora", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modoUsbSemImpressoraConectadaAvisaAoIniciar() throws Exception {
        LoginActivity login = Ambiente.abrirLogin("7", "Celular");
        Intent intent = Ambiente.entrar(login, Ambiente.EMAIL, Ambiente.SENHA);
        // isUSB is set after login but before MainActivity is built, so its startup takes the USB
        // printer path.
        login.getSharedPreferences(login.getString(R.string.pref_key), Context.MODE_PRIVATE).edit().putBoolean("isUSB", true).commit();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("Erro ao iniciar! Verifique se a impressora USB esta conectada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sairVoltaAoLogin() throws Exception {
        MainActivity main = Ambiente.abrirApp("POS");
        Ambiente.abrirItem(main, R.id.nav_sair);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothDesligadoAvisaEReligadoVoltaAoLogin() throws Exception {
        LoginActivity login = Ambiente.abrirLogin("7", "POS");
        Intent intent = Ambiente.entrar(login, Ambiente.EMAIL, Ambiente.SENHA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The login activity is still alive behind MainActivity. STATE_TURNING_OFF disables its
        // Entrar and shows the bluetooth_desligado notice.
        estadoBluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(login.findViewById(R.id.btnEntrar).isEnabled());
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());
        assertEquals(main.getString(R.string.bluetooth_desligado), ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());

        // STATE_TURNING_ON re-enables Entrar, dismisses the notice and sends MainActivity back to
        // LoginActivity.
        estadoBluetooth(BluetoothAdapter.STATE_TURNING_ON);
        assertTrue(login.findViewById(R.id.btnEntrar).isEnabled());
        assertFalse(aviso.isShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Broadcasts a Bluetooth state change and idles the main looper, so the registered receivers
     * have run before the caller asserts.
     */
    private void estadoBluetooth(int estado) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, estado));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
