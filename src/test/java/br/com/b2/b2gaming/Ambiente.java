package br.com.b2.b2gaming;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import gamehost.ServidorApi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's host in the tests: the stand-in API, a paired printer, and the way from LoginActivity to a screen. */
public class Ambiente {
    public static final String EMAIL = "pdv@b2.example", SENHA = "1234";

    // CallAPI's AsyncTasks run one at a time on a thread, as AsyncTask.execute does, and are counted until done
    static final AtomicInteger pendentes = new AtomicInteger();
    /**
     * A single thread keeps tasks in the order they were submitted.
     */
    static final ExecutorService tarefas = Executors.newSingleThreadExecutor();

    /** Starts the stand-in API afresh and pairs a printer in Robolectric's Bluetooth. */
    public static void preparar() throws Exception {
        ServidorApi.iniciar();
        ShadowPausedAsyncTask.overrideExecutor(tarefa -> {
            // Counted before submitting, so esperarRespostas never sees 0 while a task is still
            // queued.
            pendentes.incrementAndGet();
            tarefas.execute(() -> {
                try {
                    tarefa.run();
                } finally {
                    // In finally, so a task that throws still lowers the count and doesn't stall
                    // esperar until it times out.
                    pendentes.decrementAndGet();
                }
            });
        });
        // Retrofit picks its platform once, from the VM's name: as on a device, its replies then reach the main looper
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Building a Builder makes Retrofit pick its platform now, while the property reads
        // Dalvik.
        new retrofit2.Retrofit.Builder();
        // Restored so nothing else sees the changed VM name.
        System.setProperty("java.vm.name", vm);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a new install: the line that a former run kept in LoginActivity's static field is gone
        ReflectionHelpers.setStaticField(LoginActivity.class, "ENDPOINT", "");
        BluetoothDevice impressora = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(impressora));
        // Read once here so that a later impresso() holds only this test's output.
        ImpressoraBluetooth.impresso();
    }

    /** Runs the main looper until the condition holds (replies of CallAPI and Retrofit come from real threads). */
    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Up to 200 rounds of 25 ms sleep, about 5 s plus idling, before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(25);
        }
        // Checks once more after the last sleep, so a condition met at the end still passes.
        assertTrue("tempo esgotado", condicao.getAsBoolean());
    }

    /** Launches LoginActivity and, on a first run, answers the line dialog with the line and the device kind. */
    public static LoginActivity abrirLogin(String linha, String dispositivo) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The dialog shows only on a first run; a null linha leaves it unanswered.
        if (dialogo != null && dialogo.isShowing() && linha != null) {
            ((EditText) dialogo.findViewById(R.id.linha)).setText(linha);
            Spinner tipo = dialogo.findViewById(R.id.device);
            // Any value but "POS" picks the second entry; dispositivo must not be null when the
            // dialog shows.
            tipo.setSelection(dispositivo.equals("POS") ? 0 : 1);
            dialogo.findViewById(R.id.btnConfirmar).performClick();
        }
        return login;
    }

    /** Types the e-mail and password and taps Entrar; returns the Intent that opens MainActivity. */
    public static Intent entrar(LoginActivity login, String email, String senha) throws InterruptedException {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtSenha)).setText(senha);
        login.findViewById(R.id.btnEntrar).performClick();
        // An array because the lambda can only capture effectively final locals.
        Intent[] aberta = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so it is kept at the moment it
        // appears.
        esperar(() -> (aberta[0] = shadowOf(login).getNextStartedActivity()) != null);
        return aberta[0];
    }

    /** The whole way in: first-run setup, login, and MainActivity started as Android starts it. */
    public static MainActivity abrirApp(String dispositivo) throws InterruptedException {
        LoginActivity login = abrirLogin("7", dispositivo);
        Intent intent = entrar(login, EMAIL, SENHA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work that MainActivity's setup posted before the screen is used.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps a drawer item and returns the fragment then shown in content_frame, once its first requests are answered. */
    public static Fragment abrirItem(MainActivity main, int item) throws InterruptedException {
        NavigationView navegacao = main.findViewById(R.id.nav_view);
        MenuItem menuItem = navegacao.getMenu().findItem(item);
        // Calls the listener directly instead of opening the drawer and clicking.
        main.onNavigationItemSelected(menuItem);
        esperarRespostas();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Runs the main looper until no CallAPI request is in flight. */
    public static void esperarRespostas() throws InterruptedException {
        esperar(() -> pendentes.get() == 0);
        // The last task posts its reply to the main looper, so idle once more to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
