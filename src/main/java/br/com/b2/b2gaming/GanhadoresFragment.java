/*
 * Looks up the winners of one draw and lets a point of sale confirm payment of a prize.
 * onViewCreated reads the token and base URL from the arguments and wires the search button.
 * getDados posts the typed draw number, clears the table and, on a good reply, fills it row by row
 * through preencherTabela. A pay button on an unpaid row opens a dialog whose confirm calls pagar,
 * and a successful payment calls getDados again so the row redraws as validated. The drawer and
 * the search button stay disabled while a search is pending, and the search callbacks re-enable
 * them.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.EditText;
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
import org.json.JSONObject;

public class GanhadoresFragment extends Fragment {

    private String token;
    View _view;
    /**
     * Static, so the base URL assigned through any instance is the one every later request of this
     * class uses, until arguments set it again.
     */
    private static String ENDPOINT = "";
    private String linha;
    private EditText sorteio;
    private Button btnBuscar;
    private TextView dataPartida;
    private TextView sorteioTxt;
    /**
     * Holds only the most recently built payment dialog; the Voltar and Confirmar handlers dismiss
     * whatever this points to when they run.
     */
    private AlertDialog alerta;
    /**
     * Reassigned each time a payment dialog opens, so pagar is given the code typed into the
     * latest dialog.
     */
    private EditText hash;
    /**
     * When true, preencherTabela is told to hide every pay button regardless of the server flags.
     */
    private boolean configMostrarBtn;

    private SharedPreferences sharedPreferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        this._view = getView();
        TextView versao = (TextView) _view.findViewById(R.id.versao);
        ApplicationInfo ai = null;
        try {
            // Reads the application meta-data so the manifest's "versao" entry can be shown in the
            // version label.
            ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Object vnum = ai.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + vnum.toString());

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.token = bundle.getString("TOKEN");
            this.linha = bundle.getString("LINHA");
            // Assigning through this still writes the static field shared by all instances.
            this.ENDPOINT = linha;
        }

        // Defaults to false when the key was never stored, which leaves pay buttons governed by
        // the server's pdv_logado and pago flags.
        this.configMostrarBtn = sharedPreferences.getBoolean("configMostrarBtn", false);
        this.btnBuscar = (Button) this._view.findViewById(R.id.btnBuscar);
        this.dataPartida = (TextView) view.findViewById(R.id.dataSorteio);
        this.sorteioTxt = (TextView) view.findViewById(R.id.sorteioTxt);
        this.sorteio = (EditText) view.findViewById(R.id.buscaSorteio);
        this.btnBuscar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the request so the toast and the table below are not
                // covered.
                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                // Stays disabled and dimmed until onSuccess or onFailure runs, so a second search
                // cannot start and clear the table while the first is pending.
                btnBuscar.setEnabled(false);
                btnBuscar.setAlpha((float) .4);
                try {
                    ((DrawerLocker) getActivity()).setDrawerEnabled(false);
                    // Locks the drawer for the duration of the request; the status-true,
                    // status-false, exception and failure paths of the callbacks each unlock it.
                    getDados();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDados() throws IOException {

        // The table is emptied before the request starts, so a failed search leaves it blank
        // rather than showing the previous draw.
        TableLayout table = (TableLayout) getView().findViewById(R.id.tabela);

        //LIMPANDO A TABELA
        table.removeAllViews();

        // The body is built from the search field with JSONObject.quote, which wraps and escapes
        // the text; typing 15 sends {"partida": "15", "token":"<token>"}.
        new CallAPI(getView().getContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object result) {
                // A reply can arrive after the fragment's view is gone; returning here avoids
                // touching views that no longer exist.
                if (getView() == null) return;
                try {
                    btnBuscar.setEnabled(true);
                    btnBuscar.setAlpha((float) 1);
                    JSONObject jsonRootObject = new JSONObject(result.toString());

                    // The reply is read as an object with status, msg and dados; a missing key or
                    // malformed JSON throws and falls to the generic error toast in the catch
                    // below.
                    if (jsonRootObject.getBoolean("status")) {
                        // An empty array means the draw has no results yet; the table stays empty
                        // and only the toast is shown.
                        JSONArray dados = jsonRootObject.getJSONArray("dados");
                        //Verifica se o sorteio ainda não foi realizado
                        if (dados.length() == 0) {
                            Toast toast = Toast.makeText(getView().getContext(), "Sorteio não realizado", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        } else {

                            // The date label is taken from the first row only.
                            dataPartida.setText(dados.getJSONObject(0).getString("dt_partida"));
                            // The heading repeats the number as currently typed in the field, not
                            // a value from the reply.
                            sorteioTxt.setText(getResources().getText(R.string.label_sorteio)+": "+sorteio.getText().toString());

                            for (int i = 0; i < dados.length(); i++) {

                                String premio = "";
                                // Maps the server's prize codes to display labels; any other code
                                // leaves premio as the empty string.
                                switch (dados.getJSONObject(i).getString("premio")) {
                                    case "QUADRA":
                                        premio = "KUADRA";
                                        break;
                                    case "QUINA":
                                        premio = "KINA";
                                        break;
                                    case "CARTELA":
                                        premio = "KENO";
                                        break;
                                }

                                boolean mostrarBtn;
                                boolean pago;

                                // With the override off, a row gets a button only when pdv_logado
                                // is 1, and that button is active only when pago is 0: pdv_logado
                                // 1 and pago 0 give mostrarBtn true and pago false, while
                                // pdv_logado 0 gives mostrarBtn false and pago true.
                                if(configMostrarBtn == false){

                                    if (dados.getJSONObject(i).getInt("pdv_logado") == 1){
                                        mostrarBtn = true;
                                    }else{
                                        mostrarBtn = false;
                                    }

                                    if(mostrarBtn && dados.getJSONObject(i).getInt("pago") == 0){
                                        pago = false;
                                    }else{
                                        pago = true;
                                    }

                                }else{
                                    // With the override on, every row is shown without a button
                                    // and treated as paid.
                                    mostrarBtn = false;
                                    pago= true;
                                }

                                // valor is formatted with Utils.formatMoneyPTBR before display,
                                // and the loop index i drives the alternating row shading.
                                preencherTabela(premio,
                                        dados.getJSONObject(i).getString("id_cartela"),
                                        dados.getJSONObject(i).getString("nome_pdv"),
                                        Utils.formatMoneyPTBR(dados.getJSONObject(i).getDouble("valor")), i, mostrarBtn, pago);
                            }
                        }
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    } else {
                        // A status of false carries a server message that is shown as it is.
                        Toast toast = Toast.makeText(getView().getContext(), jsonRootObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    }
                } catch (Exception e) {
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    // Any JSON or parsing error in the block lands here, including a non-numeric
                    // id_cartela rejected in preencherTabela.
                    Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (getView() == null) return;
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                // Transport failures show the exception message in a short toast and re-enable the
                // search button, as a successful reply does.
                Toast.makeText(getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha((float) 1);
            }
        }, ENDPOINT + "/ganhadores-partida", "", "{\"partida\": " + JSONObject.quote(sorteio.getText().toString()) + ", \"token\":\"" + token + "\"}").execute();
    }

    /**
     * Sends the payment code for one card of the draw in the search field; on status true it shows
     * the server message and reloads the winners so the row picks up its paid state.
     */
    private void pagar(String codigo, int idCartela) throws IOException {
        // Here id_sorteio goes in without quotes, so the field's digits become a JSON number: draw
        // 15 and card 3021 give {"id_sorteio":15,"id_cartela": 3021, ...}.
        new CallAPI(getView().getContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object result) {
                if (getView() == null) return;
                try {
                    JSONObject jsonRootObject = new JSONObject(result.toString());
                    if (jsonRootObject.getBoolean("status")) {

                        Toast toast = Toast.makeText(getView().getContext(), jsonRootObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        // getDados clears and refills the table; it does not lock the drawer on
                        // this path, and its callbacks unlock it.
                        getDados();

                    }else{
                        Toast toast = Toast.makeText(getView().getContext(), jsonRootObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (getView() == null) return;
                Toast.makeText(getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ENDPOINT + "/pagar-premio", token, "{\"id_sorteio\":" + sorteio.getText().toString() + ",\"id_cartela\": " + idCartela + ",\"hash\": " + JSONObject.quote(codigo) + ", \"token\": \"" + token + "\"}").execute();
    }

    /**
     * Strips the mask characters . - / ( ) colon and space and keeps everything else; for example
     * "12.345/67-8" becomes "12345678".
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[ ]", "").replaceAll("[:]", "").replaceAll("[)]", "");
    }

    /**
     * Inflates one winner row, fills its four text cells, sets up its pay button and appends the
     * row to the table; mostrarBotao and confirmado come from the rules in getDados.
     */
    private void preencherTabela(String premio, String cartela, String nomePdv, String valor, int i, boolean mostrarBotao, boolean confirmado) {
        TableLayout table = (TableLayout) getView().findViewById(R.id.tabela);

        //REFERÊNCIA AO XML (LAYOUT) DA LINHA DA TABELA
        View tr = getLayoutInflater().inflate(R.layout.linha_ganhadores, null, false);

        //DADOS DA CARTELA
        ((TextView) tr.findViewById(R.id.premio)).setText(premio);
        ((TextView) tr.findViewById(R.id.cartela)).setText(cartela);
        ((TextView) tr.findViewById(R.id.local)).setText(nomePdv);
        ((TextView) tr.findViewById(R.id.valor)).setText(valor);

        TextView btnPagar = (TextView) tr.findViewById(R.id.btnPagar);

        // Three outcomes: a paid row gets a green "Validado" label with no click handler, an
        // unpaid row gets an active button, and otherwise the button is INVISIBLE, which keeps its
        // layout space.
        if(mostrarBotao){
            btnPagar.setVisibility(View.VISIBLE);
            if(confirmado){
                btnPagar.setBackgroundResource(R.drawable.background_button_verde);
                btnPagar.setText("Validado");
            }else{
                // The dialog view is inflated fresh on each click, so each open gets its own input
                // and buttons.
                btnPagar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        LayoutInflater li = getLayoutInflater();
                        View v = li.inflate(R.layout.confirmar_pagamento, null);

                        View btnVoltar = v.findViewById(R.id.btnVoltar);
                        btnVoltar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alerta.dismiss();
                            }
                        });

                        TextView labelCodigoPagamento = v.findViewById(R.id.label_codigo_pagamento);
                        // The label text is a message stored in preferences; it is empty when none
                        // was saved.
                        labelCodigoPagamento.setText(sharedPreferences.getString("mensagemPagamento", ""));

                        hash = (EditText) v.findViewById(R.id.hash);

                        Button btnConfirmar = (Button) v.findViewById(R.id.btnConfirmar);
                        btnConfirmar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Disabled at once so a double tap cannot send two payment
                                // requests from this dialog.
                                btnConfirmar.setEnabled(false);
                                btnConfirmar.setAlpha((float) .4);
                                try {

                                    // tr.getId() is the card number, because the row id is set
                                    // from cartela further down, before the row is added and so
                                    // before any click.
                                    pagar(hash.getText().toString(), tr.getId());

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The dialog closes right after the request is started; the result
                                // is reported by toasts from pagar's callbacks.
                                alerta.dismiss();
                            }
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setView(v);

                        alerta = builder.create();
                        alerta.setCanceledOnTouchOutside(true);
                        // Called last, so the back key cannot dismiss the dialog; it closes
                        // through Voltar or Confirmar.
                        alerta.setCancelable(false);

                        alerta.show();
                    }
                });
            }

        }else{
            btnPagar.setVisibility(View.INVISIBLE);
        }

        // Integer.valueOf throws NumberFormatException for a non-numeric card id, and the
        // exception reaches the catch in getDados' onSuccess.
        tr.setId(Integer.valueOf(cartela));

        // Even positions (0, 2, 4, ...) get a tinted background, so the rows alternate.
        if (i%2 == 0)
        {
            tr.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }

        table.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up and listeners wired in onViewCreated once
        // the view exists.
        return inflater.inflate(R.layout.ganhadores, container, false);
    }

}
