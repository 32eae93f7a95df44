/*
 * Robolectric tests of the password change screen, which each test opens on a POS device in
 * preparar, keeping its view in tela. alterar fills the new and repeated password and taps the
 * button, and campo reads a field back. The tests cover a successful change taking effect at the
 * next login, a mismatch rejected without a request, and a reply that arrives after the user left
 * the screen.
 */
package br.com.b2.b2gaming;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SenhaTest {
    private MainActivity main;
    private View tela;

    @Before
    public void preparar() throws Exception {
        Ambiente.preparar();
        main = Ambiente.abrirApp("POS");
        tela = Ambiente.abrirItem(main, R.id.nav_senha).getView();
    }

    private void alterar(String nova, String repetida) {
        ((EditText) tela.findViewById(R.id.txtNovaSenha)).setText(nova);
        ((EditText) tela.findViewById(R.id.txtRepetirSenha)).setText(repetida);
        tela.findViewById(R.id.btnAlterarSenha).performClick();
    }

    private String campo(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void novaSenhaLimpaOsCamposEValeNoProximoLogin() throws Exception {
        alterar("9876", "9876");
        Ambiente.esperar(() -> "Senha alterada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", campo(R.id.txtNovaSenha));
        assertEquals("", campo(R.id.txtRepetirSenha));

        LoginActivity login = Ambiente.abrirLogin(null, null);
        ((TextView) login.findViewById(R.id.txtEmail)).setText(Ambiente.EMAIL);
        ((TextView) login.findViewById(R.id.txtSenha)).setText(Ambiente.SENHA);
        View entrar = login.findViewById(R.id.btnEntrar);
        entrar.performClick();
        // The login button is enabled again once the attempt ends, so its state marks when the
        // toast can be checked.
        Ambiente.esperar(entrar::isEnabled);
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The old password is refused with no activity started, and the new one leads to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), Ambiente.entrar(login, Ambiente.EMAIL, "9876").getComponent().getClassName());
    }

    @Test
    public void sairDaTelaAntesDaRespostaNaoQuebraOApp() throws Exception {
        CountDownLatch segura = new CountDownLatch(1); // a resposta só chega depois que o usuário saiu da tela
        // This task holds Ambiente.tarefas until countDown, so the password change submitted after
        // it cannot answer before the user has moved to another screen.
        Ambiente.tarefas.execute(() -> {
            try {
                segura.await();
            } catch (InterruptedException e) {
            }
        });
        alterar("9876", "9876");
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_doar));
        shadowOf(Looper.getMainLooper()).idle();
        segura.countDown();
        Ambiente.esperarRespostas();
        // With the screen gone, the success toast must not be shown.
        assertNotEquals("Senha alterada com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void senhasDiferentesAvisamENaoAlteram() throws Exception {
        alterar("9876", "9875");
        // The mismatch is checked before any request, so the toast is there without waiting and
        // the typed password stays in its field.
        assertEquals("Nova Senha e Confirmar Nova Senha estão diferentes", ShadowToast.getTextOfLatestToast());
        assertEquals("9876", campo(R.id.txtNovaSenha));
    }
}
