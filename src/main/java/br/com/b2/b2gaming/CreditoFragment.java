/*
 * Lets the user choose a credit amount, confirm it in a dialog and send a purchase request to the
 * server, then opens CreditoTelaFragment with the server's reply. onViewCreated reads the token,
 * base URL and printer and legal-text settings from the fragment arguments, reads the app version
 * from manifest metadata, and wires five fixed-amount buttons plus a stepper over five larger
 * amounts. Every amount button first locks the controls with bloquearBotoes and then opens the
 * doarBotao confirmation dialog. The cash choice calls doarCredito at once, while the PIX choice
 * first opens carregarModal to collect a phone number on an on-screen keypad. The controls are
 * unlocked by desbloquearBotoes when a dialog closes.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.envio.Doacoes;
import br.com.b2.b2gaming.interfaces.DoacoesInterface;
import br.com.b2.b2gaming.retorno.DadoPartidas;
import br.com.b2.b2gaming.retorno.DoacoesRifa;
import br.com.b2.b2gaming.util.DrawerLocker;
import br.com.b2.b2gaming.util.Retrofit2Client;

import com.dantsu.escposprinter.EscPosPrinter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreditoFragment extends Fragment {
    /**
     * Base URL for every request, taken from the LINHA argument in onViewCreated; being static, it
     * is shared by all instances and holds the value from the most recently created fragment.
     */
    private static String ENDPOINT = "";
    Thread t;
    long idCartela;
    private String token;
    /**
     * The manifest meta-data entry "versao"; shown in the version label and sent as the version in
     * each purchase request.
     */
    private Object value;
    String telefone;
    List<DadoPartidas> _periodos;
    private String linha, impressora, textoLegal, linha_num, impressoraNumChar;
    private ContentLoadingProgressBar loading;
    LinearLayout boxDoacao;
    Button btnConfirmar, btnConfirmarPix;
    private View btnConfirmarModal;
    private Button btnVoltar;
    Spinner boxQtde, spinner;
    double valorCartela;
    private JSONObject jsonDataSorteio;
    /**
     * The fragment's own argument bundle; doarCredito and doarRifa add QUANTIDADE and JSON to it
     * and pass the same object on as CreditoTelaFragment's arguments.
     */
    Bundle bundle;
    private boolean isEspanhol;
    private String url;
    /**
     * Sent as id_partida in the JSON body and as the match id in the Doacoes request; it starts at
     * 1.
     */
    long idSorteio = 1;
    int quantidade = 0;
    TextView vlrTotal;
    /**
     * Confirmation dialog built by doarBotao; the back, cash and PIX confirm handlers dismiss it.
     */
    private AlertDialog alerta;
    /**
     * Phone-number dialog built by carregarModal; it opens on top of alerta, and its confirm
     * button dismisses both.
     */
    private androidx.appcompat.app.AlertDialog alertaTel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the credito layout without attaching it to the container; all view lookups
        // happen later in onViewCreated through getView().
        return inflater.inflate(R.layout.credito, container, false);
    }

    Button qtdeCartelasSeletor,mais,menos,btnDoar1,btnDoar2,btnDoar3,btnDoar4,btnDoar5;

    /**
     * Labels for the stepper, filled in onViewCreated with five entries "$60" to "$100"; position
     * indexes it from 0 to 4.
     */
    final List<String> arrayCartelas = new ArrayList<>();
    private int position;
    EscPosPrinter printer;
    /**
     * Lenient Gson used by doarRifa to turn the Retrofit response body back into a JSON string.
     */
    final Gson gson = new GsonBuilder().setLenient().create();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        bundle = this.getArguments();
        if( bundle !=null){
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // Removes CRLF pairs and runs of six spaces from the legal text, so "a\r\n      b"
            // becomes "ab"; a null TEXTOLEGAL throws here.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n","").replace("      ","");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            // The LINHA argument doubles as the request base URL.
            ENDPOINT = linha;
        }

        loading = (ContentLoadingProgressBar) getView().findViewById(R.id.progressBar1);
        // The progress bar starts hidden; only the success path of doarCredito and doarRifa
        // touches it again, hiding it.
        loading.setVisibility(View.GONE);

        Gson gson = new Gson();

        TextView versao = (TextView) getView().findViewById(R.id.versao);

        // Reads the application's manifest meta-data so the "versao" entry can be shown as
        // "desc_versao value" and reused in requests.
        ApplicationInfo app = null;
        try {
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        value = app.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        qtdeCartelasSeletor = (Button) getView().findViewById(R.id.qtdeCartelasSeletor);
        // i takes the values 60, 70, 80, 90 and 100, giving five labels; the stepper bounds 0 and
        // 4 below depend on this count.
        for (int i=60;i<=100;i=i+10){
            arrayCartelas.add("$"+String.valueOf(i));
        }

        // The stepper starts on the first label, "$60".
        position = 0;
        qtdeCartelasSeletor.setText(arrayCartelas.get(0));

        mais = (Button) getView().findViewById(R.id.mais);
        menos = (Button) getView().findViewById(R.id.menos);

        menos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bounds check keeps the index at 0 or above even though the minus button is
                // not disabled at start.
                if(position > 0){
                    position--;
                    qtdeCartelasSeletor.setText(arrayCartelas.get(position));
                    // At index 0 the minus button is disabled and dimmed to alpha 0.4 and plus is
                    // restored; at any other index both are active.
                    if (position == 0){
                        menos.setEnabled(false);
                        menos.setAlpha(0.4f);
                        mais.setEnabled(true);
                        mais.setAlpha(1);
                    } else {
                        menos.setEnabled(true);
                        menos.setAlpha(1);
                        mais.setEnabled(true);
                        mais.setAlpha(1);
                    }
                }
            }
        });

        mais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 4 is the last index of the five labels; stepping from 3 to 4 shows "$100" and
                // disables the plus button.
                if(position < 4){
                    position++;
                    qtdeCartelasSeletor.setText(arrayCartelas.get(position));
                    if (position == 4){
                        mais.setEnabled(false);
                        mais.setAlpha(0.4f);
                        menos.setEnabled(true);
                        menos.setAlpha(1);
                    } else {
                        menos.setEnabled(true);
                        menos.setAlpha(1);
                        mais.setEnabled(true);
                        mais.setAlpha(1);
                    }
                }
            }
        });

        qtdeCartelasSeletor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bloquearBotoes();
                // Removes the "$" and parses the label, so "$80" becomes the amount 80; the label
                // always comes from arrayCartelas, so the parse gets digits only.
                doarBotao(Integer.valueOf(qtdeCartelasSeletor.getText().toString().replace("$","")));
            }
        });
        // The five fixed buttons each pass a constant amount, 10, 20, 30, 40 or 50, through the
        // same lock-then-confirm path as the stepper.
        btnDoar1 = (Button) getView().findViewById(R.id.btnDoar1);
        btnDoar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(10);
            }
        });

        btnDoar2 = (Button) getView().findViewById(R.id.btnDoar2);
        btnDoar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(20);

            }
        });

        btnDoar3 = (Button) getView().findViewById(R.id.btnDoar3);
        btnDoar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(30);
            }
        });
        btnDoar4 = (Button) getView().findViewById(R.id.btnDoar4);
        btnDoar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(40);
            }
        });

        btnDoar5 = (Button) getView().findViewById(R.id.btnDoar5);
        btnDoar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(50);
            }
        });

        ((DrawerLocker) getActivity()).setDrawerEnabled(true);

    }

    /**
     * Disables and dims all amount controls so no second confirmation dialog can be opened while
     * one is showing; each amount handler calls this before doarBotao.
     */
    private void bloquearBotoes(){
        btnDoar1.setEnabled(false);
        btnDoar1.setAlpha(0.4f);

        btnDoar2.setEnabled(false);
        btnDoar2.setAlpha(0.4f);

        btnDoar3.setEnabled(false);
        btnDoar3.setAlpha(0.4f);

        btnDoar4.setEnabled(false);
        btnDoar4.setAlpha(0.4f);

        mais.setEnabled(false);
        mais.setAlpha(0.4f);

        menos.setEnabled(false);
        menos.setAlpha(0.4f);

        btnDoar5.setEnabled(false);
        btnDoar5.setAlpha(0.4f);

        qtdeCartelasSeletor.setEnabled(false);
        qtdeCartelasSeletor.setAlpha(0.4f);
    }

    /**
     * Reverses bloquearBotoes and also re-enables the drawer; plus and minus are both enabled
     * whatever the stepper position, and their own bounds checks keep the index within 0 to 4.
     */
    private void desbloquearBotoes(){
            btnDoar1.setEnabled(true);
    btnDoar1.setAlpha(1);

    btnDoar2.setEnabled(true);
    btnDoar2.setAlpha(1);

    btnDoar3.setEnabled(true);
    btnDoar3.setAlpha(1);

    btnDoar4.setEnabled(true);
    btnDoar4.setAlpha(1);

    btnDoar5.setEnabled(true);
    btnDoar5.setAlpha(1);

    mais.setEnabled(true);
    mais.setAlpha(1);

    menos.setEnabled(true);
    menos.setAlpha(1);

    ((DrawerLocker) getActivity()).setDrawerEnabled(true);

    qtdeCartelasSeletor.setEnabled(true);
    qtdeCartelasSeletor.setAlpha(1);
    }

    /**
     * Builds and shows the confirmation dialog for an amount, giving three ways out: back, cash
     * confirm, or PIX, which leads on to carregarModal.
     */
    private void doarBotao(int _qtde){
        View viewModal = getLayoutInflater().inflate(R.layout.confirmar_rifa, null);
        TextView texto_rifa = viewModal.findViewById(R.id.texto_rifa);
        // The amount appears in the message as given, for example 30 gives "Você esta adquirindo
        // 30 reais em créditos para credito".
        texto_rifa.setText("Você esta adquirindo " + _qtde + " reais em créditos para credito");

        // These dialog buttons are kept in fields so the listeners below and carregarModal's flow
        // can reach them; each call to this method overwrites them.
        btnVoltar = viewModal.findViewById(R.id.btnVoltar);
        btnConfirmarModal = viewModal.findViewById(R.id.btnConfirmarRifa);
        btnConfirmarPix = viewModal.findViewById(R.id.btnConfirmarDoacaoPix);
        // PIX dims all three dialog buttons and opens the phone dialog on top; this dialog stays
        // open underneath until the phone dialog's confirm dismisses both.
        btnConfirmarPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long timestampAtual = new Date().getTime();
                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha(0.4f);
                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha(0.4f);
                btnConfirmarPix.setEnabled(false);
                btnConfirmarPix.setAlpha(0.4f);
                carregarModal(_qtde);
            }
        });
        // Back dims the dialog buttons, unlocks the fragment's amount controls and closes the
        // dialog without sending anything.
        viewModal.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha(0.4f);
                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha(0.4f);
                } catch (Exception e) {
                    e.printStackTrace();
                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha(1);
                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha(1);
                }
                desbloquearBotoes();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alerta.dismiss();
            }
        });
        // Cash sends the request with forma_pagamento "CASH" and an empty id_usuario; the dialog
        // closes and the controls unlock right away, before the asynchronous reply arrives.
        btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha(0.4f);
                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha(0.4f);
                doarCredito(_qtde, "CASH", "");
                desbloquearBotoes();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alerta.dismiss();
            }
        });
        AlertDialog.Builder Builder = new AlertDialog.Builder(getActivity());
        Builder.setView(viewModal);
        alerta = Builder.create();
        alerta.setCanceledOnTouchOutside(true);
        // setCancelable(false) comes last, so the back key does not dismiss this dialog; it closes
        // through its own buttons.
        alerta.setCancelable(false);
        alerta.show();
    }

    /**
     * Sends one purchase to ENDPOINT + "/credito/comprar" through CallAPI, using a JSON body built
     * by string concatenation. For token "abc", amount 20 and cash the body holds "token":"abc",
     * "id_partida":1, "qtd_cartelas":20, the version, the current time in milliseconds as a
     * string, "produto", "forma_pagamento":"CASH" and "id_usuario":"". id_usuario goes through
     * JSONObject.quote, which adds the surrounding quotes and escapes it, so an empty string
     * becomes "".
     */
    private void doarCredito(int _qtde, String forma_pagamento, String id_usuario){
        CallAPI api;
        try {
            api = new CallAPI(getView().getContext(), new OnEventListener<Object>() {
                @Override
                public void onSuccess(Object resposta) {
                    // The reply can arrive after the fragment's view is gone; in that case it is
                    // dropped.
                    if (getView() == null) return;

                    try {
                        JSONObject jsonObject = new JSONObject(resposta.toString());
                        // A false status only shows the server's msg text; the screen stays as it
                        // is.
                        if(jsonObject.getBoolean("status") == false){
                            Toast.makeText(getView().getContext(), jsonObject.getString("msg"),Toast.LENGTH_LONG).show();
                        } else {
                            loading.setVisibility(View.GONE);
                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                            // The amount and the raw reply string are added to the shared bundle,
                            // which CreditoTelaFragment then receives as its arguments.
                            bundle.putString("QUANTIDADE",String.valueOf(_qtde));
                            bundle.putString("JSON",resposta.toString());

                            CreditoTelaFragment confirmarCompraFragment = new CreditoTelaFragment();
                            confirmarCompraFragment.setArguments(bundle);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.content_frame, confirmarCompraFragment);
                            // The back-stack name lets the back button return to this screen;
                            // commitAllowingStateLoss lets the commit go through even after the
                            // activity has saved its state.
                            ft.addToBackStack("CreditoFragment");
                            ft.commitAllowingStateLoss();

                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or that lacks the status key, ends here
                        // with a generic error toast.
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Ocorreu um erro ao realizar a credito, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Exception erro) {
                    // Returns early when the fragment is no longer attached, since the dialog
                    // below needs the activity's context.
                    if (getActivity() == null) return;
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    androidx.appcompat.app.AlertDialog msgAlerta = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                    msgAlerta.setTitle("Aviso");
                    msgAlerta.setMessage("Houve uma falha na comunicação com o servidor");
                    // The "Tentar novamente" button only closes the notice; the user has to start
                    // the purchase again from the amount buttons.
                    msgAlerta.setButton(AlertDialog.BUTTON_POSITIVE, "Tentar novamente", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    msgAlerta.show();
                }

            }, ENDPOINT + "/credito/comprar", token, "{\"token\":\"" + token + "\"" + "," + "\"id_partida\":" + idSorteio + ", \"qtd_cartelas\":" + _qtde + ", \"versao\": \"" + value.toString() + "\", \"timestamp\" : \"" + new Date().getTime() + "\", \"produto\": \"RASPBEM\", \"forma_pagamento\": \"" +forma_pagamento + "\"" + "," + " \"id_usuario\": " + JSONObject.quote(id_usuario) + "}");
        } catch (IOException e) {
            e.printStackTrace();
            api = null;
        }
        api.execute();
    }

    /**
     * Sends a purchase through Retrofit instead of CallAPI, posting a Doacoes built from token,
     * idSorteio, amount, version and current time. Any HTTP reply, including an error status,
     * opens CreditoTelaFragment under the back-stack name "RifaFragment". For an error status
     * response.body() is null, and Gson then writes the string "null" as JSON.
     */
    private void doarRifa(int _qtde){

        Retrofit2Client retrofitService = Retrofit2Client.getInstance(ENDPOINT);
        DoacoesInterface endpoint = retrofitService.retrofit.create(DoacoesInterface.class);
        Call<DoacoesRifa> doarRifa = endpoint.doarRifa(new Doacoes(token,idSorteio,_qtde,value.toString(),new Date().getTime()));
        doarRifa.enqueue(new Callback<DoacoesRifa>() {
            @Override
            public void onResponse(Call<DoacoesRifa> call, Response<DoacoesRifa> response) {
                Log.d("onResponse", "onResponse: "+ response);
                call.cancel();
                loading.setVisibility(View.GONE);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                bundle.putString("QUANTIDADE",String.valueOf(_qtde));
                bundle.putString("JSON",gson.toJson(response.body()).toString());

                CreditoTelaFragment confirmarCompraFragment = new CreditoTelaFragment();
                confirmarCompraFragment.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, confirmarCompraFragment);
                ft.addToBackStack("RifaFragment");
                ft.commitAllowingStateLoss();

            }

            @Override
            public void onFailure(Call<DoacoesRifa> call, Throwable t) {
                // Network failures only show a toast.
                Toast.makeText(getView().getContext(),"Ocorreu um erro ao realizar a credito, verifique sua conexão e tente novamente",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides the soft keyboard for the activity; when nothing has focus, a new View stands in so
     * there is a view to take a window token from.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    EditText numero;

    /**
     * Shows a phone-number dialog with its own digit keypad; the system keyboard is suppressed
     * both by setShowSoftInputOnFocus(false) and by hiding it on every touch.
     */
    public void carregarModal(int _qtde){
        View viewModal = getLayoutInflater().inflate(R.layout.modal_pix_telefone, null);
        numero = viewModal.findViewById(R.id.num_celular);
        numero.setShowSoftInputOnFocus(false);


        numero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(getActivity());
                // Returning false lets the EditText still handle the touch itself, so focus and
                // cursor placement keep working.
                return false;
            }
        });

        Button btn0 = viewModal.findViewById(R.id.btn0);
        Button btn1 = viewModal.findViewById(R.id.btn1);
        Button btn2 = viewModal.findViewById(R.id.btn2);
        Button btn3 = viewModal.findViewById(R.id.btn3);
        Button btn4 = viewModal.findViewById(R.id.btn4);
        Button btn5 = viewModal.findViewById(R.id.btn5);
        Button btn6 = viewModal.findViewById(R.id.btn6);
        Button btn7 = viewModal.findViewById(R.id.btn7);
        Button btn8 = viewModal.findViewById(R.id.btn8);
        Button btn9 = viewModal.findViewById(R.id.btn9);
        Button btnApagar = viewModal.findViewById(R.id.btnApagar);

        // Each digit button sends a key-down and key-up pair with that digit's keycode, so the
        // EditText inserts the digit at the cursor as if it had been typed.
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0, 0   )  );
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0   )  );
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2, 0   )  );
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3, 0   )  );
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4, 0   )  );
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5, 0   )  );
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6, 0   )  );
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0   )  );
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8, 0   )  );
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9, 0   )  );
            }
        });
        // KEYCODE_DEL deletes the character before the cursor, the same as the backspace key.
        btnApagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0   )  );
                numero.dispatchKeyEvent(
                        new KeyEvent(  0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0   )  );
            }
        });

        Button btnDoacao = viewModal.findViewById(R.id.btnConfirmarNumPix);
        btnDoacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes parentheses, hyphens and spaces before sending the number as id_usuario
                // with "PIX", so "(11) 2345-6789" becomes "1123456789"; both dialogs close right
                // away, before the reply.
                doarCredito(_qtde, "PIX", numero.getText().toString().replace("(","").replace(")","").replace("-","").replace(" ",""));
                desbloquearBotoes();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alertaTel.dismiss();
                alerta.dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog.Builder Builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        Builder.setView(viewModal);
        alertaTel = Builder.create();
        alertaTel.setCanceledOnTouchOutside(true);
        alertaTel.setCancelable(false);
        // The phone dialog uses the same cancel settings as the confirmation dialog, so the back
        // key does not close it.
        alertaTel.show();
    }

}
