/*
 * Hosts the signed-in screen. It reads session values passed from the login screen, shows or hides
 * drawer entries from them, and swaps fragments into the content frame as entries are picked,
 * giving each one the same argument bundle. It also owns one shared ESC/POS printer in the static
 * printerMain: onResume rebuilds it over Bluetooth or USB and onStop disconnects it, with the
 * SharedPreferences flags isPOS, isUSB, isPrinting and encoding choosing the path. A receiver
 * registered in onCreate and removed in onDestroy watches the Bluetooth adapter, blocking the
 * screen with a dialog when it turns off and opening login when it turns on.
 */
package br.com.b2.b2gaming;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.b2.b2gaming.bluetoothprinter.PrintersConnectionBluetooth;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.google.android.material.navigation.NavigationView;
import com.dorvovan.oaf.apiv3.DeviceEngine;

import java.io.File;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DrawerLocker {




    /**
     * Printer name that carregarImpressora reads from the config table and updateImpressora writes
     * back; starts empty.
     */
    private static String IMPRESSORA = "";

    /**
     * Opened by carregarImpressora; updateImpressora writes through it, so it needs
     * carregarImpressora to have run first.
     */
    private SQLiteDatabase myDB;

    /**
     * When true, onCreate shows the password fragment first instead of the donations fragment.
     */
    private boolean alterarSenha;

    /**
     * Argument set handed to every fragment this activity creates. It is built in onCreate and
     * later edited by updateImpressora, so fragments made after that edit see the new printer
     * values.
     */
    private Bundle bundle;

    private String token;

    private AlertDialog alerta;

    private AlertDialog alertaBluetooth;

    private String linha;

    private String linha_num;

    private String url;

    /**
     * Printer width handed to EscPosPrinter in millimetres after Long.parseLong, so it must hold a
     * whole number such as "90".
     */
    private String impressora;

    /**
     * Characters per line, parsed with Integer.valueOf; the value "15" also sends onResume down
     * its delayed connection path.
     */
    private String impressoraNumChar;

    /**
     * One printer instance for the whole process: onResume replaces it, onStop and onResume
     * disconnect it, and the test entry prints through it. It is null until the first successful
     * build.
     */
    public static EscPosPrinter printerMain;

    private Spinner selectImpressora;

    Button btnConfirmarImpressora, btnTestarImpressora;

    SenhaFragment senha = new SenhaFragment();

    MovimentoFragment movimento = new MovimentoFragment();

    DrawerLayout drawer;

    private String textoLegal;

    /**
     * Feature flags from the login extras. Each is true only when its extra is the text true, in
     * any case, and together they decide which drawer entries are shown.
     */
    Boolean rifa;

    Boolean credito;

    Boolean pix;

    private String sorteios;


    /**
     * Source of the printer flags read in onResume, onStop and the test entry. It is set in
     * onCreate before the early return, so those methods can read it even when onCreate leaves
     * early.
     */
    SharedPreferences sharedPreferences;

    DeviceEngine printerTest;

    ActionBarDrawerToggle toggle;

    @Override
    public void setDrawerEnabled(boolean enabled) {
        // Locking the drawer closed and hiding the toolbar's drawer icon together mean it can be
        // neither swiped nor tapped open. drawer and toggle are assigned in onCreate, so this must
        // not be called before then.
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawer.setDrawerLockMode(lockMode);
        toggle.setDrawerIndicatorEnabled(enabled);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before the extras check, so even the early-return path leaves a receiver for
        // onDestroy to unregister.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver1, filter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        String usuario;
        String id;

        // This local hides the bundle field: it holds the incoming extras, while the field is
        // built further down for outgoing fragment arguments.
        Bundle bundle = getIntent().getExtras();

        // Without extras there is no session, so the user is sent to login and this activity
        // finishes before the menu or any fragment is set up.
        if (bundle == null){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        else{
            this.token = bundle.getString("TOKEN");
            this.linha = bundle.getString("LINHA");
            this.alterarSenha = bundle.getBoolean("ALTERARSENHA");
            this.impressora = bundle.getString("IMPRESSORA");
            this.impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            usuario = bundle.getString("USUARIO");
            id = bundle.getString("ID");
            // Boolean.valueOf gives false for a missing extra, so an absent flag hides its entry
            // instead of failing.
            this.rifa = Boolean.valueOf(bundle.getString("RIFA"));
            this.pix = Boolean.valueOf(bundle.getString("PIX"));
            this.credito = Boolean.valueOf(bundle.getString("CREDITO"));
            this.url = bundle.getString("URL");
            this.linha_num = bundle.getString("LINHA_NUM");
            this.textoLegal = bundle.getString("TEXTOLEGAL");
            this.sorteios = bundle.getString("SORTEIOS");
            // The header shows "id - user", and the toolbar title shows the user alone.
            if (usuario != null) {
                TextView navUsername;
                View headerView = navigationView.getHeaderView(0);
                navUsername = headerView.findViewById(R.id.tituloApp);

                navUsername.setText(id + " - " + usuario);
                setTitle(usuario);
            }
        }

        Menu menuNav = navigationView.getMenu();
        MenuItem nav_rifa = menuNav.findItem(R.id.nav_rifa);
        nav_rifa.setVisible(this.rifa);
        MenuItem nav_credito = menuNav.findItem(R.id.nav_credito);
        nav_credito.setVisible(this.credito);
        MenuItem nav_pix = menuNav.findItem(R.id.nav_pix);
        nav_pix.setVisible(this.pix);
        // The payment entry follows the credit flag; it has no flag of its own.
        MenuItem nav_pagamento = menuNav.findItem(R.id.nav_pagamento);
        nav_pagamento.setVisible(this.credito);

        // Only these keys are forwarded to fragments. USUARIO, ID, PIX and ALTERARSENHA stay in
        // this activity.
        this.bundle = new Bundle();
        this.bundle.putString("TOKEN", this.token);
        this.bundle.putString("LINHA", this.linha);
        this.bundle.putString("IMPRESSORA", this.impressora);
        this.bundle.putString("IMPRESSORANUMCHAR", this.impressoraNumChar);
        this.bundle.putString("URL", this.url);
        this.bundle.putString("LINHA_NUM", this.linha_num);
        this.bundle.putString("TEXTOLEGAL", this.textoLegal);
        this.bundle.putString("RIFA", this.rifa.toString());
        this.bundle.putString("CREDITO", this.credito.toString());
        this.bundle.putString("SORTEIOS", this.sorteios);


        // commitAllowingStateLoss lets the replace go through even if the activity state has
        // already been saved.
        if (this.alterarSenha){
            SenhaFragment fragment = new SenhaFragment();
            fragment.setArguments(this.bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        } else {
            DoacoesFragment fragment = new DoacoesFragment();
            fragment.setArguments(this.bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.


        MainActivity.deleteCache(this);

        int id = item.getItemId();

        Class fragmentClass = null;
        Fragment fragment = null;
        String tag = "";

        // Logout starts the login screen without finishing this one, and no fragment is swapped.
        if (id == R.id.nav_sair) {
            Log.i("TAG", "NUMERO DE FRAGMENTS" + getSupportFragmentManager().getFragments().size());
            startActivity(new Intent(this, LoginActivity.class));
        } else if (id == R.id.nav_doar) {
            fragmentClass = DoacoesFragment.class;
            tag = "DoacoesFragment";
        } else if (id == R.id.nav_sorteios) {
            fragmentClass = ListaSorteiosFragment.class;
            tag = "ListaSorteiosFragment";
        } else if (id == R.id.nav_rifa) {
            fragmentClass = RifaFragment.class;
            tag = "RifaFragment";
        } else if (id == R.id.nav_credito) {
            fragmentClass = CreditoFragment.class;
            tag = "CreditoFragment";
        } else if (id == R.id.nav_pix) {
            fragmentClass = PixFragment.class;
            tag = "PixFragment";
        } else if (id == R.id.nav_consulta) {
            fragmentClass = ConsultarFragment.class;
            tag = "ConsultarFragment";
        } else if (id == R.id.nav_movimento) {
            fragmentClass = MovimentoFragment.class;
            tag = "MovimentoFragment";
        } else if (id == R.id.nav_movimento_p) {
            fragmentClass = MovimentoPeriodoFragment.class;
            tag = "MovimentoPeriodoFragment";
        } else if (id == R.id.nav_senha) {
            try {
                fragmentClass = SenhaFragment.class;
                tag = "SenhaFragment";
            } catch (Exception e) {
                Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_reimprimir) {
            try {
                fragmentClass = ReimpremirFragment.class;
                tag = "ReimpremirFragment";
            } catch (Exception e) {
                Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_ganhadores) {
            try {
                fragmentClass = GanhadoresFragment.class;
                tag = "GanhadoresFragment";
            } catch (Exception e) {
                Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_recebimento) {
            try {
                fragmentClass = RecebimentoFragment.class;
                tag = "RecebimentoFragment";
            } catch (Exception e) {
                Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_pagamento) {
            try {
                fragmentClass = PagamentoFragment.class;
                tag = "PagamentoFragment";
            } catch (Exception e) {
                Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_testar) {
            // Both flags default to true here, so a device with no stored flags is treated as
            // having a printer, and a null printerMain only produces the Bluetooth toast.
            boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
            boolean isUSB = sharedPreferences.getBoolean("isUSB", true);
            if ((isPOS || isUSB) && printerMain == null) {
                Toast.makeText(this, "Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
            } else if (isPOS || isUSB) {
                try {
                    // In the library's formatted-text markup, [C] centres each line. Print errors
                    // are only written to the log, so the user sees no message when the test
                    // fails.
                    printerMain.printFormattedText(
                            "[C]\n" +
                                    "[C] ***************************\n" +
                                    "[C]              POS      \n" +
                                    "[C]=============================\n" +
                                    "[C]\n" +
                                    "[C]     TESTE DE IMPRESSAO"

                    );
                } catch (EscPosConnectionException e) {
                    e.printStackTrace();
                } catch (EscPosParserException e) {
                    e.printStackTrace();
                } catch (EscPosEncodingException e) {
                    e.printStackTrace();
                } catch (EscPosBarcodeException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every other entry set fragmentClass above. A new instance is made by reflection, given
        // the shared bundle, and placed in the content frame under its tag so it can later be
        // found by that name.
        if(id != R.id.nav_sair && id != R.id.nav_testar) {
            try {
                fragment = (Fragment) fragmentClass.newInstance();
                fragment.setArguments(this.bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).commitAllowingStateLoss();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer closes for every entry, including logout and the test print.
        drawer.closeDrawers();
        return true;
    }


    /**
     * System.gc runs before the delete. Any failure is logged and otherwise ignored.
     */
    public static void deleteCache(Context context) {
        try {
            System.gc();
            File dir = context.getCacheDir();
            MainActivity.deleteDir(dir);
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Works depth first: children are removed before their directory, and the first child that
     * cannot be deleted stops the walk and returns false, leaving the rest in place. A plain file
     * is deleted directly, while null or a path that is neither file nor directory gives false.
     * For a cache dir holding a/b.txt, b.txt goes first, then a, then the cache dir itself.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = MainActivity.deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
            return dir.delete();
        else {
            return false;
        }
    }

    /**
     * Creates the config and usuario tables when they are missing, then walks every config row, so
     * IMPRESSORA ends up holding the impressora value of the last row. Any error is caught and
     * logged.
     */
    private void carregarImpressora() {
        try {

            myDB = this.openOrCreateDatabase("b2gaming2", MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS config (url VARCHAR, impressora VARCHAR);");
            myDB.execSQL("CREATE TABLE IF NOT EXISTS usuario (login VARCHAR);");
            Cursor cursor = myDB.rawQuery("SELECT * FROM config", null);


            int urlIndex = cursor.getColumnIndex("url");
            int impressoraIndex = cursor.getColumnIndex("impressora");
            cursor.moveToFirst();

            if (cursor != null) {
                do {
                    MainActivity.IMPRESSORA = cursor.getString(impressoraIndex);
                }
                while (cursor.moveToNext());
            }

            Cursor cursor2 = myDB.rawQuery("SELECT * FROM usuario", null);
            int loginIndex = cursor2.getColumnIndex("login");
            cursor2.moveToFirst();

        } catch (Exception e) {
            Log.d("Usuario", e.getMessage());
        }
    }

    private void updateImpressora() {

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("impressora", IMPRESSORA);
            // Only rows whose impressora differs from IMPRESSORA are set to it; rows that already
            // match are left unchanged.
            myDB.update("config", contentValues, "impressora <> ?", new String[]{IMPRESSORA});

            // Maps the printer name to a width and a character count in the shared bundle: the
            // first named value gives 55 and 32, the second gives 55 and 15, and anything else
            // gives 90 and 48.
            if (IMPRESSORA.equals("MODERNINHA")) {
                this.bundle.putString("IMPRESSORA", "55");
                this.bundle.putString("IMPRESSORANUMCHAR", "32");
            } else if (IMPRESSORA.equals("GOLINK")){
                this.bundle.putString("IMPRESSORA", "55");
                this.bundle.putString("IMPRESSORANUMCHAR", "15");
            }
            else {
                this.bundle.putString("IMPRESSORA", "90");
                this.bundle.putString("IMPRESSORANUMCHAR", "48");
            }
        } catch (Exception e) {
            Log.d("Usuario", e.getMessage());
        }

    }

    @Override
    public void onStop(){
        // Disconnects only when isPrinting is stored as false; a missing key counts as printing,
        // so the connection stays open. Errors, including a null printerMain, are caught and
        // logged.
        super.onStop();

        boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
        boolean isUSB = sharedPreferences.getBoolean("isUSB", true);

        if(isPOS || isUSB) {
            try {
                if(!sharedPreferences.getBoolean("isPrinting", true)){
                    printerMain.disconnectPrinter();
                }

            } catch (Exception e) {
                Log.d("Error", e.getMessage());
            }
        }

        Log.d("PRINTER", "Desconectando da impressora");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("PRINTER", "Conectando com a impressora");

        boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
        // isUSB defaults to false here, unlike onStop and the test entry, so USB is tried only
        // when the flag was stored as true.
        boolean isUSB = sharedPreferences.getBoolean("isUSB", false);
        UsbManager usbManager;

        // The value "15" chooses a Bluetooth-only path that runs after a one-second timer with
        // fixed settings. Every other value goes through the Bluetooth or USB branch below.
        if (!impressoraNumChar.equals("15")) {
            // A missing isPrinting key counts as printing, so no reconnect is attempted until the
            // key is stored as false.
            if (isPOS && !sharedPreferences.getBoolean("isPrinting", true)) {
                try {
                    try {
                        // The old printer is dropped before a new one is built; while printerMain
                        // is still null, the resulting exception is caught here.
                        printerMain.disconnectPrinter();
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage());
                    }
                    // If this first-paired connection reports connected, it is closed again before
                    // the printer is built. If not, the user is warned and resume stops, with
                    // printerMain left as it was.
                    BluetoothConnection bluetoothConnection = PrintersConnectionBluetooth.selectFirstPaired();

                    if (bluetoothConnection.isConnected()) {
                        bluetoothConnection.disconnect();
                    } else {
                        Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // With encoding on, which is the default, text is sent as IBM852 with
                        // charset command number 18; otherwise the library default applies. 203 is
                        // the dots per inch, and the stored strings supply width and characters
                        // per line, for example "90" and "48".
                        if (sharedPreferences.getBoolean("encoding", true)) {
                            printerMain = new EscPosPrinter(PrintersConnectionBluetooth.selectFirstPaired(), 203, Long.parseLong(impressora), Integer.valueOf(impressoraNumChar), new EscPosCharsetEncoding("IBM852", 18));
                        } else {
                            printerMain = new EscPosPrinter(PrintersConnectionBluetooth.selectFirstPaired(), 203, Long.parseLong(impressora), Integer.valueOf(impressoraNumChar));
                        }
                    } catch (EscPosConnectionException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                }
            } else if (isUSB && !sharedPreferences.getBoolean("isPrinting", true)) {
                // USB uses the first connected USB printer with fixed settings of 203 dpi, 90 mm
                // and 32 characters, ignoring the values from the extras.
                UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
                if (usbConnection == null) {
                    Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se a impressora USB esta conectada", Toast.LENGTH_LONG).show();
                    return;
                }
                usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                UsbDevice device = usbConnection.getDevice();

                try {
                    printerMain.disconnectPrinter();
                } catch (Exception e) {
                    Log.d("Error", e.getMessage());
                }

                try {
                    printerMain = new EscPosPrinter(
                            new UsbConnection(usbManager, device),
                            203,
                            90f,
                            32);
                } catch (EscPosConnectionException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se a impressora USB esta conectada", Toast.LENGTH_LONG).show();
                }
            }
        }else {
            // A single 1000 ms tick: onTick does nothing and onFinish runs once, one second after
            // resume.
            CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }
                @Override
                public void onFinish() {

                    Log.d("PRINTER", "CONECTANDO GOLINK");


                    // Same isPrinting rule as the branch above. Here the printer is built at 180
                    // dpi, 38 mm and 20 characters, without the connected check on the paired
                    // device.
                    if (isPOS && !sharedPreferences.getBoolean("isPrinting", true)) {

                        Log.d("PRINTER", "CONECTANDO GOLINK - NAO PRINTING");

                        try {
                            try {
                                printerMain.disconnectPrinter();
                            } catch (Exception e) {
                                Log.d("Error", e.getMessage());
                            }
                            try {
                                printerMain = new EscPosPrinter(PrintersConnectionBluetooth.selectFirstPaired(), 180, 38f, 20);

                                Log.d("PRINTER", "TENTANDO CONTAR A IMPRESSORA");
                            } catch (EscPosConnectionException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Erro ao iniciar! Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }.start();
        }
    }

    /**
     * Reacts only to adapter state changes: turning off shows the blocking dialog, and turning on
     * closes it and opens login. The final on and off states are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mostrarModalBluetoothDesligado();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothLigado();
                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcastReceiver1);
    }

    private void mostrarModalBluetoothDesligado(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        this.alertaBluetooth = dialog.create();
        this.alertaBluetooth.setTitle("Aviso");
        this.alertaBluetooth.setMessage(this.getResources().getString(R.string.bluetooth_desligado));
        this.alertaBluetooth.setCanceledOnTouchOutside(true);
        // With cancelable set to false, neither back nor an outside tap closes the dialog; it
        // stays until bluetoothLigado dismisses it.
        this.alertaBluetooth.setCancelable(false);
        this.alertaBluetooth.show();
    }

    private void bluetoothLigado(){
        // The warning dialog only exists if bluetooth was turned off while this screen was open
        if (this.alertaBluetooth != null) {
            this.alertaBluetooth.dismiss();
        }
        // Login opens each time Bluetooth turns on while the receiver is registered, and this
        // activity is not finished.
        startActivity(new Intent(this, LoginActivity.class));
    }

}
