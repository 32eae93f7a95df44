/*
 * Shows a daily financial movement report for one date and one product. When the view is created
 * it shows the app version, reads the token and server base address from the fragment arguments,
 * and opens a modal in which the user picks KENO or CREDITO. A date picker fills the date field,
 * and the search button posts the date, token and product to the server's financeiro route. Each
 * row of the reply becomes a table line while donation, commission, prize and card totals build
 * up, and a totals line closes the table. The search button and the navigation drawer are locked
 * during a request and unlocked again in the callbacks. The static mask, unmask and
 * hideKeyboardFrom helpers do not depend on the fragment's state.
 */
package br.com.b2.b2gaming;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.interfaces.MovimentoDiarioInterface;
import br.com.b2.b2gaming.retorno.MovimentoDiario;
import br.com.b2.b2gaming.util.DrawerLocker;
import br.com.b2.b2gaming.util.Retrofit2Client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MovimentoFragment extends Fragment {

    /**
     * Listener for the date picker; it writes the chosen day into myCalendar and then refreshes
     * the date field.
     */
    DatePickerDialog.OnDateSetListener date;
    /**
     * Holds the last picked date, starting at the current moment, and seeds the picker each time
     * it opens.
     */
    final Calendar myCalendar = Calendar.getInstance();
    private EditText dateInicial, dateFinal;
    private String token, produto;
    private int totalCartelas;
    /**
     * Running totals, set to zero at the start of each search and summed over the reply rows.
     */
    private double totalDoacoes, totalComissao, totalPremios;
    Spinner deviceSelected;
    private String linha;
    View _view;
    Button btnBuscar;
    private AlertDialog alertaKenoCredito;
    private Button btnConfirmarModal;
    /**
     * Static, so it is shared by every instance of this fragment; it is set from the LINHA
     * argument and used as the base address by both request methods.
     */
    private static String ENDPOINT = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // _view keeps the layout returned by onCreateView, and the response handlers later use it
        // to find the total fields.
        TextView versao = (TextView) (_view = getView()).findViewById(R.id.versao);
        ApplicationInfo ai = null;
        try {
            ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reads the "versao" entry from the application meta-data declared in the manifest.
        Object value = ai.metaData.get("versao");

        versao.setText(this.getResources().getString(R.string.desc_versao) + " " + value.toString());

        Bundle bundle = getArguments();
        if (bundle != null) {
            token = bundle.getString("TOKEN");
            // The LINHA argument sets both the instance field and the shared static endpoint.
            ENDPOINT = linha = bundle.getString("LINHA");
        }
        Utils.formatDateDiaMesAno(new Date());

        dateInicial = _view.findViewById(R.id.dtInicial);

        /*modal para configuração */
        try {
            // The product modal is built and shown on every view creation; produto stays unset
            // until its confirm button is pressed.
            final View mView = getLayoutInflater().inflate(R.layout.configurar_recolhe, null);
            deviceSelected = mView.findViewById(R.id.kenoOuRifa);
            List<String> availableDevices = new ArrayList<>();
            availableDevices.add("KENO");
            availableDevices.add("CREDITO");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, availableDevices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deviceSelected.setAdapter(adapter);
            btnConfirmarModal = mView.findViewById(R.id.btnConfirmarProduto);
            btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // CREDITO becomes "credito" and any other choice, here only KENO, becomes
                        // "bingo"; this value goes into the request body.
                        produto = deviceSelected.getSelectedItem().toString().equals("CREDITO") ? "credito" : "bingo";
                        alertaKenoCredito.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(mView);
            alertaKenoCredito = builder.create();
            alertaKenoCredito.setCanceledOnTouchOutside(true);
            // With cancelable false the back key does not close the dialog, so the confirm button
            // is the dismissal path wired here.
            alertaKenoCredito.setCancelable(false);
            alertaKenoCredito.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear from the picker is zero-based, the same as Calendar.MONTH, so it is
                // stored unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        dateInicial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date held in myCalendar, so reopening it shows the last
                // date chosen.
                new DatePickerDialog(getView().getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnBuscar = _view.findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Hides the soft keyboard before the search so it does not cover the result table.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_view
                        .getWindowToken(), 0);
                // Disables and dims the button to 40% opacity so a second tap cannot start another
                // request while one is running; the request callbacks restore it.
                btnBuscar.setEnabled(false);
                btnBuscar.setAlpha(.4f);
                try {
                    // An empty date stops the search here, and the button is re-enabled at once
                    // because no callback will run.
                    if (dateInicial.getText().toString().equals("")) {
                        Toast.makeText(getView().getContext(), getResources().getString(R.string.informe_data), Toast.LENGTH_LONG).show();
                        btnBuscar.setEnabled(true);
                        btnBuscar.setAlpha(1.0f);
                    } else {
                        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
                        // The drawer stays locked until a getDadosOld callback unlocks it.
                        getDadosOld();
                    }
                } catch (IOException e) {
                    // Only the declared IOException of getDadosOld is caught here.
                    e.printStackTrace();
                }
            }
        });


    }

    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        // Locale.US keeps the digits as ASCII whatever the device language, so the later split on
        // "/" sees plain numbers.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        dateInicial.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Fetches the same report through a Retrofit client instead of CallAPI. The request object
     * carries only the date and token, not the product, and the reply body is turned back into
     * JSON so it can be read with org.json.
     */
    private void getDadosRetrofit() throws IOException {
        // A lenient Gson is used to turn the typed response body back into JSON text.
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit2Client client = Retrofit2Client.getInstance(ENDPOINT);

        final TableLayout tabela = (TableLayout) getView().findViewById(R.id.tabela);
        // Clears the previous result before the request goes out, and the totals are reset to
        // match.
        tabela.removeAllViews();

        totalDoacoes = 0d;
        totalComissao = 0d;
        totalCartelas = 0;
        totalPremios = 0d;
        String data = dateInicial.getText().toString();
        if (!data.equals("")) {
            // Turns dd/MM/yyyy into yyyy-MM-dd by putting the three slash-separated parts in
            // reverse order.
            data = data.split("/")[2] + "-" + data.split("/")[1] + "-" + data.split("/")[0];
        }

        Call<MovimentoDiario> call = client.retrofit.create(MovimentoDiarioInterface.class).financeiro(new br.com.b2.b2gaming.envio.MovimentoDiario(data, token));

        call.enqueue(new Callback<MovimentoDiario>() {
            @Override
            public void onResponse(Call<MovimentoDiario> call, Response<MovimentoDiario> response) {
                Log.d("onResponse", "onResponse: " + response);

                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha(1.0f);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                // The table is looked up again inside the callback and cleared, so only this
                // reply's rows are shown.
                TableLayout tabela = (TableLayout) getView().findViewById(R.id.tabela);
                tabela.removeAllViews();
                try {
                    JSONObject resp = null;
                    resp = new JSONObject(gson.toJson(response.body()));
                    // A false status means the server refused the query, and its msg text is shown
                    // instead of rows.
                    if (!resp.getBoolean("status")) {
                        Toast.makeText(getView().getContext(), resp.getString("msg"), Toast.LENGTH_LONG).show();
                    } else {
                        JSONArray ja = resp.getJSONArray("dados");
                        for (int i = 0; i < ja.length(); i++) {
                            ja.getJSONObject(i).getInt("id_partida");
                            // In this path id_partida 2 shows as "Rifa", and every other id uses
                            // the row's Sorteio text.
                            String nomeProduto = ja.getJSONObject(i).getInt("id_partida") == 2 ? "Rifa" : ja.getJSONObject(i).getString("Sorteio");

                            String finalMoneyFormatDoacoes = Utils.formatMoneyPTBR(ja.getJSONObject(i).getDouble("doacoes"));
                            String finalMoneyFormatComissao = Utils.formatMoneyPTBR(ja.getJSONObject(i).getDouble("comissao"));
                            String finalMoneyFormatPremios = Utils.formatMoneyPTBR(ja.getJSONObject(i).getDouble("premios"));
                            preencherTabela(nomeProduto, ja.getJSONObject(i).getString("cartelas"), finalMoneyFormatDoacoes, finalMoneyFormatComissao, finalMoneyFormatPremios, i);
                            totalDoacoes += ja.getJSONObject(i).getDouble("doacoes");
                            totalComissao += ja.getJSONObject(i).getDouble("comissao");
                            totalPremios += ja.getJSONObject(i).getDouble("premios");
                            totalCartelas += ja.getJSONObject(i).getInt("cartelas");
                        }
                        TextView v = _view.findViewById(R.id.totalDoacoes);
                        TextView v1 = _view.findViewById(R.id.totalPremios);
                        TextView v2 = _view.findViewById(R.id.totalComissao);
                        TextView v3 = _view.findViewById(R.id.totalResultado);
                        v.setText(Utils.formatMoneyPTBR(totalDoacoes));
                        v1.setText(Utils.formatMoneyPTBR(totalPremios));
                        v2.setText(Utils.formatMoneyPTBR(totalComissao));
                        // The result is donations minus prizes minus commission; for example
                        // donations 100.0, prizes 30.0 and commission 10.0 show 60.0.
                        v3.setText(Utils.formatMoneyPTBR(totalDoacoes - totalPremios - totalComissao));
                        tabela = (TableLayout) getView().findViewById(R.id.tabela);
                        // The totals line is added after all data rows, so it is always the last
                        // line of the table.
                        tabela.addView(getLayoutInflater().inflate(R.layout.linha_total_diario, null, false), new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT));

                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    }
                } catch (JSONException e) {
                    // Any missing key or wrong type in the reply ends up here; rows already added
                    // stay on screen and the totals are not updated.
                    e.printStackTrace();
                    Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente",
                            Toast.LENGTH_LONG).show();
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<MovimentoDiario> call, Throwable t) {
                Toast.makeText(getView().getContext(),
                        "Ocorreu um erro ao realizar a consulta, verifique sua internet e tente novamente", Toast.LENGTH_LONG).show();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
            }
        });
    }

    /**
     * Runs the search that the button uses. It resets the table and totals, builds a JSON body
     * with the converted date, token and product, and hands it to CallAPI with ENDPOINT plus
     * /financeiro; the listener then fills the table and unlocks the UI.
     */
    private void getDadosOld() throws IOException {

        final TableLayout tabela = (TableLayout) getView().findViewById(R.id.tabela);
        tabela.removeAllViews();


        totalDoacoes = 0d;
        totalComissao = 0d;
        totalCartelas = 0;
        totalPremios = 0d;
        String data = dateInicial.getText().toString();
        if (!data.equals("")) {
            data = data.split("/")[2] + "-" + data.split("/")[1] + "-" + data.split("/")[0];
        }

        // The route is appended to the endpoint taken from the LINHA argument.
        String url = ENDPOINT + "/financeiro";
        new CallAPI(getView().getContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object result) {
                // If the fragment's view has been destroyed before the reply arrives, the callback
                // does nothing, which avoids touching views that no longer exist.
                if (getView() == null) return;

                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha(1.0f);

                try {

                    TableLayout tabela = (TableLayout) getView().findViewById(R.id.tabela);
                    tabela.removeAllViews();

                    // The result is read through toString and parsed as a JSON object with status,
                    // msg and a dados array.
                    JSONObject resp = new JSONObject(result.toString());
                    Log.d("onResponse", "onResponse: " + result.toString());

                    btnBuscar.setEnabled(true);
                    btnBuscar.setAlpha(1.0f);
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                    try {

                        if (!resp.getBoolean("status")) {
                            Toast.makeText(getView().getContext(), resp.getString("msg"), Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray ja = resp.getJSONArray("dados");
                            for (int i = 0; i < ja.length(); i++) {
                                // id_partida 1 shows as "Credito", 2 as "Rifa", and any other id
                                // uses the row's Sorteio text.
                                String nomeProduto = ja.getJSONObject(i).getInt("id_partida") == 1 ? "Credito" : ja.getJSONObject(i).getInt("id_partida") == 2 ? "Rifa" : ja.getJSONObject(i).getString("Sorteio");

                                String finalMoneyFormatDoacoes = Utils.formatMoneyPTBR(ja.getJSONObject(i).getDouble("doacoes"));
                                String finalMoneyFormatComissao = Utils.formatMoneyPTBR(ja.getJSONObject(i).getDouble("comissao"));
                                String finalMoneyFormatPremios = Utils.formatMoneyPTBR(ja.getJSONObject(i).getDouble("premios"));
                                // cartelas is shown as the raw string, but it is read as an int
                                // for the total, so a non-numeric value throws JSONException after
                                // the row is already added.
                                preencherTabela(nomeProduto, ja.getJSONObject(i).getString("cartelas"), finalMoneyFormatDoacoes, finalMoneyFormatComissao, finalMoneyFormatPremios, i);
                                totalDoacoes += ja.getJSONObject(i).getDouble("doacoes");
                                totalComissao += ja.getJSONObject(i).getDouble("comissao");
                                totalPremios += ja.getJSONObject(i).getDouble("premios");
                                // The card total is summed but not written to any field in this
                                // method.
                                totalCartelas += ja.getJSONObject(i).getInt("cartelas");
                            }
                            TextView v = _view.findViewById(R.id.totalDoacoes);
                            TextView v1 = _view.findViewById(R.id.totalPremios);
                            TextView v2 = _view.findViewById(R.id.totalComissao);
                            TextView v3 = _view.findViewById(R.id.totalResultado);
                            v.setText(Utils.formatMoneyPTBR(totalDoacoes));
                            v1.setText(Utils.formatMoneyPTBR(totalPremios));
                            v2.setText(Utils.formatMoneyPTBR(totalComissao));
                            // The same result formula as the Retrofit path: donations minus prizes
                            // minus commission.
                            v3.setText(Utils.formatMoneyPTBR(totalDoacoes - totalPremios - totalComissao));
                            tabela = (TableLayout) getView().findViewById(R.id.tabela);
                            tabela.addView(getLayoutInflater().inflate(R.layout.linha_total_diario, null, false), new TableRow.LayoutParams(
                                    TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));

                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        }

                    } catch (JSONException e) {
                        // A JSON error inside the status or rows block leaves the button enabled,
                        // since it was re-enabled before parsing.
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente",
                                Toast.LENGTH_LONG).show();
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    }
                } catch (Exception ex) {
                    // The outer catch also handles a reply that is not valid JSON at all, shows a
                    // centered toast and unlocks the button and drawer.
                    Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    btnBuscar.setEnabled(true);
                    btnBuscar.setAlpha(1.0f);
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                // The same destroyed-view check as onSuccess, done before any view is touched.
                if (getView() == null) return;
                // The failure's message is shown as is, after an "ERROR: " prefix.
                Toast.makeText(getView().getContext(), "ERROR: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha(1.0f);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
            }
        }, url, "", "{\"data\": \"" + data + "\", \"token\":\"" + token + "\", \"produto\": \"" +
                produto + "\"}").execute();
    }

    /**
     * Inflates one linha_movimento row, fills its five text fields and appends it to the table.
     * The linha parameter hides the field of the same name, and i is the row's index in the reply.
     */
    private void preencherTabela(String linha, String cartela, String doacoes, String comissao, String premios, int i) {
        TableLayout tabela = (TableLayout) getView().findViewById(R.id.tabela);
        View v = getLayoutInflater().inflate(R.layout.linha_movimento, null, false);

        TextView tlinha = v.findViewById(R.id.sorteio);
        tlinha.setText(linha);

        TextView tcartela = v.findViewById(R.id.cartela);
        tcartela.setText(cartela);

        TextView tdoacoes = v.findViewById(R.id.doacoes);
        tdoacoes.setText(doacoes);

        TextView tcomissao = v.findViewById(R.id.comissao);
        tcomissao.setText(comissao);

        TextView tpremios = v.findViewById(R.id.premio_diario);
        tpremios.setText(premios);

        // Even indexes (0, 2, 4…) get a light grey background, which gives alternating stripes.
        if ((i % 2) == 0)
            v.setBackgroundColor(Color.parseColor("#EFEFEF"));

        tabela.addView(v, new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The view returned here is the one getView returns in onViewCreated and in the request
     * callbacks.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.movimento, container, false);
    }

    /**
     * Builds a TextWatcher that applies a pattern in which '#' takes the next typed character and
     * any other character is a literal. For example, with mask "##-##" and old "12", typing 3
     * gives text "12-3", unmasked "123", and the loop writes 1, 2, the literal '-', 3 and then
     * stops because there is no fourth character. The result is "12-3".
     */
    public static TextWatcher mask(final EditText ediTxt, final String mask) {
        return new TextWatcher() {

            // Set just before setText so that the change it causes is not masked again.
            boolean isUpdating;
            // Unmasked text from the last formatting pass; comparing against it tells typing from
            // deleting.
            String old = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String str = MovimentoFragment.unmask(s.toString());
                String maskCurrent = "";
                // This branch runs on the change caused by setText below; it only records the new
                // unmasked text and clears the flag.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Literals are added only while the text is growing. When deleting, a literal
                    // position takes the next character instead, so a trailing separator is not
                    // added back; for example, backspace on "12-" gives "12".
                    if (m != '#' && str.length() > old.length()) {
                        maskCurrent += m;
                        continue;
                    }
                    try {
                        maskCurrent += str.charAt(i);
                    } catch (Exception e) {
                        // Running out of typed characters ends the pattern early, so the output is
                        // never longer than the input allows.
                        break;
                    }
                    i++;
                }
                isUpdating = true;
                ediTxt.setText(maskCurrent);
                // Puts the cursor at the end, because setText would otherwise move it to the
                // start.
                ediTxt.setSelection(maskCurrent.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Removes the separators . - / ( ) : and spaces, leaving the other characters; for example
     * "12.345-6/7" becomes "1234567".
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[ ]", "").replaceAll("[:]", "")
                .replaceAll("[)]", "");
    }

    /**
     * Hides the soft keyboard attached to the window of the given view; the context only provides
     * the input method service.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
