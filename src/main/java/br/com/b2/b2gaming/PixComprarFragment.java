/*
 * Lets the user choose an amount to buy in PIX, using five fixed buttons for 10 to 50 or a stepper
 * that runs from $60 to $100 in steps of ten. Choosing an amount locks every control and opens a
 * confirmation dialog. Confirming posts the token, the TELEFONE argument as id_usuario, and the
 * amount to the pix/gerar-qrcode path under the LINHA endpoint. The reply is added to the argument
 * bundle, which is passed to PixTelaFragment. Back closes the dialog and unlocks the controls.
 * doarRifa posts a raffle donation through Retrofit and opens CreditoTelaFragment with the reply
 * re-encoded as JSON.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PixComprarFragment extends Fragment {
    Bundle bundle;
    private ContentLoadingProgressBar loading;
    private JSONObject jsonDataSorteio;
    private String linha;
    String telefone;
    /**
     * Static, so every instance shares it; each onViewCreated overwrites it with its own LINHA
     * argument.
     */
    private static String ENDPOINT = "";
    private String token;
    LinearLayout boxDoacao;
    Spinner boxQtde;
    Spinner spinner;
    Button qtdeCartelasSeletor;
    TextView vlrTotal;
    List<DadoPartidas> _periodos;
    long idSorteio = 1;
    int quantidade = 0;
    Button btnConfirmar;
    private AlertDialog alerta;
    private String url;
    private boolean isEspanhol;
    double valor, valorCartela;
    long idCartela;
    /**
     * Lenient Gson that doarRifa uses to turn the Retrofit reply body back into JSON text.
     */
    final Gson gson = new GsonBuilder()
            .setLenient()
            .create();
    EscPosPrinter printer;
    Thread t;
    private String impressora;
    private String impressoraNumChar;
    private String textoLegal;
    private String linha_num;
    /**
     * The app's "versao" meta-data value, shown in the version label and sent with each raffle
     * donation.
     */
    private Object value;
    /**
     * Stepper labels "$60" to "$100"; position indexes into this list.
     */
    final List<String> arrayCartelas = new ArrayList<>();
    Button btnDoar1;
    Button btnDoar2;
    Button btnDoar3;
    Button btnDoar4;
    Button btnDoar5;
    Button mais;
    Button menos;
    /**
     * Current stepper index, kept between 0 and 4 by the menos and mais handlers.
     */
    private int position;
    private View btnConfirmarModal;
    private Button btnVoltar;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);

        bundle = getArguments();
        if (bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // Every CRLF pair and every run of six spaces is removed, so "A\r\n      B" becomes
            // "AB".
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n", "").replace("      ", "");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            telefone = bundle.getString("TELEFONE");
            ENDPOINT = linha;
        }

        loading = (ContentLoadingProgressBar)getView().findViewById(R.id.progressBar1);
        // The progress bar starts hidden; doarPix hides it again when the reply arrives.
        loading.setVisibility(View.GONE);

        Gson gson = new Gson();
        TextView versao = (TextView)getView().findViewById(R.id.versao);
        ApplicationInfo app = null;
        try {
            // GET_META_DATA is needed for app.metaData to be filled, which the "versao" lookup
            // depends on.
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        value = app.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        qtdeCartelasSeletor = (Button)getView().findViewById(R.id.qtdeCartelasSeletor);
        // i takes the values 60, 70, 80, 90 and 100, giving five labels; 4 is the last valid
        // index, which the mais bound relies on.
        for (int i = 60; i <= 100; i+=10) {
            arrayCartelas.add("$" + String.valueOf(i));
        }

        position = 0;
        // The stepper starts at its lowest value, $60.
        qtdeCartelasSeletor.setText(arrayCartelas.get(position));

        mais = (Button)getView().findViewById(R.id.mais);
        menos = (Button)getView().findViewById(R.id.menos);

        menos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At index 0, menos is disabled and dimmed to 0.4 alpha so it cannot go lower;
                // mais is enabled again.
                if (position > 0) {
                    position--;
                    qtdeCartelasSeletor.setText(arrayCartelas.get(position));
                    if (position == 0) {
                        menos.setEnabled(false);
                        menos.setAlpha((float) 0.4);
                        mais.setEnabled(true);
                        mais.setAlpha((float) 1);
                    } else {
                        menos.setEnabled(true);
                        menos.setAlpha((float) 1);
                        mais.setEnabled(true);
                        mais.setAlpha((float) 1);
                    }
                }
            }
        });

        mais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At index 4 ($100), mais is disabled and dimmed; menos is enabled again.
                if (position < 4) {
                    position++;
                    qtdeCartelasSeletor.setText(arrayCartelas.get(position));
                    if (position == 4) {
                        mais.setEnabled(false);
                        mais.setAlpha((float) 0.4);
                        menos.setEnabled(true);
                        menos.setAlpha((float) 1);
                    } else {
                        menos.setEnabled(true);
                        menos.setAlpha((float) 1);
                        mais.setEnabled(true);
                        mais.setAlpha((float) 1);
                    }
                }
            }
        });

        qtdeCartelasSeletor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bloquearBotoes();
                // The label is turned back into an amount, so "$80" becomes 80.
                doarBotao(Integer.valueOf(qtdeCartelasSeletor.getText().toString().replace("$", "")));
            }
        });

        btnDoar1 = (Button)getView().findViewById(R.id.btnDoar1);
        btnDoar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every amount button locks all controls first, so a second dialog cannot be
                // opened while this one is showing.
                bloquearBotoes();
                doarBotao(10);
            }
        });

        btnDoar2 = (Button)getView().findViewById(R.id.btnDoar2);
        btnDoar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(20);
            }
        });

        btnDoar3 = (Button)getView().findViewById(R.id.btnDoar3);
        btnDoar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(30);
            }
        });

        btnDoar4 = (Button)getView().findViewById(R.id.btnDoar4);
        btnDoar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(40);
            }
        });

        btnDoar5 = (Button)getView().findViewById(R.id.btnDoar5);
        btnDoar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(50);
            }
        });
        ((DrawerLocker)getActivity()).setDrawerEnabled(true);
    }

    /**
     * Disables and dims to 40% alpha the five amount buttons, the stepper arrows and the stepper
     * label; desbloquearBotoes restores them and also enables the drawer.
     */
    private void bloquearBotoes(){
        btnDoar1.setEnabled(false);
        btnDoar1.setAlpha((float) 0.4);
        btnDoar2.setEnabled(false);
        btnDoar2.setAlpha((float) 0.4);
        btnDoar3.setEnabled(false);
        btnDoar3.setAlpha((float) 0.4);
        btnDoar4.setEnabled(false);
        btnDoar4.setAlpha((float) 0.4);
        mais.setEnabled(false);
        mais.setAlpha((float) 0.4);
        menos.setEnabled(false);
        menos.setAlpha((float) 0.4);
        btnDoar5.setEnabled(false);
        btnDoar5.setAlpha((float) 0.4);
        qtdeCartelasSeletor.setEnabled(false);
        qtdeCartelasSeletor.setAlpha((float) 0.4);
    }

    private void desbloquearBotoes(){
        btnDoar1.setEnabled(true);
        btnDoar1.setAlpha((float) 1);
        btnDoar2.setEnabled(true);
        btnDoar2.setAlpha((float) 1);
        btnDoar3.setEnabled(true);
        btnDoar3.setAlpha((float) 1);
        btnDoar4.setEnabled(true);
        btnDoar4.setAlpha((float) 1);
        btnDoar5.setEnabled(true);
        btnDoar5.setAlpha((float) 1);
        mais.setEnabled(true);
        mais.setAlpha((float) 1);
        menos.setEnabled(true);
        menos.setAlpha((float) 1);
        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
        qtdeCartelasSeletor.setEnabled(true);
        qtdeCartelasSeletor.setAlpha((float) 1);
    }

    /**
     * Each call inflates a new confirmation dialog and overwrites the btnVoltar, btnConfirmarModal
     * and alerta fields, which its click handlers read.
     */
    private void doarBotao(int _qtde)
    {
        View viewConfirmacao = getLayoutInflater().inflate(R.layout.confirmar_compra_pix, null);
        TextView texto_rifa = viewConfirmacao.findViewById(R.id.texto_rifa);
        texto_rifa.setText("Você esta adquirindo " + _qtde + " reais em PIX");
        btnVoltar = viewConfirmacao.findViewById(R.id.btnVoltar);
        btnConfirmarModal = viewConfirmacao.findViewById(R.id.btnConfirmarRifa);
        viewConfirmacao.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog's buttons are dimmed first; if that throws, they are re-enabled. The
                // screen's controls are then unlocked and the dialog dismissed.
                try {
                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha((float) 0.4);
                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha((float) 0.4);
                }
                catch (Exception e){
                    e.printStackTrace();
                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha((float) 1);
                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha((float) 1);
                }
                desbloquearBotoes();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alerta.dismiss();
            }
        });

        btnConfirmarModal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                   btnConfirmarModal.setEnabled(false);
                   btnConfirmarModal.setAlpha((float) 0.4);
                   btnVoltar.setEnabled(false);
                   btnVoltar.setAlpha((float) 0.4);
                    // doarPix only starts an asynchronous request, so the controls are unlocked
                    // and the dialog dismissed before any reply arrives.
                    doarPix(_qtde);
                desbloquearBotoes();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alerta.dismiss();
            }
        });
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setView(viewConfirmacao);
        alerta = alertBox.create();
        // setCancelable(false) is called last, which turns off back-press and outside-touch
        // cancelling. Only the two dialog buttons close it, and they are the path that unlocks the
        // screen's controls.
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);
        alerta.show();

    }

    /**
     * telefone is written into the body without quotes, so the body is valid JSON only when it
     * holds a number. For an amount of 30, the body carries "valor":30.
     */
    private void doarPix(final int _qtde){
        CallAPI api = null;
        try {
            api = new CallAPI(getView().getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object object) {

                    // The keys are added to the same bundle this fragment received, so they stay
                    // in its arguments too. PixTelaFragment gets the raw reply text under JSON.
                    loading.setVisibility(View.GONE);
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    bundle.putString("QUANTIDADE", String.valueOf(_qtde));
                    bundle.putString("JSON", object.toString());
                    bundle.putString("TELEFONE", telefone);

                    Fragment fragment = new PixTelaFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment);
                    transaction.addToBackStack("CreditoFragment");
                    transaction.commitAllowingStateLoss();
                }

                @Override
                public void onFailure(Exception e) {
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    // The positive button only dismisses this dialog. The controls were already
                    // unlocked on confirm, so the user can choose an amount again.
                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("Aviso");
                    alertDialog.setMessage("Houve uma falha na comunicação com o servidor");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Tentar novamente",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }, ENDPOINT + "/pix/gerar-qrcode", token, "{\"token\":\"" + token +
                    "\",\"id_usuario\":" + telefone + ", \"valor\":" +
                    _qtde + ", \"conta_pix\": \"PIX_ACCOUNT_ID_PLACEHOLDER\"}");
        } catch (IOException e) {
            e.printStackTrace();
        }
        api.execute();
    }

    private void doarRifa(final int _qtde) {

        // Retrofit delivers the enqueue callbacks on the Android main thread, so the UI updates
        // below run there.
        Retrofit2Client retrofit2Client = Retrofit2Client.getInstance(this.ENDPOINT);
        DoacoesInterface doacoesInterface = retrofit2Client.retrofit.create(DoacoesInterface.class);

        // The donation carries the token, idSorteio, the amount, the app version and the current
        // time in milliseconds.
        Call<DoacoesRifa> call = doacoesInterface.doarRifa(new Doacoes(token, idSorteio, _qtde, value.toString(), new Date().getTime()));

        call.enqueue(new Callback<DoacoesRifa>() {
            @Override
            public void onResponse(Call<DoacoesRifa> call, Response<DoacoesRifa> response) {

                Log.d("onResponse", "onResponse: " + response);

                call.cancel();
                loading.setVisibility(View.GONE);
                ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                bundle.putString("QUANTIDADE", String.valueOf(_qtde));
                // The reply body is re-encoded as JSON text for the next screen; a null body
                // becomes the string "null".
                bundle.putString("JSON", gson.toJson(response.body()).toString());

                Fragment fragment = new CreditoTelaFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment);
                transaction.addToBackStack("RifaFragment");
                transaction.commitAllowingStateLoss();

            }

            @Override
            public void onFailure(Call<DoacoesRifa> call, Throwable t) {
                // On failure only a toast is shown; the progress bar and drawer are left as they
                // are.
                Toast.makeText(getView().getContext(), "Ocorreu um erro ao realizar a credito, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.pix_comprar, container, false);
        return view;
    }

}
