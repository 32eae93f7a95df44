/*
 * Lists the upcoming draws with their prize and price values and reloads the list every 90 seconds
 * while the fragment is resumed. onViewCreated reads the token and base URL from the arguments and
 * locks the drawer. onResume starts a background thread that calls getPeriodosRetrofit, whose
 * Retrofit callback clears the table and rebuilds it through preencherTabela. Tapping a row hands
 * the same arguments plus the draw id to DoacoesFragment. onStop and onDestroy interrupt the
 * reload thread, which ends its loop.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.envio.Token;
import br.com.b2.b2gaming.interfaces.PartidasInterface;
import br.com.b2.b2gaming.retorno.DadoPartidas;
import br.com.b2.b2gaming.retorno.Partidas;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.leakcanary.LeakCanary;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ListaSorteiosFragment extends Fragment {

    Bundle bundle;
    private String token;
    private String linha;
    Spinner spinner;
    LinearLayout boxDoacao;
    Button btnConfirmar;
    Spinner boxQtde;
    EditText telefone;
    TextView vlrTotal;
    /**
     * Static, shared by every instance; the last value assigned from arguments becomes the
     * Retrofit base URL.
     */
    private static String ENDPOINT = "";
    private AlertDialog alerta;
    List<DadoPartidas> _periodos;
    long idSorteio;
    long idCartela;
    double valorCartela;
    private int position;
    private String horaAtual;
    private ContentLoadingProgressBar loading;
    private JSONObject jsonDataSorteio;
    /**
     * Created in onResume and interrupted in onStop and onDestroy; only the latest reload thread
     * is referenced.
     */
    Thread reloadThread;

    int quantidade = 0;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In the process LeakCanary uses for heap analysis, the setup below is skipped, including
        // reading the arguments.
        if (LeakCanary.isInAnalyzerProcess(getView().getContext())) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(getActivity().getApplication());

        ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        // The drawer, locked just above, stays locked until onResponse or onFailure of a list
        // request re-enables it.
        this.bundle = this.getArguments();
        if (this.bundle != null) {
            this.token = bundle.getString("TOKEN");
            this.linha = bundle.getString("LINHA");
            // Writes the static ENDPOINT that getPeriodosRetrofit uses as the base URL.
            this.ENDPOINT = linha;
        }

        this.loading = (ContentLoadingProgressBar)getView().findViewById(R.id.progressBar1);

        Gson gson = new Gson();
        spinner = (Spinner) getView().findViewById(R.id.periodo);

        TextView versao = (TextView) getView().findViewById(R.id.versao);
        ApplicationInfo ai = null;
        try {
            ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Shows the manifest meta-data entry "versao" after the version label text.
        Object vnum = ai.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + vnum.toString());
    }

    private void getPeriodosRetrofit(boolean forcar){

        // Lenient mode lets Gson accept JSON that strict parsing would reject.
        Gson gson = new GsonBuilder().setLenient().create();

        // A new Retrofit instance is built on each reload; Retrofit rejects a base URL that does
        // not end in a slash, and the reload loop catches and prints that error.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ENDPOINT)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        PartidasInterface service = retrofit.create(PartidasInterface.class);

        Token tokenObj = new Token(token);
        Call<Partidas> call = service.partidas(tokenObj);
        // Retrofit on Android delivers this callback on the main thread, so the table can be
        // updated here even though the call is queued from the reload thread.
        call.enqueue(new Callback<Partidas>() {
            @Override
            public void onResponse(Call<Partidas> call, Response<Partidas> response) {
                // A reply arriving after the view is destroyed is ignored.
                if (getView() == null) return;
                call.cancel();
                Log.d("onResponse", "onResponse: "+response);

                loading.setVisibility(View.GONE);

                // The table is cleared only once a reply arrives, so the previous list stays
                // visible while a reload is pending.
                TableLayout table = (TableLayout) getView().findViewById(R.id.tabela);

                //LIMPANDO A TABELA
                table.removeAllViews();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                try{

                    // response.body() is null for a non-2xx reply; the exception that follows is
                    // caught below and shown as a generic error toast.
                    boolean status = response.body().isStatus();

                    if(!status){
                        Toast.makeText(getView().getContext(), response.body().getMsg(),
                                Toast.LENGTH_LONG).show();
                    }else{

                        // Keeps the last list received; each entry becomes one row, and its index
                        // sets the shading.
                        _periodos = response.body().getDados();

                        int cont = 0;
                        for(DadoPartidas sorteio : _periodos){
                            preencherTabela(sorteio, cont);
                            cont ++;
                        }
                    }

                    // Logs a fixed placeholder rather than the token value.
                    Log.d("API", "Token: ***");

                }catch (Exception ex){
                    ex.printStackTrace();
                    loading.setVisibility(View.GONE);
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    Toast.makeText(getView().getContext(), "Ocorreu um erro, entre em contato do o administrador", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Partidas> call, Throwable t) {
                if (getView() == null) return;
                loading.setVisibility(View.GONE);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                Toast.makeText(getView().getContext(), "Ocorreu um erro ao listas as partidas, verifique sua conexão e tente novamente",
                        Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Builds one clickable row for a draw: the heading with id, date and time, then the kuadra,
     * kina, keno, advance and same-day values, each with the currency label and formatted by
     * Utils.formatMoneyPTBR.
     */
    private void preencherTabela(DadoPartidas _periodo, int i) {

        TableLayout table = (TableLayout) getView().findViewById(R.id.tabela);

        //REFERÊNCIA AO XML (LAYOUT) DA LINHA DA TABELA
        View tr = getLayoutInflater().inflate(R.layout.linha_sorteio, null, false);

        //DADOS DO SORTEIO
        ((TextView) tr.findViewById(R.id.sorteioLista)).setText(getResources().getString(R.string.label_sorteio)+" "+_periodo.getIdPartida()+" - "+_periodo.getDataPartida()+" - "+_periodo.getHoraPartida());
        ((TextView) tr.findViewById(R.id.kuadraLista)).setText(getResources().getString(R.string.kuadra)+" "+getResources().getString(R.string.moeda)+Utils.formatMoneyPTBR(Double.valueOf(_periodo.getPremioQuadra())));
        ((TextView) tr.findViewById(R.id.kinaLista)).setText(getResources().getString(R.string.kina)+" "+getResources().getString(R.string.moeda)+Utils.formatMoneyPTBR(Double.valueOf(_periodo.getPremioQuina())));
        ((TextView) tr.findViewById(R.id.kenoLista)).setText(getResources().getString(R.string.keno)+" "+getResources().getString(R.string.moeda)+Utils.formatMoneyPTBR(Double.valueOf(_periodo.getPremioCartela())));
        ((TextView) tr.findViewById(R.id.antecipadaLista)).setText(getResources().getString(R.string.antecipada)+" "+getResources().getString(R.string.moeda)+Utils.formatMoneyPTBR(Double.valueOf(_periodo.getValorAntecipado())));
        ((TextView) tr.findViewById(R.id.nodiaLista)).setText(getResources().getString(R.string.no_dia)+" "+getResources().getString(R.string.moeda)+Utils.formatMoneyPTBR(Double.valueOf(_periodo.getValorDia())));

        TableRow linha = (TableRow) tr.findViewById(R.id.linha_sorteio);

        // Integer.valueOf throws for a non-numeric draw id, and the exception reaches the catch in
        // onResponse.
        tr.setId(Integer.valueOf(_periodo.getIdPartida()));

        // The listener reads tr.getId() at click time, when it already holds the draw id set
        // above.
        linha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changes the fragment's own arguments Bundle, so DoacoesFragment receives TOKEN
                // and LINHA along with idPartida as a string.
                bundle.putString("idPartida", String.valueOf(tr.getId()));
                Fragment nextFragment = new DoacoesFragment();
                nextFragment.setArguments(bundle);
                // Replaces the content frame and puts the transaction on the back stack, so back
                // returns to this list; commitAllowingStateLoss commits even after state was
                // saved, and the transaction is then missing from that saved state.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextFragment);
                fragmentTransaction.addToBackStack("ListaSorteioFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        // Even indexes are tinted so the rows alternate.
        if (i%2 == 0)
        {
            tr.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }

        table.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lista_sorteios, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy", "onDestroy");
        // Interrupts the reload thread; if it is sleeping, the InterruptedException ends its loop.
        reloadThread.interrupt();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("EVENTO DE RESUME", "DISPARADO EVENTO DE ON RESUME");

        //Thread recarrega as partidas a cada 90 segundos
        try {
            // Stops a thread left from an earlier resume, so two loops do not reload side by side.
            if (reloadThread != null) reloadThread.interrupt();
            reloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loops until interrupted: request, then sleep 90 000 ms. An interrupt
                        // that arrives while the request is being queued is not lost, because the
                        // flag stays set and the next sleep throws at once.
                        while (true) {
                            try {
                                // This inner catch keeps one failing request, such as a bad base
                                // URL, from ending the loop.
                                getPeriodosRetrofit(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Thread.sleep(1000 * 90);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            reloadThread.setName("reloadPartidas");
            reloadThread.start();
        }catch (Exception ex){
            try {
                reloadThread.interrupt();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        Log.d("onStop", "onStop");
        super.onStop();

        // No reloads run while the fragment is stopped; onResume starts a fresh thread.
        reloadThread.interrupt();
    }
}
