/*
 * Runs the confirmation screen for buying raffle numbers. It reads the raffle JSON and settings
 * from the fragment arguments, wires an on-screen digit keypad, and at once opens a phone dialog
 * whose buttons post the purchase. In manual mode each chosen number is first reserved through the
 * server and listed with a running total; otherwise the keypad is hidden. A successful purchase
 * response leads, after a short delay, to a receipt on the shared ESC/POS printer or a text share
 * to the com.whatsapp package, then a dialog that either reprints or leaves the screen. Fields
 * such as jsonRifa, numerosSelecionados, valor, telefone and ENDPOINT are written early and read
 * by these later steps.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.dantsu.escposprinter.EscPosPrinter;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all of the screen's state in instance fields. Request callbacks, dialog buttons and timers
 * created here read and write these same fields, so their values depend on which of those steps
 * has already run.
 */
public class RifaTelaConfirmacaoFragment extends Fragment {

    /**
     * Holds the "versao" entry of the application meta-data. It is shown in the footer and sent as
     * "versao" in the purchase body.
     */
    private Object value;
    Bundle bundle;
    long idSorteio = 1L;
    private String impressora;
    /**
     * Printer layout setting taken from the arguments. When it equals "15" the receipt uses the
     * indented layout, and any other value uses the plain one. It is compared with equals, so it
     * must be non-null by the time printing runs.
     */
    private String impressoraNumChar;
    /**
     * Base address for every request, copied into ENDPOINT when the view is created.
     */
    private String linha;
    /**
     * Token sent in the query string of the number requests, in the purchase body, and as a
     * separate argument to the purchase call.
     */
    private String token;
    private TextView num1, num2, num3, num4;
    private Button btnConfirmar, btnEscolher, btnConfirmarTel, btnConfirmarPix, btnVoltar;
    /**
     * qtde is the count requested by the previous screen; it is sent with the purchase and used
     * for the totals after loading or buying. quantidade counts numbers reserved one at a time in
     * manual mode. contadorNumeros is incremented after each successful reservation, load or
     * purchase.
     */
    private int position, quantidade = 0, contadorNumeros = 1, qtde;
    /**
     * telefone is reassigned each time confirmarTelefone builds a new dialog. The receipts read
     * its current text, so they print the phone as typed, punctuation included, not the stripped
     * digits that were sent.
     */
    private EditText telefone, pincodeTxt, validacaoTxt;
    private String url;
    private ContentLoadingProgressBar loading;
    private String textoLegal;
    /**
     * Printed after a "#" next to the point-of-sale name on every receipt and share text.
     */
    private String linha_num;
    private String pincode, validacao;
    /**
     * jsonRifa is parsed from the "jsonRifa" argument and read for id_rifa, valor, descricao and
     * extracao_data_f. It stays null if the argument cannot be parsed.
     */
    private JSONObject jsonRifa, jsonDataSorteio;
    /**
     * Unit price, refreshed from jsonRifa's "valor" inside the success handlers. reimprimir
     * multiplies it by the number count to get the reprinted amount.
     */
    private double valor;
    private String _pincodeTxt = "", _validacaoTxt = "";
    /**
     * alerta2 is the print-confirmation dialog and alerta the phone dialog. Each is dismissed from
     * its own buttons, and each field is overwritten whenever its dialog is built again.
     */
    private android.app.AlertDialog alerta2;
    private AlertDialog alerta;
    /**
     * Shared printer taken from MainActivity.printerMain when the view is created. Every receipt
     * goes through printFormattedText on this instance.
     */
    EscPosPrinter printer;
    Thread t;
    double valorCartela;
    /**
     * Preferences file named by R.string.pref_key. The code reads "isPOS" and "isUSB" from it and
     * writes "isPrinting".
     */
    private SharedPreferences sharedPreferences;
    private boolean isEspanhol;
    private boolean palpiteira;
    /**
     * Chooses where the main keypad writes. "pincode" sends digits to pincodeTxt, and any other
     * value sends them to validacaoTxt. onViewCreated sets it to "pincode".
     */
    private String fieldFocus;

    /**
     * Numbers that will appear on the ticket. Reservation and load handlers add to it, and the
     * purchase handler replaces it with the response's numbers. The receipts print from it and use
     * its size for both the quantity and the amount.
     */
    private List<String> numerosSelecionados = new ArrayList<>();

    /**
     * Static, so every instance of this fragment shares one value. The most recent onViewCreated
     * that had arguments sets it, and every request address is built on it.
     */
    private static String ENDPOINT = "";

    /**
     * Reads the arguments, fills the footer, wires the keypad and buttons, and picks the manual or
     * automatic layout. It ends by hiding btnConfirmar and opening the phone dialog, so the user
     * lands directly on phone entry.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        // Private-mode preferences used later to decide between printing and sharing, and to clear
        // the printing flag when the user leaves.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        bundle = getArguments();

        if (bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // Removes each CRLF pair and each run of exactly six spaces, so "A\r\nB" becomes "AB".
            // The receipts append this text with no newline after it, so the next receipt line
            // follows it directly.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n", "").replace("      ", "");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            palpiteira = bundle.getBoolean("PALPITEIRA");
            qtde = bundle.getInt("qtdeNumerosEscolhido");
            // If the raffle JSON fails to parse, the stack trace is printed and jsonRifa stays
            // null for the rest of the screen.
            try {
                jsonRifa = new JSONObject(bundle.getString("jsonRifa"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only set when arguments are present. Without arguments, ENDPOINT keeps whatever
            // value an earlier instance stored, because the field is static.
            ENDPOINT = linha;
        }

        printer = MainActivity.printerMain;
        Gson gson = new Gson();

        TextView versao = getView().findViewById(R.id.versao);

        // GET_META_DATA is what fills ai.metaData, which the next step reads for "versao".
        ApplicationInfo ai = null;
        try {
            ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        value = ai.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        ((DrawerLocker) getActivity()).setDrawerEnabled(true);

        btnConfirmar = getView().findViewById(R.id.btnConfirmar);

        TextView sorteioDescDetalhada = getView().findViewById(R.id.descricaoDetalhada);
        TextView dataSorteio = getView().findViewById(R.id.extracaoData);
        TextView valorRifa = getView().findViewById(R.id.valorRifa);

        num1 = getView().findViewById(R.id.num1);
        // The chosen-numbers label stays hidden until a load, reservation or purchase fills it in.
        num1.setVisibility(View.INVISIBLE);

        // The field with id numeroEscolhido. The btnEscolher handler reads this same view under
        // another local name.
        pincodeTxt = getView().findViewById(R.id.numeroEscolhido);
        // Focus and fieldFocus both start on the number field, so keypad digits go there first.
        pincodeTxt.requestFocus();
        fieldFocus = "pincode";
        // Turning off the soft keyboard on focus, together with hiding it on every touch, leaves
        // the on-screen keypad as the only input. onTouch returns false so the EditText still
        // handles the touch and places its cursor.
        pincodeTxt.setShowSoftInputOnFocus(false);
        pincodeTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(getActivity());
                return false;
            }
        });
        // The AllCaps filter uppercases typed letters. Digits from the keypad pass through
        // unchanged.
        pincodeTxt.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        Button btn0 = getView().findViewById(R.id.btn0);
        Button btn1 = getView().findViewById(R.id.btn1);
        Button btn2 = getView().findViewById(R.id.btn2);
        Button btn3 = getView().findViewById(R.id.btn3);
        Button btn4 = getView().findViewById(R.id.btn4);
        Button btn5 = getView().findViewById(R.id.btn5);
        Button btn6 = getView().findViewById(R.id.btn6);
        Button btn7 = getView().findViewById(R.id.btn7);
        Button btn8 = getView().findViewById(R.id.btn8);
        Button btn9 = getView().findViewById(R.id.btn9);
        Button btnApagar = getView().findViewById(R.id.btnApagar);

        // Each digit button sends a key-down and key-up pair to the field named by fieldFocus. The
        // EditText then inserts the digit at its cursor exactly as for a hardware key, with its
        // filters applied. Presses are ignored once pincodeTxt holds 5 characters: with "12345"
        // shown, a sixth press adds nothing.
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
                    }
                }
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
                    }
                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
                    }
                }
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
                    }
                }
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
                    }
                }
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
                    }
                }
            }
        });

        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
                    }
                }
            }
        });

        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
                    }
                }
            }
        });

        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
                    }
                }
            }
        });

        // Same five-character limit and fieldFocus routing as the other digit buttons, sending
        // KEYCODE_9.
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pincodeTxt.getText().length() < 5) {
                    if (fieldFocus.equals("pincode")) {
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                        pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
                    } else {
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                        validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
                    }
                }
            }
        });

        // DEL removes the character before the cursor in the focused field. It has no length
        // check, so it still works when the field is full, and on an empty field it changes
        // nothing.
        btnApagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                } else {
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
            }
        });

        btnEscolher = getView().findViewById(R.id.btnEscolher);
        // Across this class, an alpha of 0.4 paired with setEnabled(false) marks a disabled
        // button, and an alpha of 1.0 with setEnabled(true) marks an active one.
        btnConfirmar.setAlpha(0.4f);
        btnConfirmar.setEnabled(false);

        // palpiteira false means manual choice: the keypad and choose button stay visible, and the
        // list of picked numbers is hidden until the first reservation succeeds.
        if (!palpiteira) {
            // Exibe o teclado para o cliente escolher os numeros manualmente

            EditText numeroEscolhido = getView().findViewById(R.id.numeroEscolhido);

            LinearLayout mostrarNumeros = getView().findViewById(R.id.mostrarNumeros);
            mostrarNumeros.setVisibility(View.GONE);

            // Empty text is ignored. Non-numeric text or a missing id_rifa throws inside the try
            // and is only logged. The field is cleared right after the request starts, before any
            // response arrives, so the next number can be typed at once.
            btnEscolher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!numeroEscolhido.getText().toString().equals("")) {
                            reservarNumero(jsonRifa.getInt("id_rifa"),
                                    num1, Integer.valueOf(numeroEscolhido.getText().toString()));
                            numeroEscolhido.setText("");
                        }
                    } catch (Exception e) {
                        Log.d("ERR", e.toString());
                    }
                }
            });
        } else {
            // Neste caso nao mostrar os controles de escolha manual

            LinearLayout layoutTeclado = getView().findViewById(R.id.tecladoVirtual);
            // In the automatic mode both the keypad and the choose row are hidden, so no number
            // can be entered by hand.
            layoutTeclado.setVisibility(View.GONE);
            LinearLayout layoutEscolherNumeros = getView().findViewById(R.id.escolherNumero);
            layoutEscolherNumeros.setVisibility(View.GONE);
        }

        Button btnCancelar = getView().findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this screen synchronously and returns to the previous one.
                getFragmentManager().popBackStackImmediate();
            }
        });

        // Greys the button before reopening the phone dialog, so a second tap cannot stack another
        // dialog. The dialog's back button restores it.
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnConfirmar.setAlpha(0.4f);
                btnConfirmar.setEnabled(false);
                try {
                    // The returned id is discarded; if id_rifa is missing, this call only prints a
                    // stack trace.
                    jsonRifa.getInt("id_rifa");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                confirmarTelefone();
            }
        });
        // The button is hidden and the phone dialog opens immediately, so the purchase always
        // starts from phone entry.
        btnConfirmar.setVisibility(View.GONE);
        try {
            jsonRifa.getInt("id_rifa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        confirmarTelefone();
    }

    /**
     * Builds a new phone dialog on each call, with its own keypad. It reassigns telefone,
     * btnConfirmarTel, btnConfirmarPix and alerta, so the purchase and print code always read the
     * widgets of the latest dialog.
     */
    private void confirmarTelefone() {
        View viewAlerta = getLayoutInflater().inflate(R.layout.confirmar_telefone, null);
        telefone = (EditText) viewAlerta.findViewById(R.id.telefone);
        telefone.setShowSoftInputOnFocus(false);
        telefone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(getActivity());
                return false;
            }
        });

        Button btn0 = viewAlerta.findViewById(R.id.btn0);
        Button btn1 = viewAlerta.findViewById(R.id.btn1);
        Button btn2 = viewAlerta.findViewById(R.id.btn2);
        Button btn3 = viewAlerta.findViewById(R.id.btn3);
        Button btn4 = viewAlerta.findViewById(R.id.btn4);
        Button btn5 = viewAlerta.findViewById(R.id.btn5);
        Button btn6 = viewAlerta.findViewById(R.id.btn6);
        Button btn7 = viewAlerta.findViewById(R.id.btn7);
        Button btn8 = viewAlerta.findViewById(R.id.btn8);
        Button btn9 = viewAlerta.findViewById(R.id.btn9);
        Button btnApagar = viewAlerta.findViewById(R.id.btnApagar);

        // This keypad has no length limit, unlike the main one. Each button sends a key-down and
        // key-up pair straight into telefone.
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
            }
        });

        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
            }
        });

        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
            }
        });

        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
            }
        });

        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
            }
        });

        btnApagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                telefone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
        });

        btnConfirmarTel = viewAlerta.findViewById(R.id.btnConfirmar);
        btnConfirmarTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone counts as valid only if, after "(", ")", "-" and spaces are removed,
                // at least 10 characters remain. For example, "(12) 3456-7890" becomes
                // "1234567890", which is 10 characters and accepted, while "3456-7890" becomes
                // "34567890", which is 8 and rejected. Other characters, such as "+", are not
                // removed and count toward the length.
                if (!telefone.getText().toString().replace("(", "")
                        .replace(")", "")
                        .replace("-", "")
                        .replace(" ", "").toString().equals("")
                        && telefone.getText().toString().replace("(", "")
                        .replace(")", "")
                        .replace("-", "")
                        .replace(" ", "")
                        .toString()
                        .trim().length() >= 10
                ) {
                    // The stripped phone goes to concluirCompra with "CASH". Both confirm buttons
                    // are then greyed so this dialog cannot submit twice, and the dialog closes
                    // while the request runs.
                    concluirCompra(telefone.getText().toString()
                            .replace("(", "")
                            .replace(")", "")
                            .replace("-", "")
                            .replace(" ", ""), "CASH");

                    btnConfirmarTel.setEnabled(false);
                    btnConfirmarTel.setAlpha(0.4f);
                    btnConfirmarPix.setEnabled(false);
                    btnConfirmarPix.setAlpha(0.4f);
                    alerta.dismiss();
                } else {
                    // Marks the field with an error and shows a toast. The dialog stays open so
                    // the user can correct the number.
                    telefone.setError("Informe o telefone");
                    Toast.makeText(getView().getContext(), "Informe o telefone", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnConfirmarPix = viewAlerta.findViewById(R.id.btnConfirmarPix);
        // INVISIBLE keeps the Pix button's space in the layout but leaves it hidden. Its handler
        // matches the cash one except that it sends "PIX".
        btnConfirmarPix.setVisibility(View.INVISIBLE);

        btnConfirmarPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!telefone.getText().toString().replace("(", "")
                        .replace(")", "")
                        .replace("-", "")
                        .replace(" ", "").toString().equals("")
                        && telefone.getText().toString().replace("(", "")
                        .replace(")", "")
                        .replace("-", "")
                        .replace(" ", "")
                        .toString()
                        .trim().length() >= 10
                ) {
                    concluirCompra(telefone.getText().toString()
                            .replace("(", "")
                            .replace(")", "")
                            .replace("-", "")
                            .replace(" ", ""), "PIX");

                    btnConfirmarTel.setEnabled(false);
                    btnConfirmarTel.setAlpha(0.4f);
                    btnConfirmarPix.setEnabled(false);
                    btnConfirmarPix.setAlpha(0.4f);
                    alerta.dismiss();
                } else {
                    telefone.setError("Informe o telefone");
                    Toast.makeText(getView().getContext(), "Informe o telefone", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button cancelarTelefone = viewAlerta.findViewById(R.id.btnVoltarTelefone);
        cancelarTelefone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backing out restores the screen's confirm button, which reopens this dialog, and
                // closes the dialog without sending anything.
                btnConfirmar.setAlpha(1.0f);
                btnConfirmar.setEnabled(true);
                alerta.dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(viewAlerta);

        // setCanceledOnTouchOutside(true) also turns cancelable on, and the later
        // setCancelable(false) turns it off again. The net result is that neither back nor an
        // outside touch closes the dialog; only its buttons do. Reversing these two calls would
        // make it cancelable.
        alerta = builder.create();
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);

        //Exibo o alerta pro cliente
        alerta.show();
    }

    /**
     * Shows a 120-second countdown that ticks once per second and then disables btnConfirmar with
     * an expiry message. The count lives in a one-element array because the anonymous timer can
     * capture only effectively final locals but still needs to decrement the value. The first tick
     * shows "120 segundos restantes".
     */
    private void iniciarContador() {
        TextView contador = getView().findViewById(R.id.contador);
        int[] count = {120};

        new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                contador.setText(count[0] + " segundos restantes");
                count[0]--;
            }

            public void onFinish() {
                contador.setText("Tempo expirado");
                btnConfirmar.setEnabled(false);
                btnConfirmar.setAlpha(0.4f);
            }
        }.start();
    }

    /**
     * The flags value 0 asks the input method to hide regardless of how it was shown. Any view
     * attached to the window supplies the token that is needed.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     * onViewCreated then finds the children through getView().
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rifa_tela_confirmacao, container, false);
    }

    /**
     * Asks the server for qtde numbers, letting it choose them. On success it shows them joined by
     * ", ", adds each one to numerosSelecionados, and shows a total of qtde × valor. For example,
     * qtde 3 at a valor of 2.5 gives "R$ " plus 7.5 formatted by Utils.formatMoneyPTBR.
     */
    private void carregarNumero(int id_rifa, TextView num) {
        CallAPI api = null;
        try {
            api = new CallAPI(getView().getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object object) {
                    btnConfirmar.setAlpha(1.0f);
                    btnConfirmar.setEnabled(true);
                    Log.d("RIFA", object.toString());
                    try {
                        JSONObject obj = new JSONObject(object.toString());

                        num.setVisibility(View.VISIBLE);
                        // org.json's join puts the separator between elements. Strings come out
                        // with their JSON quotes, while numbers appear bare.
                        num.setText(obj.getJSONArray("numeros").join(", "));

                        JSONArray numeros = obj.getJSONArray("numeros");
                        for (int i = 0; i < numeros.length(); i++) {
                            numerosSelecionados.add(numeros.get(i).toString());
                        }

                        contadorNumeros++;
                        valor = jsonRifa.getDouble("valor");
                        TextView qtdeNumeros = getView().findViewById(R.id.qtdeNumeros);
                        TextView valorNumeros = getView().findViewById(R.id.valorNumeros);
                        qtdeNumeros.setText(qtde + " número(s)");
                        valorNumeros.setText("R$ " + Utils.formatMoneyPTBR(qtde * valor));

                        Log.d("NUMEROSEL", numerosSelecionados.toString());

                        btnConfirmar.setAlpha(1.0f);
                        btnConfirmar.setEnabled(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Exception e) {
                    // On failure the drawer is re-enabled, and the dialog's only button retries
                    // with the same arguments. Each retry sends a fresh request, and there is no
                    // limit on how many times the user can retry.
                    DrawerLocker dl = ((DrawerLocker) getActivity());
                    dl.setDrawerEnabled(true);

                    AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

                    dialog.setTitle("Aviso");
                    dialog.setMessage("Houve uma falha na comunicação com o servidor");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Tentar novamente", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            carregarNumero(id_rifa, num);
                        }
                    });

                    dialog.show();
                }
            }, ENDPOINT + "/rifa/obter-numero?id_rifa=" + id_rifa + "&token=" + token + "&quantidade=" + qtde, "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        api.execute();
    }

    /**
     * Reserves one number chosen by the user. It calls the same path as carregarNumero but passes
     * "numero" instead of "quantidade". A success appends the returned number to the label and the
     * list and bumps the running total.
     */
    private void reservarNumero(int id_rifa, TextView num, int numeroEscolhido) {
        CallAPI api = null;
        try {
            api = new CallAPI(getView().getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object object) {
                    Log.d("RIFA", object.toString());
                    try {
                        JSONObject obj = new JSONObject(object.toString());

                        // getString converts a numeric code to text, so a code of 200 sent as a
                        // number or as a string both match. Any other code shows the server's
                        // "error" text.
                        if (obj.getString("code").equals("200")) {
                            // With code 200 but a false status, the number was not reserved, and
                            // the server's "msg" is shown as a toast without changing any state.
                            if(!obj.getBoolean("status")){
                                Toast.makeText(getView().getContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                            } else {
                                int contadorAtual = contadorNumeros;
                                btnConfirmar.setAlpha(1.0f);
                                btnConfirmar.setEnabled(true);
                                num.setVisibility(View.VISIBLE);
                                // The label starts as "-", which the first number replaces. Later
                                // numbers are appended after a comma: "-" becomes "7", and then
                                // "7, 12".
                                if (num.getText().toString().equals("-")) {
                                    num.setText(obj.getJSONArray("numeros").get(0).toString());
                                } else {
                                    num.setText(num.getText().toString() + ", " + obj.getJSONArray("numeros").get(0));
                                }
                                // Only the first element of "numeros" is used, because each
                                // reservation asks for a single number.
                                numerosSelecionados.add(obj.getJSONArray("numeros").get(0).toString());

                                contadorNumeros++;

                                LinearLayout mostrarNumeros = getView().findViewById(R.id.mostrarNumeros);
                                mostrarNumeros.setVisibility(View.VISIBLE);
                                // Raises quantidade by one and recomputes the total shown.
                                atualizarNumerosEValores();
                            }
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

                            dialog.setTitle("Aviso");
                            dialog.setMessage(obj.getString("error"));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Exception e) {
                    DrawerLocker dl = ((DrawerLocker) getActivity());
                    dl.setDrawerEnabled(true);

                    AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

                    dialog.setTitle("Aviso");
                    dialog.setMessage("Houve uma falha na comunicação com o servidor");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Tentar novamente", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            reservarNumero(id_rifa, num, numeroEscolhido);
                        }
                    });

                    dialog.show();
                }
            }, ENDPOINT + "/rifa/obter-numero?id_rifa=" + id_rifa + "&numero=" + numeroEscolhido + "&token=" + token, "");
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Ocorreu um erro ao obter um numero", Toast.LENGTH_LONG).show();
        }

        api.execute();
    }

    /**
     * Counts one more reserved number and shows quantidade × valor. For example, a second number
     * at a valor of 2.5 gives 2 × 2.5 = 5.0. The increment happens before the try, so the count
     * still advances if reading valor or updating the views throws; that failure is only logged.
     */
    private void atualizarNumerosEValores() {
        quantidade++;

        try {
            valor = jsonRifa.getDouble("valor");
            TextView qtdeNumeros = getView().findViewById(R.id.qtdeNumeros);
            TextView valorNumeros = getView().findViewById(R.id.valorNumeros);
            qtdeNumeros.setText(quantidade + " número(s)");
            valorNumeros.setText("R$ " + Utils.formatMoneyPTBR(quantidade * valor));
        } catch (Exception e) {
            Log.d("Err", e.toString());
        }
    }

    /**
     * Posts the purchase to "/rifa/comprar". On success it shows the bought numbers, waits two
     * seconds, then prints or shares the receipt and always ends in the print-confirmation dialog.
     * On failure it shows the error and re-enables btnConfirmar.
     */
    private void concluirCompra(String phone, String formaPagamento) {
        CallAPI api = null;
        try {

            api = new CallAPI(getActivity(), new OnEventListener() {
                @Override
                public void onSuccess(Object object) {
                    // The response can arrive after the view is gone. In that case the handler
                    // returns without touching any widget.
                    if (getView() == null) return;
                    Log.d("Retorno Doação", "onResponse: " + object.toString());

                    try {
                        JSONObject obj = new JSONObject(object.toString());
                        // A false status shows the server's "msg" text and goes no further.
                        if (!obj.getBoolean("status")) {
                            Toast.makeText(getView().getContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray cartelas = obj.getJSONArray("cartelas");
                            // Each entry of "cartelas" holds JSON text that is parsed a second
                            // time. Only the first entry is read, for its sale date and
                            // point-of-sale name.
                            JSONObject cartela = new JSONObject(cartelas.getString(0));
                            String data = cartela.getString("data_venda");
                            String nome_pdv = cartela.getString("nome_pdv");
                            // The numbers arrive as one comma-separated string, so "12,34,56"
                            // becomes ["12", "34", "56"], with no trimming of spaces.
                            // Arrays.asList returns a fixed-size list, so after this point the
                            // list supports get and size but not add.
                            numerosSelecionados = Arrays.asList(obj.getString("numeros").split(","));
                            // The receipt amount is the count times the response's "valor". For
                            // example, 3 numbers at 5.0 give 15.0.
                            Double valorDoacao = (numerosSelecionados.size() * obj.getDouble("valor"));
                            String consulta = obj.getString("url_consulta");

                            // Both flags default to true, so with no stored setting the receipt is
                            // printed rather than shared.
                            boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
                            boolean isUSB = sharedPreferences.getBoolean("isUSB", true);

                            num1.setVisibility(View.VISIBLE);
                            num1.setText(obj.getString("numeros"));

                            contadorNumeros++;
                            valor = jsonRifa.getDouble("valor");
                            TextView qtdeNumeros = getView().findViewById(R.id.qtdeNumeros);
                            TextView valorNumeros = getView().findViewById(R.id.valorNumeros);
                            qtdeNumeros.setText(qtde + " número(s)");
                            valorNumeros.setText("R$ " + Utils.formatMoneyPTBR(qtde * valor));

                            btnConfirmar.setAlpha(1.0f);
                            btnConfirmar.setEnabled(true);

                            Toast.makeText(getView().getContext(), "Aguarde, a impressão iniciará em breve", Toast.LENGTH_LONG).show();

                            // With the interval equal to the total time, this timer works as a
                            // single two-second delay. onTick does nothing, and onFinish does the
                            // printing or sharing.
                            new CountDownTimer(2000, 2000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    //Ticket to print
                                    if (isPOS || isUSB) {
                                        try {
                                            if (impressoraNumChar.equals("15")) {
                                                // Lays the numbers out three per centred line. cont
                                                // equals i on each pass, so a new line starts
                                                // whenever i is a multiple of 3 after the first
                                                // number. Five numbers a to e become "a - b - c" on
                                                // one line and "d - e" on the next, each wrapped in
                                                // font tags.
                                                String numeros = "[C]<font>    ";
                                                int cont = 0;
                                                for (int i = 0; i < numerosSelecionados.size(); i++) {
                                                    if (i == 0) {
                                                        numeros += numerosSelecionados.get(i).toString();
                                                    } else {
                                                        if (cont % 3 == 0) {
                                                            numeros += "</font>\n[C]<font>    " + numerosSelecionados.get(i).toString();
                                                        } else {
                                                            numeros += " - " + numerosSelecionados.get(i).toString();
                                                        }
                                                    }
                                                    cont = cont + 1;
                                                }
                                                numeros += "</font>\n";

                                                // [C] and [L] set centre and left alignment, and the
                                                // font, b and qrcode tags are interpreted by
                                                // EscPosPrinter's formatted-text printing. The QR
                                                // code carries the response's "url_consulta".
                                                String printTxt = "[C]   ***************************\n" +
                                                        "[C]<font size='big'>rifaonline.example</font>\n" +
                                                        "[C]   ***************************\n" +
                                                        "[L]" + getResources().getString(R.string.label_sorteio) + ":  " + jsonRifa.getString("descricao") + "\n" +
                                                        "[L]Telefone: " + telefone.getText().toString() + "\n" +
                                                        "[L]Data do sorteio: " + jsonRifa.getString("extracao_data_f") + "\n" +
                                                        "[L]Quantidade: " + numerosSelecionados.size() + "\n" +
                                                        "[L]\n" +
                                                        "[C]<font size='tall'>          " + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorDoacao) + "</font>\n" +
                                                        "[L]\n" +
                                                        "[C]          Meus numeros\n" +
                                                        "[C]  ----------------------------\n" +
                                                        "" + numeros + "" +
                                                        "[C]  ----------------------------\n" +
                                                        "[L]\n" +
                                                        "[L]" + textoLegal + "" +
                                                        "[C]  ----------------------------\n" +
                                                        "[C]     " + data + "\n" +
                                                        "[C]       " + nome_pdv + " #" + linha_num + "\n" +
                                                        "[C]      " + obj.getString("hash_rifa") + "\n" +
                                                        "[L]<qrcode size='20'>" + consulta + "</qrcode>";
                                                // Printer errors propagate to the catch below, which
                                                // keeps the user on this screen.
                                                printer.printFormattedText(printTxt);
                                            } else {
                                                String numeros = "[C]<font>";
                                                int cont = 0;
                                                for (int i = 0; i < numerosSelecionados.size(); i++) {
                                                    if (i == 0) {
                                                        numeros += numerosSelecionados.get(i).toString();
                                                    } else {
                                                        if (cont % 3 == 0) {
                                                            numeros += "</font>\n[C]<font>" + numerosSelecionados.get(i).toString();
                                                        } else {
                                                            numeros += " - " + numerosSelecionados.get(i).toString();
                                                        }
                                                    }
                                                    cont = cont + 1;
                                                }
                                                numeros += "</font>\n";

                                                // On devices whose Build.MODEL is "GPOS700", the
                                                // receipt has no QR code and no tall font for the
                                                // amount. All other models get the layout with both.
                                                if (android.os.Build.MODEL.equals("GPOS700")) {
                                                    String printTxt = "[C]***************************\n" +
                                                            "[C]<font size='big'>rifaonline.example</font>\n" +
                                                            "[C]***************************\n" +
                                                            "[L]<b>" + getResources().getString(R.string.label_sorteio) + ": </b>" + jsonRifa.getString("descricao") + "\n" +
                                                            "[L]Telefone: " + telefone.getText().toString() + "\n" +
                                                            "[L]<b>Data do sorteio: </b>" + jsonRifa.getString("extracao_data_f") + "\n" +
                                                            "[L]Quantidade: " + numerosSelecionados.size() + "\n" +
                                                            "[L]\n" +
                                                            "[L]\n" +
                                                            "[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorDoacao) + "\n" +
                                                            "[L]\n" +
                                                            "[L]\n" +
                                                            "[C]Meus numeros\n" +
                                                            "[C]***************************\n" +
                                                            "" + numeros + "" +
                                                            "[L]\n" +
                                                            "[C]***************************\n" +
                                                            "[L]\n" +
                                                            "[L]" + textoLegal + "" +
                                                            "[L]\n" +
                                                            "[C]***************************\n" +
                                                            "[C]" + data + "\n" +
                                                            "[C]" + nome_pdv + " #" + linha_num + "\n" +
                                                            "[C]" + obj.getString("hash_rifa") + "\n" +
                                                            "[C] *** \n";
                                                    printer.printFormattedText(printTxt);
                                                } else {
                                                    String printTxt = "[C]***************************\n" +
                                                            "[C]<font size='big'>rifaonline.example</font>\n" +
                                                            "[C]***************************\n" +
                                                            "[L]<b>" + getResources().getString(R.string.label_sorteio) + ": </b>" + jsonRifa.getString("descricao") + "\n" +
                                                            "[L]Telefone: " + telefone.getText().toString() + "\n" +
                                                            "[L]<b>Data do sorteio: </b>" + jsonRifa.getString("extracao_data_f") + "\n" +
                                                            "[L]Quantidade: " + numerosSelecionados.size() + "\n" +
                                                            "[L]\n" +
                                                            "[L]\n" +
                                                            "[C]<font size='tall'>" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorDoacao) + "</font>\n" +
                                                            "[L]\n" +
                                                            "[L]\n" +
                                                            "[C]Meus numeros\n" +
                                                            "[C]----------------------------\n" +
                                                            "" + numeros + "" +
                                                            "[L]\n" +
                                                            "[C]----------------------------\n" +
                                                            "[L]\n" +
                                                            "[L]" + textoLegal + "" +
                                                            "[L]\n" +
                                                            "[C]----------------------------\n" +
                                                            "[C]" + data + "\n" +
                                                            "[C]" + nome_pdv + " #" + linha_num + "\n" +
                                                            "[C]" + obj.getString("hash_rifa") + "\n" +
                                                            "[C] *** \n" +
                                                            "[L]<qrcode size='20'>" + consulta + "</qrcode>";
                                                    printer.printFormattedText(printTxt);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // After a print failure, the confirm button is
                                            // re-enabled and a toast suggests checking bluetooth
                                            // and reprinting. The flow still continues to the
                                            // confirmation dialog.
                                            e.printStackTrace();
                                            btnConfirmar.setAlpha(1.0f);
                                            btnConfirmar.setEnabled(true);
                                            Toast.makeText(getActivity(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // The share path builds a plain-text receipt in which
                                        // asterisks mark bold text, and the numbers are joined
                                        // with "-".
                                        PackageManager pm = getActivity().getPackageManager();
                                        try {
                                            Intent waIntent = new Intent(Intent.ACTION_SEND);

                                            String text = "----------------------------\n" +
                                                    "rifaonline.example\n" +
                                                    "----------------------------\n" +
                                                    "*" + getResources().getString(R.string.label_sorteio) + ":* " + jsonRifa.getString("descricao") + "\n" +
                                                    "*Telefone: * " + telefone.getText().toString() + "\n" +
                                                    "*Data do sorteio:* " + jsonRifa.getString("extracao_data_f") + "\n" +
                                                    "*Quantidade:* " + numerosSelecionados.size() + "\n" +
                                                    "*" + getResources().getString(R.string.printer_doado) + ":* " + Utils.formatMoneyPTBR(valorDoacao) + "\n" +
                                                    "\n" +
                                                    " *Meus numeros*\n" +
                                                    "----------------------------\n" +

                                                    "*" + TextUtils.join("-", numerosSelecionados) + "*\n" +
                                                    "----------------------------\n" +
                                                    "\n" +
                                                    "" + textoLegal + "" +
                                                    "----------------------------\n" +
                                                    "" + data + "\n" +
                                                    "" + nome_pdv + " #" + linha_num + "\n" +
                                                    "" + obj.getString("hash_rifa") + "";

                                            // getPackageInfo throws NameNotFoundException when
                                            // com.whatsapp is not installed, which jumps straight
                                            // to the toast below. setPackage then pins the intent
                                            // to that app.
                                            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                            waIntent.setPackage("com.whatsapp");
                                            waIntent.putExtra(Intent.EXTRA_TEXT, text);
                                            waIntent.setType("text/plain");

                                            // Opens the system chooser titled "Compartilhar com"
                                            // with the pinned intent.
                                            startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
                                        } catch (PackageManager.NameNotFoundException e) {
                                            Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                                            DrawerLocker dl = ((DrawerLocker) getActivity());
                                            dl.setDrawerEnabled(true);
                                            btnConfirmar.setAlpha(1.0f);
                                            btnConfirmar.setEnabled(true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            DrawerLocker dl = ((DrawerLocker) getActivity());
                                            dl.setDrawerEnabled(true);
                                            btnConfirmar.setAlpha(1.0f);
                                            btnConfirmar.setEnabled(true);
                                        }
                                    }

                                    // Reached after both the print branch and the share branch,
                                    // whether they succeeded or not, so the user is always asked
                                    // whether the receipt came out.
                                    validateIsPrinter(obj);

                                }
                            }.start();
                        }
                    } catch (Exception e) {
                        // Any parsing or lookup error in the response ends here: a toast asks the
                        // user to check the connection, and the confirm button is re-enabled.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Ocorreu um erro ao realizar a doação, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
                        btnConfirmar.setAlpha(1.0f);
                        btnConfirmar.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (getView() == null) return;
                    // Shows the exception message and re-enables the confirm button so the
                    // purchase can be attempted again.
                    Toast.makeText(getActivity(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnConfirmar.setAlpha(1.0f);
                    btnConfirmar.setEnabled(true);
                }
            }, ENDPOINT + "/rifa/comprar", token,
                    "{\"id_rifa\":\"" + jsonRifa.getInt("id_rifa") + "\","
                            + "\"token\":\"" + token + "\", "
                            + "\"quantidade\":" + qtde + ", "
                            + "\"versao\": \"" + value.toString() + "\", "
                            + "\"telefone\": " + JSONObject.quote(phone) + ", "
                            + "\"forma_pagamento\": \"" + formaPagamento + "\", "
                            + "\"id_usuario\": " + JSONObject.quote(phone) + " }");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        api.execute();
    }

    /**
     * Asks whether the receipt printed. btnVoltar reprints from the saved response, and
     * btnConfirmarModal clears "isPrinting" and leaves the screen. Because setCancelable(false)
     * follows setCanceledOnTouchOutside(true), only these two buttons can close the dialog.
     */
    private void validateIsPrinter(JSONObject obj) {
        View viewAlerta = getLayoutInflater().inflate(R.layout.confirmar_impressao_realizada, null);

        btnVoltar = viewAlerta.findViewById(R.id.btnVoltar);
        View btnConf = viewAlerta.findViewById(R.id.btnConfirmarModal);

        viewAlerta.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Both buttons are greyed before the dialog closes and the reprint runs. If
                    // reimprimir throws, they are re-enabled, and after the try they are
                    // re-enabled again in either case.
                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha(0.4f);
                    btnConf.setEnabled(false);
                    btnConf.setAlpha(0.4f);
                    alerta2.dismiss();
                    reimprimir(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha(1.0f);
                    btnConf.setEnabled(true);
                    btnConf.setAlpha(1.0f);
                }

                btnVoltar.setEnabled(true);
                btnVoltar.setAlpha(1.0f);
                btnConf.setEnabled(true);
                btnConf.setAlpha(1.0f);
            }
        });
        btnConf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                btnConf.setEnabled(false);
                btnConf.setAlpha(0.4f);
                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha(0.4f);
                alerta2.dismiss();
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isPrinting", false);
                editor.apply();

                // Leaves this screen immediately once the user confirms that the receipt printed.
                getFragmentManager().popBackStackImmediate();
            }
        });
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        builder.setView(viewAlerta);

        alerta2 = builder.create();
        alerta2.setCanceledOnTouchOutside(true);
        alerta2.setCancelable(false);

        //Exibo o alerta pro cliente
        alerta2.show();
    }

    /**
     * Rebuilds the same receipt layouts from the saved purchase response, adding a "REIMPRESSAO"
     * line. JSONException from missing response fields is thrown to the caller. It ends by showing
     * the confirmation dialog again, so reprints can repeat until the user confirms.
     */
    private void reimprimir(JSONObject obj) throws JSONException {
        JSONArray cartelas = obj.getJSONArray("cartelas");
        JSONObject cartela = new JSONObject(cartelas.getString(0));
        String data = cartela.getString("data_venda");
        String nome_pdv = cartela.getString("nome_pdv");
        // Uses the valor field, set from jsonRifa in the purchase handler, rather than the
        // response's "valor". For example, 4 numbers at 2.5 print 10.0.
        Double valorDoacao = (numerosSelecionados.size() * valor);
        String consulta = obj.getString("url_consulta");

        boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
        boolean isUSB = sharedPreferences.getBoolean("isUSB", true);

        //Ticket to print
        if (isPOS || isUSB) {
            try {
                // The same "15" check, grouping loop and layouts as the first print, so both
                // receipts match apart from the reprint marker.
                if (impressoraNumChar.equals("15")) {
                    String numeros = "[C]<font>    ";
                    int cont = 0;
                    for (int i = 0; i < numerosSelecionados.size(); i++) {
                        if (i == 0) {
                            numeros += numerosSelecionados.get(i).toString();
                        } else {
                            if (cont % 3 == 0) {
                                numeros += "</font>\n[C]<font>    " + numerosSelecionados.get(i).toString();
                            } else {
                                numeros += " - " + numerosSelecionados.get(i).toString();
                            }
                        }
                        cont = cont + 1;
                    }
                    numeros += "</font>\n";

                    String printTxt = "[C]   ***************************\n" +
                            "[C]<font size='big'>rifaonline.example </font>\n" +
                            "[C]   ***************************\n" +
                            "[L]" + getResources().getString(R.string.label_sorteio) + ":  " + jsonRifa.getString("descricao") + "\n" +
                            "[L]Telefone: " + telefone.getText().toString() + "\n" +
                            "[L]Data do sorteio: " + jsonRifa.getString("extracao_data_f") + "\n" +
                            "[L]Quantidade: " + numerosSelecionados.size() + "\n" +
                            "[L]\n" +
                            "[C]<font size='tall'>          " + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorDoacao) + "</font>\n" +
                            "[L]\n" +
                            "[C]          Meus numeros\n" +
                            "[C]  ----------------------------\n" +
                            "" + numeros + "" +
                            "[C]  ----------------------------\n" +
                            "[L]\n" +
                            "[L]" + textoLegal + "" +
                            "[C]  ----------------------------\n" +
                            "[C]     " + data + "\n" +
                            "[C]       " + nome_pdv + " #" + linha_num + "\n" +
                            "[C]    " + obj.getString("hash_rifa") + "\n" +
                            "[C]<font size='tall'>       REIMPRESSAO </font> \n" +
                            "[L]<qrcode size='20'>" + consulta + "</qrcode>";
                    printer.printFormattedText(printTxt);
                } else {
                    String numeros = "[C]<font>";
                    int cont = 0;
                    for (int i = 0; i < numerosSelecionados.size(); i++) {
                        if (i == 0) {
                            numeros += numerosSelecionados.get(i).toString();
                        } else {
                            if (cont % 3 == 0) {
                                numeros += "</font>\n[C]<font>" + numerosSelecionados.get(i).toString();
                            } else {
                                numeros += " - " + numerosSelecionados.get(i).toString();
                            }
                        }
                        cont = cont + 1;
                    }
                    numeros += "</font>\n";

                    // The "GPOS700" layout again omits the QR code.
                    if (android.os.Build.MODEL.equals("GPOS700")) {
                        String printTxt = "[C]***************************\n" +
                                "[C]<font size='big'>rifaonline.example</font>\n" +
                                "[C]***************************\n" +
                                "[L]<b>" + getResources().getString(R.string.label_sorteio) + ": </b>" + jsonRifa.getString("descricao") + "\n" +
                                "[L]Telefone: " + telefone.getText().toString() + "\n" +
                                "[L]<b>Data do sorteio: </b>" + jsonRifa.getString("extracao_data_f") + "\n" +
                                "[L]Quantidade: " + numerosSelecionados.size() + "\n" +
                                "[L]\n" +
                                "[L]\n" +
                                "[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorDoacao) + "\n" +
                                "[L]\n" +
                                "[L]\n" +
                                "[C]Meus numeros\n" +
                                "[C]***************************\n" +
                                "" + numeros + "" +
                                "[C]***************************\n" +
                                "[L]\n" +
                                "[L]" + textoLegal + "" +
                                "[L]\n" +
                                "[C]***************************\n" +
                                "[C]" + data + "\n" +
                                "[C]" + nome_pdv + " #" + linha_num + "\n" +
                                "[C]" + obj.getString("hash_rifa") + "\n" +
                                "[C]<font size='tall'>REIMPRESSAO </font> \n" +
                                "[C] *** \n";
                        printer.printFormattedText(printTxt);
                    } else {
                        String printTxt = "[C]***************************\n" +
                                "[C]<font size='big'>rifaonline.example</font>\n" +
                                "[C]***************************\n" +
                                "[L]<b>" + getResources().getString(R.string.label_sorteio) + ": </b>" + jsonRifa.getString("descricao") + "\n" +
                                "[L]Telefone: " + telefone.getText().toString() + "\n" +
                                "[L]<b>Data do sorteio: </b>" + jsonRifa.getString("extracao_data_f") + "\n" +
                                "[L]Quantidade: " + numerosSelecionados.size() + "\n" +
                                "[L]\n" +
                                "[L]\n" +
                                "[C]<font size='tall'>" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorDoacao) + "</font>\n" +
                                "[L]\n" +
                                "[L]\n" +
                                "[C]Meus numeros\n" +
                                "[C]----------------------------\n" +
                                "" + numeros + "" +
                                "[C]----------------------------\n" +
                                "[L]\n" +
                                "[L]" + textoLegal + "" +
                                "[L]\n" +
                                "[C]----------------------------\n" +
                                "[C]" + data + "\n" +
                                "[C]" + nome_pdv + " #" + linha_num + "\n" +
                                "[C]" + obj.getString("hash_rifa") + "\n" +
                                "[C]<font size='tall'>REIMPRESSAO </font> \n" +
                                "[C] *** \n" +

                                "[L]<qrcode size='20'>" + consulta + "</qrcode>";
                        printer.printFormattedText(printTxt);
                    }
                }
            } catch (Exception e) {
                // A print failure re-enables the confirm button and shows the bluetooth toast,
                // then falls through to the confirmation dialog.
                e.printStackTrace();
                btnConfirmar.setAlpha(1.0f);
                btnConfirmar.setEnabled(true);
                Toast.makeText(getActivity(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
            }
        } else {
            // The share text matches the first receipt's, with "REIMPRESSAO" appended.
            PackageManager pm = getActivity().getPackageManager();
            try {
                Intent waIntent = new Intent(Intent.ACTION_SEND);

                String text = "----------------------------\n" +
                        "rifaonline.example\n" +
                        "----------------------------\n" +
                        "*" + getResources().getString(R.string.label_sorteio) + ":* " + jsonRifa.getString("descricao") + "\n" +
                        "*Telefone: * " + telefone.getText().toString() + "\n" +
                        "*Data do sorteio:* " + jsonRifa.getString("extracao_data_f") + "\n" +
                        "*Quantidade:* " + numerosSelecionados.size() + "\n" +
                        "*" + getResources().getString(R.string.printer_doado) + ":* " + Utils.formatMoneyPTBR(valorDoacao) + "\n" +
                        "\n" +
                        " *Meus numeros*\n" +
                        "----------------------------\n" +
                        "*" + TextUtils.join("-", numerosSelecionados) + "*\n" +
                        "----------------------------\n" +
                        "\n" +
                        "" + textoLegal + "" +
                        "----------------------------\n" +
                        "" + data + "\n" +
                        "" + nome_pdv + " #" + linha_num + "\n" +
                        "" + obj.getString("hash_rifa") + "\n" +
                        "REIMPRESSAO \n";

                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                waIntent.setType("text/plain");

                startActivity(Intent.createChooser(waIntent, "Compartilhar com"));

                // A successful share leaves the screen at once and returns, so the confirmation
                // dialog is skipped.
                getFragmentManager().popBackStackImmediate();
                return;
            } catch (PackageManager.NameNotFoundException e) {
                // The failure paths of the share do not return, so they fall through to the
                // confirmation dialog below.
                Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                DrawerLocker dl = ((DrawerLocker) getActivity());
                dl.setDrawerEnabled(true);
                btnConfirmar.setAlpha(1.0f);
                btnConfirmar.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
                DrawerLocker dl = ((DrawerLocker) getActivity());
                dl.setDrawerEnabled(true);
                btnConfirmar.setAlpha(1.0f);
                btnConfirmar.setEnabled(true);
            }
        }

        // Reopens the print-confirmation dialog, giving the user the choice to reprint again or
        // leave.
        validateIsPrinter(obj);
    }
}
