/*
 * Looks up the cards of one match by match id and card id, and shows their numbers and prizes.
 * onViewCreated reads the token and base URL from the fragment arguments and wires the search,
 * previous and next buttons. Search calls getDados, which posts a JSON body through CallAPI. Its
 * callback stores the returned cards array, the count and the selected index, then calls
 * popularTabela to redraw the grid. Previous and next move cartelaSelecionada through that same
 * array. The views must be bound in onViewCreated before any of this runs.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarFragment extends Fragment {

    /**
     * Base URL for requests, replaced from the LINHA argument each time a view is created with
     * arguments; being static, it is shared by every instance of the fragment.
     */
    private static String ENDPOINT = "";
    private String linha;
    /**
     * Card object currently on screen, always an element of cartelas at index cartelaSelecionada.
     */
    private JSONObject dados;
    TextView idCartela;
    TextView idPartida;

    private Button btnAnterior;
    private Button btnProximo;

    private LinearLayout boxData;
    private LinearLayout boxPDV;

    private TextView codCartela;
    /**
     * Cards from the last successful search; qtdeCarletas holds its length and cartelaSelecionada
     * the shown index, reset to 0 on each new result.
     */
    private JSONArray cartelas;
    private int qtdeCarletas;
    private int cartelaSelecionada;
    /**
     * Sent inside every request body built by getDados.
     */
    private String token;

    /**
     * Prize amounts of the shown card, reset to zero by popularTabela for each card; zero means
     * that prize kind is absent.
     */
    private double premioQuadra;
    private double premioQuina;
    private double premioCartela;

    LinearLayout boxCartela;
    Button btnReimprimir;

    Button btnBuscar;

    /**
     * Binds all views and listeners once the layout from onCreateView exists, because getView() is
     * non-null only from this point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get the arguments from the bundle
        Bundle bundle = this.getArguments();
        // Without arguments, token and linha stay null and ENDPOINT keeps whatever value an
        // earlier instance set.
        if (bundle != null) {
            this.token = bundle.getString("TOKEN");
            ENDPOINT = this.linha = bundle.getString("LINHA");
        }

        View root = this.getView();

        TextView versao = root.findViewById(R.id.versao);

        ApplicationInfo app = null;

        try {
            app = this.getContext().getPackageManager().getApplicationInfo(this.getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Version text comes from the "versao" meta-data entry of the application, read through
        // GET_META_DATA.
        Object num = app.metaData.get("versao");

        versao.setText(getResources().getString(R.string.desc_versao) + " " + num.toString());

        this.btnBuscar = root.findViewById(R.id.btnBuscar);
        this.boxCartela = root.findViewById(R.id.boxCartela);
        this.boxData = root.findViewById(R.id.boxData);
        this.boxPDV = root.findViewById(R.id.boxPDV);

        this.idCartela = root.findViewById(R.id.idCartela);
        this.idPartida = root.findViewById(R.id.idPartida);

        this.codCartela = (TextView) root.findViewById(R.id.codCartelaTxt);
        //Escuta click do botão buscar
        this.btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Esconder o teclado
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

                //Desabilitar botão e escurecer
                ConsultarFragment.this.btnBuscar.setAlpha(0.4f);
                ConsultarFragment.this.btnBuscar.setEnabled(false);

                try {
                    // Both ids are required; if either is empty, a toast is shown and the button
                    // restored without any request.
                    if(ConsultarFragment.this.idPartida.getText().toString().equals("") || ConsultarFragment.this.idCartela.getText().toString().equals("")){
                        Toast.makeText(ConsultarFragment.this.getView().getContext(), ConsultarFragment.this.getResources().getString(R.string.informe_numero), Toast.LENGTH_LONG).show();
                        //Habilitar botão buscar
                        ConsultarFragment.this.btnBuscar.setAlpha(1f);
                        ConsultarFragment.this.btnBuscar.setEnabled(true);
                    }else{
                        //Bloquear o menu
                        DrawerLocker mDrawerLocker = (DrawerLocker) ConsultarFragment.this.getActivity();
                        mDrawerLocker.setDrawerEnabled(false);
                        ConsultarFragment.this.getDados();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        this.btnAnterior = (Button) root.findViewById(R.id.cartelaAnterior);
        this.btnProximo = (Button) root.findViewById(R.id.cartelaProximo);

        // Navigation stays hidden until a search returns more than one card.
        this.btnAnterior.setVisibility(View.INVISIBLE);
        this.btnProximo.setVisibility(View.INVISIBLE);

        //Escuta click do botão cartela anterior
        this.btnAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing precedes index 0. Example with 3 cards at index 1: idx 0 is loaded, next
                // is re-enabled and previous is disabled because the new index is 0.
                if(ConsultarFragment.this.cartelaSelecionada > 0) {
                    int idx = ConsultarFragment.this.cartelaSelecionada - 1;
                    try {
                        ConsultarFragment.this.dados = ConsultarFragment.this.cartelas.getJSONObject(idx);
                        ConsultarFragment.this.cartelaSelecionada = idx;
                        ConsultarFragment.this.btnProximo.setEnabled(true);
                        ConsultarFragment.this.btnProximo.setAlpha(1f);

                        ConsultarFragment.this.popularTabela(ConsultarFragment.this.dados);

                        if(ConsultarFragment.this.cartelaSelecionada == 0) {
                            ConsultarFragment.this.btnAnterior.setEnabled(false);
                            ConsultarFragment.this.btnAnterior.setAlpha(0.4f);
                        }else{
                            ConsultarFragment.this.btnAnterior.setEnabled(true);
                            ConsultarFragment.this.btnAnterior.setAlpha(1f);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //Escuta click do botão cartela proxima
        this.btnProximo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with 3 cards at index 1: idx 2 is loaded, previous is enabled, and since
                // 2 == 3 - 1 next is dimmed and disabled.
                if(ConsultarFragment.this.cartelaSelecionada < ConsultarFragment.this.qtdeCarletas){
                    int idx = ConsultarFragment.this.cartelaSelecionada + 1;
                    try {
                        ConsultarFragment.this.dados = ConsultarFragment.this.cartelas.getJSONObject(idx);
                        ConsultarFragment.this.cartelaSelecionada = idx;

                        ConsultarFragment.this.popularTabela(ConsultarFragment.this.dados);

                        ConsultarFragment.this.btnAnterior.setEnabled(true);
                        ConsultarFragment.this.btnAnterior.setAlpha(1f);

                        if(ConsultarFragment.this.cartelaSelecionada == ConsultarFragment.this.qtdeCarletas-1) {
                            ConsultarFragment.this.btnProximo.setEnabled(false);
                            ConsultarFragment.this.btnProximo.setAlpha(0.4f);
                        }else{
                            ConsultarFragment.this.btnProximo.setEnabled(true);
                            ConsultarFragment.this.btnProximo.setAlpha(1f);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds the callback first and then the request, so the response handling is ready before
     * execute starts the call; the ids are parsed as long and written unquoted into the body.
     */
    private void getDados() throws IOException {
        OnEventListener cb = new OnEventListener() {
            @Override
            public void onSuccess(Object object){
                // The response can arrive after the view is destroyed; returning here keeps the
                // handler from touching views that no longer exist.
                if (getView() == null) return;
                try {
                    JSONObject res = new JSONObject(object.toString());
                    // The response must carry a boolean status; false shows the server's msg text,
                    // hides the three result boxes and restores the search button and drawer.
                    if(!res.getBoolean("status")){
                        Toast t = Toast.makeText(ConsultarFragment.this.getView().getContext(), res.getString("msg") , Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        t.show();

                        //Desbloquear menu
                        DrawerLocker mDrawerLocker = (DrawerLocker) ConsultarFragment.this.getActivity();
                        mDrawerLocker.setDrawerEnabled(true);
                        ConsultarFragment.this.boxCartela.setVisibility(View.INVISIBLE);
                        ConsultarFragment.this.boxPDV.setVisibility(View.INVISIBLE);
                        ConsultarFragment.this.boxData.setVisibility(View.INVISIBLE);

                        ConsultarFragment.this.btnBuscar.setAlpha(1f);
                        ConsultarFragment.this.btnBuscar.setEnabled(true);

                    }else{
                        //Desbloquear menu
                        DrawerLocker mDrawerLocker = (DrawerLocker) ConsultarFragment.this.getActivity();
                        mDrawerLocker.setDrawerEnabled(true);
                        ConsultarFragment.this.boxCartela.setVisibility(View.VISIBLE);

                        ConsultarFragment.this.boxPDV.setVisibility(View.VISIBLE);
                        ConsultarFragment.this.boxData.setVisibility(View.VISIBLE);
                        // A successful response supplies cartelas, data_hora_partida and pdv; the
                        // first card is shown and the index reset to 0.
                        ConsultarFragment.this.cartelas = res.getJSONArray("cartelas");

                        ConsultarFragment.this.qtdeCarletas = ConsultarFragment.this.cartelas.length();

                        ConsultarFragment.this.dados = res.getJSONArray("cartelas").getJSONObject(0);

                        TextView dataPartida = ConsultarFragment.this.getView().findViewById(R.id.dataHora);
                        TextView local = ConsultarFragment.this.getView().findViewById(R.id.local);

                        dataPartida.setText(res.getString("data_hora_partida"));
                        local.setText(res.getString("pdv"));

                        ConsultarFragment.this.cartelaSelecionada = 0;
                        ConsultarFragment.this.popularTabela(ConsultarFragment.this.dados);

                        // With several cards, previous starts disabled since index 0 is shown and
                        // next starts enabled; with one card both stay hidden.
                        if(ConsultarFragment.this.qtdeCarletas > 1){
                            ConsultarFragment.this.btnAnterior.setVisibility(View.VISIBLE);
                            ConsultarFragment.this.btnAnterior.setEnabled(false);
                            ConsultarFragment.this.btnAnterior.setAlpha(0.4F);

                            ConsultarFragment.this.btnProximo.setVisibility(View.VISIBLE);
                            ConsultarFragment.this.btnProximo.setEnabled(true);
                            ConsultarFragment.this.btnProximo.setAlpha(1F);
                        }else{
                            ConsultarFragment.this.btnAnterior.setVisibility(View.INVISIBLE);
                            ConsultarFragment.this.btnProximo.setVisibility(View.INVISIBLE);
                        }

                        ConsultarFragment.this.btnBuscar.setAlpha(1f);
                        ConsultarFragment.this.btnBuscar.setEnabled(true);

                    }
                } catch (Exception e) {
                    //Desbloquear menu
                    DrawerLocker mDrawerLocker = (DrawerLocker) ConsultarFragment.this.getActivity();
                    // Any exception while reading the response lands here, for example a missing
                    // key, or an empty cartelas array where getJSONObject(0) throws JSONException;
                    // result boxes are hidden and the search is made available again.
                    mDrawerLocker.setDrawerEnabled(true);

                    Toast t = Toast.makeText(ConsultarFragment.this.getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    t.show();

                    ConsultarFragment.this.btnBuscar.setAlpha(1f);
                    ConsultarFragment.this.btnBuscar.setEnabled(true);

                    ConsultarFragment.this.boxCartela.setVisibility(View.INVISIBLE);
                    ConsultarFragment.this.boxPDV.setVisibility(View.INVISIBLE);
                    ConsultarFragment.this.boxData.setVisibility(View.INVISIBLE);
                }

            }


            @Override
            public void onFailure(Exception e) {
                // Transport errors show the exception message briefly; the same early return
                // protects against a destroyed view.
                if (getView() == null) return;
                //Desbloquear menu
                DrawerLocker mDrawerLocker = (DrawerLocker) ConsultarFragment.this.getActivity();
                mDrawerLocker.setDrawerEnabled(true);

                Toast.makeText(ConsultarFragment.this.getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                ConsultarFragment.this.btnBuscar.setAlpha(1f);
                ConsultarFragment.this.btnBuscar.setEnabled(true);
            }
        };

        // Example body for match 12 and card 345: {"id_partida": 12,"id_cartela": 345,
        // "token":"<token>"}, sent to ENDPOINT + "/listar-cartela".
        CallAPI callAPI = new CallAPI(getView().getContext(), cb, ENDPOINT + "/listar-cartela", "", "{\"id_partida\": "+ Long.parseLong(idPartida.getText().toString()) +",\"id_cartela\": "+ Long.parseLong(idCartela.getText().toString()) +", \"token\":\""+this.token+"\"}");

        // The request runs only when both fields have text; otherwise a centered toast names the
        // required fields and the search button is restored.
        if(this.idPartida.getText().toString() != null && ! this.idPartida.getText().toString().equals("") && this.idCartela.getText().toString() != null && ! this.idCartela.getText().toString().equals("")){
            callAPI.execute();
        }else{
            Toast t = Toast.makeText(this.getView().getContext(), "N. da Partida e N. da Cartela são obrigatórios", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            t.show();
            this.btnBuscar.setAlpha(1f);
            this.btnBuscar.setEnabled(true);
        }
    }

    /**
     * Redraws the grid for one card: clears old rows, loads prizes, builds the prize label, sets
     * the card id and adds three rows of five numbers.
     */
    private void popularTabela(JSONObject res) throws JSONException {

        // Clearing first makes navigation replace the previous card's rows instead of appending to
        // them.
        TableLayout cartela = (TableLayout) getView().findViewById(R.id.cartela);
        cartela.removeAllViews();

        // Reset before reading so a card without prize keys shows no prize carried over from the
        // last card; a missing key throws and leaves it and the keys after it at 0.
        this.premioQuadra = this.premioQuina = this.premioCartela = 0;
        try{
            this.premioQuadra = res.getDouble("premio_quadra");
            this.premioQuina = res.getDouble("premio_quina");
            this.premioCartela = res.getDouble("premio_cartela");
        }catch(JSONException excep) {}

        TextView txtPremiada = getView().findViewById(R.id.premiada);
        TextView vlrPremio = getView().findViewById(R.id.vlrPremio);

        String prmCartela = "";

        // Example: premio_cartela 0, premio_quina 150.5, premio_quadra 20 gives "Kina: R$ " +
        // formatted 150.5 + " Kuadra: R$ " + formatted 20, and both prize views become visible.
        if(this.premioQuadra != 0 || this.premioQuina != 0 || this.premioCartela != 0){
            txtPremiada.setVisibility(View.VISIBLE);
            vlrPremio.setVisibility(View.VISIBLE);

            if(this.premioCartela != 0){
                prmCartela = "Keno: R$ " + Utils.formatMoneyPTBR(this.premioCartela) + " ";
            }

            if(this.premioQuina != 0){
                prmCartela += "Kina: R$ " + Utils.formatMoneyPTBR(this.premioQuina) + " ";
            }

            if(this.premioQuadra != 0) {
                prmCartela += "Kuadra: R$ " + Utils.formatMoneyPTBR(this.premioQuadra);
            }

            vlrPremio.setText(prmCartela);
        }else{
            txtPremiada.setVisibility(View.INVISIBLE);
            vlrPremio.setVisibility(View.INVISIBLE);
        }

        // The card id is read as a string, so a numeric JSON value is shown in its text form.
        this.codCartela.setText(res.getString("id_cartela"));

        // The grid rows first try keys b1..o3 with matching *_flag booleans; %02d pads each
        // number, so 7 becomes "07".
        try{
            preencherTabelaJogada(String.format("%02d", res.getInt("b1")), res.getBoolean("b1_flag"), String.format("%02d", res.getInt("i1")), res.getBoolean("i1_flag"), String.format("%02d", res.getInt("n1")), res.getBoolean("n1_flag"), String.format("%02d", res.getInt("g1")), res.getBoolean("g1_flag"), String.format("%02d", res.getInt("o1")), res.getBoolean("o1_flag"));
            preencherTabelaJogada(String.format("%02d", res.getInt("b2")), res.getBoolean("b2_flag"), String.format("%02d", res.getInt("i2")), res.getBoolean("i2_flag"), String.format("%02d", res.getInt("n2")), res.getBoolean("n2_flag"), String.format("%02d", res.getInt("g2")), res.getBoolean("g2_flag"), String.format("%02d", res.getInt("o2")), res.getBoolean("o2_flag"));
            preencherTabelaJogada(String.format("%02d", res.getInt("b3")), res.getBoolean("b3_flag"), String.format("%02d", res.getInt("i3")), res.getBoolean("i3_flag"), String.format("%02d", res.getInt("n3")), res.getBoolean("n3_flag"), String.format("%02d", res.getInt("g3")), res.getBoolean("g3_flag"), String.format("%02d", res.getInt("o3")), res.getBoolean("o3_flag"));
        }catch(JSONException excep) {
            // If the flags are missing, rows fall back to one text line of five numbers joined by
            // three spaces, such as "07   19   33   48   62".
            preencherTabela(String.format("%02d", res.getInt("b1")) + "   " + String.format("%02d", res.getInt("i1")) + "   " + String.format("%02d", res.getInt("n1")) + "   " + String.format("%02d", res.getInt("g1")) + "   " + String.format("%02d", res.getInt("o1")));
            preencherTabela(String.format("%02d", res.getInt("b2")) + "   " + String.format("%02d", res.getInt("i2")) + "   " + String.format("%02d", res.getInt("n2")) + "   " + String.format("%02d", res.getInt("g2")) + "   " + String.format("%02d", res.getInt("o2")));
            preencherTabela(String.format("%02d", res.getInt("b3")) + "   " + String.format("%02d", res.getInt("i3")) + "   " + String.format("%02d", res.getInt("n3")) + "   " + String.format("%02d", res.getInt("g3")) + "   " + String.format("%02d", res.getInt("o3")));
        }
    }

    /**
     * Adds one plain-text row from the linha_cartela layout, stretched to the table's width.
     */
    private void preencherTabela(String numeros){
        TableLayout cartela = (TableLayout) getView().findViewById(R.id.cartela);
        // Inflated without a parent so that the TableRow layout params passed to addView below are
        // the ones applied.
        View inflatedLayout = getLayoutInflater().inflate(R.layout.linha_cartela, null, false);

        TextView txt = (TextView) inflatedLayout.findViewById(R.id.linha_cartela_txt);

        txt.setText(numeros);

        cartela.addView(inflatedLayout, new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Adds one row of five cells from the item_cartela layout; each cell whose flag is true gets
     * the highlight background and white text, the others keep the layout's colors.
     */
    private void preencherTabelaJogada(String numero1, boolean sorteado1, String numero2, boolean sorteado2, String numero3, boolean sorteado3, String numero4, boolean sorteado4, String numero5, boolean sorteado5){
        TableLayout cartela = (TableLayout) getView().findViewById(R.id.cartela);
        View inflatedLayout = getLayoutInflater().inflate(R.layout.item_cartela, null, false);

        Color vermelho = new Color();

        TextView caixa1 = (TextView) inflatedLayout.findViewById(R.id.linha_cartela_txt1);
        caixa1.setText(numero1);
        if(sorteado1){
            caixa1.setBackgroundColor(Color.parseColor("#952726"));
            caixa1.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView caixa2 = (TextView) inflatedLayout.findViewById(R.id.linha_cartela_txt2);
        caixa2.setText(numero2);
        if(sorteado2){
            caixa2.setBackgroundColor(Color.parseColor("#952726"));
            caixa2.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView caixa3 = (TextView) inflatedLayout.findViewById(R.id.linha_cartela_txt3);
        caixa3.setText(numero3);
        if(sorteado3){
            caixa3.setBackgroundColor(Color.parseColor("#952726"));
            caixa3.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView caixa4 = (TextView) inflatedLayout.findViewById(R.id.linha_cartela_txt4);
        caixa4.setText(numero4);
        if(sorteado4){
            caixa4.setBackgroundColor(Color.parseColor("#952726"));
            caixa4.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView caixa5 = (TextView) inflatedLayout.findViewById(R.id.linha_cartela_txt5);
        caixa5.setText(numero5);
        if(sorteado5){
            caixa5.setBackgroundColor(Color.parseColor("#952726"));
            caixa5.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // Cells are sized to their content, unlike the full-width text row from preencherTabela.
        cartela.addView(inflatedLayout, new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        ));
    }


    /**
     * Only inflates the consulta layout; all lookups and listeners wait for onViewCreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.consulta, container, false);
    }

    //Esconder teclado
    public static void hideKeyboardFrom(Context context, View view) {
        // Static helper that closes the soft keyboard for the window holding the given view, using
        // that view's window token.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
