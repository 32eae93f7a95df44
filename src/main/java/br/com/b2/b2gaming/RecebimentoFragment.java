/*
 * Runs the collection screen. It loads the point of sale's statement of daily donations, prizes,
 * commission and result. It lets the operator type an amount and confirm it with the agent's login
 * and password. It then prints a receipt on an ESC/POS printer or shares it as text. onViewCreated
 * reads the token, base URL and printer option from the arguments, picks the product and calls
 * getDados, whose callback fills the table, the balance labels and the fields _saldoAtual,
 * _saldoAnterior, valorSaldoAtual and dadosExtrato. The confirm buttons turn the masked text into
 * valor, compare it with that balance and open a dialog that calls receber. receber and
 * reimprimirRecolhe pass the server's JSON to the print methods or to montarTextoWhatsApp, chosen
 * by the isPOS preference and by impressoraNumChar. Each print or share that completes calls
 * getDados again; the Retrofit variants send similar requests and parse the typed body through
 * Gson and org.json.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.envio.Token;
import br.com.b2.b2gaming.envio.TokenTimestamp;
import br.com.b2.b2gaming.interfaces.RecolheInterface;
import br.com.b2.b2gaming.retorno.Recolhe;
import br.com.b2.b2gaming.retorno.RetornoRecolhe;
import br.com.b2.b2gaming.util.DrawerLocker;
import br.com.b2.b2gaming.util.Retrofit2Client;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Classe manipula os dados e as ações que irão ocorrer na tela de Recebimento.
 */
public class RecebimentoFragment extends Fragment {

    /**
     * Balance labels; getDados writes the localized caption and the pt-BR formatted saldo_anterior
     * or saldo_atual of the last statement into them.
     */
    private TextView saldoAnterior;
    private TextView saldoAtual;
    /**
     * Two confirm buttons with the same click logic. After a load with a non-zero balance,
     * getDados makes btnConfirmar visible for a positive balance and btnConfirmar2 for a negative
     * one, hiding the other.
     */
    private Button btnConfirmar;
    private Button btnConfirmar2;
    /**
     * Session token from the TOKEN argument, inserted into the body of every request this screen
     * sends.
     */
    private String token;
    /**
     * Base address from the LINHA argument; onViewCreated also copies it into the static ENDPOINT,
     * to which each request appends its path.
     */
    private String linha;
    private String textoLegal;
    private String impressora;
    /**
     * Root view of the fragment, used for widget lookups and for the window token passed when the
     * soft keyboard is hidden.
     */
    private View _view;
    private EditText valorTxt;
    private EditText senhaTxt;
    private EditText nomeTxt;
    /**
     * Raw value of the versao entry in the manifest metadata; its toString is shown under the
     * screen, sent with each collection and printed in the reprint footer.
     */
    private Object value;
    /**
     * Confirmation dialog most recently built; every confirm click builds a new one and stores it
     * here, and both of its buttons dismiss whatever this field holds.
     */
    private AlertDialog alerta;
    /**
     * Product choice dialog, shown at start only when the CREDITO argument parses as true.
     */
    private androidx.appcompat.app.AlertDialog alertaKenoCredito;
    private Button btnReimprimirRecolhe;
    private Button btnConfirmarModal;
    /**
     * Copy of saldo_atual from the last statement, compared with valor before a collection; the
     * receipt printers set it back to zero.
     */
    private double valorSaldoAtual;
    /**
     * Printer taken from MainActivity.printerMain when the view is created; every receipt on this
     * screen is sent through that one instance.
     */
    private EscPosPrinter printer;
    /**
     * Amount to collect in currency units with two decimals, parsed from valorTxt; it is negated
     * when the balance is zero or negative and is reset to zero once a receipt prints.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    /**
     * Confirm button of the latest confirmation dialog. It is null until a dialog has been built,
     * which is why several reply handlers wrap their use of it in a NullPointerException catch.
     */
    private Button btnConfirmarReceb;
    /**
     * Current and previous balances of the last statement. The receipt printers show them as the
     * balance before and after; doRePrinterReciboGolink replaces them with the reprinted
     * statement's values.
     */
    private double _saldoAtual;
    private double _saldoAnterior;
    /**
     * Column totals for the statement table, reset to zero before each load and summed as
     * BigDecimal so that decimal cents add without binary drift.
     */
    private BigDecimal totalResultado;
    private BigDecimal totalDoacoes;
    private BigDecimal totalComissao;
    private BigDecimal totalPremio;
    /**
     * Progress indicator shown from start-up until the first statement reply is handled.
     */
    private ContentLoadingProgressBar loading;
    /**
     * Printer option from the IMPRESSORANUMCHAR argument; when it equals "15", receipts use the
     * space-padded layout of the Golink methods instead of the plain one.
     */
    private String impressoraNumChar;
    /**
     * True when the default locale's language, named in that same locale, reads "español".
     */
    private boolean isEspanhol;
    /**
     * Back button of the dialog whose confirm was tapped; stored at that moment so the reply
     * handlers of receber can enable it again.
     */
    private Button btnVoltar;
    /**
     * Day rows (dados) of the last successful statement, handed to receber with each collection.
     */
    private JSONArray dadosExtrato;
    /**
     * Product sent in the statement, collection and reprint bodies: "bingo" unless "credito" was
     * chosen in the product dialog.
     */
    private String produto;
    /**
     * Parsed with Boolean.valueOf, so only the text "true" in any letter case turns on the product
     * dialog; a missing argument gives false.
     */
    private boolean credito;
    /**
     * Static field: the base URL set by the most recently created instance is the one every
     * instance uses.
     */
    private static String ENDPOINT = "";

    /**
     * Spinner inside the product dialog listing KENO and CREDITO.
     */
    Spinner deviceSelected;

    /**
     * App preferences stored under the pref_key name; this screen reads travarRecebimento and
     * isPOS from them.
     */
    SharedPreferences sharedPreferences;

    /**
     * Método que irá inicializar o fragment
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded first because the confirm handlers set up below read travarRecebimento from these
        // preferences.
        sharedPreferences = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Context.MODE_PRIVATE);

        // getView() returns the layout inflated in onCreateView, the same object received here as
        // view.
        _view = getView();
        TextView versao = _view.findViewById(R.id.versao);
        ApplicationInfo app = null;
        try {
            // Looks up this app's own package with GET_META_DATA so that metaData holds the
            // manifest's meta-data entries, among them versao.
            app = getContext().getPackageManager().getApplicationInfo(
                    getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Bundle bundle = app.metaData;
        // Kept as a plain Object; every later use calls toString on it.
        value = bundle.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        // Without arguments, token, linha and the printer options stay null and ENDPOINT keeps
        // whatever value an earlier instance left in it.
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            token = mArgs.getString("TOKEN");
            linha = mArgs.getString("LINHA");
            impressora = mArgs.getString("IMPRESSORA");
            impressoraNumChar = mArgs.getString("IMPRESSORANUMCHAR");
            textoLegal = mArgs.getString("TEXTOLEGAL");
            ENDPOINT = linha;
            credito = Boolean.valueOf(mArgs.getString("CREDITO"));
        }

        isEspanhol = Locale.getDefault().getDisplayLanguage().equals("español");

        // The printer is captured once here; a printer replaced later in MainActivity is not seen
        // by this fragment until the view is recreated.
        printer = MainActivity.printerMain;

        valorTxt = _view.findViewById(R.id.vlrRecebimento);

        // Currency used by the amount field: only a default locale of exactly pt_BR gives
        // Brazilian reais; any other, for example es_ES or en_US, falls back to Peruvian soles
        // (es-PE).
        Locale mLocale;
        if (Locale.getDefault().toString().equals("pt_BR")) {
            mLocale = new Locale("pt", "BR");
        } else {
            mLocale = new Locale("es", "PE");
        }
        // The watcher keeps valorTxt formatted as money after every keystroke, reading all digits
        // as cents; the confirm handlers undo that formatting before parsing.
        valorTxt.addTextChangedListener(new MoneyTextWatcher(valorTxt, mLocale));

        saldoAnterior = _view.findViewById(R.id.saldoAnterior);
        saldoAtual = _view.findViewById(R.id.saldoAtual);
        btnConfirmar = _view.findViewById(R.id.btnConfirmar);
        btnReimprimirRecolhe = _view.findViewById(R.id.btnReimprimirRecolhe);
        // The reprint button is dimmed and disabled before the request so a second tap cannot
        // queue another; the callbacks of reimprimirRecolhe turn it back on.
        btnReimprimirRecolhe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReimprimirRecolhe.setAlpha((float) 0.4);
                btnReimprimirRecolhe.setEnabled(false);
                try {
                    reimprimirRecolhe();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Read once when the view is created. With "SIM", an amount above the balance is refused
        // with a warning; with any other value the confirmation dialog opens as for a normal
        // amount.
        String travarRecebimento = sharedPreferences.getString("travarRecebimento", "");

        // Handler of the confirm button that is shown for a zero or positive balance;
        // btnConfirmar2 below repeats the same steps.
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused here. After a receipt the field is set to "0",
                // which the watcher turns into a zero money amount, so a zero value is not empty
                // and goes on to parsing.
                if (valorTxt.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getView().getContext(),
                            getResources().getString(R.string.informe_valor), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    try {
                        String cleanString = valorTxt.getText().toString();
                        
                        // Remove o símbolo da moeda, vírgulas, pontos e espaços
                        String currencySymbol = NumberFormat.getCurrencyInstance(mLocale).getCurrency().getSymbol();
                        // The symbol is placed inside a character class, so each of its characters
                        // is removed, along with commas, dots and whitespace; for example "R$
                        // 1.234,56" becomes "123456".
                        String currencyPattern = String.format("[%s,.\\s]", currencySymbol);
                        cleanString = cleanString.replaceAll(currencyPattern, "");
                        
                        // Remove símbolos de moeda especiais do Peru
                        if (currencyPattern.contains("PEN")) {
                            // Runs only when the currency reports the code PEN as its symbol; the
                            // "S/" prefix shown in the field is then removed as a whole.
                            cleanString = cleanString.replace("S/", "");
                        }

                        // The remaining digits are read as cents: "123456" becomes 123456.00, and
                        // dividing by 100 while keeping scale two gives 1234.56. Text left empty
                        // or with other characters throws here and ends in the catch at the end of
                        // the handler.
                        BigDecimal amount = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                                .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

                        valor = amount;

                        // For a zero or negative balance the amount is compared as a negative
                        // number, so valor carries the same sign as the balance into the request.
                        if (_saldoAtual <= 0.0) {
                            valor = valor.multiply(new BigDecimal(-1));
                            // True when the typed amount is larger than the balance's absolute
                            // value: saldo -50.00 with 80.00 typed gives valor -80.00, and -50.00
                            // > -80.00.
                            if (valorSaldoAtual > valor.doubleValue()) {
                                // With the lock on, the flow stops at this warning and no dialog
                                // is built.
                                if (travarRecebimento.equals("SIM")) {
                                    Toast toast = Toast.makeText(getView().getContext(),
                                            getResources().getString(R.string.valor_maior), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                    LayoutInflater inflater = getLayoutInflater();
                                    // A fresh confirmation layout is inflated on each click, and
                                    // btnConfirmarReceb, senhaTxt and nomeTxt are repointed to the
                                    // controls of this new dialog.
                                    final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                    btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                    final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                    // Back only closes the dialog and reactivates its confirm
                                    // button; the screen's own confirm buttons are still enabled
                                    // at this point, so nothing else needs restoring.
                                    btnVoltar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alerta.dismiss();
                                            btnConfirmarReceb.setEnabled(true);
                                            btnConfirmarReceb.setAlpha((float) 1);
                                        }
                                    });
                                    // Password and login fields of the dialog, read only when its
                                    // confirm button is tapped.
                                    senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                    nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                    btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Every confirm control is dimmed and disabled before
                                            // the request so the same collection cannot be sent
                                            // twice; receber's reply handlers or the receipt
                                            // printers enable them again.
                                            btnConfirmar.setEnabled(false);
                                            btnConfirmar.setAlpha((float) 0.40);

                                            btnConfirmarReceb.setEnabled(false);
                                            btnConfirmarReceb.setAlpha((float) 0.40);

                                            btnConfirmar2.setEnabled(false);
                                            btnConfirmar2.setAlpha((float) 0.40);

                                            // Stores this dialog's back button in the field so the
                                            // failure handler of receber can enable it again.
                                            RecebimentoFragment.this.btnVoltar = btnVoltar;
                                            btnVoltar.setEnabled(false);
                                            btnVoltar.setAlpha((float) 0.40);

                                            //instanciando o receber
                                            try {
                                                // Hides the keyboard still open from the password
                                                // field before the request starts.
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                                // Sends valor with its sign as set above, the typed
                                                // password and login, and the day rows; the outcome
                                                // is handled later in receber's listener.
                                                receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // The dialog closes as soon as the request has been
                                            // started; results reach the user as toasts, printed
                                            // receipts or the share screen.
                                            alerta.dismiss();
                                        }
                                    });
                                    //instanciando o alertar dialog para abrir a tela.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setView(confirmarRecebimento);
                                    alerta = builder.create();
                                    alerta.setCanceledOnTouchOutside(true);
                                    // setCancelable(false) stops the back key from closing the
                                    // dialog, leaving Voltar and the confirm button as the ways
                                    // out.
                                    alerta.setCancelable(false);
                                    alerta.show();
                                }
                            } else {
                                //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                LayoutInflater inflater = getLayoutInflater();
                                final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                // Same back behaviour as in the over-the-balance dialog: close and
                                // reactivate the confirm button of this dialog only.
                                btnVoltar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alerta.dismiss();
                                        btnConfirmarReceb.setEnabled(true);
                                        btnConfirmarReceb.setAlpha((float) 1);
                                    }
                                });
                                senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                // Confirm of the in-range dialog for a negative balance; it locks
                                // the same four controls before sending.
                                btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        btnConfirmar.setEnabled(false);
                                        btnConfirmar.setAlpha((float) 0.40);

                                        btnConfirmarReceb.setEnabled(false);
                                        btnConfirmarReceb.setAlpha((float) 0.40);

                                        btnConfirmar2.setEnabled(false);
                                        btnConfirmar2.setAlpha((float) 0.40);

                                        RecebimentoFragment.this.btnVoltar = btnVoltar;
                                        btnVoltar.setEnabled(false);
                                        btnVoltar.setAlpha((float) 0.40);

                                        //instanciando o receber
                                        try {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                            // Here valor is negative, for example -30.00, and is
                                            // sent with that sign.
                                            receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        alerta.dismiss();
                                    }
                                });
                                //instanciando o alertar dialog para abrir a tela.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setView(confirmarRecebimento);
                                alerta = builder.create();
                                alerta.setCanceledOnTouchOutside(true);
                                alerta.setCancelable(false);
                                alerta.show();
                            }
                        } else {
                            // For a positive balance valor keeps its sign; saldo 100.00 with
                            // 150.00 typed gives 100.00 < 150.00, which counts as over the
                            // balance.
                            if (valorSaldoAtual < valor.doubleValue()) {
                                // The lock only applies to this over-the-balance case; an amount
                                // equal to the balance is not affected by it.
                                if (travarRecebimento.equals("SIM")) {
                                    Toast toast = Toast.makeText(getView().getContext(),
                                            getResources().getString(R.string.valor_maior), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                    LayoutInflater inflater = getLayoutInflater();
                                    // Dialog for an over-the-balance amount when the lock is off;
                                    // it behaves exactly like the in-range dialog.
                                    final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                    btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                    final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                    btnVoltar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alerta.dismiss();
                                            btnConfirmarReceb.setEnabled(true);
                                            btnConfirmarReceb.setAlpha((float) 1);
                                        }
                                    });
                                    senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                    nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                    // Confirm handler of the over-the-balance dialog for a
                                    // positive balance.
                                    btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            btnConfirmar.setEnabled(false);
                                            btnConfirmar.setAlpha((float) 0.40);

                                            btnConfirmarReceb.setEnabled(false);
                                            btnConfirmarReceb.setAlpha((float) 0.40);

                                            btnConfirmar2.setEnabled(false);
                                            btnConfirmar2.setAlpha((float) 0.40);

                                            RecebimentoFragment.this.btnVoltar = btnVoltar;
                                            btnVoltar.setEnabled(false);
                                            btnVoltar.setAlpha((float) 0.40);

                                            //instanciando o receber
                                            try {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                                // valor here is the positive typed amount, larger
                                                // than the balance, for example 150.00.
                                                receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            alerta.dismiss();
                                        }
                                    });
                                    //instanciando o alertar dialog para abrir a tela.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setView(confirmarRecebimento);
                                    alerta = builder.create();
                                    alerta.setCanceledOnTouchOutside(true);
                                    alerta.setCancelable(false);
                                    alerta.show();
                                }
                            } else {
                                //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                LayoutInflater inflater = getLayoutInflater();
                                final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                btnVoltar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alerta.dismiss();
                                        btnConfirmarReceb.setEnabled(true);
                                        btnConfirmarReceb.setAlpha((float) 1);
                                    }
                                });
                                senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                // Confirm handler for the usual positive case; after a successful
                                // reply the receipt shows 100.00 - 40.00 = 60.00 as the new
                                // balance.
                                btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        btnConfirmar.setEnabled(false);
                                        btnConfirmar.setAlpha((float) 0.40);

                                        btnConfirmarReceb.setEnabled(false);
                                        btnConfirmarReceb.setAlpha((float) 0.40);

                                        btnConfirmar2.setEnabled(false);
                                        btnConfirmar2.setAlpha((float) 0.40);

                                        RecebimentoFragment.this.btnVoltar = btnVoltar;
                                        btnVoltar.setEnabled(false);
                                        btnVoltar.setAlpha((float) 0.40);

                                        //instanciando o receber
                                        try {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                            receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        alerta.dismiss();
                                    }
                                });
                                //instanciando o alertar dialog para abrir a tela.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setView(confirmarRecebimento);
                                alerta = builder.create();
                                alerta.setCanceledOnTouchOutside(true);
                                alerta.setCancelable(false);
                                alerta.show();
                            }
                        }
                    } catch (Exception err) {
                        // Any exception while parsing the amount or building the dialog ends here
                        // with a generic message; valor may already hold the new amount by then.
                        Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            }
        });
        // Looked up after btnConfirmar's listener is set; that listener only reads btnConfirmar2
        // when its dialog's confirm is tapped, by which time the field is assigned.
        btnConfirmar2 = _view.findViewById(R.id.btnConfirmar2);
        // Handler of the button shown for a negative balance; it repeats btnConfirmar's cleaning,
        // parsing, sign rule and dialogs.
        btnConfirmar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valorTxt.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getView().getContext(),
                            getResources().getString(R.string.informe_valor), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    try {
                        String cleanString = valorTxt.getText().toString();
                        
                        // Remove o símbolo da moeda, vírgulas, pontos e espaços
                        String currencySymbol = NumberFormat.getCurrencyInstance(mLocale).getCurrency().getSymbol();
                        String currencyPattern = String.format("[%s,.\\s]", currencySymbol);
                        // Same cleaning as btnConfirmar: symbol characters, commas, dots and
                        // whitespace go, leaving only the digits typed as cents.
                        cleanString = cleanString.replaceAll(currencyPattern, "");
                        
                        // Remove símbolos de moeda especiais do Peru
                        if (currencyPattern.contains("PEN")) {
                            cleanString = cleanString.replace("S/", "");
                        }

                        // Example: "R$ 75,00" cleans to "7500", which becomes 7500.00 and then
                        // 75.00 after the division by 100.
                        BigDecimal amount = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                                .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

                        valor = amount;

                        if (_saldoAtual <= 0.0) {
                            // Since this button is visible for negative balances, the sign flip is
                            // its usual path; saldo -120.00 with 100.00 typed makes valor -100.00.
                            valor = valor.multiply(new BigDecimal(-1));
                            // In that example -120.00 > -100.00 is false, so the code goes to the
                            // dialog below without consulting the lock; 150.00 typed would make
                            // the test true.
                            if (valorSaldoAtual > valor.doubleValue()) {
                                // With the lock set to "SIM" an amount beyond the negative
                                // balance's size is refused here.
                                if (travarRecebimento.equals("SIM")) {
                                    Toast toast = Toast.makeText(getView().getContext(),
                                            getResources().getString(R.string.valor_maior), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                    LayoutInflater inflater = getLayoutInflater();
                                    // Over-the-balance dialog when the lock is off; the collection
                                    // still goes through with the negative valor.
                                    final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                    btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                    final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                    btnVoltar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alerta.dismiss();
                                            btnConfirmarReceb.setEnabled(true);
                                            btnConfirmarReceb.setAlpha((float) 1);
                                        }
                                    });
                                    senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                    nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                    // Same locking order as the other dialogs: the screen's
                                    // buttons, this dialog's confirm and its back button are all
                                    // disabled before the request.
                                    btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            btnConfirmar.setEnabled(false);
                                            btnConfirmar.setAlpha((float) 0.40);

                                            btnConfirmarReceb.setEnabled(false);
                                            btnConfirmarReceb.setAlpha((float) 0.40);

                                            btnConfirmar2.setEnabled(false);
                                            btnConfirmar2.setAlpha((float) 0.40);

                                            RecebimentoFragment.this.btnVoltar = btnVoltar;
                                            btnVoltar.setEnabled(false);
                                            btnVoltar.setAlpha((float) 0.40);

                                            //instanciando o receber
                                            try {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                                // The day rows sent are the ones from the last
                                                // statement reply, not re-read from the table.
                                                receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            alerta.dismiss();
                                        }
                                    });
                                    //instanciando o alertar dialog para abrir a tela.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setView(confirmarRecebimento);
                                    alerta = builder.create();
                                    alerta.setCanceledOnTouchOutside(true);
                                    alerta.setCancelable(false);
                                    alerta.show();
                                }
                            } else {
                                //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                LayoutInflater inflater = getLayoutInflater();
                                final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                btnVoltar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alerta.dismiss();
                                        btnConfirmarReceb.setEnabled(true);
                                        btnConfirmarReceb.setAlpha((float) 1);
                                    }
                                });
                                senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                // Confirm handler of the in-range dialog for a negative balance on
                                // btnConfirmar2.
                                btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        btnConfirmar.setEnabled(false);
                                        btnConfirmar.setAlpha((float) 0.40);

                                        btnConfirmarReceb.setEnabled(false);
                                        btnConfirmarReceb.setAlpha((float) 0.40);

                                        btnConfirmar2.setEnabled(false);
                                        btnConfirmar2.setAlpha((float) 0.40);

                                        RecebimentoFragment.this.btnVoltar = btnVoltar;
                                        btnVoltar.setEnabled(false);
                                        btnVoltar.setAlpha((float) 0.40);

                                        //instanciando o receber
                                        try {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                            // receber only starts the request; the dialog is
                                            // dismissed right after, whatever the reply turns out
                                            // to be.
                                            receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        alerta.dismiss();
                                    }
                                });
                                //instanciando o alertar dialog para abrir a tela.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setView(confirmarRecebimento);
                                alerta = builder.create();
                                alerta.setCanceledOnTouchOutside(true);
                                alerta.setCancelable(false);
                                alerta.show();
                            }
                        } else {
                            // Positive-balance branch of btnConfirmar2; it is reached when this
                            // button is pressed while _saldoAtual is above zero.
                            if (valorSaldoAtual < valor.doubleValue()) {
                                if (travarRecebimento.equals("SIM")) {
                                    Toast toast = Toast.makeText(getView().getContext(),
                                            getResources().getString(R.string.valor_maior), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                    LayoutInflater inflater = getLayoutInflater();
                                    // Over-the-balance dialog for a positive balance with the lock
                                    // off.
                                    final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                    btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                    final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                    btnVoltar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alerta.dismiss();
                                            btnConfirmarReceb.setEnabled(true);
                                            btnConfirmarReceb.setAlpha((float) 1);
                                        }
                                    });
                                    senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                    nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                    // Its confirm locks the four controls and starts the
                                    // collection with the positive valor.
                                    btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            btnConfirmar.setEnabled(false);
                                            btnConfirmar.setAlpha((float) 0.40);

                                            btnConfirmarReceb.setEnabled(false);
                                            btnConfirmarReceb.setAlpha((float) 0.40);

                                            btnConfirmar2.setEnabled(false);
                                            btnConfirmar2.setAlpha((float) 0.40);

                                            RecebimentoFragment.this.btnVoltar = btnVoltar;
                                            btnVoltar.setEnabled(false);
                                            btnVoltar.setAlpha((float) 0.40);

                                            //instanciando o receber
                                            try {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                                receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            alerta.dismiss();
                                        }
                                    });
                                    //instanciando o alertar dialog para abrir a tela.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setView(confirmarRecebimento);
                                    alerta = builder.create();
                                    alerta.setCanceledOnTouchOutside(true);
                                    alerta.setCancelable(false);
                                    alerta.show();
                                }
                            } else {
                                //definindo a parte da alerta dialog e suas configuracoes e criacao.
                                LayoutInflater inflater = getLayoutInflater();
                                final View confirmarRecebimento = inflater.inflate(R.layout.confirmar_recebimento, null);
                                btnConfirmarReceb = confirmarRecebimento.findViewById(R.id.btnConfirmarReceb);
                                final Button btnVoltar = confirmarRecebimento.findViewById(R.id.btnVoltar);
                                btnVoltar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alerta.dismiss();
                                        btnConfirmarReceb.setEnabled(true);
                                        btnConfirmarReceb.setAlpha((float) 1);
                                    }
                                });
                                senhaTxt = confirmarRecebimento.findViewById(R.id.senha);
                                nomeTxt = confirmarRecebimento.findViewById(R.id.nome);
                                // Confirm handler of the last dialog variant; it calls receber
                                // with the same arguments as the others.
                                btnConfirmarReceb.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        btnConfirmar.setEnabled(false);
                                        btnConfirmar.setAlpha((float) 0.40);

                                        btnConfirmarReceb.setEnabled(false);
                                        btnConfirmarReceb.setAlpha((float) 0.40);

                                        btnConfirmar2.setEnabled(false);
                                        btnConfirmar2.setAlpha((float) 0.40);

                                        RecebimentoFragment.this.btnVoltar = btnVoltar;
                                        btnVoltar.setEnabled(false);
                                        btnVoltar.setAlpha((float) 0.40);

                                        //instanciando o receber
                                        try {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                                            receber(senhaTxt.getText().toString(), nomeTxt.getText().toString(), dadosExtrato);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        alerta.dismiss();
                                    }
                                });
                                //instanciando o alertar dialog para abrir a tela.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setView(confirmarRecebimento);
                                alerta = builder.create();
                                alerta.setCanceledOnTouchOutside(true);
                                alerta.setCancelable(false);
                                alerta.show();
                            }
                        }
                    } catch (Exception err) {
                        // Parse or dialog errors end here with the generic message, as for
                        // btnConfirmar.
                        Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            }
        });
        try {
            // Start-up lock: the spinner is shown and reprint and the drawer are disabled until
            // getDados' reply handler turns them back on.
            loading = getView().findViewById(R.id.progressBar1);
            loading.setVisibility(View.VISIBLE);
            btnReimprimirRecolhe.setAlpha((float) 0.4);
            btnReimprimirRecolhe.setEnabled(false);
            // The screen offers no options menu while it is shown.
            setHasOptionsMenu(false);
            ((DrawerLocker) getActivity()).setDrawerEnabled(false);
            LayoutInflater inflater = getLayoutInflater();
            // Layout of the product choice dialog; its spinner lists KENO first, so KENO is
            // selected by default.
            final View configDevice = inflater.inflate(R.layout.configurar_recolhe, null);
            //Spinners
            deviceSelected = configDevice.findViewById(R.id.kenoOuRifa);
            List<String> list = new ArrayList<>();
            list.add("KENO");
            list.add("CREDITO");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deviceSelected.setAdapter(dataAdapter);
            btnConfirmarModal = configDevice.findViewById(R.id.btnConfirmarProduto);
            btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // CREDITO maps to the product "credito" and KENO to "bingo", which is the
                        // name the server receives.
                        produto = deviceSelected.getSelectedItem().toString().equals("CREDITO") ?
                                "credito" : "bingo";
                        // getDados only starts the request, so the dialog is dismissed right after
                        // while the statement loads.
                        getDados();
                        alertaKenoCredito.dismiss();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            //montando modal
            androidx.appcompat.app.AlertDialog.Builder alertBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(getContext());
            alertBuilder.setView(configDevice);
            alertaKenoCredito = alertBuilder.create();
            alertaKenoCredito.setCanceledOnTouchOutside(true);
            // The back key cannot close this dialog, so with CREDITO on the statement only loads
            // after a product is confirmed.
            alertaKenoCredito.setCancelable(false);
            // Without CREDITO the product is fixed to "bingo" and the statement is requested
            // immediately.
            if (credito) {
                alertaKenoCredito.show();
            } else {
                produto = "bingo";
                getDados();
            }
        } catch (Exception erro) {
            erro.printStackTrace();
        }
    }

    /**
     * Retrofit counterpart of getDados: it sends only the token through RecolheInterface.extrato
     * and fills the same table, labels, totals and fields from the reply.
     */
    private void getDadosRetrofit() throws IOException {
        TableLayout table = getView().findViewById(R.id.tabela);
        // Rows and totals are cleared before the request, so a failed load leaves the table empty.
        table.removeAllViews();
        totalDoacoes = BigDecimal.ZERO;
        totalComissao = BigDecimal.ZERO;
        totalPremio = BigDecimal.ZERO;
        totalResultado = BigDecimal.ZERO;

        // Lenient Gson is used only to turn the typed reply back into JSON text for org.json.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // Retrofit2Client.getInstance(ENDPOINT) supplies the Retrofit instance for the base URL;
        // enqueue runs the call in the background and Retrofit on Android delivers the callback on
        // the main thread.
        Retrofit2Client
                .getInstance(ENDPOINT)
                .retrofit
                .create(RecolheInterface.class)
                .extrato(new Token(this.token))
                .enqueue(new Callback<Recolhe>() {
                    @Override
                    public void onResponse(Call<Recolhe> call, Response<Recolhe> response) {
                        Log.d("onResponse", "onResponse: " + response);
                        loading.setVisibility(View.GONE);
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        btnReimprimirRecolhe.setEnabled(true);
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                        try {
                            // The Recolhe body is written back to JSON so the same keys as
                            // getDados can be read; a null body becomes the text "null", which
                            // throws JSONException here.
                            JSONObject resposta = new JSONObject(gson.toJson(response.body()));
                            if (!resposta.getBoolean("status")) {
                                Toast.makeText(getView().getContext(), resposta.getString("msg"),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                dadosExtrato = resposta.getJSONArray("dados");
                                _saldoAtual = resposta.getDouble("saldo_atual");
                                _saldoAnterior = resposta.getDouble("saldo_anterior");
                                saldoAtual.setText(getResources().getString(R.string.saldo_atual) + ": " +
                                        Utils.formatMoneyPTBR(resposta.getDouble("saldo_atual")));
                                saldoAnterior.setText(getResources().getString(R.string.saldo_anterior) + ": " +
                                        Utils.formatMoneyPTBR(resposta.getDouble("saldo_anterior")));
                                valorSaldoAtual = resposta.getDouble("saldo_atual");
                                JSONArray dados = resposta.getJSONArray("dados");
                                // A zero balance dims btnConfirmar and adds no rows or total, so
                                // the table stays empty.
                                if (resposta.getDouble("saldo_atual") == 0.0) {
                                    btnConfirmar.setAlpha((float) 0.40);
                                    btnConfirmar.setEnabled(false);
                                } else {
                                    // One table row per day, with values formatted by
                                    // Utils.formatMoneyPTBR, and the same raw values added to the
                                    // totals.
                                    for (int i = 0; i < dados.length(); ++i) {
                                        preencherTabela(
                                                dados.getJSONObject(i).getString("data_venda").trim(),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("doacoes")),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("premios")),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("comissao")),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("resultado")),
                                                i
                                        );
                                        // BigDecimal.valueOf uses the double's shortest decimal
                                        // text, so day values 0.10 and 0.20 sum to exactly 0.30.
                                        totalDoacoes = totalDoacoes.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("doacoes")));
                                        totalPremio = totalPremio.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("premios")));
                                        totalComissao = totalComissao.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("comissao")));
                                        totalResultado = totalResultado.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("resultado")));
                                    }
                                    // A negative balance swaps in btnConfirmar2; zero never
                                    // reaches this test.
                                    if (_saldoAtual < 0.0) {
                                        btnConfirmar.setVisibility(View.GONE);
                                        btnConfirmar2.setVisibility(View.VISIBLE);
                                    } else {
                                        btnConfirmar.setVisibility(View.VISIBLE);
                                        btnConfirmar2.setVisibility(View.GONE);
                                    }
                                    // The total row is added after every day row of this load, so
                                    // it sits at the bottom.
                                    TableLayout table = getView().findViewById(R.id.tabela);
                                    LayoutInflater inflaterTotal = getLayoutInflater();
                                    final View linha_total_recebimento = inflaterTotal.inflate(R.layout.linha_total_recebimento, null, false);
                                    TextView premioText = linha_total_recebimento.findViewById(R.id.totalPremios);
                                    premioText.setText(Utils.formatMoneyPTBR(totalPremio.doubleValue()));
                                    TextView doacoesText = linha_total_recebimento.findViewById(R.id.totalDoacoes);
                                    doacoesText.setText(Utils.formatMoneyPTBR(totalDoacoes.doubleValue()));
                                    TextView comissaoText = linha_total_recebimento.findViewById(R.id.totalComissao);
                                    comissaoText.setText(Utils.formatMoneyPTBR(totalComissao.doubleValue()));
                                    TextView totalText = linha_total_recebimento.findViewById(R.id.totalResultado);
                                    totalText.setText(Utils.formatMoneyPTBR(totalResultado.doubleValue()));
                                    table.addView(linha_total_recebimento, new TableRow.LayoutParams
                                            (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete replies land here; the spinner is hidden and
                            // reprint, btnConfirmar and the drawer are unlocked.
                            e.printStackTrace();
                            loading.setVisibility(View.GONE);
                            Toast.makeText(getView().getContext(), "Ocorreu um erro nos dados do extrato, verifique sua internet e tente novamente", Toast.LENGTH_LONG).show();
                            btnReimprimirRecolhe.setAlpha((float) 1);
                            btnReimprimirRecolhe.setEnabled(true);
                            btnConfirmar.setAlpha((float) 1);
                            btnConfirmar.setEnabled(true);
                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure(Call<Recolhe> call, Throwable t) {
                        // A network failure shows a message and unlocks reprint, btnConfirmar and
                        // the drawer.
                        Toast.makeText(getView().getContext(), "Ocorreu um erro as buscar informações do extrato, verifique sua internet e tente novamente", Toast.LENGTH_LONG).show();
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        btnReimprimirRecolhe.setEnabled(true);
                        btnConfirmar.setAlpha((float) 1);
                        btnConfirmar.setEnabled(true);
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    }
                });
    }

    /**
     * Método que irá fazer a requisição, reimprimir o recebimento.
     */
    private void reimprimirRecolheRetrofit() {
        // Lenient Gson serves again only to re-serialize the typed reply for org.json parsing.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Date date = new Date();

        // Sends the token and the current time in milliseconds through
        // RecolheInterface.reimprimir; the reply carries the last collection's receipt data and
        // its statement.
        Retrofit2Client
                .getInstance(ENDPOINT)
                .retrofit
                .create(RecolheInterface.class)
                .reimprimir(new TokenTimestamp(this.token, date.getTime()))
                .enqueue(new Callback<RetornoRecolhe>() {
                    @Override
                    public void onResponse(Call<RetornoRecolhe> call, Response<RetornoRecolhe> response) {
                        Log.d("onResponse", "onResponse: " + response);
                        // With option "15" the reply is checked, the controls are re-enabled and
                        // the statement reloads; with any other option the receipt is printed
                        // twice.
                        if (impressoraNumChar.equals("15")) {
                            loading.setVisibility(View.GONE);
                            Log.d("ULTIMO RECEBIMENTO", "onResponse");                            btnReimprimirRecolhe.setAlpha((float) 1);
                            btnReimprimirRecolhe.setEnabled(true);
                            try {
                                JSONObject resposta = new JSONObject(gson.toJson(response.body()));
                                // A refused reprint shows the server's message and hands the
                                // confirm controls back.
                                if (!resposta.getBoolean("status")) {
                                    Toast.makeText(getView().getContext(), resposta.getString("msg"), Toast.LENGTH_LONG).show();
                                    btnConfirmar.setEnabled(true);
                                    btnConfirmar.setAlpha((float) 1);
                                    btnConfirmar2.setEnabled(true);
                                    btnConfirmar2.setAlpha((float) 1);
                                    btnConfirmarReceb.setEnabled(false);
                                    btnConfirmarReceb.setAlpha((float) 1);
                                    btnVoltar.setEnabled(true);
                                    btnVoltar.setAlpha((float) 1);
                                } else {
                                    if (!resposta.getBoolean("status")) {
                                        Toast toast = Toast.makeText(getView().getContext(), resposta.getString("msg"), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                        toast.show();
                                    } else {
                                        final String recibo = resposta.getString("recibo");
                                        final String agente = resposta.getString("agente");
                                        final String pdv = resposta.getString("pdv");
                                        final String data_hora = resposta.getString("data_hora");
                                        final String recolhido = resposta.getString("recolhido");
                                        JSONObject extrato_receb = resposta.getJSONObject("extrato");
                                        extrato_receb.getDouble("saldo_atual");
                                        extrato_receb.getDouble("saldo_anterior");
                                        extrato_receb.getJSONArray("dados");

                                            btnReimprimirRecolhe.setEnabled(true);
                                            btnReimprimirRecolhe.setAlpha((float) 1);
                                            getDados();
                                    }
                                }
                                Log.d("API", "Token: ****");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                                loading.setVisibility(View.GONE);
                                Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                            }
                        } else {
                                // Plain-layout branch: the spinner is hidden and reprint enabled
                                // before parsing.
                                loading.setVisibility(View.GONE);
                                Log.d("ULTIMO RECEBIMENTO", "onResponse");
                                btnReimprimirRecolhe.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(true);
                                try {
                                    JSONObject resposta = new JSONObject(gson.toJson(response.body()));
                                    if (!resposta.getBoolean("status")) {
                                        Toast.makeText(getView().getContext(), resposta.getString("msg"), Toast.LENGTH_LONG).show();
                                        btnConfirmar.setEnabled(true);
                                        btnConfirmar.setAlpha((float) 1);
                                        btnConfirmar2.setEnabled(true);
                                        btnConfirmar2.setAlpha((float) 1);
                                        btnConfirmarReceb.setEnabled(false);
                                        btnConfirmarReceb.setAlpha((float) 1);
                                        btnVoltar.setEnabled(true);
                                        btnVoltar.setAlpha((float) 1);
                                    } else {
                                        if (!resposta.getBoolean("status")) {
                                            Toast toast = Toast.makeText(getView().getContext(), resposta.getString("msg"), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        } else {
                                            // Receipt fields read from the reply; a missing key
                                            // throws JSONException and ends in the catch that
                                            // shows the generic error.
                                            final String recibo = resposta.getString("recibo");
                                            final String agente = resposta.getString("agente");
                                            final String pdv = resposta.getString("pdv");
                                            final String data_hora = resposta.getString("data_hora");
                                            final String recolhido = resposta.getString("recolhido");
                                            JSONObject extrato_receb = resposta.getJSONObject("extrato");
                                            // Balances come from the server's extrato, so the
                                            // reprint shows the figures stored for that collection
                                            // rather than the screen's current ones.
                                            final Double saldoAtual = extrato_receb.getDouble("saldo_atual");
                                            final Double saldoAnterior = extrato_receb.getDouble("saldo_anterior");
                                            final JSONArray dados_receb = extrato_receb.getJSONArray("dados");
                                            // One block per day: date on the left, donations,
                                            // prizes and commission centred, result on the right,
                                            // then two blank lines; [L], [C] and [R] are
                                            // EscPosPrinter alignment tags.
                                            StringBuilder extrato = new StringBuilder();
                                            for (int i = 0; i < dados_receb.length(); ++i) {
                                                extrato.append("[L]Movto.:" + dados_receb.getJSONObject(i).getString("data_venda").trim() + "\n");
                                                extrato.append("[C]" + getResources().getString(R.string.printer_doacoes) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("doacoes")) + "\n");
                                                extrato.append("[C]" + getResources().getString(R.string.printer_premios) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("premios")) + "\n");
                                                extrato.append("[C]" + getResources().getString(R.string.printer_comissao) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("comissao")) + "\n");
                                                extrato.append("[R]" + getResources().getString(R.string.printer_recolhe) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("resultado")) + "\n");
                                                extrato.append("[L]\n");
                                                extrato.append("[L]\n");
                                                dados_receb.getJSONObject(i).getDouble("doacoes");
                                                dados_receb.getJSONObject(i).getDouble("premios");
                                                dados_receb.getJSONObject(i).getDouble("comissao");
                                                dados_receb.getJSONObject(i).getDouble("resultado");
                                            }
                                            // First copy, printed and cut, signed with the agent's
                                            // name and ending with the app version.
                                            printer.printFormattedTextAndCut("[L]\n" +
                                                    "[C]" + "***************************" + "\n" +
                                                    "[C]" + "RECIBO" + "\n" +
                                                    "[C]----------------------------\n" +
                                                    "[L]<b>Recibo.:</b>" + recibo + "\n" +
                                                    "[L]<b>Local.:</b>" + pdv + "\n" +
                                                    "[C]" + "Valor.:" + recolhido + "\n" +
                                                    "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(saldoAnterior) + "\n" +
                                                    "[L]\n" +
                                                    extrato.toString() +
                                                    "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(saldoAtual) + "\n" +
                                                    "[C]" + getResources().getString(R.string.printer_valor_recebido) + ": " + recolhido + "\n" +
                                                    "[L]\n" +
                                                    "[C]___________________________\n" +
                                                    "[C]" + agente + "\n" +
                                                    "[C]Data " + data_hora + "\n" +
                                                    "[C]Versao " + value.toString() + "\n\n" +
                                                    "\n");
                                            // Second copy, not cut, with the point of sale name
                                            // where the first copy has the agent.
                                            printer.printFormattedText("[L]\n" +
                                                    "[C]" + "***************************" + "\n" +
                                                    "[C]" + "RECIBO" + "\n" +
                                                    "[C]----------------------------\n" +
                                                    "[L]<b>Recibo.:</b>" + recibo + "\n" +
                                                    "[L]<b>Local.:</b>" + pdv + "\n" +
                                                    "[C]" + "Valor.:" + recolhido + "\n" +
                                                    "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(saldoAnterior) + "\n" +
                                                    "[L]\n" +
                                                    extrato.toString() +
                                                    "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(saldoAtual) + "\n" +
                                                    "[C]" + getResources().getString(R.string.printer_valor_recebido) + ": " + recolhido + "\n" +
                                                    "[L]\n" +
                                                    "[C]___________________________\n" +
                                                    "[C]" + pdv + "\n" +
                                                    "[C]Data " + data_hora + "\n" +
                                                    "[C]Versao " + value.toString() + "\n");
                                            btnReimprimirRecolhe.setEnabled(true);
                                            btnReimprimirRecolhe.setAlpha((float) 1);
                                            // Reloads the statement so the screen matches the
                                            // server after the reprint.
                                            getDados();
                                        }
                                    }
                                    Log.d("API", "Token: ****");
                                } catch (JSONException | IOException e) {
                                    e.printStackTrace();
                                    loading.setVisibility(View.GONE);
                                    Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                                } catch (EscPosConnectionException e) {
                                    e.printStackTrace();
                                } catch (EscPosBarcodeException e) {
                                    e.printStackTrace();
                                } catch (EscPosEncodingException e) {
                                    e.printStackTrace();
                                } catch (EscPosParserException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    @Override
                    public void onFailure(Call<RetornoRecolhe> call, Throwable t) {
                        // Network failure: spinner hidden, reprint enabled again and a generic
                        // message shown.
                        loading.setVisibility(View.GONE);
                        btnReimprimirRecolhe.setEnabled(true);
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Método que irá fazer a requisição, reimprimir o recebimento.
     */
    private void reimprimirRecolhe() throws IOException {
        // CallAPI gets the context, a listener, the URL ENDPOINT/ultimo-recebimento, an empty
        // string and a JSON body with token, current time in milliseconds and produto; execute
        // starts it and the listener receives the reply.
        new CallAPI(
                getView().getContext(),
                new OnEventListener() {
                    @Override
                    public void onSuccess(Object resposta) {
                        // The reply can arrive after the user has left the screen; with no view
                        // the handler returns before touching any widget.
                        if (getView() == null) return;
                        Log.d("onResponse", "onResponse: " + resposta.toString());
                        loading.setVisibility(View.GONE);
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        btnReimprimirRecolhe.setEnabled(true);
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        // isPOS defaults to true, so a device without that preference prints;
                        // otherwise the receipt is shared as text.
                        if (sharedPreferences.getBoolean("isPOS", true)) {
                            // Option "15" reprints through doRePrinterReciboGolink with the
                            // server's extrato; other options build the plain layout in the branch
                            // below.
                            if (impressoraNumChar.equals("15")) {
                                loading.setVisibility(View.GONE);
                                Log.d("ULTIMO RECEBIMENTO", "onResponse");
                                btnReimprimirRecolhe.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(true);
                                try {
                                    JSONObject resposta_recebimento = new JSONObject(resposta.toString());
                                    // Refused reprint: the server's message is shown and the
                                    // confirm buttons are re-enabled.
                                    if (!resposta_recebimento.getBoolean("status")) {
                                        Toast.makeText(getView().getContext(), resposta_recebimento.getString("msg"), Toast.LENGTH_LONG).show();
                                        btnConfirmar.setEnabled(true);
                                        btnConfirmar.setAlpha((float) 1);
                                        btnConfirmar2.setEnabled(true);
                                        btnConfirmar2.setAlpha((float) 1);
                                        // btnConfirmarReceb and btnVoltar are null when no
                                        // collection was confirmed on this screen, hence the
                                        // ignored NullPointerException.
                                        try {
                                            btnConfirmarReceb.setEnabled(false);
                                            btnConfirmarReceb.setAlpha((float) 1);
                                            btnVoltar.setEnabled(true);
                                            btnVoltar.setAlpha((float) 1);
                                        } catch (java.lang.NullPointerException ignored) {
                                        }
                                    } else {
                                        if (!resposta_recebimento.getBoolean("status")) {
                                            Toast toast = Toast.makeText(getView().getContext(), resposta_recebimento.getString("msg"), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        } else {
                                            try {
                                                // recolhido=true makes the receipt show the server's
                                                // recolhido amount instead of the locally typed
                                                // valor.
                                                JSONObject extrato_receb = resposta_recebimento.getJSONObject("extrato");
                                                doRePrinterReciboGolink(resposta_recebimento, extrato_receb, true);
                                            } catch (EscPosConnectionException e) {
                                                e.printStackTrace();
                                            } catch (EscPosEncodingException e) {
                                                e.printStackTrace();
                                            } catch (EscPosBarcodeException e) {
                                                e.printStackTrace();
                                            } catch (EscPosParserException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    Log.d("API", "Token: ****");
                                } catch (JSONException | IOException e) {
                                    // JSON and I/O errors hide the spinner and show the generic
                                    // message; printer errors were already handled inside.
                                    e.printStackTrace();
                                    loading.setVisibility(View.GONE);
                                    Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Plain-layout reprint: the same parsing and two-copy printing as
                                // the Retrofit variant, with the reply given as a JSON string.
                                loading.setVisibility(View.GONE);
                                Log.d("ULTIMO RECEBIMENTO", "onResponse");
                                btnReimprimirRecolhe.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(true);
                                try {
                                    JSONObject resposta_recebimento = new JSONObject(resposta.toString());
                                    // A refusal restores the confirm buttons; the guarded block
                                    // covers the dialog controls that may not exist yet.
                                    if (!resposta_recebimento.getBoolean("status")) {
                                        Toast.makeText(getView().getContext(), resposta_recebimento.getString("msg"), Toast.LENGTH_LONG).show();
                                        btnConfirmar.setEnabled(true);
                                        btnConfirmar.setAlpha((float) 1);
                                        btnConfirmar2.setEnabled(true);
                                        btnConfirmar2.setAlpha((float) 1);
                                        try {
                                            btnConfirmarReceb.setEnabled(false);
                                            btnConfirmarReceb.setAlpha((float) 1);
                                            btnVoltar.setEnabled(true);
                                            btnVoltar.setAlpha((float) 1);
                                        } catch (java.lang.NullPointerException ignored) {
                                        }
                                    } else {
                                        if (!resposta_recebimento.getBoolean("status")) {
                                            Toast toast = Toast.makeText(getView().getContext(), resposta_recebimento.getString("msg"), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        } else {
                                            // Receipt fields come straight from the reply; a
                                            // missing key ends in the JSONException catch below.
                                            final String recibo = resposta_recebimento.getString("recibo");
                                            final String agente = resposta_recebimento.getString("agente");
                                            final String pdv = resposta_recebimento.getString("pdv");
                                            final String data_hora = resposta_recebimento.getString("data_hora");
                                            final String recolhido = resposta_recebimento.getString("recolhido");
                                            JSONObject extrato_receb = resposta_recebimento.getJSONObject("extrato");
                                            // The balances printed are the server's, not
                                            // _saldoAtual and _saldoAnterior.
                                            final Double saldoAtual = extrato_receb.getDouble("saldo_atual");
                                            final Double saldoAnterior = extrato_receb.getDouble("saldo_anterior");
                                            final JSONArray dados_receb = extrato_receb.getJSONArray("dados");
                                            StringBuilder extrato = new StringBuilder();
                                            // Each day becomes six printer lines: date, three
                                            // centred values, the right-aligned result and two
                                            // blank lines.
                                            for (int i = 0; i < dados_receb.length(); ++i) {
                                                extrato.append("[L]Movto.:" + dados_receb.getJSONObject(i).getString("data_venda").trim() + "\n");
                                                extrato.append("[C]" + getResources().getString(R.string.printer_doacoes) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("doacoes")) + "\n");
                                                extrato.append("[C]" + getResources().getString(R.string.printer_premios) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("premios")) + "\n");
                                                extrato.append("[C]" + getResources().getString(R.string.printer_comissao) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("comissao")) + "\n");
                                                extrato.append("[R]" + getResources().getString(R.string.printer_recolhe) + ": " + Utils.formatMoneyPTBR(dados_receb.getJSONObject(i).getDouble("resultado")) + "\n");
                                                extrato.append("[L]\n");
                                                extrato.append("[L]\n");
                                                dados_receb.getJSONObject(i).getDouble("doacoes");
                                                dados_receb.getJSONObject(i).getDouble("premios");
                                                dados_receb.getJSONObject(i).getDouble("comissao");
                                                dados_receb.getJSONObject(i).getDouble("resultado");
                                            }
                                            // First copy: cut after printing and signed with the
                                            // agent's name.
                                            printer.printFormattedTextAndCut("[L]\n" +
                                                    "[C]" + "***************************" + "\n" +
                                                    "[C]" + "RECIBO" + "\n" +
                                                    "[C]----------------------------\n" +
                                                    "[L]<b>Recibo.:</b>" + recibo + "\n" +
                                                    "[L]<b>Local.:</b>" + pdv + "\n" +
                                                    "[C]" + "Valor.:" + recolhido + "\n" +
                                                    "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(saldoAnterior) + "\n" +
                                                    "[L]\n" +
                                                    extrato.toString() +
                                                    "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(saldoAtual) + "\n" +
                                                    "[C]" + getResources().getString(R.string.printer_valor_recebido) + ": " + recolhido + "\n" +
                                                    "[L]\n" +
                                                    "[C]___________________________\n" +
                                                    "[C]" + agente + "\n" +
                                                    "[C]Data " + data_hora + "\n" +
                                                    "[C]Versao " + value.toString() + "\n\n" +
                                                    "\n");
                                            // Second copy: not cut, with the point of sale name in
                                            // the signature line.
                                            printer.printFormattedText("[L]\n" +
                                                    "[C]" + "***************************" + "\n" +
                                                    "[C]" + "RECIBO" + "\n" +
                                                    "[C]----------------------------\n" +
                                                    "[L]<b>Recibo.:</b>" + recibo + "\n" +
                                                    "[L]<b>Local.:</b>" + pdv + "\n" +
                                                    "[C]" + "Valor.:" + recolhido + "\n" +
                                                    "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(saldoAnterior) + "\n" +
                                                    "[L]\n" +
                                                    extrato.toString() +
                                                    "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(saldoAtual) + "\n" +
                                                    "[C]" + getResources().getString(R.string.printer_valor_recebido) + ": " + recolhido + "\n" +
                                                    "[L]\n" +
                                                    "[C]___________________________\n" +
                                                    "[C]" + pdv + "\n" +
                                                    "[C]Data " + data_hora + "\n" +
                                                    "[C]Versao " + value.toString() + "\n");
                                            btnReimprimirRecolhe.setEnabled(true);
                                            btnReimprimirRecolhe.setAlpha((float) 1);
                                            // Statement reload after a successful reprint; its
                                            // reply handler also re-enables reprint.
                                            getDados();
                                        }
                                    }
                                    Log.d("API", "Token: ****");
                                } catch (JSONException | IOException e) {
                                    e.printStackTrace();
                                    loading.setVisibility(View.GONE);
                                    Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                                } catch (EscPosConnectionException e) {
                                    e.printStackTrace();
                                } catch (EscPosBarcodeException e) {
                                    e.printStackTrace();
                                } catch (EscPosEncodingException e) {
                                    e.printStackTrace();
                                } catch (EscPosParserException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Sharing path: the text is built first, which also starts a statement
                            // reload inside montarTextoWhatsApp, and only then is the target
                            // package checked.
                            PackageManager pm = getActivity().getPackageManager();
                            try {

                                Intent waIntent = new Intent(Intent.ACTION_SEND);
                                String text = montarTextoWhatsApp(new JSONObject(resposta.toString()));
                                // getPackageInfo throws NameNotFoundException when the
                                // com.whatsapp package is absent, which skips the launch.
                                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                //Check if package exists or not. If not then code
                                //in catch block will be called
                                waIntent.setPackage("com.whatsapp");

                                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                                waIntent.setType("text/plain");


                                    // popBackStackImmediate returns to the previous screen right
                                    // after the share chooser has been started.
                                    startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
                                    getFragmentManager().popBackStackImmediate();
                            } catch (PackageManager.NameNotFoundException e) {
                                // With the package missing, the user is told and the drawer,
                                // reprint and btnConfirmar are unlocked.
                                Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                                btnReimprimirRecolhe.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(true);
                                btnConfirmar.setAlpha((float) 1);
                                btnConfirmar.setEnabled(true);
                            } catch (Exception err) {
                                // Any other failure, such as a JSON error while building the text,
                                // unlocks the same controls.
                                err.printStackTrace();
                                btnReimprimirRecolhe.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(true);
                                btnReimprimirRecolhe.setEnabled(true);
                                btnConfirmar.setAlpha((float) 1);
                                btnConfirmar.setEnabled(true);
                                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Failure: after the view check, the spinner is hidden, reprint enabled
                        // and the drawer unlocked.
                        if (getView() == null) return;
                        loading.setVisibility(View.GONE);
                        btnReimprimirRecolhe.setEnabled(true);
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    }
                },
                ENDPOINT + "/ultimo-recebimento",
                "",
                "{\"token\":\"" + this.token + "\", \"timestamp\" : \"" + new Date().getTime() + "\", \"produto\" : \"" + this.produto + "\"}"
        )
                .execute();
    }

    /**
     * Retrofit counterpart of receber: valor, password, login, token, app version and current time
     * go as an envio.Recolhe body to RecolheInterface.recebimento. Replies are always printed,
     * with no isPOS sharing branch.
     */
    private void receberRetrofit(final String senha, final String login, final JSONArray dados) throws IOException {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit2Client
                .getInstance(ENDPOINT)
                .retrofit
                .create(RecolheInterface.class)
                .recebimento(new br.com.b2.b2gaming.envio.Recolhe(
                        this.valor,
                        senha,
                        login,
                        this.token,
                        value.toString(),
                        new Date().getTime()
                ))
                .enqueue(new Callback<RetornoRecolhe>() {
                    @Override
                    public void onResponse(Call<RetornoRecolhe> call, Response<RetornoRecolhe> response) {
                        Log.d("onResponse", "onResponse: " + response);
                        try {
                            // Same re-serialization as the other Retrofit calls, so keys such as
                            // status, versao and extrato_anterior are read with org.json.
                            final JSONObject resposta = new JSONObject(gson.toJson(response.body()));
                            // Refused collection: all confirm controls and reprint are enabled
                            // again so the operator can retry.
                            if (!resposta.getBoolean("status")) {
                                Toast.makeText(getView().getContext(), resposta.getString("msg"), Toast.LENGTH_LONG).show();
                                btnConfirmar.setEnabled(true);
                                btnConfirmar.setAlpha((float) 1);
                                btnConfirmar2.setEnabled(true);
                                btnConfirmar2.setAlpha((float) 1);
                                btnConfirmarReceb.setEnabled(true);
                                btnConfirmarReceb.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(true);
                                btnReimprimirRecolhe.setAlpha((float) 1);
                            } else {
                                // A successful reply with versao false has the version warning
                                // shown first; printing waits until OK is tapped.
                                if (!resposta.getBoolean("versao")) {
                                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                                    dialog.setTitle("Aviso");
                                    dialog.setMessage(getResources().getString(R.string.nova_vesao_recolhe));
                                    dialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    try {
                                                        // Option "15" prints the padded layout through
                                                        // doPrinterReciboPosAntiga; other options use
                                                        // doPrinterRecibo.
                                                        if (impressoraNumChar.equals("15")) {
                                                            doPrinterReciboPosAntiga(resposta);
                                                        } else {
                                                            doPrinterRecibo(resposta);
                                                        }
                                                    } catch (JSONException | IOException e) {
                                                        e.printStackTrace();
                                                    } catch (EscPosConnectionException e) {
                                                        e.printStackTrace();
                                                    } catch (EscPosParserException e) {
                                                        e.printStackTrace();
                                                    } catch (EscPosBarcodeException e) {
                                                        e.printStackTrace();
                                                    } catch (EscPosEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    dialog.show();
                                } else {
                                    if (!resposta.getBoolean("status")) {
                                        Toast toast = Toast.makeText(getView().getContext(), resposta.getString("msg"), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                        toast.show();
                                    } else {
                                        // Accepted collection with an accepted version: the
                                        // receipt prints at once.
                                        if (impressoraNumChar.equals("15")) {
                                            doPrinterReciboPosAntiga(resposta);
                                        } else {
                                            doPrinterRecibo(resposta);

                                        }
                                    }
                                }
                            }
                            Log.d("API", "Token: ****");
                        } catch (JSONException e) {
                            // Unreadable reply: controls are unlocked except the dialog's confirm
                            // and reprint, which are disabled.
                            e.printStackTrace();
                            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                            btnConfirmar.setEnabled(true);
                            btnConfirmar.setAlpha((float) 1);
                            btnConfirmar2.setEnabled(true);
                            btnConfirmar2.setAlpha((float) 1);
                            btnConfirmarReceb.setEnabled(false);
                            btnConfirmarReceb.setAlpha((float) 1);
                            btnReimprimirRecolhe.setEnabled(false);
                            btnReimprimirRecolhe.setAlpha((float) 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (EscPosConnectionException e) {
                            e.printStackTrace();
                        } catch (EscPosParserException e) {
                            e.printStackTrace();
                        } catch (EscPosBarcodeException e) {
                            e.printStackTrace();
                        } catch (EscPosEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<RetornoRecolhe> call, Throwable t) {
                        // Network failure only shows a toast.
                        Toast.makeText(getView().getContext(), "Ocorreu um erro ao realizar o recolhe, verifique sua internet e tente novamente", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Prints two copies of a fresh collection receipt. Day rows come from extrato_anterior, the
     * statement before the collection, and balances from the screen fields. It then resets the
     * amount state and reloads the statement.
     */
    private void doPrinterRecibo(JSONObject resposta) throws IOException, JSONException, EscPosConnectionException, EscPosEncodingException, EscPosBarcodeException, EscPosParserException {
        final String recibo = resposta.getString("recibo");
        final String agente = resposta.getString("agente");
        final String pdv = resposta.getString("pdv");
        final String data_hora = resposta.getString("data_hora");
        // extrato_anterior is required here; a reply without it throws JSONException to the caller
        // before anything prints.
        JSONObject extrato_restaurado = resposta.getJSONObject("extrato_anterior");
        final JSONArray dados_recebimento = extrato_restaurado.getJSONArray("dados");
        StringBuilder extrato = new StringBuilder();
        // Each day adds a dated block with centred donations, prizes and commission and a
        // right-aligned result, followed by two blank lines.
        for (int i = 0; i < dados_recebimento.length(); ++i) {
            extrato.append("[L]Movto.:" + dados_recebimento.getJSONObject(i).getString("data_venda").trim() + "\n");
            extrato.append("[C]" + getResources().getString(R.string.printer_doacoes) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("doacoes")) + "\n");
            extrato.append("[C]" + getResources().getString(R.string.printer_premios) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("premios")) + "\n");
            extrato.append("[C]" + getResources().getString(R.string.printer_comissao) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("comissao")) + "\n");
            extrato.append("[R]" + getResources().getString(R.string.printer_recolhe) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("resultado")) + "\n");
            extrato.append("[L]\n");
            extrato.append("[L]\n");
            dados_recebimento.getJSONObject(i).getDouble("doacoes");
            dados_recebimento.getJSONObject(i).getDouble("premios");
            dados_recebimento.getJSONObject(i).getDouble("comissao");
            dados_recebimento.getJSONObject(i).getDouble("resultado");
        }
        // The balance after is _saldoAtual - valor: 100.00 - 40.00 = 60.00, or for a negative
        // balance -50.00 - (-30.00) = -20.00. The received amount prints valor.doubleValue()
        // unformatted, e.g. 40.0.
        printer.printFormattedTextAndCut("[L]\n" +
                "[C]" + "***************************" + "\n" +
                "[C]" + "RECIBO" + "\n" +
                "[C]----------------------------\n" +
                "[L]<b>Recibo.:</b>" + recibo + "\n" +
                "[L]<b>Local.:</b>" + pdv + "\n" +
                "[C]" + "Valor.:" + valorTxt.getText().toString() + "\n" +
                "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(_saldoAnterior) + "\n" +
                "[L]\n" +
                extrato.toString() +
                "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(_saldoAtual - valor.doubleValue()) + "\n" +
                "[C]" + getResources().getString(R.string.printer_valor_recebido) + ": " + valor.doubleValue() + "\n" +
                "[L]\n" +
                "[C]___________________________\n" +
                "[C]" + agente + "\n" +
                "[C]Data " + data_hora + "\n" +
                "\n\n\n");
        // Second copy, not cut, signed with the point of sale name.
        printer.printFormattedText("[L]\n" +
                "[C]" + "***************************" + "\n" +
                "[C]" + "RECIBO" + "\n" +
                "[C]----------------------------\n" +
                "[L]<b>Recibo.:</b>" + recibo + "\n" +
                "[L]<b>Local.:</b>" + pdv + "\n" +
                "[C]" + "Valor.:" + valorTxt.getText().toString() + "\n" +
                "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(_saldoAnterior) + "\n" +
                "[L]\n" +
                extrato.toString() +
                "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(_saldoAtual - valor.doubleValue()) + "\n" +
                "[C]" + getResources().getString(R.string.printer_valor_recebido) + ": " + valor.doubleValue() + "\n" +
                "[L]\n" +
                "[C]___________________________\n" +
                "[C]" + pdv + "\n" +
                "[C]Data " + data_hora + "\n");

        // Setting "0" goes through MoneyTextWatcher, so the field shows a zero money amount rather
        // than an empty text.
        valorTxt.setText("0");
        this.nomeTxt.setText("");
        // valor and valorSaldoAtual are cleared so a later confirm starts from the next
        // statement's figures.
        valor = BigDecimal.ZERO;
        valorSaldoAtual = 0.0;
        btnConfirmar.setEnabled(true);
        btnConfirmar.setAlpha((float) 1);
        btnConfirmar2.setEnabled(true);
        btnConfirmar2.setAlpha((float) 1);
        // The closed dialog's confirm stays disabled so it cannot resend.
        btnConfirmarReceb.setEnabled(false);
        btnConfirmarReceb.setAlpha((float) 1);
        // Reprint remains disabled until the reply handler of getDados enables it.
        btnReimprimirRecolhe.setEnabled(false);
        btnReimprimirRecolhe.setAlpha((float) 1);
        // Reloads the statement so the table and balances reflect the collection just made.
        getDados();
    }

    /**
     * Prints the two-copy receipt in the space-padded layout used for option "15". recolhido
     * selects the amount: the server's recolhido field when true, the local valor when false. The
     * balance after is _saldoAtual - valor, as in doPrinterRecibo.
     */
    private void doPrinterReciboGolink(JSONObject resposta, JSONObject extrato_restaurado, boolean recolhido) throws IOException, JSONException, EscPosConnectionException, EscPosEncodingException, EscPosBarcodeException, EscPosParserException {
        final String recibo = resposta.getString("recibo");
        final String agente = resposta.getString("agente");
        final String pdv = resposta.getString("pdv");
        final String data_hora = resposta.getString("data_hora");
        final JSONArray dados_recebimento = extrato_restaurado.getJSONArray("dados");
        StringBuilder extrato = new StringBuilder();
        // Extra spaces after the alignment tags indent the values.
        for (int i = 0; i < dados_recebimento.length(); ++i) {
            extrato.append("[L]Movto.:" + dados_recebimento.getJSONObject(i).getString("data_venda").trim() + "\n");
            extrato.append("[C]       " + getResources().getString(R.string.printer_doacoes) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("doacoes")) + "\n");
            extrato.append("[C]       " + getResources().getString(R.string.printer_premios) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("premios")) + "\n");
            extrato.append("[C]       " + getResources().getString(R.string.printer_comissao) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("comissao")) + "\n");
            extrato.append("[R]             " + getResources().getString(R.string.printer_recolhe) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("resultado")) + "\n");
            extrato.append("[L]\n");
            extrato.append("[L]\n");
            dados_recebimento.getJSONObject(i).getDouble("doacoes");
            dados_recebimento.getJSONObject(i).getDouble("premios");
            dados_recebimento.getJSONObject(i).getDouble("comissao");
            dados_recebimento.getJSONObject(i).getDouble("resultado");
        }
        final String finalValor;
        // For example a recolhido of "40.5" is parsed to 40.5 and formatted by
        // Utils.formatMoneyPTBR; with false, a valor of -30.00 prints with its minus sign.
        if (recolhido) {
            finalValor = Utils.formatMoneyPTBR(Double.valueOf(resposta.getString("recolhido")));
        } else {
            finalValor = Utils.formatMoneyPTBR(valor.doubleValue());
        }
        // First copy, cut, signed with the agent; the second copy is signed with the point of
        // sale.
        printer.printFormattedTextAndCut("[L]\n" +
                "[C]" + " ***************************" + "\n" +
                "[C]" + "          RECIBO" + "\n" +
                "[C] ----------------------------\n" +
                "[L]Recibo.:" + recibo + "\n" +
                "[L]Local.:" + pdv + "\n" +
                "[C]" + "        Valor.:" + finalValor + "\n" +
                "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(_saldoAnterior) + "\n" +
                "[L]\n" +
                extrato.toString() +
                "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(_saldoAtual - valor.doubleValue()) + "\n" +
                "[C]       " + getResources().getString(R.string.printer_valor_recebido) + ": " + finalValor + "\n" +
                "[L]\n" +
                "[C]" + " ___________________________\n" +
                "[C]" + "          " + agente + "\n" +
                "[C]" + "    Data " + data_hora + "\n" +
                "\n\n\n");
        printer.printFormattedText("[L]\n" +
                "[C]" + " ***************************" + "\n" +
                "[C]" + "          RECIBO" + "\n" +
                "[C] ----------------------------\n" +
                "[L]Recibo.:" + recibo + "\n" +
                "[L]Local.:" + pdv + "\n" +
                "[C]" + "        Valor.:" + finalValor + "\n" +
                "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(_saldoAnterior) + "\n" +
                "[L]\n" +
                extrato.toString() +
                "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(_saldoAtual - valor.doubleValue()) + "\n" +
                "[C]       " + getResources().getString(R.string.printer_valor_recebido) + ": " + finalValor + "\n" +
                "[L]\n" +
                "[C]___________________________\n" +
                "[C]" + "          " + pdv + "\n" +
                "[C]" + "    Data " + data_hora + "\n");

        // Resets the field through the watcher and clears the amounts before the reload.
        valorTxt.setText("0");
        valor = BigDecimal.ZERO;
        valorSaldoAtual = 0.0;
        btnConfirmar.setEnabled(true);
        btnConfirmar.setAlpha((float) 1);
        btnConfirmar2.setEnabled(true);
        btnConfirmar2.setAlpha((float) 1);
        btnReimprimirRecolhe.setEnabled(false);
        btnReimprimirRecolhe.setAlpha((float) 1);
        // btnConfirmarReceb is null when no confirmation dialog was built, such as on a reprint,
        // so the NullPointerException is ignored.
        try {
            btnConfirmarReceb.setEnabled(false);
            btnConfirmarReceb.setAlpha((float) 1);
        } catch (java.lang.NullPointerException ignored) {
        }
        // Starts the statement reload that refreshes balances and re-enables reprint.
        getDados();
    }

    /**
     * Reprint version of doReciboGolink's layout. It takes balances from the reprinted statement
     * and prints saldo_atual as it is, without subtracting valor. recolhido=true means the amount
     * comes from the server's recolhido field.
     */
    private void doRePrinterReciboGolink(JSONObject resposta, JSONObject extrato_restaurado, boolean recolhido) throws IOException, JSONException, EscPosConnectionException, EscPosEncodingException, EscPosBarcodeException, EscPosParserException {
        final String recibo = resposta.getString("recibo");
        final String agente = resposta.getString("agente");
        final String pdv = resposta.getString("pdv");
        final String data_hora = resposta.getString("data_hora");
        final JSONArray dados_recebimento = extrato_restaurado.getJSONArray("dados");
        StringBuilder extrato = new StringBuilder();
        // Same padded day blocks as doPrinterReciboGolink, built from the reprinted statement's
        // rows.
        for (int i = 0; i < dados_recebimento.length(); ++i) {
            extrato.append("[L]Movto.:" + dados_recebimento.getJSONObject(i).getString("data_venda").trim() + "\n");
            extrato.append("[C]       " + getResources().getString(R.string.printer_doacoes) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("doacoes")) + "\n");
            extrato.append("[C]       " + getResources().getString(R.string.printer_premios) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("premios")) + "\n");
            extrato.append("[C]       " + getResources().getString(R.string.printer_comissao) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("comissao")) + "\n");
            extrato.append("[R]             " + getResources().getString(R.string.printer_recolhe) + ": " + Utils.formatMoneyPTBR(dados_recebimento.getJSONObject(i).getDouble("resultado")) + "\n");
            extrato.append("[L]\n");
            extrato.append("[L]\n");
            dados_recebimento.getJSONObject(i).getDouble("doacoes");
            dados_recebimento.getJSONObject(i).getDouble("premios");
            dados_recebimento.getJSONObject(i).getDouble("comissao");
            dados_recebimento.getJSONObject(i).getDouble("resultado");
        }
        // The screen balance fields are overwritten with the reprinted statement's values until
        // the getDados call at the end replaces them again; getString on a number returns its
        // text, which Double.valueOf parses.
        _saldoAnterior = Double.valueOf(extrato_restaurado.getString("saldo_anterior"));
        _saldoAtual = Double.valueOf(extrato_restaurado.getString("saldo_atual"));
        final String finalValor;
        // Called with true from reimprimirRecolhe, so the printed amount is the stored recolhido
        // value.
        if (recolhido) {
            finalValor = Utils.formatMoneyPTBR(Double.valueOf(resposta.getString("recolhido")));
        } else {
            finalValor = Utils.formatMoneyPTBR(valor.doubleValue());
        }
        // The after-balance line prints the stored saldo_atual directly, e.g. 60.00 as recorded by
        // the server.
        printer.printFormattedTextAndCut("[L]\n" +
                "[C]" + " ***************************" + "\n" +
                "[C]" + "          RECIBO" + "\n" +
                "[C] ----------------------------\n" +
                "[L]Recibo.:" + recibo + "\n" +
                "[L]Local.:" + pdv + "\n" +
                "[C]" + "        Valor.:" + finalValor + "\n" +
                "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(_saldoAnterior) + "\n" +
                "[L]\n" +
                extrato.toString() +
                "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(_saldoAtual) + "\n" +
                "[C]       " + getResources().getString(R.string.printer_valor_recebido) + ": " + finalValor + "\n" +
                "[L]\n" +
                "[C]" + " ___________________________\n" +
                "[C]" + "          " + agente + "\n" +
                "[C]" + "    Data " + data_hora + "\n" +
                "\n\n\n");
        printer.printFormattedText("[L]\n" +
                "[C]" + " ***************************" + "\n" +
                "[C]" + "          RECIBO" + "\n" +
                "[C] ----------------------------\n" +
                "[L]Recibo.:" + recibo + "\n" +
                "[L]Local.:" + pdv + "\n" +
                "[C]" + "        Valor.:" + finalValor + "\n" +
                "[L]" + getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(_saldoAnterior) + "\n" +
                "[L]\n" +
                extrato.toString() +
                "[L]" + getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(_saldoAtual) + "\n" +
                "[C]       " + getResources().getString(R.string.printer_valor_recebido) + ": " + finalValor + "\n" +
                "[L]\n" +
                "[C]___________________________\n" +
                "[C]" + "          " + pdv + "\n" +
                "[C]" + "    Data " + data_hora + "\n");

        // Same reset as after a fresh receipt, so a pending amount typed before the reprint is
        // discarded.
        valorTxt.setText("0");
        valor = BigDecimal.ZERO;
        valorSaldoAtual = 0.0;
        btnConfirmar.setEnabled(true);
        btnConfirmar.setAlpha((float) 1);
        btnConfirmar2.setEnabled(true);
        btnConfirmar2.setAlpha((float) 1);
        btnReimprimirRecolhe.setEnabled(false);
        btnReimprimirRecolhe.setAlpha((float) 1);
        // The dialog confirm may never have been created on this screen; the NullPointerException
        // is ignored.
        try {
            btnConfirmarReceb.setEnabled(false);
            btnConfirmarReceb.setAlpha((float) 1);
        } catch (java.lang.NullPointerException ignored) {
        }
        // Reload the statement after the reprint.
        getDados();
    }

    /**
     * Inflates the recebimento layout without attaching it; onViewCreated then looks up and wires
     * its widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recebimento, container, false);
    }

    /**
     * Removes dots, hyphens, slashes, parentheses, spaces and colons, e.g. "123.456.789-09"
     * becomes "12345678909"; a null argument throws NullPointerException.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[ ]", "").replaceAll("[:]", "")
                .replaceAll("[)]", "");
    }

    /**
     * Adiciona à tabela do recebimento uma linha com os valores de um dia;
     * as linhas de posição par recebem fundo cinza.
     */
    private void preencherTabela(String dataVenda,
                                 String doacoes,
                                 String premios,
                                 String comissao,
                                 String resultado,
                                 int posicao
    ) {
        // The table is looked up on each call, so the fragment's view must exist; the reply
        // handlers check getView before building rows.
        TableLayout table = getView().findViewById(R.id.tabela);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent and added below with WRAP_CONTENT layout parameters.
        final View linha_recebimento = inflater.inflate(R.layout.linha_recebimento, null, false);

        TextView data_venda = linha_recebimento.findViewById(R.id.dataVenda);
        data_venda.setText(dataVenda);

        TextView vendas = linha_recebimento.findViewById(R.id.doacoes);
        vendas.setText(doacoes);

        TextView descricao = linha_recebimento.findViewById(R.id.premios);
        descricao.setText(premios);

        TextView valor_total = linha_recebimento.findViewById(R.id.comissao);
        valor_total.setText(comissao);

        TextView data = linha_recebimento.findViewById(R.id.resultado);
        data.setText(resultado);
        // posicao is the index in dados, so the first day (index 0) is shaded; the total row is
        // added by getDados directly, not through this method.
        if (posicao % 2 == 0) {
            linha_recebimento.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }

        table.addView(linha_recebimento, new TableRow.LayoutParams
                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reformats an EditText as money in the given locale after each edit, reading every digit as
     * cents: typing 1, 2, 3 shows R$ 0,01, then R$ 0,12, then R$ 1,23 in pt-BR. As an inner class
     * it also holds a reference to the fragment.
     */
    public class MoneyTextWatcher implements TextWatcher {
        /**
         * A weak reference, so the watcher does not keep the EditText alive; if the field has been
         * collected, afterTextChanged does nothing.
         */
        private final WeakReference<EditText> editTextWeakReference;
        private final Locale locale;

        public MoneyTextWatcher(EditText editText, Locale locale) {
            editTextWeakReference = new WeakReference<EditText>(editText);
            // A null locale falls back to the device default.
            this.locale = locale == null ? Locale.getDefault() : locale;
        }

        public MoneyTextWatcher(EditText editText) {
            editTextWeakReference = new WeakReference<EditText>(editText);
            this.locale = Locale.getDefault();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            EditText editText = editTextWeakReference.get();
            if (editText == null) return;
            // The watcher removes itself before setText so the change made here does not call
            // afterTextChanged again, then adds itself back at the end.
            editText.removeTextChangedListener(this);
            // Text that cannot be parsed, for example after deleting everything, gives null and
            // the field becomes empty.
            BigDecimal parsed = parseToBigDecimal(editable.toString(), locale);
            String formated = parsed == null ? "" : NumberFormat.getCurrencyInstance(locale).format(parsed);
            editText.setText(formated);
            // Moves the cursor to the end so the next digit is appended as the newest cent.
            editText.setSelection(formated.length());
            editText.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        private BigDecimal parseToBigDecimal(String value, Locale locale) {
            try {
                // Same cleaning as the confirm handlers: "R$ 0,123" loses its symbol characters,
                // comma and space and becomes "0123".
                String replaceable = String.format("[%s,.\\s]", NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol());
                String cleanString = value.replaceAll(replaceable, "");
                
                // Remove símbolos de moeda especiais do Peru
                if (replaceable.contains("PEN")) {
                    cleanString = cleanString.replace("S/", "");
                }
                
                // "0123" becomes 123.00, and dividing by 100 with scale two gives 1.23; any
                // exception, including an empty string, returns null.
                return new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                        .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Prints a fresh collection receipt in the padded layout from extrato_anterior, with the
     * amount from valor. Printer exceptions are only logged here; JSON and I/O errors go to the
     * caller.
     */
    private void doPrinterReciboPosAntiga(JSONObject resposta) throws IOException, JSONException {
        JSONObject extrato_restaurado = resposta.getJSONObject("extrato_anterior");
        try {
            doPrinterReciboGolink(resposta, extrato_restaurado, false);
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
        } catch (EscPosParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Método que irá fazer a requisição, extraindo os dados do recebimento.
     */
    private void getDados() throws IOException {
        // Table rows and totals are cleared before the request, so rows from the previous load
        // never mix with the new ones.
        TableLayout table = getView().findViewById(R.id.tabela);
        table.removeAllViews();
        totalDoacoes = BigDecimal.ZERO;
        totalComissao = BigDecimal.ZERO;
        totalPremio = BigDecimal.ZERO;
        totalResultado = BigDecimal.ZERO;

        // Sends the token and produto to ENDPOINT/extrato through CallAPI; the listener below
        // fills the screen from the reply.
        new CallAPI(
                getView().getContext(),
                new OnEventListener() {
                    @Override
                    public void onSuccess(Object resposta) {
                        // The reply may arrive after the view is gone; nothing is touched in that
                        // case.
                        if (getView() == null) return;
                        Log.d("onResponse", "onResponse: " + resposta.toString());
                        // The first successful reply ends the start-up lock: spinner hidden,
                        // reprint and drawer enabled.
                        loading.setVisibility(View.GONE);
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        btnReimprimirRecolhe.setEnabled(true);
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                        try {
                            JSONObject resposta_extrato = new JSONObject(resposta.toString());
                            // A refused statement only shows the server's message; the previous
                            // balance fields keep their values.
                            if (!resposta_extrato.getBoolean("status")) {
                                Toast.makeText(getView().getContext(), resposta_extrato.getString("msg"),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // dadosExtrato keeps the day rows for the next collection request.
                                dadosExtrato = resposta_extrato.getJSONArray("dados");
                                _saldoAtual = resposta_extrato.getDouble("saldo_atual");
                                _saldoAnterior = resposta_extrato.getDouble("saldo_anterior");
                                saldoAtual.setText(getResources().getString(R.string.saldo_atual) + ": " +
                                        Utils.formatMoneyPTBR(resposta_extrato.getDouble("saldo_atual")));
                                saldoAnterior.setText(getResources().getString(R.string.saldo_anterior) + ": " +
                                        Utils.formatMoneyPTBR(resposta_extrato.getDouble("saldo_anterior")));
                                // valorSaldoAtual gets the same value as _saldoAtual; the confirm
                                // handlers compare valor against it.
                                valorSaldoAtual = resposta_extrato.getDouble("saldo_atual");
                                JSONArray dados = resposta_extrato.getJSONArray("dados");
                                // An exactly zero balance dims and disables both confirm buttons
                                // and draws no rows or total; any other value fills the table.
                                if (resposta_extrato.getDouble("saldo_atual") == 0.0) {
                                    btnConfirmar.setAlpha((float) 0.40);
                                    btnConfirmar.setEnabled(false);
                                    btnConfirmar2.setAlpha((float) 0.40);
                                    btnConfirmar2.setEnabled(false);
                                } else {
                                    // Each day adds a formatted row and its four raw values to the
                                    // totals; BigDecimal.valueOf keeps sums such as 0.1 + 0.2 at
                                    // exactly 0.3.
                                    for (int i = 0; i < dados.length(); ++i) {
                                        preencherTabela(
                                                dados.getJSONObject(i).getString("data_venda").trim(),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("doacoes")),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("premios")),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("comissao")),
                                                Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("resultado")),
                                                i
                                        );
                                        totalDoacoes = totalDoacoes.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("doacoes")));
                                        totalPremio = totalPremio.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("premios")));
                                        totalComissao = totalComissao.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("comissao")));
                                        totalResultado = totalResultado.add(BigDecimal.valueOf(dados.getJSONObject(i).getDouble("resultado")));
                                    }
                                    // Negative balances show btnConfirmar2, positive ones
                                    // btnConfirmar.
                                    if (_saldoAtual < 0.0) {
                                        btnConfirmar.setVisibility(View.GONE);
                                        btnConfirmar2.setVisibility(View.VISIBLE);
                                    } else {
                                        btnConfirmar.setVisibility(View.VISIBLE);
                                        btnConfirmar2.setVisibility(View.GONE);
                                    }
                                    // The total row is appended after all day rows of this load,
                                    // so it is the last row.
                                    TableLayout table = getView().findViewById(R.id.tabela);
                                    LayoutInflater inflaterTotal = getLayoutInflater();
                                    final View linha_total_recebimento = inflaterTotal.inflate(R.layout.linha_total_recebimento, null, false);
                                    TextView premioText = linha_total_recebimento.findViewById(R.id.totalPremios);
                                    premioText.setText(Utils.formatMoneyPTBR(totalPremio.doubleValue()));
                                    TextView doacoesText = linha_total_recebimento.findViewById(R.id.totalDoacoes);
                                    doacoesText.setText(Utils.formatMoneyPTBR(totalDoacoes.doubleValue()));
                                    TextView comissaoText = linha_total_recebimento.findViewById(R.id.totalComissao);
                                    comissaoText.setText(Utils.formatMoneyPTBR(totalComissao.doubleValue()));
                                    TextView totalText = linha_total_recebimento.findViewById(R.id.totalResultado);
                                    totalText.setText(Utils.formatMoneyPTBR(totalResultado.doubleValue()));
                                    table.addView(linha_total_recebimento, new TableRow.LayoutParams
                                            (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                                }
                            }
                        } catch (JSONException e) {
                            // Missing keys or wrong types land here; the spinner is hidden and
                            // reprint, btnConfirmar and the drawer are unlocked.
                            e.printStackTrace();
                            loading.setVisibility(View.GONE);
                            Toast.makeText(getView().getContext(), "Ocorreu um erro nos dados do extrato, verifique sua internet e tente novamente", Toast.LENGTH_LONG).show();
                            btnReimprimirRecolhe.setAlpha((float) 1);
                            btnReimprimirRecolhe.setEnabled(true);
                            btnConfirmar.setAlpha((float) 1);
                            btnConfirmar.setEnabled(true);
                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (getView() == null) return;
                        // The exception's message is shown to the user, and reprint, btnConfirmar
                        // and the drawer are unlocked.
                        Toast.makeText(getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        btnReimprimirRecolhe.setAlpha((float) 1);
                        btnReimprimirRecolhe.setEnabled(true);
                        btnConfirmar.setAlpha((float) 1);
                        btnConfirmar.setEnabled(true);
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    }
                },
                ENDPOINT + "/extrato",
                "",
                "{\"token\":\"" + this.token + "\", \"produto\" : \"" + this.produto + "\"}"
        )
                .execute();
    }

    /**
     * Método que irá fazer a requisição, realizando o recebimento.
     */
    private void receber(final String senha, final String login, final JSONArray dados) throws IOException {
        // Sends valor as BigDecimal text with its sign, e.g. "-30.00", along with the password and
        // login, token, app version and produto, to ENDPOINT/recebimento. JSONObject.quote adds
        // quotes and escapes characters, so a password containing a quote still gives valid JSON.
        new CallAPI(
                getView().getContext(),
                new OnEventListener() {
                    @Override
                    public void onSuccess(Object resposta) {
                        // Nothing is done if the view was destroyed before the reply.
                        if (getView() == null) return;
                        try {
                            // A reply whose text is exactly false is read as an amount already
                            // collected; the confirm buttons are re-enabled and nothing prints.
                            if (resposta.toString().equals("false")) {
                                Toast toast = Toast.makeText(getView().getContext(), "Valor já recolhido", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                                btnConfirmar.setEnabled(true);
                                btnConfirmar.setAlpha((float) 1);
                                btnConfirmar2.setEnabled(true);
                                btnConfirmar2.setAlpha((float) 1);
                                return;
                            }
                            final JSONObject resposta_recebimento = new JSONObject(resposta.toString());
                            try {
                                // Refused collection: the message is shown and every confirm
                                // control plus reprint is enabled again for a retry.
                                if (!resposta_recebimento.getBoolean("status")) {
                                    Toast.makeText(getView().getContext(), resposta_recebimento.getString("msg"), Toast.LENGTH_LONG)
                                            .show();
                                    btnConfirmar.setEnabled(true);
                                    btnConfirmar.setAlpha((float) 1);
                                    btnConfirmar2.setEnabled(true);
                                    btnConfirmar2.setAlpha((float) 1);
                                    btnConfirmarReceb.setEnabled(true);
                                    btnConfirmarReceb.setAlpha((float) 1);
                                    btnReimprimirRecolhe.setEnabled(true);
                                    btnReimprimirRecolhe.setAlpha((float) 1);
                                } else {
                                    // status true with versao false: the collection was accepted
                                    // but the version is flagged; the OK button still prints or
                                    // shares the receipt.
                                    if (!resposta_recebimento.getBoolean("versao")) {
                                        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                                        dialog.setTitle("Aviso");
                                        dialog.setMessage(getResources().getString(R.string.nova_vesao_recolhe));
                                        dialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // Same choice as elsewhere: print when isPOS is true
                                                        // or unset, share otherwise.
                                                        if (sharedPreferences.getBoolean("isPOS", true)) {
                                                            try {
                                                                // Option "15" prints the padded layout from
                                                                // extrato_anterior; other options print the plain
                                                                // one.
                                                                if (impressoraNumChar.equals("15")) {
                                                                    doPrinterReciboPosAntiga(resposta_recebimento);
                                                                } else {
                                                                    doPrinterRecibo(resposta_recebimento);
                                                                }
                                                            } catch (JSONException |
                                                                    IOException e) {
                                                                // A print failure asks the user to check Bluetooth
                                                                // and reprint; the collection itself was already
                                                                // accepted by the server.
                                                                e.printStackTrace();
                                                                Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                            } catch (EscPosConnectionException e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                            } catch (EscPosParserException e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                            } catch (EscPosBarcodeException e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                            } catch (EscPosEncodingException e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            // Sharing instead of printing: the text is built
                                                            // from this reply before the package check.
                                                            PackageManager pm = getActivity().getPackageManager();
                                                            try {

                                                                Intent waIntent = new Intent(Intent.ACTION_SEND);
                                                                String text = montarTextoWhatsApp(resposta_recebimento);
                                                                // In this version-warning branch the amount field is
                                                                // also reset before sharing.
                                                                valorTxt.setText("0");
                                                                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                                                //Check if package exists or not. If not then code
                                                                //in catch block will be called
                                                                waIntent.setPackage("com.whatsapp");

                                                                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                                                                waIntent.setType("text/plain");
                                                                startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
                                                                // Leaves the screen once the share chooser has been
                                                                // started.
                                                                getFragmentManager().popBackStackImmediate();
                                                            } catch (PackageManager.NameNotFoundException e) {
                                                                // Without the target package, the drawer and all
                                                                // confirm and reprint controls are unlocked.
                                                                Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                                                                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                                                                btnConfirmar.setEnabled(true);
                                                                btnConfirmar.setAlpha((float) 1);
                                                                btnConfirmar2.setEnabled(true);
                                                                btnConfirmar2.setAlpha((float) 1);
                                                                btnConfirmarReceb.setEnabled(true);
                                                                btnConfirmarReceb.setAlpha((float) 1);
                                                                btnReimprimirRecolhe.setEnabled(true);
                                                                btnReimprimirRecolhe.setAlpha((float) 1);
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                                btnConfirmar.setEnabled(true);
                                                                btnConfirmar.setAlpha((float) 1);
                                                                btnConfirmar2.setEnabled(true);
                                                                btnConfirmar2.setAlpha((float) 1);
                                                                btnConfirmarReceb.setEnabled(true);
                                                                btnConfirmarReceb.setAlpha((float) 1);
                                                                btnReimprimirRecolhe.setEnabled(true);
                                                                btnReimprimirRecolhe.setAlpha((float) 1);
                                                                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                                                            }
                                                        }
                                                    }
                                                });
                                        dialog.show();
                                    } else {
                                        // Accepted reply with an accepted version: print or share
                                        // right away.
                                        if (!resposta_recebimento.getBoolean("status")) {
                                            Toast toast = Toast.makeText(getView().getContext(), resposta_recebimento.getString("msg"), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        } else {
                                            // Same print or share choice as in the version-warning
                                            // dialog, without waiting for OK.
                                            if (sharedPreferences.getBoolean("isPOS", true)) {
                                                try {
                                                    if (impressoraNumChar.equals("15")) {
                                                        doPrinterReciboPosAntiga(resposta_recebimento);
                                                    } else {
                                                        doPrinterRecibo(resposta_recebimento);
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                } catch (EscPosConnectionException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                } catch (EscPosParserException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                } catch (EscPosBarcodeException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                } catch (EscPosEncodingException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // Share path: montarTextoWhatsApp also reloads the
                                                // statement while the text is being built.
                                                PackageManager pm = getActivity().getPackageManager();
                                                try {

                                                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                                                    String text = montarTextoWhatsApp(resposta_recebimento);
                                                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                                    //Check if package exists or not. If not then code
                                                    //in catch block will be called
                                                    waIntent.setPackage("com.whatsapp");

                                                    waIntent.putExtra(Intent.EXTRA_TEXT, text);
                                                    waIntent.setType("text/plain");

                                                    startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
                                                    // After starting the chooser the screen is popped,
                                                    // so the reload started while building the text may
                                                    // find no view and return early.
                                                    getFragmentManager().popBackStackImmediate();
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    // Missing package: controls and drawer are released
                                                    // so the operator can try again or reprint.
                                                    Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                                                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                                                    btnConfirmar.setEnabled(true);
                                                    btnConfirmar.setAlpha((float) 1);
                                                    btnConfirmar2.setEnabled(true);
                                                    btnConfirmar2.setAlpha((float) 1);
                                                    btnConfirmarReceb.setEnabled(true);
                                                    btnConfirmarReceb.setAlpha((float) 1);
                                                    btnReimprimirRecolhe.setEnabled(true);
                                                    btnReimprimirRecolhe.setAlpha((float) 1);
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                    btnConfirmar.setEnabled(true);
                                                    btnConfirmar.setAlpha((float) 1);
                                                    btnConfirmar2.setEnabled(true);
                                                    btnConfirmar2.setAlpha((float) 1);
                                                    btnConfirmarReceb.setEnabled(true);
                                                    btnConfirmarReceb.setAlpha((float) 1);
                                                    btnReimprimirRecolhe.setEnabled(true);
                                                    btnReimprimirRecolhe.setAlpha((float) 1);
                                                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                                                }
                                            }
                                        }
                                    }
                                }
                                Log.d("API", "Token: ****");
                            } catch (JSONException err) {
                                // Reply text that parses as JSON but lacks status or versao ends
                                // here with every confirm button re-enabled except the dialog's.
                                err.printStackTrace();
                                Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                                btnConfirmar.setEnabled(true);
                                btnConfirmar.setAlpha((float) 1);
                                btnConfirmar2.setEnabled(true);
                                btnConfirmar2.setAlpha((float) 1);
                                btnConfirmarReceb.setEnabled(false);
                                btnConfirmarReceb.setAlpha((float) 1);
                                btnReimprimirRecolhe.setEnabled(false);
                                btnReimprimirRecolhe.setAlpha((float) 1);
                            }
                        } catch (Exception ex) {
                            // Any other error, such as reply text that is not a JSON object, shows
                            // the generic message with the exception text.
                            Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente " + ex.getMessage(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // btnVoltar is set when a dialog's confirm is tapped, which in this class
                        // always precedes receber, so it is assigned here.
                        if (getView() == null) return;
                        Toast.makeText(getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        btnConfirmar.setEnabled(true);
                        btnConfirmar.setAlpha((float) 1);
                        btnConfirmar2.setEnabled(true);
                        btnConfirmar2.setAlpha((float) 1);
                        btnConfirmarReceb.setEnabled(true);
                        btnConfirmarReceb.setAlpha((float) 1);
                        btnVoltar.setEnabled(true);
                        btnVoltar.setAlpha((float) 1);
                    }
                },
                ENDPOINT + "/recebimento",
                "",
                "{\"valor\": \"" + this.valor + "\", \"senha_agente\": " + JSONObject.quote(senha) + ", "
                        + "\"login_agente\": " + JSONObject.quote(login) + ", \"token\":\"" + this.token + "\", "
                        + "\"versao\": \"" + value.toString() + "\", \"produto\" : \"" + this.produto + "\"}"
        )
                .execute();
    }

    /**
     * Builds the shared text receipt from a recebimento or ultimo-recebimento reply, preferring
     * extrato and falling back to extrato_anterior when that key is missing. As side effects it
     * disables reprint and starts a statement reload through getDados.
     */
    private String montarTextoWhatsApp(JSONObject resposta) throws IOException, JSONException {
        final String recibo = resposta.getString("recibo");
        final String agente = resposta.getString("agente");
        final String pdv = resposta.getString("pdv");
        final String data_hora = resposta.getString("data_hora");
        JSONObject extrato;
        // getJSONObject throws when extrato is absent; the catch retries with extrato_anterior,
        // which throws to the caller if it is also missing.
        try {
            extrato = resposta.getJSONObject("extrato");
        } catch (Exception e) {
            extrato = resposta.getJSONObject("extrato_anterior");
        }
        final Double saldoAtual = extrato.getDouble("saldo_atual");
        final Double saldoAnterior = extrato.getDouble("saldo_anterior");
        final JSONArray dados_recolhe = extrato.getJSONArray("dados");
        StringBuilder extrato_recolhe = new StringBuilder();
        // Each day contributes a date line, four labelled amounts and two blank lines, without
        // printer alignment tags.
        for (int i = 0; i < dados_recolhe.length(); ++i) {
            extrato_recolhe.append("Movto.:" + dados_recolhe.getJSONObject(i).getString("data_venda").trim() + "\n");
            extrato_recolhe.append(getResources().getString(R.string.printer_doacoes) + ": " + Utils.formatMoneyPTBR(dados_recolhe.getJSONObject(i).getDouble("doacoes")) + "\n");
            extrato_recolhe.append(getResources().getString(R.string.printer_premios) + ": " + Utils.formatMoneyPTBR(dados_recolhe.getJSONObject(i).getDouble("premios")) + "\n");
            extrato_recolhe.append(getResources().getString(R.string.printer_comissao) + ": " + Utils.formatMoneyPTBR(dados_recolhe.getJSONObject(i).getDouble("comissao")) + "\n");
            extrato_recolhe.append(getResources().getString(R.string.printer_recolhe) + ": " + Utils.formatMoneyPTBR(dados_recolhe.getJSONObject(i).getDouble("resultado")) + "\n");
            extrato_recolhe.append("\n");
            extrato_recolhe.append("\n");
            dados_recolhe.getJSONObject(i).getDouble("doacoes");
            dados_recolhe.getJSONObject(i).getDouble("premios");
            dados_recolhe.getJSONObject(i).getDouble("comissao");
            dados_recolhe.getJSONObject(i).getDouble("resultado");
        }
        // Reprint is disabled here and re-enabled by the reply handler of the getDados call below.
        btnReimprimirRecolhe.setEnabled(false);
        btnReimprimirRecolhe.setAlpha((float) 1);
        // recolhido is read as a number, so the shared amount is the server's, formatted with
        // Utils.formatMoneyPTBR.
        Double recolhido = resposta.getDouble("recolhido");
        // The reload is started before the text is returned, so it runs alongside the share
        // launch.
        getDados();
        // Mirrors the printed receipt line by line; the signature line carries the point of sale
        // name.
        return "----------------------------\n" +
                "RECIBO" + "\n" +
                "----------------------------\n" +
                "*Recibo:* " + recibo + "\n" +
                "*Local:* " + pdv + "\n" +
                "Valor.: " + Utils.formatMoneyPTBR(recolhido) + "\n" +
                getResources().getString(R.string.saldo_anterior) + ": " + Utils.formatMoneyPTBR(saldoAnterior) + "\n" +
                "\n" +
                extrato_recolhe.toString() +
                getResources().getString(R.string.saldo_atual) + ": " + Utils.formatMoneyPTBR(saldoAtual) + "\n" +
                getResources().getString(R.string.printer_valor_recebido) + ": " + Utils.formatMoneyPTBR(recolhido) + "\n" +
                "\n" +
                "___________________________\n" +
                pdv + "\n" +
                "Data " + data_hora + "\n";
    }
}
