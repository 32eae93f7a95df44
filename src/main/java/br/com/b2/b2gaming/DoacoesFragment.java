/*
 * Shows the upcoming draws for the current line, lets the user pick one and a number of cards, and
 * hands the choice to ConfirmarDoacaoFragment. onViewCreated wires the views and leaves the
 * buttons blocked behind a spinner. onResume then starts two CountDownTimers: one fetches almost
 * at once and one refetches every minute. Each fetch goes getPeriodosAPI → popularComboSorteio →
 * popula, and choosing an item then runs showDataSorteio. These steps share the fields periodos,
 * jsonDataSorteio, valorCartela, horaAtual and idSorteio, and the draw list and last update time
 * are cached in SharedPreferences.
 */
package br.com.b2.b2gaming;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoacoesFragment extends Fragment {

    /**
     * Static, so one value is shared by every instance of this fragment in the process, and the
     * last LINHA argument received wins; getPeriodosAPI prefixes it to "/listar-partidas".
     */
    private static String ENDPOINT = "";
    /**
     * Index into arrayCartelas of the card count shown on qtdeCartelasSeletor; the mais and menos
     * listeners move it.
     */
    private int position;
    Spinner spinner;
    Button qtdeCartelasSeletor;
    Button mais;
    Button menos;
    /**
     * Draw list last received or rebuilt from cache; spinner item n maps to periodos[n-1] because
     * item 0 is a placeholder.
     */
    private JSONArray periodos;
    /**
     * The draw currently selected, serialized into the "JSON" argument when a donation proceeds.
     */
    private JSONObject jsonDataSorteio;
    /**
     * Upper bound for the card-count list, read from preferences with a default of 100.
     */
    private int cartelasMaximaVenda;
    /**
     * Minimum total donation (card price times count) below which doarBotao shows the preference
     * message instead of continuing.
     */
    private float minimo;
    String dataUltimaAtualizacao;
    String jsonPartidas;
    SharedPreferences sharedPreferences;
    Thread thread;
    private ContentLoadingProgressBar loading;
    Button btnDoar1, btnDoar2, btnDoar3, btnDoar4, btnDoar5;
    Bundle bundle;
    /**
     * Card counts offered by the selector, as strings so they can be shown directly; filled once
     * in onViewCreated.
     */
    final List<String> arrayCartelas = new ArrayList<>();
    /**
     * Id of the shown draw, or 0 when none is shown; popula uses it to keep the same draw selected
     * across refreshes.
     */
    long idSorteio;
    LinearLayout boxDoacao;
    private String token;
    private String linha;
    /**
     * Server time string from the last response, expected as "yyyy-MM-dd HH:mm:ss";
     * showDataSorteio splits it on the space.
     */
    private String horaAtual;
    /**
     * One-shot timer that triggers the first fetch shortly after resume.
     */
    private CountDownTimer timer;
    /**
     * Timer that refetches every minute by restarting itself.
     */
    private CountDownTimer timer2;
    /**
     * Price of one card for the selected draw; reset to 0 whenever the selection changes and set
     * again by showDataSorteio.
     */
    double valorCartela;

    /**
     * Runs after onCreateView has inflated the layout, so every getView() lookup below finds the
     * views of R.layout.doacoes.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key),
                Context.MODE_PRIVATE);
        // Cached values from the previous session: the last server time and the last draw list,
        // used as a fallback when the server returns no draws.
        dataUltimaAtualizacao = sharedPreferences.getString("ultimaAtualizacao", "");
        jsonPartidas = sharedPreferences.getString("jsonPartidas", "");
        minimo = sharedPreferences.getFloat("minimo", 0f);
        cartelasMaximaVenda = sharedPreferences.getInt("cartelasMaximaVenda", 100);

        bundle = getArguments();
        if(bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            // The arguments bundle is kept in the field so doarBotao can add to it and pass TOKEN,
            // LINHA and the rest on to the next fragment.
            ENDPOINT = linha;
        }

        loading = getView().findViewById(R.id.progressBar1);
        loading = getView().findViewById(R.id.progressBar1);
        spinner = getView().findViewById(R.id.periodo);

        TextView kenoBingo = getView().findViewById(R.id.kenoBingo);
        // The label keeps its layout text unless the preference says bingo is not allowed, in
        // which case it reads "Keno".
        if(sharedPreferences.getBoolean( "permiteBingo", false) == false){
            kenoBingo.setText("Keno");
        }

        TextView versao = getView().findViewById(R.id.versao);
        ApplicationInfo ai = null;
        try {
            ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reads the "versao" entry from the application's manifest meta-data, which GET_META_DATA
        // makes available.
        Object value = ai.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        spinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Releasing a touch on the spinner refreshes the draw list before the user picks.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        getPeriodosAPI(true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the touch unconsumed, so the spinner still opens its
                // dropdown.
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.d("Doações", "Selecionando a partida  timestramp: " + new Date().getTime());
                    // Inside this listener, position is the spinner index and hides the field of
                    // the same name. All draw fields are cleared first, so a stale price or id
                    // never survives a change of selection.
                    idSorteio = 0;
                    TextView txtDoacaoDia = getView().findViewById(R.id.vlrDoacaoDia);
                    TextView txtDoacaoAntecipada = getView().findViewById(R.id.vlrDoacaoAntecipada);
                    TextView txtCartela = getView().findViewById(R.id.vlrCartela);
                    TextView txtQuadra = getView().findViewById(R.id.vlrQuadra);
                    TextView txtQuina = getView().findViewById(R.id.vlrQuina);
                    TextView idPartida = getView().findViewById(R.id.idPartida);
                    TextView dataHoraPartida = getView().findViewById(R.id.dataHoraPartida);
                    valorCartela = 0;
                    txtDoacaoDia.setText("");
                    txtDoacaoAntecipada.setText("");
                    txtCartela.setText("");
                    txtQuadra.setText("");
                    txtQuina.setText("");
                    idPartida.setText("");
                    dataHoraPartida.setText("");
                    // Index 0 is the placeholder label added in popula, so it hides the donation
                    // box; any other index n shows draw n-1.
                    if (position!=0)
                    {

                        jsonDataSorteio = periodos.getJSONObject(position-1);
                        showDataSorteio(periodos.getJSONObject(position-1));

                    } else
                    {
                        boxDoacao = getView().findViewById(R.id.boxDoacao);
                        boxDoacao.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> view) {

            }
        });

        qtdeCartelasSeletor = getView().findViewById(R.id.qtdeCartelasSeletor);
        //ENCHER COM VALORES
        arrayCartelas.add("6");
        arrayCartelas.add("7");
        arrayCartelas.add("8");
        arrayCartelas.add("9");
        for (int i = 10; i <= 50; i+=10)
        {
            arrayCartelas.add(String.valueOf(i));
        }
        // Counts above 50 are only added when the maximum exceeds 50; for example a maximum of 200
        // adds 100, 150 and 200.
        if(cartelasMaximaVenda>50){
            for(int i=100; i<=cartelasMaximaVenda; i+=50)
            {
                arrayCartelas.add(String.valueOf(i));
            }
        }

        // Starts the selector at index 4, which is always "10" because the first nine entries are
        // fixed.
        position = 4;
        qtdeCartelasSeletor.setText(arrayCartelas.get(position));
        mais = getView().findViewById(R.id.mais);
        menos = getView().findViewById(R.id.menos);
        // Steps the count down one entry; at index 0 it disables itself and dims to 0.4 alpha.
        menos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (position>0) {
                    position--;
                    qtdeCartelasSeletor.setText(arrayCartelas.get(position));
                    if (position==0) {
                        menos.setEnabled(false);
                        menos.setAlpha(.4f);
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
        // Cap for the mais button. With the default maximum of 100 it is 100/50+8 = 10 and the
        // list has 10 entries, so mais stops at index 9 ("100") and disables itself there.
        final int _positions = (cartelasMaximaVenda/50)+8;
        mais.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index rises only while it is below both _positions and the last list index,
                // so it cannot run past arrayCartelas even when mais was re-enabled by
                // desbloquearBotoes.
                if (position<_positions && position < arrayCartelas.size() - 1) {
                    position++;
                    qtdeCartelasSeletor.setText(arrayCartelas.get(position));
                    if (position==(_positions-1)) {
                        mais.setEnabled(false);
                        mais.setAlpha(.4f);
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

        /**
         * BOTÕES DE DOAÇÕES
         * */
        qtdeCartelasSeletor.setOnClickListener(new View.OnClickListener() {
            // Tapping the displayed count donates that many cards; unlike the fixed buttons below,
            // this path does not block the buttons first.
            public void onClick(View v) {
                doarBotao(Integer.valueOf(qtdeCartelasSeletor.getText().toString()));
            }
        });
        btnDoar1 = getView().findViewById(R.id.btnDoar1);
        btnDoar1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Buttons are blocked before proceeding so repeated taps cannot start a second
                // navigation; the minimum-value dialog unblocks them again.
                bloquearBotoes();
                doarBotao(1);
            }
        });
        btnDoar2 = getView().findViewById(R.id.btnDoar2);
        btnDoar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(2);
            }
        });
        btnDoar3 = getView().findViewById(R.id.btnDoar3);
        btnDoar3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(3);
            }
        });
        btnDoar4 = getView().findViewById(R.id.btnDoar4);
        btnDoar4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(4);
            }
        });
        btnDoar5 = getView().findViewById(R.id.btnDoar5);
        btnDoar5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bloquearBotoes();
                doarBotao(5);
            }
        });
        // Stays in the loading state until the first response reaches popularComboSorteio, which
        // hides the spinner and re-enables the buttons.
        loading.setVisibility(View.VISIBLE);
        bloquearBotoes();
    }

    /**
     * Disables and dims to 0.4 alpha all five fixed donation buttons, the count selector and both
     * step buttons.
     */
    private void bloquearBotoes() {
        btnDoar1.setEnabled(false);
        btnDoar1.setAlpha(.4f);
        btnDoar2.setEnabled(false);
        btnDoar2.setAlpha(.4f);
        btnDoar3.setEnabled(false);
        btnDoar3.setAlpha(.4f);
        btnDoar4.setEnabled(false);
        btnDoar4.setAlpha(.4f);
        mais.setEnabled(false);
        mais.setAlpha(.4f);
        menos.setEnabled(false);
        menos.setAlpha(.4f);
        btnDoar5.setEnabled(false);
        btnDoar5.setAlpha(.4f);
        qtdeCartelasSeletor.setEnabled(false);
        qtdeCartelasSeletor.setAlpha(.4f);
    }
    /**
     * Restores every control that bloquearBotoes disables, including mais and menos at the ends of
     * the list; their listeners' bounds checks keep the index in range.
     */
    private void desbloquearBotoes(){
        btnDoar1.setEnabled(true);
        btnDoar1.setAlpha(1f);
        btnDoar2.setEnabled(true);
        btnDoar2.setAlpha(1f);
        btnDoar3.setEnabled(true);
        btnDoar3.setAlpha(1f);
        btnDoar4.setEnabled(true);
        btnDoar4.setAlpha(1f);
        btnDoar5.setEnabled(true);
        btnDoar5.setAlpha(1f);
        mais.setEnabled(true);
        mais.setAlpha(1f);
        menos.setEnabled(true);
        menos.setAlpha(1f);
        qtdeCartelasSeletor.setEnabled(true);
        qtdeCartelasSeletor.setAlpha(1f);
    }


    /**
     * Either rejects a donation below the minimum or moves on to confirmation with the chosen
     * quantity.
     */
    private void doarBotao(int btn) {
        // Card price times count is computed in BigDecimal and then compared as a float; for
        // example a price of 2.5 and 3 cards give 7.5, which shows the message when minimo is 10.
        if(BigDecimal.valueOf(valorCartela).multiply(BigDecimal.valueOf(btn)).floatValue()<minimo) {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle(getResources().getString(R.string.doacoes));
            alertDialog.setMessage(sharedPreferences.getString("mensagemMinimo", ""));
            alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        desbloquearBotoes();
                    }
                });
            alertDialog.show();
        } else {
            Log.d("Doações", "Selecionado a quantidade de cartelas  timestramp: " + new Date().getTime());
            // Adds QUANTIDADE and the selected draw's JSON to the same arguments bundle this
            // fragment received, so TOKEN and LINHA also reach ConfirmarDoacaoFragment.
            bundle.putString("QUANTIDADE", String.valueOf(btn));
            bundle.putString("JSON", jsonDataSorteio.toString());
            Fragment fragment = new ConfirmarDoacaoFragment();
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_frame, fragment);
            // Added to the back stack so the back button returns here; commitAllowingStateLoss
            // lets the commit go through even after the state has been saved.
            fragmentTransaction.addToBackStack( "DoacoesFragment" );
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Fills the donation box from one draw object and records its id and card price for doarBotao
     * and popula.
     */
    private void showDataSorteio(JSONObject sorteio) throws JSONException {
        boxDoacao = getView().findViewById(R.id.boxDoacao);
        boxDoacao.setVisibility(View.VISIBLE);
        idSorteio = sorteio.getLong("id_partida");
        TextView txtDoacaoDia = getView().findViewById(R.id.vlrDoacaoDia);
        TextView txtDoacaoAntecipada = getView().findViewById(R.id.vlrDoacaoAntecipada);
        TextView txtCartela = getView().findViewById(R.id.vlrCartela);
        TextView txtQuadra = getView().findViewById(R.id.vlrQuadra);
        TextView txtQuina = getView().findViewById(R.id.vlrQuina);
        TextView idPartida = getView().findViewById(R.id.idPartida);
        TextView dataHoraPartida = getView().findViewById(R.id.dataHoraPartida);
        // valor_cartela, valor_dia and valor_antecipado are read as numbers. The premio_* fields
        // are read as strings and parsed, then each amount is shown as the currency label plus
        // Utils.formatMoneyPTBR.
        valorCartela = sorteio.getDouble("valor_cartela");
        double doacaoDia = sorteio.getDouble("valor_dia");
        double doacaoAntecipada = sorteio.getDouble("valor_antecipado");
        txtDoacaoDia.setText(getResources().getString(R.string.moeda) + " " + Utils.formatMoneyPTBR(Double.parseDouble(String.valueOf(doacaoDia))));
        txtDoacaoAntecipada.setText(getResources().getString(R.string.moeda) + " " + Utils.formatMoneyPTBR(Double.parseDouble(String.valueOf(doacaoAntecipada))));
        txtCartela.setText(getResources().getString(R.string.moeda) + " " + Utils.formatMoneyPTBR(Double.parseDouble(sorteio.getString("premio_cartela"))));
        txtQuadra.setText(getResources().getString(R.string.moeda) + " " + Utils.formatMoneyPTBR(Double.parseDouble(sorteio.getString("premio_quadra"))));
        txtQuina.setText(getResources().getString(R.string.moeda) + " " + Utils.formatMoneyPTBR(Double.parseDouble(sorteio.getString("premio_quina"))));
        idPartida.setText(getResources().getString(R.string.label_sorteio) + " " + sorteio.getString("id_partida"));
        dataHoraPartida.setText(sorteio.getString("data_partida") + " - " + sorteio.getString("hora_partida"));
        // Calendars are built from the server time and from the draw's day/month and hour:minute,
        // so any malformed value falls into the catch. When horaAtual is unset or lacks a space,
        // the label is cleared instead. The label itself always shows the hour of periodos[0], not
        // of the selected draw.
        try {
            String dataAtual = horaAtual.split(" ")[0];
            String horaAtual = this.horaAtual.split(" ")[1];
            GregorianCalendar gc = new GregorianCalendar(Integer.valueOf(dataAtual.split("-")[0]),
                    Integer.valueOf(dataAtual.split("-")[1]), Integer.valueOf(dataAtual.split("-")[2]),
                    Integer.valueOf(horaAtual.split(":")[0]), Integer.valueOf(horaAtual.split(":")[1]));
            GregorianCalendar gc2 = new GregorianCalendar(new Date().getYear()+1900,
                    Integer.valueOf(sorteio.getString("data_partida").split("/")[1]),
                    Integer.valueOf(sorteio.getString("data_partida").split("/")[0]),
                    Integer.valueOf(sorteio.getString("hora_partida").split(":")[0]),
                    Integer.valueOf(sorteio.getString("hora_partida").split(":")[1]));
            ((TextView) getView().findViewById(R.id.tempoPartida)).setText(
                    getResources().getString(R.string.proximo_sorteio_sera) + " " +
                            ((JSONObject) periodos.get(0)).getString("hora_partida"));
        } catch (Exception e) {
            ((TextView) getView().findViewById(R.id.tempoPartida)).setText( "");
        }
    }

    /**
     * Shows the spinner and locks the drawer for the duration of a request to the line's
     * listar-partidas endpoint.
     */
    private void getPeriodosAPI(boolean forcar) throws ParseException {
        loading.setVisibility(View.VISIBLE);
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        CallAPI callAPI = null;
        try {
            // The request body carries the token and the last server time, joined into a JSON
            // string by concatenation, so the server can answer relative to that time.
            callAPI = new CallAPI(getView().getContext(), new OnEventListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    // The response can arrive after the view is gone, so both callbacks return
                    // early rather than touch missing views.
                    if (getView() == null) return;
                    popularComboSorteio(object.toString());
                }
                @Override
                public void onFailure(Exception e) {
                    if (getView() == null) return;
                    loading.setVisibility(View.GONE);
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("Aviso");
                    alertDialog.setMessage("Houve uma falha na comunicação com o servidor");
                    // The retry button repeats the whole request through the same method, so
                    // repeated failures show the dialog again each time.
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Tentar novamente",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        getPeriodosAPI(true);
                                    } catch (ParseException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                    alertDialog.show();
                }
            }, ENDPOINT + "/listar-partidas", "",
                    "{\"token\":\"" + token + "\", \"ultima_atualizacao\" : \"" +
                            dataUltimaAtualizacao + "\"}");
        } catch (IOException e) {
            e.printStackTrace();
            loading.setVisibility(View.GONE);
            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        }
        // Starts the request; its result comes back only through the listener above.
        callAPI.execute();
    }

    /**
     * Applies a server response: it shows a Toast when status is false, and otherwise settles the
     * draw list, caches it and repopulates the spinner.
     */
    private void popularComboSorteio(String resposta) {
        // Controls are released and the drawer unlocked before parsing, so they are usable even if
        // parsing fails.
        desbloquearBotoes();
        loading.setVisibility(View.GONE);
        ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        JSONObject retorno = null;
        try {
            retorno = new JSONObject(resposta);
            // A false status shows the server's msg as a long Toast and leaves periodos and the
            // spinner unchanged.
            if(!retorno.getBoolean("status")) {
                Toast.makeText(getView().getContext(), retorno.getString("msg"), Toast.LENGTH_LONG).show();
            } else {
                periodos = retorno.getJSONArray("dados");
                // An empty dados array falls back to the cached list, keeping only draws whose
                // dt_hr_partida is strictly after the server's hr_atual; a draw at exactly that
                // time is dropped.
                if(periodos.length() == 0) {
                    JSONArray jsonPartidasSaved = new JSONArray(jsonPartidas);
                    periodos = new JSONArray();
                    Date horaServidor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                            retorno.getString("hr_atual"));
                    for (int i = 0; i < jsonPartidasSaved.length(); i++) {
                        JSONObject periodo = jsonPartidasSaved.getJSONObject(i);
                        String dto = periodo.getString("dt_hr_partida");
                        Date data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dto);
                        if(data.after(horaServidor)) {
                            periodos.put( periodo );
                        }
                    }
                } else {
                    // A non-empty list replaces the in-memory cache; either way the resulting list
                    // is written to preferences below.
                    jsonPartidas = periodos.toString();
                }
                // hr_atual becomes the ultima_atualizacao sent with the next request and is also
                // kept in horaAtual for showDataSorteio.
                dataUltimaAtualizacao = retorno.getString("hr_atual");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ultimaAtualizacao", retorno.getString("hr_atual"));
                editor.putString("jsonPartidas", periodos.toString());
                editor.apply();
                try {
                    horaAtual = retorno.getString("hr_atual");
                } catch (Exception e) {
                    horaAtual = "";
                }
                // With no draws left the next-draw label is cleared; popula still runs so the
                // spinner shows only the placeholder.
                if(periodos.length() > 0) {
                    desbloquearBotoes();
                } else {
                    ((TextView) getView().findViewById(R.id.tempoPartida)).setText( "");
                }
                // Any parsing failure in this block, including an unparsable cached list, is only
                // logged under "SORT", and the spinner keeps its previous items.
                popula(periodos);
            }
        } catch (Exception e) {
            Log.d("SORT", e.getMessage());
        }
    }

    /**
     * Rebuilds the spinner with a placeholder at index 0 followed by each draw's desc_combo, then
     * reselects a draw.
     */
    private void popula(JSONArray array) throws JSONException {
        spinner = getView().findViewById(R.id.periodo);
        JSONObject jsonObject = null;
        List<String> lables = new ArrayList<String>();
        lables.add(getResources().getString(R.string.combo_sorteio));
        int selecionada = 1;
        // Prefers the draw currently shown; before any is shown it uses the idPartida argument. If
        // neither matches, selecionada stays 1, the first draw.
        String escolhida = idSorteio != 0 ? String.valueOf(idSorteio) : bundle.getString("idPartida");
        for (int i = 0; i < array.length(); i++) {
            jsonObject = new JSONObject(array.getString(i));
            lables.add(jsonObject.getString("desc_combo"));
            // Example: ids 101, 102, 103 with escolhida "102" give selecionada 2, because the
            // placeholder shifts every draw by one.
            if (jsonObject.getString("id_partida").equals(escolhida)) selecionada = i + 1;
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, lables);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // Setting the selection fires onItemSelected, which fills the donation box through
        // showDataSorteio.
        if (periodos.length()>0) {
            spinner.setSelection(selecionada);
        }
    }

    /**
     * Sorts the draws chronologically, stores the result in periodos and returns it serialized.
     */
    public String jsonArraySort(JSONArray jsonArray) throws JSONException {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add(jsonArray.getJSONObject(i));
        }
        class JsonDateComparator implements Comparator<JSONObject> {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                Long timeStamp1 = Long.valueOf(0);
                Long timeStamp2 = Long.valueOf(0);
                Date dateToCompare1 = new Date();
                Date dateToCompare2 = new Date();
                try {
                    // Draw dates carry only day and month, so a fixed year is appended before
                    // parsing "dd/MM/yyyy HH:mm".
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    dateToCompare1 = sdf.parse(o1.getString("data_partida") + "/2022 " + o1.getString("hora_partida"));
                    dateToCompare2 = sdf.parse(o2.getString("data_partida") + "/2022 " + o2.getString("hora_partida"));
                } catch (JSONException ignored) {
                } catch (ParseException ignored) {
                }
                // An entry whose fields are missing or malformed keeps the Date made when the
                // comparator ran, so it sorts around the current time.
                return dateToCompare1.compareTo(dateToCompare2);
            }
        }
        Collections.sort(jsonValues, new JsonDateComparator());

        for (int i = 0; i < jsonArray.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        // Replaces the shared list, which changes which draw each spinner index maps to until
        // popula runs again.
        periodos = sortedJsonArray;
        return sortedJsonArray.toString();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.doacoes, container, false);
    }


    /**
     * Cancels both refresh timers so no fetch fires while the fragment is not visible; onResume
     * creates fresh ones.
     */
    @Override
    public void onStop() {
        Log.d("onStop", "onStop");
        super.onStop();
        timer.cancel();
        timer2.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy", "onDestroy");
        timer.cancel();
        timer2.cancel();
    }

    /**
     * Each resume builds new timers, so polling always restarts from the moment the fragment
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("EVENTO DE RESUME", "DISPARADO EVENTO DE ON RESUME");
        try {
            // A 200 ms one-shot: on finish it fetches and blocks the buttons until
            // popularComboSorteio releases them.
            timer = new CountDownTimer(200, 200) {

                @Override
                public void onTick(long millisUntilFinished) {

                }
                @Override
                public void onFinish() {
                    timer.cancel();
                    try {
                        Log.d("EVENTO DE API", "DISPARADO EVENTO DE ON RESUME getPeriodosAPI");
                        getPeriodosAPI(true);
                        bloquearBotoes();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            };
            timer.start();

            // Every 60 seconds it blocks the buttons, refetches and restarts itself, so polling
            // continues until onStop or onDestroy cancels it.
            timer2 = new CountDownTimer(60000, 60000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }
                @Override
                public void onFinish() {
                    timer2.cancel();
                    try {
                        Log.d("EVENTO DE API", "DISPARADO EVENTO 2 DE ON RESUME getPeriodosAPI");
                        bloquearBotoes();
                        getPeriodosAPI(true);
                        // Restarting from onFinish is what makes this one-shot CountDownTimer
                        // repeat.
                        start();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            };
            timer2.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
