/*
 * Launches LoginActivity under Robolectric after Ambiente.preparar. It prints every visible text
 * on the login window, and on the line dialog if one is showing. When the usuario and senha system
 * properties are both set, it goes on: it opens a login for a line and device, submits the
 * credentials and waits for either a started activity or a re-enabled Entrar button. If an
 * activity was started, it builds MainActivity from that intent and prints the title, drawer
 * header, visible menu items and content.
 */
package br.com.b2.b2gaming;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (README): the stand-in API, a paired printer, LoginActivity launched, and
 * what its screen shows printed. With -Dusuario and -Dsenha it logs in and prints what MainActivity shows.
 * Not a test of its own (the name keeps it out of the test run): mvn test -Dtest=IniciarApp.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        Ambiente.preparar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== LoginActivity");
        mostrar(login.getWindow().getDecorView(), "");
        // ShadowDialog keeps the most recent dialog, or null when none was ever shown, so both
        // checks guard the print.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("== Diálogo configurar_linha");
            mostrar(dialogo.getWindow().getDecorView(), "");
        }
        String usuario = System.getProperty("usuario"), senha = System.getProperty("senha");
        // Without both properties the run ends after the login screen, so a plain run needs no
        // credentials.
        if (usuario == null || senha == null) return;

        // The linha and dispositivo properties default to 7 and POS.
        login = Ambiente.abrirLogin(System.getProperty("linha", "7"), System.getProperty("dispositivo", "POS"));
        ((EditText) login.findViewById(R.id.txtEmail)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtSenha)).setText(senha);
        login.findViewById(R.id.btnEntrar).performClick();
        LoginActivity tela = login;
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the started intent back out.
        Intent[] aberta = new Intent[1];
        // The wait ends on whichever comes first: a started activity means the login was accepted,
        // and a re-enabled Entrar means the request ended without one.
        Ambiente.esperar(() -> (aberta[0] = shadowOf(tela).getNextStartedActivity()) != null
                || tela.findViewById(R.id.btnEntrar).isEnabled());
        // No intent means the login was refused, and the latest toast carries the reason.
        if (aberta[0] == null) {
            System.out.println("== Login recusado: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, aberta[0]).setup().get();
        // the first screen loads its partidas 200 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Ambiente.esperarRespostas();
        System.out.println("== MainActivity: " + main.getTitle());
        NavigationView nav = main.findViewById(R.id.nav_view);
        mostrar(nav.getHeaderView(0), "  ");
        // Hidden items are skipped, so only the entries a user would see are listed.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).isVisible()) System.out.println("  menu: " + nav.getMenu().getItem(i).getTitle());
        }
        mostrar(main.findViewById(R.id.content_frame), "");
    }

    /**
     * Walks the tree depth first and prints each visible TextView, which includes buttons and edit
     * fields. An invisible view hides its whole subtree, and views that are neither TextView nor
     * ViewGroup print nothing. The indent is passed down unchanged, so nesting is not shown.
     */
    static void mostrar(View view, String recuo) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            // When the view has no text, its hint is shown in brackets: an empty EditText with
            // hint Senha prints "EditText: [Senha]". With neither text nor hint the line is
            // skipped.
            String mostrado = texto.getText().length() > 0 ? texto.getText().toString()
                    : texto.getHint() != null ? "[" + texto.getHint() + "]" : "";
            if (!mostrado.isEmpty()) System.out.println(recuo + view.getClass().getSimpleName() + ": " + mostrado);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) mostrar(((ViewGroup) view).getChildAt(i), recuo);
        }
    }
}
