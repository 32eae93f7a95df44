/*
 * Shows a phone-number entry screen with its own digit keypad and passes the typed number on to
 * PixValoresFragment. onViewCreated copies settings from the arguments Bundle, sets the static
 * ENDPOINT from LINHA, and shows the "versao" value read from the app's manifest meta-data. The
 * keypad buttons inject key events into the EditText, so the soft keyboard is never needed. The
 * arguments Bundle is reused: each screen opened from here gets that same object with extra keys
 * added. doarCredito sends a JSON purchase request to ENDPOINT + "/credito/comprar" and, on
 * success, opens CreditoTelaFragment with the server's reply.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.retorno.DadoPartidas;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.dantsu.escposprinter.EscPosPrinter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PixFragment extends Fragment {
    /**
     * Static, so every instance shares it. It is overwritten with the LINHA argument each time a
     * view is created with arguments, and doarCredito builds its request URL from it.
     */
    private static String ENDPOINT = "";
    private String token;
    private String linha;
    private String impressora;
    private String impressoraNumChar;
    private String textoLegal;
    private String linha_num;
    private String url;
    EditText telefone;
    private int position;
    private AlertDialog alerta;
    private JSONObject jsonDataSorteio;
    private boolean isEspanhol;
    /**
     * Holds the manifest meta-data "versao" value. It appears in the version label and is sent as
     * "versao" in the purchase request body.
     */
    private Object value;
    List<DadoPartidas> _periodos;

    TextView vlrTotal;
    Spinner spinner, boxQtde;
    double valorCartela;
    LinearLayout boxDoacao;
    Button qtdeCartelasSeletor, mais, menos, btnDoar1, btnDoar2, btnDoar3, btnDoar4, btnDoar5, btnConfirmar;
    Thread t;
    EscPosPrinter printer;
    private ContentLoadingProgressBar loading;
    private View btnConfirmarModal;
    private Button btnVoltar;
    /**
     * idSorteio starts at 1 and is sent as "id_partida" in doarCredito. It is not reassigned
     * anywhere in this class.
     */
    long idSorteio = 1, idCartela;
    int quantidade= 0;
    final List<String> arrayCartelas = new ArrayList<>();
    final Gson gson = new GsonBuilder().setLenient().create();
    /**
     * This is the fragment's own arguments object, not a copy. Keys put into it here, such as
     * TELEFONE, QUANTIDADE and JSON, reach the next fragment together with the original keys.
     */
    Bundle bundle;
    EditText numero;
    String num_celular;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.bundle = this.getArguments();
        if (this.bundle != null) {
            this.token = bundle.getString("TOKEN");
            this.linha = bundle.getString("LINHA");
            this.impressora = bundle.getString("IMPRESSORA");
            this.impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // Strips each CRLF pair and each run of exactly six spaces from the legal text. For
            // example "Texto\r\n      legal" becomes "Textolegal".
            this.textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n", "").replace("      ", "");
            this.linha_num = bundle.getString("LINHA_NUM");
            this.url = bundle.getString("URL");

            // All later requests are sent to paths under this base taken from LINHA.
            ENDPOINT = linha;
        }

        loading = (ContentLoadingProgressBar) getView().findViewById(R.id.progressBar1);
        // Stays hidden until a request is in progress; the success handler in doarCredito hides it
        // again.
        loading.setVisibility(View.GONE);

        final Gson gson = new Gson();

        TextView versao = (TextView) getView().findViewById(R.id.versao);
        ApplicationInfo app = null;

        try {
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Looks up the "versao" key in the application's manifest meta-data, which
        // getApplicationInfo returns because GET_META_DATA was requested.
        this.value = app.metaData.get("versao");

        versao.setText(getResources().getString(R.string.desc_versao) + " " + this.value.toString());

        Button btnConsultarPix = (Button) getView().findViewById(R.id.btnConsultarPix);
        numero = (EditText) getView().findViewById(R.id.num_celular);

        btnConsultarPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixValoresFragment fragment = new PixValoresFragment();

                // Strips phone formatting characters, so "(11) 98765-4321" becomes "11987654321"
                // before it is stored under TELEFONE.
                num_celular = numero.getText().toString().replace("(","").replace(")", "").replace("-", "").replace(" ", "");

                bundle.putString("TELEFONE", num_celular);

                fragment.setArguments(bundle);
                // Replaces whatever is in content_frame. Adding the transaction to the back stack
                // lets Back return to this screen, and commitAllowingStateLoss commits even if the
                // activity state has already been saved.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("PixFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        // Keeps the system keyboard from opening when the field gains focus; digits come from the
        // on-screen buttons instead.
        numero.setShowSoftInputOnFocus(false);
        numero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(getActivity());
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working after the keyboard is hidden.
                return false;
            }
        });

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
        Button btnApagar = (Button) getView().findViewById(R.id.btnApagar);

        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a down and up pair for the key, so the EditText inserts the digit at the
                // cursor just as a hardware key press would.
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0, 0));
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0));
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2, 0));
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3, 0));
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4, 0));
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5, 0));
            }
        });

        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6, 0));
            }
        });

        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0));
            }
        });

        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8, 0));
            }
        });

        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9, 0));
            }
        });

        btnApagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // KEYCODE_DEL removes the character before the cursor, acting as backspace.
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                numero.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
            }
        });
    }

    /**
     * Sends a credit purchase for _qtde cards. The success handler stores the quantity and the raw
     * response in the shared bundle and moves to CreditoTelaFragment. The failure handler shows an
     * alert. Both handlers re-enable the navigation drawer through the DrawerLocker activity.
     */
    private void doarCredito(final int _qtde) {

        CallAPI m_cartelas = null;
        try {
            m_cartelas = new CallAPI(this.getView().getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object object) {
                    loading.setVisibility(View.GONE);
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                    // Both values ride on the shared bundle, so CreditoTelaFragment also receives
                    // TOKEN, URL and the other original arguments.
                    bundle.putString("QUANTIDADE", String.valueOf(_qtde));
                    bundle.putString("JSON", object.toString());

                    CreditoTelaFragment fragment = new CreditoTelaFragment();
                    fragment.setArguments(bundle);

                    // Same navigation pattern as the consult button, under the back-stack name
                    // "CreditoFragment".
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack("CreditoFragment");
                    fragmentTransaction.commitAllowingStateLoss();
                }

                @Override
                public void onFailure(Exception e) {
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    androidx.appcompat.app.AlertDialog alerta;
                    androidx.appcompat.app.AlertDialog.Builder builder;
                    builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    alerta = builder.create();
                    alerta.setTitle("Aviso");
                    alerta.setMessage("Houve uma falha na comunicação com o servidor");
                    // The positive button only dismisses the dialog.
                    alerta.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, "Tentar novamente", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    alerta.show();
                }
            }, ENDPOINT + "/credito/comprar", this.token,
            "{\"token\":\"" + this.token + "\",\"id_partida\":" + idSorteio + ", \"qtd_cartelas\":" + _qtde + ", \"versao\": \"" + this.value.toString() + "\", \"timestamp\" : \"" + new Date().getTime() + "\"}");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Starts the request built above; its result arrives through the onSuccess or onFailure
        // callbacks.
        m_cartelas.execute();
    }

    /**
     * Hides the soft keyboard for the activity's window. When nothing has focus, a new View is
     * created so there is still an object to call getWindowToken on.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot set to false because the fragment manager attaches the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.pix, container, false);

        return view;
    }
}
