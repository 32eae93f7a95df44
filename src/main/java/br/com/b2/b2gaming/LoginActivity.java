/*
 * Shows the login screen, stores the configured line number and printer type in a local SQLite
 * database, and turns the line number into the API base address held in the static ENDPOINT.
 * validarDatabase must run before any login, because it opens myDB (which saveLinha and saveUser
 * write to) and loads ENDPOINT, IMPRESSORA and the last login name. If no line is stored, a
 * blocking dialog collects one first. A login click posts the credentials and app version to
 * ENDPOINT + "/login". A successful reply goes through doLogin into entrar, which writes
 * SharedPreferences and starts MainActivity. A reply flagging an old version also starts a
 * DownloadManager download that installs only a package with this app's name and signature.
 */
package br.com.b2.b2gaming;

import android.Manifest;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import br.com.b2.b2gaming.bluetoothprinter.PrintersConnectionBluetooth;
import br.com.b2.b2gaming.business.OnEventListener;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps shared state in its fields: the static ENDPOINT and IMPRESSORA set at startup
 * or by the line dialog, and token, versaoTxt and linhaDatabase, which entrar forwards to
 * MainActivity as intent extras.
 */
public class LoginActivity extends AppCompatActivity {
    Button btnConfirmar;
    Spinner deviceSelected;
    Spinner selectImpressora;
    EditText usuario, senha;
    /**
     * Set by DownloadNewVersion.doInBackground to the external Download folder path (with a
     * trailing slash) and read back in its onPostExecute when opening the downloaded file.
     */
    private String PATH;
    /**
     * The url column value of the last config row read by validarDatabase; it stays empty when the
     * table has no rows and is passed to MainActivity as LINHA_NUM.
     */
    String linhaDatabase = "";
    private AlertDialog alerta;
    private EditText v_linha;
    /**
     * First holds what validarDatabase returns (ENDPOINT, empty meaning no line configured), then
     * the digits typed in the line dialog after it is confirmed.
     */
    private String linha;
    /**
     * Opened in validarDatabase; saveLinha and saveUser write to this handle, so both depend on
     * validarDatabase having run first in onCreate.
     */
    private SQLiteDatabase myDB;
    /**
     * Static, so it keeps its value across activity instances in the same process; it stays empty
     * until a config row or the line dialog sets it.
     */
    private static String ENDPOINT = "";
    /**
     * Printer type string, read by entrar to choose the printer code and line width sent to
     * MainActivity; an empty or unknown value falls to the last branch there.
     */
    private static String IMPRESSORA = "";
    private Button btnEntrar;
    EscPosPrinter printer;
    /**
     * Action of the broadcast that the system sends back with the result of the USB permission
     * request made in isUSBPermissionGranted.
     */
    private static final String ACTION_USB_PERMISSION = "br.com.b2.b2gaming.USB_PERMISSION";
    private int MY_IGNORE_OPTIMIZATION_REQUEST = 1234;
    CheckBox salvarSenha;
    SharedPreferences sharedPreferences;
    String token, versaoTxt;

    final Gson gson = new GsonBuilder().setLenient().create();

    private final BroadcastReceiver mBroadcastReceiver1 = new BroadcastReceiver() {
        // Disables the login button while Bluetooth is turning off and re-enables it while it is
        // turning on; other states, and intents without the state extra (read as ERROR), leave the
        // button unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Verificando a mudança de estado
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Toast.makeText(LoginActivity.this, "Bluetooth desligado", Toast.LENGTH_LONG).show();
                        btnEntrar.setEnabled(false);
                        btnEntrar.setAlpha((float) 0.4);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        btnEntrar.setEnabled(true);
                        btnEntrar.setAlpha((float) 1);
                        break;
                }
            }
        }
    };

    /**
     * Runs the startup sequence. The username field must be bound before validarDatabase runs,
     * because that method fills it with the stored login. The line dialog appears only when
     * validarDatabase returns an empty endpoint. Permission requests are fired without waiting for
     * their results.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Full screen and keep-screen-on flags apply to this window only; other activities set
        // their own.
        LoginActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered for the activity's whole life and unregistered in onDestroy; registering
        // without that pairing would leak the receiver.
        registerReceiver(mBroadcastReceiver1, filter);

        sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        PackageManager pm = getPackageManager();
        btnEntrar = findViewById(R.id.btnEntrar);
        // Being offline only shows a warning; the screen still loads and the login attempt fails
        // later through the onFailure callback.
        if (!isOnline())
            Toast.makeText(LoginActivity.this, "Erro ao iniciar! Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
        isStoragePermissionGranted();
        isCameraPermissionGranted();
        isUSBPermissionGranted();

        // Empties the app cache directory on every start of this screen.
        deleteCache(this);

        usuario = findViewById(R.id.txtEmail);
        senha = findViewById(R.id.txtSenha);

        TextView v = findViewById(R.id.versao);
        ApplicationInfo ai = null;

        try {
            ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The "versao" entry from the manifest meta-data is both shown on screen and sent in the
        // login body, where the server compares it to decide whether an update is needed.
        Object value = ai.metaData.get("versao");
        v.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());
        versaoTxt = value.toString();

        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so repeated taps cannot send several logins; every
                // path of the CallAPI callbacks below enables it again.
                btnEntrar.setAlpha((float) 0.4);
                btnEntrar.setEnabled(false);

                if (!android.os.Build.MODEL.contains("Q2") && !android.os.Build.MODEL.contains("V1S") && !android.os.Build.MODEL.contains("Q3")) {
                    if (android.os.Build.MODEL.contains("Golink V1")) {
                    }
                }
                // getLogin only builds and starts the asynchronous request; the outcome arrives
                // later in the listener, not in this block.
                try {
                    Log.d("Login", "Clicando no botão de login timestramp: " + new Date().getTime());
                    getLogin();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // An empty result means no config row was found and ENDPOINT was not already set in this
        // process, so the line must be configured before logging in.
        linha = validarDatabase();
        if (linha.isEmpty()) {
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.configurar_linha, null);
            deviceSelected = view.findViewById(R.id.device);
            v_linha = view.findViewById(R.id.linha);
            // The choice made here is stored as the isPOS preference and also decides whether the
            // Bluetooth printer check below runs.
            List<String> list = new ArrayList<String>();
            list.add("POS");
            list.add("Celular");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            deviceSelected.setAdapter(dataAdapter);

            btnConfirmar = view.findViewById(R.id.btnConfirmar);
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts one to nine digits, so "7" or "123" pass while "", "12a" or ten
                    // digits show a toast and leave the dialog open.
                    if (!v_linha.getText().toString().matches("\\d{1,9}")) {
                        Toast.makeText(LoginActivity.this, "Informe o número da linha", Toast.LENGTH_LONG).show();
                        return;
                    }
                    btnConfirmar.setEnabled(false);
                    btnConfirmar.setAlpha((float) 0.4);

                    // Printer type comes from substrings of the device model, not from the
                    // spinner: matching models get the alternate type, every other model keeps the
                    // default one.
                    String impresora = "MODERNINHA";
                    if (android.os.Build.MODEL.contains("Q2") ||
                            android.os.Build.MODEL.contains("Q3") ||
                            android.os.Build.MODEL.contains("Golink V1")) {

                        impresora = "GOLINK";
                    }
                    // Each confirmation inserts a new config row; since validarDatabase walks all
                    // rows, the most recently inserted values are the ones loaded at the next
                    // start.
                    linha = saveLinha(v_linha.getText().toString(), impresora);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isPOS", deviceSelected.getSelectedItem().toString().equals("POS"));
                    editor.putBoolean("isUSB", deviceSelected.getSelectedItem().toString().equals("USB"));
                    editor.apply();

                    // The line number is zero-padded to two digits and used as a host label, e.g.
                    // "7" becomes "07" and "123" stays "123"; "0" and "00" use the base host with
                    // no label, while "000" is not caught here and formats as "00".
                    if (!linha.equals("0") && !linha.equals("00")) {
                        ENDPOINT = "http://api." + String.format("%02d", Integer.valueOf(v_linha.getText().toString())) + ".gamehost.example";
                    } else {
                        ENDPOINT = "http://api.gamehost.example";
                    }
                    IMPRESSORA = impresora;
                    // The dialog closes before the printer check, so the warnings below appear
                    // over the login screen.
                    alerta.dismiss();

                    // For POS devices the first paired Bluetooth printer is probed. A connection
                    // that reports not connected, or any exception from the probe, only shows a
                    // warning. If the adapter is off, login is disabled until the state receiver
                    // sees it turning on.
                    if (deviceSelected.getSelectedItem().toString().equals("POS")) {
                        try {
                            BluetoothConnection connection = PrintersConnectionBluetooth.selectFirstPaired();
                            if (!connection.isConnected()) {
                                Toast.makeText(LoginActivity.this, "Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                            }
                            connection.disconnect();
                        } catch (Exception e) {
                            Toast.makeText(LoginActivity.this, "Verifique se o bluetooth esta ativo e conectado com a impressora", Toast.LENGTH_LONG).show();
                        }

                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter != null) {
                            if (!mBluetoothAdapter.isEnabled()) {
                                Toast.makeText(LoginActivity.this, "Bluetooth desligado", Toast.LENGTH_LONG).show();
                                btnEntrar.setAlpha((float) 0.4);
                                btnEntrar.setEnabled(false);
                            }
                        }
                    }
                }
            });
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
            alertDialog.setView(view);
            alerta = alertDialog.create();
            alerta.setCanceledOnTouchOutside(true);
            // Called after setCanceledOnTouchOutside so that cancelable ends up false; back and
            // outside taps then cannot dismiss the dialog, and only the confirm button closes it.
            alerta.setCancelable(false);
            alerta.show();
        }

        salvarSenha = findViewById(R.id.salvarSenha);


        // The default of true means a fresh install starts with the box checked and the saved
        // password empty.
        if (sharedPreferences.getBoolean("salvar_senha", true)) {
            salvarSenha.setChecked(true);
            senha.setText(sharedPreferences.getString("senha", ""));
        } else {
            salvarSenha.setChecked(false);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned directly.
     * Otherwise a missing permission is requested with code 1 and false is returned at once,
     * before the user answers.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("PERM", "Permission is granted");
                return true;
            } else {
                Log.v("PERM", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("PERM", "Permission is granted");
            return true;
        }
    }

    /**
     * Same pattern as the storage check, also using request code 1. A false return only means the
     * request dialog was shown, not that it was refused.
     */
    public boolean isCameraPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("PERM", "Permission is granted");
                return true;
            } else {
                Log.v("PERM", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                return false;
            }
        } else {
            Log.v("PERM", "Permission is granted");
            return true;
        }
    }

    /**
     * When a USB printer is attached, asks the system for access to it. Nothing happens if no
     * printer is found or the USB service is missing.
     */
    public void isUSBPermissionGranted() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbConnection != null && usbManager != null) {
            // From Android S the PendingIntent must state its mutability; it is mutable because
            // the system adds the device and grant extras to the intent it broadcasts back.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(ACTION_USB_PERMISSION),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0
            );
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        }
    }


    /**
     * Stores the raw line number, not a URL, in the url column, and returns it unchanged so the
     * caller can keep it in linha.
     */
    private String saveLinha(String linha, String impressora) {
        myDB.execSQL("INSERT INTO  config  (url, impressora) VALUES (?, ?);", new Object[]{linha, impressora});
        return linha;
    }

    /**
     * Appends a row on every successful login; validarDatabase puts the last row's login into the
     * username field at the next start.
     */
    private String saveUser(String usuario) {
        myDB.execSQL("INSERT INTO  usuario  (login) VALUES (?);", new Object[]{usuario});
        return usuario;
    }

    /**
     * Opens or creates the database and both tables. Because the loop over config rows overwrites
     * the statics, the last row wins. Any exception, such as a non-numeric stored line, is logged,
     * skips the rest of the method including the username load, and the current ENDPOINT is
     * returned.
     */
    private String validarDatabase() {
        try {
            String impressora;
            myDB = openOrCreateDatabase("b2gaming_v2", Context.MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS config (url VARCHAR, impressora VARCHAR);");
            myDB.execSQL("CREATE TABLE IF NOT EXISTS usuario (login VARCHAR);");

            Cursor c = myDB.rawQuery("SELECT * FROM config", null);
            // aponta o cursor para array coluna
            int unidadeFilialUrl = c.getColumnIndex("url");
            int unidadeFilialIndCaixa = c.getColumnIndex("impressora");

            c.moveToFirst();
            // moveToFirst on an empty cursor leaves it before the first row, so the count check
            // keeps getString from reading a row that does not exist.
            if (c.getCount() > 0) {
                do {
                    linhaDatabase = c.getString(unidadeFilialUrl);
                    impressora = c.getString(unidadeFilialIndCaixa);
                    // Integer.valueOf throws on anything that is not a number; the dialog only
                    // stores one to nine digits, so rows written by this screen always parse.
                    if (!linhaDatabase.equals("0") && !linhaDatabase.equals("00")) {
                        ENDPOINT = "http://api." + String.format("%02d", Integer.valueOf(linhaDatabase)) + ".gamehost.example";
                    } else {
                        ENDPOINT = "http://api.gamehost.example";
                    }
                    IMPRESSORA = impressora;
                } while (c.moveToNext());
            }
            c.close();

            Cursor u = myDB.rawQuery("SELECT * FROM usuario", null);
            // aponta o cursor para array coluna
            int unidadeFilialLogin = u.getColumnIndex("login");

            u.moveToFirst();
            if (u.getCount() > 0) {
                do {
                    // Each stored login overwrites the field, leaving the most recent one shown.
                    usuario.setText(u.getString(unidadeFilialLogin));
                } while (u.moveToNext());
            }
            u.close();
        } catch (Exception e) {
            Log.d("Usuario", e.getMessage() + " timestramp: " + new Date().getTime());
        }


        return ENDPOINT;
    }

    /**
     * A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Saves the session settings received from the server, then opens MainActivity with the token,
     * endpoint and printer settings as extras. alterarSenha tells the next screen whether this was
     * a first access.
     */
    private void entrar(boolean alterarSenha, String usuario, String id, String url, String textoLegal, String rifa, String credito,
                        String mensagem, boolean permiteBingo, float minimo, String mensagemMinimo, boolean configMostrarBtn,
                        String mensagemPagamento, int cartelasMaximaVenda, String cabecalhoCupomCredito, String cabecalhoCupomRifa) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The typed password is kept only while the box is checked; unchecking it blanks the
        // stored password at the next login.
        if (salvarSenha.isChecked()) {
            editor.putBoolean("salvar_senha", salvarSenha.isChecked());
            editor.putString("senha", senha.getText().toString());
        } else {
            editor.putBoolean("salvar_senha", false);
            editor.putString("senha", "");
        }
        // The encoding flag is true only for one exact model name; every other device stores
        // false.
        if (Build.MODEL.equals("Smart G800")) {
            editor.putBoolean("encoding", true);
        } else {
            editor.putBoolean("encoding", false);
        }

        editor.putString("cabecalho_cupom_credito", cabecalhoCupomCredito);
        editor.putString("cabecalho_cupom_rifa", cabecalhoCupomRifa);
        // Resets the printing flag, the last-update marker and the cached match list to an empty
        // JSON array on every login.
        editor.putBoolean("isPrinting", false);
        editor.putString("ultimaAtualizacao", "");
        editor.putString("jsonPartidas", "[]");
        editor.putString("travarRecebimento", mensagem);
        editor.putBoolean("permiteBingo", permiteBingo);
        editor.putFloat("minimo", minimo);
        editor.putString("mensagemMinimo", mensagemMinimo);
        editor.putString("mensagemPagamento", mensagemPagamento);
        editor.putBoolean("configMostrarBtn", configMostrarBtn);
        editor.putInt("cartelasMaximaVenda", cartelasMaximaVenda);
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("TOKEN", token);
        intent.putExtra("LINHA", ENDPOINT);
        intent.putExtra("LINHA_NUM", linhaDatabase);
        intent.putExtra("USUARIO", usuario);
        intent.putExtra("ID", id);
        intent.putExtra("RIFA", rifa);
        intent.putExtra("CREDITO", credito);
        intent.putExtra("PIX", false);
        intent.putExtra("URL", url);
        intent.putExtra("TEXTOLEGAL", textoLegal);

        // Maps the printer type to a code and a characters-per-line value: the default type gives
        // "55" with 32 characters on the listed models or 36 on others, the alternate type gives
        // "55" with 15, and any other value gives "90" with 48.
        if (IMPRESSORA.equals("MODERNINHA")) {
            intent.putExtra("IMPRESSORA", "55");
            String model = Build.MODEL;
            if (model.equals("A930") ||
                    model.equals("A910") ||
                    model.equals("V2") ||
                    model.contains("V1s") ||
                    model.contains("V1S") ||
                    model.equals("O1") ||
                    model.equals("GPOS700") ||
                    model.contains("V2PRO") ||
                    model.contains("V2S") ||
                    model.contains("P2")) {

                intent.putExtra("IMPRESSORANUMCHAR", "32");
            } else {
                intent.putExtra("IMPRESSORANUMCHAR", "36");
            }

        } else if (IMPRESSORA.equals("GOLINK")) {
            intent.putExtra("IMPRESSORA", "55");
            intent.putExtra("IMPRESSORANUMCHAR", "15");
        } else {
            intent.putExtra("IMPRESSORA", "90");
            intent.putExtra("IMPRESSORANUMCHAR", "48");
        }

        intent.putExtra("ALTERARSENHA", alterarSenha);
        startActivity(intent);
    }

    /**
     * Builds the JSON body by hand. JSONObject.quote escapes quotes and backslashes, so a password
     * like a"b is sent as "a\"b" and cannot break the body. The request goes to ENDPOINT +
     * "/login", so the line must already be set.
     */
    private void getLogin() throws IOException {
        CallAPI callAPI = new CallAPI(getApplicationContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object object) {
                try {
                    JSONObject json = new JSONObject(object.toString());
                    // A false status shows the server's msg text. A true status with a false
                    // versao starts the update download and still allows login through the
                    // dialog's OK button.
                    if (json.getBoolean("status") == true) {
                        if (json.getBoolean("versao") == true) {
                            doLogin(json);
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                            alertDialog.setTitle("Aviso");
                            alertDialog.setMessage(getResources().getString(R.string.nova_versao));


                            // The download is queued as soon as the notice is built, before the
                            // user presses OK; pressing OK goes on with the normal login.
                            String url = json.getString("url_apk");

                            downloadUpdate(url);
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try {
                                                Toast.makeText(LoginActivity.this, "" + getResources().getString(R.string.nova_versao_atualizando), Toast.LENGTH_LONG).show();
                                                doLogin(json);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            alertDialog.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        btnEntrar.setEnabled(true);
                        btnEntrar.setAlpha((float) 1);
                    }

                } catch (Exception e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    btnEntrar.setEnabled(true);
                    btnEntrar.setAlpha((float) 1);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getApplicationContext(), "Erro ao tentar comunicação com o servidor " + e.getMessage(), Toast.LENGTH_SHORT).show();
                btnEntrar.setEnabled(true);
                btnEntrar.setAlpha((float) 1);
            }
        }, ENDPOINT + "/login", "", "{\"email\":" + JSONObject.quote(usuario.getText().toString()) + ", \"password\": " + JSONObject.quote(senha.getText().toString()) + ", \"versao\": " + JSONObject.quote(versaoTxt) + " }");
        callAPI.execute();
    }

    /**
     * Saves the login name and the reduced-card flag, uses fixed header texts when the reply
     * leaves them out, and calls entrar. The two branches differ only in alterarSenha: false when
     * primeiro_acesso is 0, true for any other value. Missing required keys throw JSONException to
     * the caller.
     */
    private void doLogin(JSONObject json) throws JSONException {
        Log.d("Login", "Entrando no APP  timestramp: " + new Date().getTime());
        saveUser(usuario.getText().toString());

        int primeiroAcesso = json.getInt("primeiro_acesso");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("cartelaReduzida", json.getBoolean("cartelinha"));
        editor.apply();

        String cabecalhoRifa = "raffle-site.example";
        if (json.has("cabecalho_cupom_rifa"))
            cabecalhoRifa = json.getString("cabecalho_cupom_rifa");

        String cabecalhoCredito = "prize-site.example";
        if (json.has("cabecalho_cupom_credito"))
            cabecalhoCredito = json.getString("cabecalho_cupom_credito");

        if (primeiroAcesso == 0) {
            token = json.getString("token");
            btnEntrar.setEnabled(true);
            btnEntrar.setAlpha((float) 1);

            entrar(false, json.getString("estabelecimento"), json.getString("token_tv"), json.getString("url"), json.getString("lei"),
                    json.getString("rifa"), json.getString("credito"), json.getString("travar_recebimento"),
                    json.getBoolean("permiteBingo"), Float.parseFloat(json.getString("minimoCartela")), json.getString("msgMinimoCartela"),
                    json.getBoolean("pagarPremioAutomatico"), json.getString("msg_code_pagamento"), json.getInt("cartelasMaximaVenda"), cabecalhoCredito, cabecalhoRifa);
        } else {
            token = json.getString("token");
            btnEntrar.setEnabled(true);
            btnEntrar.setAlpha((float) 1);


            entrar(true, json.getString("estabelecimento"), json.getString("token_tv"), json.getString("url"), json.getString("lei"),
                    json.getString("rifa"), json.getString("credito"), json.getString("travar_recebimento"),
                    json.getBoolean("permiteBingo"), Float.parseFloat(json.getString("minimoCartela")), json.getString("msgMinimoCartela"),
                    json.getBoolean("pagarPremioAutomatico"), json.getString("msg_code_pagamento"), json.getInt("cartelasMaximaVenda"), cabecalhoCredito, cabecalhoRifa);
        }
    }


    /**
     * Deletes the cache directory itself along with its contents; failures are caught and printed,
     * and startup continues.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, children before their parent directory, and stops with false at the
     * first child that cannot be deleted. It also returns false for null or for a path that is
     * neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {

        if (dir != null && dir.isDirectory()) {

            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Opens the package installer for location + "ApkName.apk" through a FileProvider URI with
     * read permission, so location must end with a path separator. NEW_TASK is set because the
     * context passed in may not be an activity.
     */
    void OpenNewVersion(String location, Context context) {
        String fileName = "ApkName.apk";
        String authority = "br.com.b2.b2gaming2.provider";
        Uri fileUri = FileProvider.getUriForFile(context, authority, new File(location + fileName));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);

    }

    /**
     * Deletes any earlier copy of the target file, queues the download and registers a receiver
     * for download-complete broadcasts. On completion the file is checked with apkDesteApp before
     * the installer opens. The receiver unregisters itself on every path.
     */
    public void downloadUpdate(String url) {
        BroadcastReceiver onComplete;
        String destination, finalDestination;
        Uri uri;

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "newApp.apk";
        finalDestination = destination + fileName;
        uri = Uri.parse("file://" + finalDestination);
        File file = new File(finalDestination);
        if (file.exists())
            file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(uri);
        dm.enqueue(request);
        onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // A file that fails the package and signature check is not installed; the user
                // sees an error and the login screen stays open.
                if (!apkDesteApp(finalDestination)) {
                    Toast.makeText(LoginActivity.this, "Error: Tente novamente", Toast.LENGTH_SHORT).show();
                    unregisterReceiver(this);
                    return;
                }
                if (Build.VERSION.SDK_INT >= 24) {
                    Uri c = FileProvider.getUriForFile(ctxt, "br.com.b2.b2gaming2.provider", new File(finalDestination));
                    Intent n = new Intent(Intent.ACTION_VIEW);
                    n.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    n.setData(c);
                    startActivity(n);
                    unregisterReceiver(this);
                    finish();


                } else {
                    Intent n = new Intent(Intent.ACTION_VIEW);
                    n.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    n.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivity(n);
                    unregisterReceiver(this);
                    finish();
                }
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // o arquivo baixado só é instalado se for o pacote deste app, assinado com o mesmo certificado
    private boolean apkDesteApp(String arquivo) {
        // getPackageArchiveInfo returns null for a missing or unreadable file, which fails the
        // check. Arrays.equals compares the two signature arrays element by element and in order.
        // The exception can only come from looking up this app's own installed package.
        try {
            PackageInfo baixado = getPackageManager().getPackageArchiveInfo(arquivo, PackageManager.GET_SIGNATURES);
            PackageInfo instalado = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return baixado != null && getPackageName().equals(baixado.packageName)
                    && baixado.signatures != null && Arrays.equals(baixado.signatures, instalado.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Pairs with the registration in onCreate; the download receiver is handled separately and
     * unregisters itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver1);
    }

    /**
     * Left empty without calling super, so the back button does nothing and the user cannot leave
     * the login screen with it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Downloads the URL given to execute into the external Download folder and, on success, opens
     * the installer via OpenNewVersion. setContext must be called before execute, because
     * onPreExecute and onPostExecute use the stored context.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {
        private Context context;

        public void setContext(Context contextf) {
            context = contextf;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download, so a missing context at this point fails
            // before any network work starts.
            Toast.makeText(context, "" + getResources().getString(R.string.nova_versao_atualizando_auto), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] <= 99) {
                String progress = "Downloading... " + values[0] + "%";
            }
        }

        /**
         * Runs on the UI thread with the result of doInBackground; PATH is read here, so it relies
         * on doInBackground having reached the point where it is assigned.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                OpenNewVersion(PATH, context);
            } else {
                Toast.makeText(context, "Error: Tente novamente", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Copies the response body to the file in 1024-byte chunks until read returns -1. Any
         * exception is logged and turns the result into false, so a partly written file is
         * reported as an error.
         */
        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;

            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                PATH = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "newapk.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);


                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();

                flag = true;

            } catch (Exception e) {
                Log.e("UPDATING", "Update Error: " + e.getMessage());
                e.printStackTrace();
                flag = false;
            }
            return flag;
        }
    }

    /**
     * Downloads the URL to update.apk in a fixed storage path and starts the installer from the
     * background thread with a file URI. setContext must be called before execute because the
     * install intent is started with that context.
     */
    public class UpdateApp extends AsyncTask<String, Void, Void> {
        private Context context;

        public void setContext(Context contextf) {
            context = contextf;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                // Any exception from connecting or copying is caught at the end and only logged;
                // the task always returns null, so callers get no success signal.
                c.setDoOutput(true);
                c.connect();
                String PATH = "/mnt/sdcard/Download/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "update.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/Download/update.apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
            }
            return null;
        }
    }
}
