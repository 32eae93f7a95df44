/*
 * Collects a pincode and a validation code through an on-screen keypad, sends them to a server
 * query, and on success saves the returned balances and opens the confirmation screen.
 * onViewCreated reads the screen arguments, which give the token and the endpoint base. It also
 * wires each keypad button to send synthetic key events into whichever field fieldFocus names. The
 * confirm button passes both field texts to consultarDados, which builds a JSON body and runs
 * CallAPI with a listener. The success callback parses the reply, writes the balances, pincode and
 * validation to shared preferences, and hands the same argument bundle to
 * PagamentoConfirmarFragment. While a query is pending the navigation drawer is disabled, and the
 * callbacks turn it back on.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.budiyev.android.codescanner.CodeScanner;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PagamentoDigitarFragment extends Fragment {

    /**
     * token is sent in the request body. linha becomes ENDPOINT. All three values come from the
     * fragment arguments and stay null when no arguments were passed.
     */
    private String token, linha, linha_num;
    private Bundle bundle;
    private SharedPreferences sharedPreferences;
    private CodeScanner codeScanner;
    /**
     * ENDPOINT is the base that "/consultar-credito" is appended to when the request URL is built.
     * It is copied from the LINHA argument.
     */
    private String ENDPOINT, url;

    /**
     * pincode is overwritten by consultarDados with the hyphen-stripped value. validacao is only
     * assigned by checkDataPagamento.
     */
    private String pincode, validacao;

    private EditText pincodeTxt, validacaoTxt;
    /**
     * fieldFocus holds "pincode" or "validacao" and decides which field the keypad writes into.
     * Every branch tests only for "pincode", so any other value routes input to the validation
     * field. The underscore strings are caches used by setValueField alone.
     */
    private String _pincodeTxt = "", _validacaoTxt = "", fieldFocus;

    public PagamentoDigitarFragment() {
        // Required empty public constructor
    }

    /**
     * Runs after onCreateView has inflated pagamento_digitar, so getView() and parent refer to the
     * same inflated layout, and every findViewById below resolves against it.
     */
    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        super.onCreate(savedInstanceState);

        ((DrawerLocker) getActivity()).setDrawerEnabled(true);

        //Carrega as variaveis para acesso a memoria
        sharedPreferences = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Context.MODE_PRIVATE);

        //Carrega os dados passados para a tela
        bundle = getArguments();
        // Without arguments, token and ENDPOINT remain null. The bundle field is still forwarded
        // as is to the confirmation fragment.
        if(bundle != null){
            this.token = bundle.getString("TOKEN");
            this.linha = bundle.getString("LINHA");
            this.linha_num = bundle.getString("LINHA_NUM");
            this.url = bundle.getString("URL");
            ENDPOINT = this.linha;
        }

        // The pincode field starts focused, and fieldFocus is set to match, so keypad presses go
        // to it until the validation field is touched.
        pincodeTxt = (EditText) getView().findViewById(R.id.pincode);
        pincodeTxt.requestFocus();
        fieldFocus = "pincode";

        validacaoTxt = (EditText) getView().findViewById(R.id.validacao);

        Button btnVoltar = parent.findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack synchronously, which returns to the
                // previous screen.
                getFragmentManager().popBackStackImmediate();
            }
        });

        Button btnConfirmar = getView().findViewById(R.id.btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the current text of both fields at click time. An IOException from
                    // consultarDados is only printed, with no message to the user.
                    consultarDados(pincodeTxt.getText().toString(), validacaoTxt.getText().toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Evita que o teclado do Android apareca para o usuario
        validacaoTxt.setShowSoftInputOnFocus(false);
        // Touching the validation field hides any open soft keyboard and moves keypad input to
        // this field. Returning false lets the EditText still handle the touch itself, so focus
        // and cursor placement work as usual.
        validacaoTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(getActivity());
                fieldFocus = "validacao";
                return false;
            }
        });
        // Only updates fieldFocus. The pincode field keeps the system keyboard, unlike the
        // validation field.
        pincodeTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fieldFocus = "pincode";
                return false;
            }
        });

        //Chama a caixa alta para os campos pincode
        pincodeTxt.setFilters(new InputFilter[] {new InputFilter.AllCaps()});


        //Buttons
        Button btnA = (Button) getView().findViewById(R.id.btnA);
        // Letter buttons A to D and digits 0 to 9 form the on-screen keypad. Each press dispatches
        // an ACTION_DOWN/ACTION_UP pair, so the EditText inserts the character at its cursor just
        // as a hardware key would.
        Button btnB = (Button) getView().findViewById(R.id.btnB);
        Button btnC = (Button) getView().findViewById(R.id.btnC);
        Button btnD = (Button) getView().findViewById(R.id.btnD);

        Button btn0 = (Button) getView().findViewById(R.id.btn0);
        Button btn1 = (Button) getView().findViewById(R.id.btn1);
        Button btn2 = (Button) getView().findViewById(R.id.btn2);
        Button btn3 = (Button) getView().findViewById(R.id.btn3);
        Button btn4 = (Button) getView().findViewById(R.id.btn4);
        Button btn5 = (Button) getView().findViewById(R.id.btn5);
        Button btn6 = (Button) getView().findViewById(R.id.btn6);
        Button btn7 = (Button) getView().findViewById(R.id.btn7);
        Button btn8 = (Button) getView().findViewById(R.id.btn8);
        Button btn9 = (Button) getView().findViewById(R.id.btn9);

        // The erase button sends KEYCODE_DEL to the focused field, which removes the character
        // before the cursor.
        Button btnApagar = (Button) getView().findViewById(R.id.btnApagar);

        btnA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A is only ever written to the pincode field. While the validation field is
                // focused the press does nothing. A DPAD_DOWN pair is dispatched to the pincode
                // field before the letter.
                if(fieldFocus.equals("pincode")){
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN,0));

                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A,0));
                }

            }
        });

        btnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like A, B reaches only the pincode field and is ignored while validation is
                // focused.
                if(fieldFocus.equals("pincode")){

                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B,0));
                }

            }
        });
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This CAPS_LOCK pair goes to the pincode field before the branch, whatever the
                // focus. The letter C then goes to whichever field is focused.
                pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK,0));
                pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPS_LOCK,0));


                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C,0));

                }else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C,0));
                }
            }
        });

        btnD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // D sends its CAPS_LOCK pair only when the pincode field is focused. When
                // validation is focused, D is dispatched to it without that pair.
                if(fieldFocus.equals("pincode")) {

                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPS_LOCK,0));


                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D,0));

                } else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D,0));
                }
            }
        });

        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Digits go to the focused field. For example, with fieldFocus set to "validacao",
                // pressing 0 dispatches KEYCODE_0 to validacaoTxt, and "0" appears at its cursor.
                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0,0));

                } else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0,0));
                }

            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1,0));

                } else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1,0));
                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2,0));
                } else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2,0));
                }
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3,0));
                } else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3,0));
                }
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4,0));
                } else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4,0));
                }
            }
        });


        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5,0));
                }else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5,0));
                }
            }
        });


        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6,0));
                } else {
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6,0));
                }
            }
        });

        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7,0));
                }else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7,0));
                }
            }
        });


        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8,0));
                }else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8,0));
                }
            }
        });

        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9,0));
                }else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9,0));
                }
            }
        });

        btnApagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fieldFocus.equals("pincode")) {
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL,0));
                    pincodeTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL,0));
                }else{
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL,0));
                    validacaoTxt.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL,0));
                }
            }
        });
    }

    /**
     * Appends valor to a cached copy of the field rather than to its current text, then replaces
     * the whole field text. Edits made through key events or typing are therefore not in the
     * cache. For example, a cache of "12" plus "3" sets the field to "123", whatever it showed
     * before.
     */
    private void setValueField(String valor){

        /** Atribui para variavel temporaria o valor de cada campo separadamente **/
        if(fieldFocus.equals("pincode")){
            _pincodeTxt = this._pincodeTxt+valor;
            pincodeTxt.setText(this._pincodeTxt);
        }else{
            _validacaoTxt = this._validacaoTxt+valor;
            validacaoTxt.setText(this._validacaoTxt);
        }
    }

    /**
     * Hides the soft input for the window of the currently focused view. With flags set to 0, no
     * extra hide conditions apply.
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
     * Does nothing unless both values are non-empty. Hyphens are stripped from the pincode only,
     * so "AB-12-CD" is sent as "AB12CD". The drawer is disabled here and re-enabled in the
     * callbacks.
     */
    private void consultarDados(String pincode, final String validacao) throws IOException {
        if(!"".equals(pincode) && !"".equals(validacao)) {
            this.pincode = pincode.replace("-", "");
            ((DrawerLocker) getActivity()).setDrawerEnabled(false);
            // CallAPI receives the context, this listener, the URL ENDPOINT +
            // "/consultar-credito", an empty string and the JSON body, and execute() starts it. In
            // the body, pincode and validacao are escaped with JSONObject.quote, while the token
            // is placed between literal quotes as it is.
            new CallAPI(getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object result) {
                    // If the view is already destroyed, the result is dropped. The drawer then
                    // stays disabled, because the re-enable below is skipped.
                    if (getView() == null) return;
                    try{
                        JSONObject data = new JSONObject();
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        // The reply is parsed from result.toString(). If it is not a JSON object,
                        // the outer catch clears both fields and shows the generic error toast.
                        JSONObject jsonObject = new JSONObject(result.toString());

                        try {
                            // Walks every top-level key. A "status" of false shows the server's
                            // "msg", clears both fields and stops without navigating. Every other
                            // value is re-parsed as a JSON object into data, and the last one that
                            // parses wins. Values that are not objects throw JSONException, which
                            // is printed and skipped. Example: {"status":true,"dados":{...}}
                            // leaves data holding the "dados" object.
                            Iterator iterator = jsonObject.keys();
                            while (iterator.hasNext()){
                                String key = (String) iterator.next();
                                try {
                                    if(key.equals("status") && !jsonObject.getBoolean("status")){
                                        Toast msg = Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG);
                                        msg.setGravity(Gravity.CENTER_VERTICAL,0,0);
                                        msg.show();
                                        pincodeTxt.setText("");
                                        validacaoTxt.setText("");
                                        return;
                                    }

                                    // Logs every top-level value, including the status, under the
                                    // tag ITEM.
                                    Log.d("ITEM", jsonObject.getString(key));

                                    data = new JSONObject(jsonObject.getString(key));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }catch(Exception e) {
                            e.printStackTrace();
                        }

                        // Each balance is read as a string and parsed with Float.parseFloat, so
                        // "12.50" is stored as 12.5f. A missing key, or an empty data because no
                        // value parsed as an object, throws into the outer catch. Nothing is then
                        // saved or shown except the error toast.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putFloat("valorDoado", Float.parseFloat(data.getString("valor_doado")));
                        editor.putFloat("saldoDoado", Float.parseFloat(data.getString("saldo_doado")));
                        editor.putFloat("saldoPremio", Float.parseFloat(data.getString("saldo_premio")));
                        // The hyphen-stripped pincode and the raw validation are saved for the
                        // confirmation screen, together with the three balances, in one apply().
                        editor.putString("pincode", PagamentoDigitarFragment.this.pincode);
                        editor.putString("validacao", validacao);
                        editor.apply();

                        // The confirmation fragment gets the same argument bundle, so it sees the
                        // same TOKEN, LINHA and URL. It replaces content_frame and goes on the
                        // back stack, so back returns here. commitAllowingStateLoss lets the
                        // commit run even after the activity has saved its state.
                        PagamentoConfirmarFragment pagamentoConfirmarFragment = new PagamentoConfirmarFragment();
                        pagamentoConfirmarFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, pagamentoConfirmarFragment);
                        transaction.addToBackStack("confirmarFragment");
                        transaction.commitAllowingStateLoss();
                    }catch (Exception e){
                        pincodeTxt.setText("");
                        validacaoTxt.setText("");

                        Toast msg = Toast.makeText(getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER_VERTICAL,0,0);
                        msg.show();
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    // Ignored once the fragment is detached. Otherwise the drawer is re-enabled
                    // and a short toast shows the exception message.
                    if (getActivity() == null) return;
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                    Toast.makeText(getContext(), "Erro ao tentar comunicação com o servidor "+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }, this.ENDPOINT+"/consultar-credito", "",
                    "{\"pincode\":"+JSONObject.quote(this.pincode)+", \"validacao\": "+JSONObject.quote(validacao)+", \"token\": \""+token+"\" }").execute();
        }
    }

    /**
     * Splits one combined string: the last three characters become the validation and the rest the
     * pincode. For example, "ABCD1234567" gives "ABCD1234" and "567". Input shorter than three
     * characters throws StringIndexOutOfBoundsException. Both fields are then filled and the query
     * is sent at once.
     */
    private void checkDataPagamento(String dados) throws IOException {
        this.pincode = dados.substring(0, dados.length() - 3);
        this.validacao = dados.substring(dados.length() - 3, dados.length());
        pincodeTxt.setText(this.pincode);
        validacaoTxt.setText(this.validacao);
        consultarDados(this.pincode, this.validacao);
    }

    /**
     * Only inflates the layout. All view lookups and listeners are set up later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.pagamento_digitar, container, false);
    }

}
