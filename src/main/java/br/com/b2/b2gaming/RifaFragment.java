/*
 * Lists the raffles the server returns as image buttons and opens the detail screen for the one
 * that is tapped. onViewCreated reads the session values from the arguments Bundle, shows the app
 * version from manifest metadata and calls getDados, which requests ENDPOINT + "/rifa?token=…"
 * through CallAPI. On success the reply is parsed as a JSON array and handed to inflateButtonRifa.
 * That method inflates one rifa_button per item, downloads its banner off the main thread and
 * wires a click that pushes RifaTelaFragment with the same Bundle plus the chosen item's JSON. On
 * failure a dialog offers a retry that calls getDados again.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RifaFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this class and overwritten with LINHA each time
     * onViewCreated gets a Bundle; getDados builds its request URL from it.
     */
    private static String ENDPOINT = "";
    private boolean isEspanhol;
    /**
     * The arguments Bundle is kept and reused: the click handler adds "jsonRifa" to this same
     * object and hands it on as the next fragment's arguments, so every key read here travels
     * forward.
     */
    Bundle bundle;
    EscPosPrinter printer;
    long idSorteio = 1;
    // qtde de cartelas comprada
    int quantidade = 0;
    long idCartela;
    private JSONObject jsonDataSorteio;
    private Button btnVoltar;
    final List<String> arrayCartelas = new ArrayList<String>();
    TextView vlrTotal;
    Button mais, menos;
    Button qtdeCartelasSeletor;
    Spinner spinner;
    Spinner boxQtde;
    LinearLayout boxDoacao;
    Button btnConfirmar;
    Button btnRifa1;
    Button btnRifa2;
    Button btnRifa3;
    Button btnRifa4;
    Button btnRifa5;
    EditText telefone;
    double valorCartela;
    final Gson gson = new GsonBuilder().setLenient().create();
    private Object value;
    private View btnConfirmarModal;
    private AlertDialog alerta;
    List<DadoPartidas> _periodos;
    Thread t;
    private int position;
    private String token;
    private String linha;
    private String linha_num;
    private String textoLegal;
    private String url;
    private String impressora;
    private String impressoraNumChar;
    private ContentLoadingProgressBar loading;

    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        ((DrawerLocker)getActivity()).setDrawerEnabled(false);

        bundle = getArguments();

        if(bundle != null){
            token  = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // TEXTOLEGAL loses CRLF pairs and runs of six spaces, e.g. "a\r\n      b" becomes
            // "ab"; replace is called directly on the result, so the key has to be present
            // whenever a Bundle is given.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n","").replace("      ","");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            ENDPOINT = linha;
        }

        loading = (ContentLoadingProgressBar) getView().findViewById(R.id.progressBar1);
        // The progress bar starts hidden; onFailure hides it again.
        loading.setVisibility(View.GONE);

        Gson gson = new Gson();
        final TextView versao = getView().findViewById(R.id.versao);
        ApplicationInfo appInfo = null;
        try {
            appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // "versao" is read from the manifest's meta-data, which is only filled because
        // GET_META_DATA was requested above.
        value = appInfo.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        ((DrawerLocker)getActivity()).setDrawerEnabled(true);

        try {
            // Only starts the asynchronous request; the buttons are built later in the CallAPI
            // callbacks.
            getDados();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void bloquearBotoes() {
        btnRifa1.setEnabled(false);
        btnRifa1.setAlpha((float) 0.4);
        btnRifa2.setEnabled(false);
        btnRifa2.setAlpha((float) 0.4);
        btnRifa3.setEnabled(false);
        btnRifa3.setAlpha((float) 0.4);
    }

    private void desbloquearBotoes() {
        btnRifa1.setEnabled(true);
        btnRifa1.setAlpha((float) 1);
        btnRifa2.setEnabled(true);
        btnRifa2.setAlpha((float) 1);
        btnRifa3.setEnabled(true);
        btnRifa3.setAlpha((float) 1);
        ((DrawerLocker)getActivity()).setDrawerEnabled(true);
    }

    private void getDados() throws ParseException {
        CallAPI callAPI = null;
        try {
            // The token goes in the query string; the listener below runs when the request
            // completes, success or failure.
            callAPI = new CallAPI(getView().getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object result) {
                    // The reply can arrive after the fragment's view is destroyed, and
                    // inflateButtonRifa needs getView for findViewById, so the callback stops here
                    // in that case.
                    if (getView() == null) return;
                    JSONArray jRifa = new JSONArray();
                    Log.d("RIFA", result.toString());
                    try {
                        // If the reply is not a JSON array, the empty array created above remains
                        // and inflateButtonRifa adds no buttons.
                        jRifa = new JSONArray(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        inflateButtonRifa(jRifa);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (getView() == null) return;
                    loading.setVisibility(View.GONE);
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    final androidx.appcompat.app.AlertDialog alerta = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                    alerta.setTitle("Aviso");
                    alerta.setMessage("Houve uma falha na comunicação com o servidor");
                    // The retry button dismisses the dialog and calls getDados again, so the user
                    // can repeat the request as often as it fails.
                    alerta.setButton(DialogInterface.BUTTON_POSITIVE, "Tentar novamente", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                getDados();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alerta.show();
                }
            }, ENDPOINT + "/rifa?token=" + token, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        callAPI.execute();
    }

    /**
     * Builds one button per raffle in listaRifaId. Each item must carry url_img and id_rifa;
     * getInt and getString throw JSONException for a missing key, which ends the loop and is
     * caught in onSuccess.
     */
    private void inflateButtonRifa(final JSONArray listaRifas) throws JSONException {

        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.listaRifaId);
        for(int i = 0; i < listaRifas.length(); i++) {

            JSONObject itemRifa = listaRifas.getJSONObject(i);

            // Inflated with a null parent, so the view is attached only at the end of the loop and
            // only when it has an image URL.
            View view = getLayoutInflater().inflate(R.layout.rifa_button, null, false);

            final ImageView _btn = view.findViewById(R.id.btnRifa);

            // A new single-thread executor per item; calling shutdown right after execute lets the
            // queued download finish and then ends that thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    //Background work here
                    try {
                        // The banner URL is the item's url_img plus "/banner_celular.jpg". The
                        // stream is read on the worker thread, and the Bitmap is posted through
                        // the main-looper Handler because views may only be changed on the UI
                        // thread.
                        URL url = new URL(itemRifa.getString("url_img") + "/banner_celular.jpg");
                        InputStream inputStream = url.openStream();
                        final Bitmap image = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //UI Thread work here
                                _btn.setImageBitmap(image);
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            executor.shutdown();

            // The ImageView's id is replaced by id_rifa, so the click handler can learn which
            // raffle the button stands for by matching getId against every item in the list.
            _btn.setId(itemRifa.getInt("id_rifa"));
            _btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = _btn.getId();
                    for(int i = 0; i < listaRifas.length(); i++) {
                        try {
                            JSONObject jsonObject = listaRifas.getJSONObject(i);
                            if(id == jsonObject.getInt("id_rifa")){
                                // Adds the raffle's JSON to the shared Bundle; RifaTelaFragment
                                // parses it back from the "jsonRifa" key.
                                bundle.putString("jsonRifa", jsonObject.toString());
                                final RifaTelaFragment rifa = new RifaTelaFragment();
                                rifa.setArguments(bundle);
                                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, rifa);
                                // Named back-stack entry, so Back returns from the detail screen
                                // to this list; commitAllowingStateLoss still commits after the
                                // activity has saved its state.
                                ft.addToBackStack("RifaFragment");
                                ft.commitAllowingStateLoss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }
            });
            // An item whose url_img is the text "null" (what getString gives for a JSON null) is
            // not added to the list, although its download task was already started above.
            if(!itemRifa.getString("url_img").equals("null")){
                linearLayout.addView(view);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // The rifa layout must contain progressBar1, versao and listaRifaId, which onViewCreated
        // and inflateButtonRifa look up.
        return inflater.inflate(R.layout.rifa , container, false);
    }
}
