package br.com.b2.b2gaming;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

    /** Sells bingo cards on the first screen (DoacoesFragment) with an amount button; returns the cards the stand-in sold. */
    private List<JsonElement> venderCartelas(int botao) throws Exception {
        Fragment doacoes = tela();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        Ambiente.esperar(() -> doacoes.getView().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        doacoes.getView().findViewById(botao).performClick();
        shadowOf(getMainLooper()).idle();
        tela().getView().findViewById(R.id.btnConfirmarImpressaoCartela).performClick();
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarModal) != null);
        ImpressoraBluetooth.impresso();
        shadowOf(main).clearNextStartedActivities();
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

    private static String linha(JsonObject cartela, int n) {
        StringBuilder linha = new StringBuilder();
        for (String coluna : new String[]{"b", "i", "n", "g", "o"}) {
            linha.append(linha.length() > 0 ? "|" : "").append(String.format("%02d", cartela.get(coluna + n).getAsInt()));
        }
        return linha.toString();
    }

    private static void assertCartelas(String impresso, List<JsonElement> cartelas) {
        for (JsonElement c : cartelas) {
            assertTrue(impresso.contains(c.getAsJsonObject().get("id_cartela").getAsString()));
            for (int n = 1; n <= 3; n++) assertTrue(linha(c.getAsJsonObject(), n), impresso.contains(linha(c.getAsJsonObject(), n)));
        }
    }

    @Test
    public void reimprimeAsCartelasDaUltimaVendaFeitaNoApp() throws Exception {
        main = Ambiente.abrirApp("POS");
        List<JsonElement> cartelas = venderCartelas(R.id.btnDoar2);
        assertEquals(2, cartelas.size());
        String impresso = reimprimir();
        assertCartelas(impresso, cartelas);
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
        assertTrue("corte", impresso.contains("\u001DV"));
    }

    @Test
    public void naImpressoraDe15ColunasReimprimeCartelaECreditoNoLayoutAntigo() throws Exception {
        ShadowBuild.setModel("Q2");
        main = Ambiente.abrirApp("POS");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<JsonElement> cartelas = venderCartelas(R.id.btnDoar1);
        String impresso = reimprimir();
        assertTrue(impresso.contains("Sorteio:3  | Cartela:" + cartelas.get(0).getAsJsonObject().get("id_cartela").getAsString()));
        assertCartelas(impresso, cartelas);
        assertEquals("Reimpressão realizada com sucesso", ((TextView) tela().getView().findViewById(R.id.reimprimir)).getText().toString());

        String pin = comprarCredito();
        assertTrue(reimprimir().contains("       PIN: " + pin));
    }

    @Test
    public void reimprimeOsNumerosDaRifa() throws Exception {
        main = Ambiente.abrirApp("POS");
        LinearLayout banners = Ambiente.abrirItem(main, R.id.nav_rifa).getView().findViewById(R.id.listaRifaId);
        Ambiente.esperar(() -> banners.getChildCount() == 2 && ((ImageView) banners.getChildAt(1)).getDrawable() != null);
        banners.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        ((EditText) tela().getView().findViewById(R.id.qtdeNumerosEscolhidos)).setText("4");
        tela().getView().findViewById(R.id.btnEscolher).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog telefone = ShadowDialog.getLatestDialog();
        for (int tecla : new int[]{R.id.btn1, R.id.btn1, R.id.btn9, R.id.btn8, R.id.btn7, R.id.btn6, R.id.btn5, R.id.btn4, R.id.btn3, R.id.btn2, R.id.btn1}) {
            telefone.findViewById(tecla).performClick();
        }
        telefone.findViewById(R.id.btnConfirmar).performClick();
        TextView numeros = tela().getView().findViewById(R.id.num1);
        Ambiente.esperar(() -> numeros.getVisibility() == View.VISIBLE);
        String[] n = numeros.getText().toString().split(",");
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
        assertEquals("", ImpressoraBluetooth.impresso());
    }

    @Test
    public void semVendaParaReimprimirAvisaOErro() throws Exception {
        main = Ambiente.abrirApp("POS");
        Ambiente.abrirItem(main, R.id.nav_reimprimir);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        Ambiente.esperar(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Ocorreu um erro"));
        assertEquals("", ImpressoraBluetooth.impresso());
    }
}
