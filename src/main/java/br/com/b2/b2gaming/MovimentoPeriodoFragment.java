/*
 * Shows a period report of games: after reading the app version from manifest meta-data and the
 * screen arguments, it opens a modal that makes the user pick a product, which sets the product
 * value sent with each search. Two date fields open pickers that write dd/MM/yyyy text, and the
 * search button locks itself and the navigation drawer, reorders the dates to yyyy-MM-dd and sends
 * them with token and product to ENDPOINT. The reply fills the table with one striped row per
 * entry plus a closing totals row and sets the totals labels. The search button and drawer come
 * back when a reply arrives while the view still exists, or at once when a date is missing. Static
 * helpers mask and unmask text input and hide the keyboard.
 */
package br.com.b2.b2gaming;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.interfaces.MovimentoPeriodoInterface;
import br.com.b2.b2gaming.retorno.MovimentoPeriodo;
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

/**
 * Fields hold the screen arguments, the chosen product, running sums rebuilt on each search, and
 * the controls that listeners reach after onViewCreated returns.
 */
public class MovimentoPeriodoFragment extends Fragment {
    /**
     * Static, so one value is shared by every instance; onViewCreated overwrites it from the
     * "LINHA" argument when arguments exist, and both request methods use it as the base URL.
     */
    private static String ENDPOINT = "";
    /**
     * Root view cached in onViewCreated; reply callbacks use it to reach the totals labels and the
     * button handler uses its window token.
     */
    View _view;
    private EditText dateInicial;
    private EditText dateFinal;
    private String token;
    private String linha;
    /**
     * Set only by the modal's confirm button, to "credito" or "bingo"; before that it is null and
     * string concatenation in getDadosOld writes the text null into the body.
     */
    private String produto;
    /**
     * Running sums are reset at the start of each request and grow by one entry's values per table
     * row.
     */
    private int totalCartelas;
    private double totalDoacoes;
    private double totalComissao;
    private double totalPremios;
    /**
     * Modal built in onViewCreated; its confirm button is the only code here that dismisses it.
     */
    private AlertDialog alertaKenoCredito;
    private Button btnConfirmarModal;
    Button btnBuscar;
    /**
     * This spinner belongs to the modal's layout, not to the fragment layout.
     */
    Spinner deviceSelected;

    /**
     * myCalendar backs the start picker and myCalendarF the end picker; both begin at the current
     * date, and each picker reopens at its calendar's last chosen day.
     */
    final Calendar myCalendar = Calendar.getInstance();
    final Calendar myCalendarF = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.movimento_periodo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _view = getView();
        ApplicationInfo ai = null;
        TextView versao = _view.findViewById(R.id.versao);
        try {
            // GET_META_DATA is needed for metaData to be filled from the manifest's meta-data
            // entries.
            ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Object value = ai.metaData.get("versao");
        // The version label is the desc_versao string, a space, then the "versao" meta-data value.
        versao.setText(getResources().getString(R.string.desc_versao)+ " "+value.toString());

        // Without arguments, token and linha stay null and ENDPOINT keeps whatever an earlier
        // instance set.
        Bundle bundle = getArguments();
        if (bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            ENDPOINT = bundle.getString("LINHA");
        }
        try {
            LayoutInflater inflater = this.getLayoutInflater();
            // Null parent because the view becomes dialog content; the annotation silences lint's
            // warning about a null root.
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.configurar_recolhe, null);
            this.deviceSelected = dialogView.findViewById(R.id.kenoOuRifa);
            // Spinner order is KENO then CREDITO, so KENO is selected by default.
            List<String> list = new ArrayList<String>();
            list.add("KENO");
            list.add("CREDITO");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.deviceSelected.setAdapter(dataAdapter);
            this.btnConfirmarModal = dialogView.findViewById(R.id.btnConfirmarProduto);
            this.btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any choice other than CREDITO maps to "bingo"; picking KENO sends
                        // "produto": "bingo".
                        if (deviceSelected.getSelectedItem().toString().equals("CREDITO")) {
                            produto = "credito";
                        } else {
                            produto = "bingo";
                        }
                        // Dismissed only after produto is set, so closing the modal always leaves
                        // a product chosen.
                        alertaKenoCredito.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog.Builder alertaKenoCreditoBuilder = new AlertDialog.Builder(getContext());
            alertaKenoCreditoBuilder.setView(dialogView);
            alertaKenoCredito = alertaKenoCreditoBuilder.create();
            alertaKenoCredito.setCanceledOnTouchOutside(true);
            // setCanceledOnTouchOutside(true) also turns cancelable on; this later call turns it
            // off again, so neither back nor an outside touch closes the modal and the confirm
            // button is the way out.
            alertaKenoCredito.setCancelable(false);
            alertaKenoCredito.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.formatDateDiaMesAno(new Date());

        dateInicial = (EditText)_view.findViewById(R.id.dtInicial);

        // The listener copies the picked day into myCalendar and then rewrites the start field
        // through updateLabel.
        dateI = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // DatePicker months are zero-based like Calendar.MONTH, so the value passes
                // through unchanged.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        dateInicial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens at myCalendar's day: today on the first open, the last pick after that.
                new DatePickerDialog(getView().getContext(), dateI, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dateFinal = (EditText)_view.findViewById(R.id.dtFinal);

        // Same flow as the start field, but for myCalendarF and the end field.
        dateF = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker viewF, int yearF, int monthOfYearF,
                                  int dayOfMonthF) {
                myCalendarF.set(Calendar.YEAR, yearF);
                myCalendarF.set(Calendar.MONTH, monthOfYearF);
                myCalendarF.set(Calendar.DAY_OF_MONTH, dayOfMonthF);
                updateLabelF();
            }

        };

        dateFinal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vf) {
                new DatePickerDialog(getView().getContext(), dateF, myCalendarF
                        .get(Calendar.YEAR), myCalendarF.get(Calendar.MONTH),
                        myCalendarF.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        this.btnBuscar = (Button) _view.findViewById(R.id.btnBuscar);
        this.btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so it does not cover the table being filled.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                try {
                    // Button disabled and dimmed to 0.4 alpha, drawer locked, while the request is
                    // pending; the reply handlers and the missing-date branch restore both.
                    btnBuscar.setEnabled(false);
                    btnBuscar.setAlpha((float) 0.4);
                    // Cast requires the host activity to implement DrawerLocker.
                    DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                    drawerLocker.setDrawerEnabled(false);
                    getDadosOld();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Alternative request path: sends dates and token without produto through the Retrofit client
     * for ENDPOINT, and builds all totals, saldo included, from the entries instead of taking them
     * from the server.
     */
    private void getDadosRetrofit() throws IOException {
        // Lenient Gson turns the typed response body back into JSON text so org.json can read its
        // "dados" array.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit2Client retrofit2Client = Retrofit2Client.getInstance(ENDPOINT);

        //CRIANDO A TABELA VAZIA PRA PEGAR DADOS DA API
        TableLayout tabela = getView().findViewById(R.id.tabela);
        // Table and sums are cleared first so a repeated search does not add onto the previous
        // one.
        tabela.removeAllViews();
        totalDoacoes = 0.00;
        totalComissao = 0.00;
        totalCartelas = 0;
        totalPremios = 0.00;
        String dataInicialJson = "";
        String dataFinalJson = "";

        try {
            dataInicialJson = dateInicial.getText().toString();
            dataFinalJson = dateFinal.getText().toString();

            // dd/MM/yyyy -> yyyy-MM-dd
            if(!dataInicialJson.equals("")) {
                // Splits on slashes and reverses the parts: text 07/08/YYYY becomes YYYY-08-07. If
                // there are fewer than three parts the exception is logged and the value stays as
                // typed, since the assignment happens only after the whole expression is built.
                dataInicialJson = dataInicialJson.split("/")[2] + "-" + dataInicialJson.split("/")[1] + "-" + dataInicialJson.split("/")[0];
            }

            if(!dataFinalJson.equals("")) {
                dataFinalJson = dataFinalJson.split("/")[2] + "-" + dataFinalJson.split("/")[1] + "-" + dataFinalJson.split("/")[0];
            }
        } catch (Exception e){
            Log.e("Error", e.getMessage());
        }
        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // views can be touched directly.
        retrofit2Client.retrofit.create(MovimentoPeriodoInterface.class).financeiroPeriodo(new br.com.b2.b2gaming.envio.MovimentoPeriodo(dataInicialJson, dataFinalJson, token)).enqueue(new Callback<MovimentoPeriodo>() {
            @Override
            public void onResponse(Call<MovimentoPeriodo> call, Response<MovimentoPeriodo> response) {
                Log.d("onResponse", "onResponse: " + response);
                try {
                    // Controls are restored before parsing, and the JSON catch block restores them
                    // again, so a bad body still leaves the screen usable.
                    btnBuscar.setEnabled(true);
                    btnBuscar.setAlpha((float) 1.0);
                    DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                    drawerLocker.setDrawerEnabled(true);
                    JSONArray jsonArray = new JSONObject(gson.toJson(response.body())).getJSONArray("dados");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        preencherTabela(
                                jsonArray.getJSONObject(i).getString("data_partida"),
                                jsonArray.getJSONObject(i).getString("cartelas"),
                                Utils.formatMoneyPTBR(jsonArray.getJSONObject(i).getDouble("doacoes")),
                                Utils.formatMoneyPTBR(jsonArray.getJSONObject(i).getDouble("comissao")),
                                Utils.formatMoneyPTBR(jsonArray.getJSONObject(i).getDouble("premios")),
                                i
                        );
                        // Each value is read twice, formatted for the row and raw for the sum;
                        // cartelas is shown as a string but summed with getInt.
                        totalDoacoes = totalDoacoes + jsonArray.getJSONObject(i).getDouble("doacoes");
                        totalComissao = totalComissao + jsonArray.getJSONObject(i).getDouble("comissao");
                        totalCartelas = totalCartelas + jsonArray.getJSONObject(i).getInt("cartelas");
                        totalPremios = totalPremios + jsonArray.getJSONObject(i).getDouble("premios");
                    }

                    TextView textDoacoes = _view.findViewById(R.id.totalDoacoes);
                    TextView textPremios = _view.findViewById(R.id.totalPremios);
                    TextView textComissao = _view.findViewById(R.id.totalComissao);
                    TextView textSaldo = _view.findViewById(R.id.totalResultado);
                    textDoacoes.setText(Utils.formatMoneyPTBR(totalDoacoes));
                    textPremios.setText(Utils.formatMoneyPTBR(totalPremios));
                    textComissao.setText(Utils.formatMoneyPTBR(totalComissao));
                    // Saldo = doacoes - premios - comissao; with 100.00, 30.00 and 10.00 it shows
                    // 60.00 formatted by formatMoneyPTBR.
                    textSaldo.setText(Utils.formatMoneyPTBR(totalDoacoes - totalPremios -totalComissao));
                    TableLayout tabela = getView().findViewById(R.id.tabela);
                    // The totals row layout is added last, after every data row.
                    View view = getLayoutInflater().inflate(R.layout.linha_total_periodo, null, false);
                    tabela.addView(view, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    Log.d("API","Token: ***");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(getView().getContext(),"Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.show();
                    btnBuscar.setEnabled(true);
                    btnBuscar.setAlpha((float) 1.0);
                    DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                    drawerLocker.setDrawerEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<MovimentoPeriodo> call, Throwable t) {
                Toast toast = Toast.makeText(getView().getContext(),"Ocorreu um erro ao realizar a consulta, verifique sua internet e tente novamente", Toast.LENGTH_LONG);
                toast.show();
                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha((float) 1.0);
                DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                drawerLocker.setDrawerEnabled(true);
            }
        });
    }

    /**
     * Request path used by the search button: posts a hand-built JSON body through CallAPI and
     * reads a reply holding "status", "dados" and "totais".
     */
    private void getDadosOld() throws IOException {
        TableLayout tabela = getView().findViewById(R.id.tabela);
        // Clearing happens before the date check, so a search with a missing date still empties
        // the previous result.
        tabela.removeAllViews();
        totalDoacoes = 0.00;
        totalComissao = 0.00;
        totalCartelas = 0;

        String dataInicialJson = dateInicial.getText().toString();
        String dataFinalJson = dateFinal.getText().toString();

        // dd/MM/yyyy -> yyyy-MM-dd
        if(!dataInicialJson.equals("")) {
            dataInicialJson = dataInicialJson.split("/")[2] + "-" + dataInicialJson.split("/")[1] + "-" + dataInicialJson.split("/")[0];
        }

        if(!dataFinalJson.equals("")) {
            dataFinalJson = dataFinalJson.split("/")[2] + "-" + dataFinalJson.split("/")[1] + "-" + dataFinalJson.split("/")[0];
        }

        // CallAPI receives the context, this listener, the URL ENDPOINT + "/financeiro-periodo",
        // an empty string and the body, but is run only when both dates are present.
        CallAPI api = new CallAPI(getView().getContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object object) {
                // If the view is gone before the reply arrives, nothing is touched.
                if (getView() == null) return;
                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha((float) 1.0);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                try {
                    final JSONObject resultJson = new JSONObject(object.toString());
                    // A false status shows the server's "msg" in a centered toast and leaves the
                    // table empty.
                    if (resultJson.getBoolean("status") == true) {
                        JSONArray result = resultJson.getJSONArray("dados");
                        JSONObject totais = resultJson.getJSONObject("totais");
                        btnBuscar.setEnabled(true);
                        btnBuscar.setAlpha((float) 1.0);
                        DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                        drawerLocker.setDrawerEnabled(true);
                        // The loop still adds to the running sums, but the labels below use the
                        // server's "totais" object.
                        for (int i = 0; i < result.length(); i++) {
                            preencherTabela(
                                    result.getJSONObject(i).getString("data_partida"),
                                    result.getJSONObject(i).getString("cartelas"),
                                    Utils.formatMoneyPTBR(result.getJSONObject(i).getDouble("doacoes")),
                                    Utils.formatMoneyPTBR(result.getJSONObject(i).getDouble("comissao")),
                                    Utils.formatMoneyPTBR(result.getJSONObject(i).getDouble("premios")),
                                    i
                            );
                            totalDoacoes = totalDoacoes + result.getJSONObject(i).getDouble("doacoes");
                            totalComissao = totalComissao + result.getJSONObject(i).getDouble("comissao");
                            totalCartelas = totalCartelas + result.getJSONObject(i).getInt("cartelas");
                            totalPremios = totalPremios + result.getJSONObject(i).getDouble("premios");
                        }
                        TextView textDoacoes = _view.findViewById(R.id.totalDoacoes);
                        TextView textPremios = _view.findViewById(R.id.totalPremios);
                        TextView textComissao = _view.findViewById(R.id.totalComissao);
                        TextView textSaldo = _view.findViewById(R.id.totalResultado);
                        // Displayed totals, saldo included, come from the server rather than from
                        // the sums above.
                        textDoacoes.setText(Utils.formatMoneyPTBR(totais.getDouble("doacoes")));
                        textPremios.setText(Utils.formatMoneyPTBR(totais.getDouble("premios")));
                        textComissao.setText(Utils.formatMoneyPTBR(totais.getDouble("comissao")));
                        textSaldo.setText(Utils.formatMoneyPTBR(totais.getDouble("saldo")));
                        TableLayout tabela = getView().findViewById(R.id.tabela);
                        View view = getLayoutInflater().inflate(R.layout.linha_total_periodo, null, false);
                        tabela.addView(view, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                        Log.d("API", "Token: ***");
                    } else {
                        Toast toast = Toast.makeText(getView().getContext(), resultJson.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getView().getContext(),"Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (getView() == null) return;
                Toast.makeText(getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                btnBuscar.setEnabled(true);
                btnBuscar.setAlpha((float) 1.0);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
            }
        }, ENDPOINT + "/financeiro-periodo", "", "{\"data_inicial\": \"" + dataInicialJson +"\"," +
                "\"data_final\": \"" + dataFinalJson + "\", " +
                "\"token\":\"" + token + "\", " +
                "\"produto\": \"" + produto + "\"}");

        // Both dates are required; otherwise the informe_periodo toast shows and the controls are
        // restored right away, since no reply will come.
        if(!dataInicialJson.equals("") && !dataFinalJson.equals("")) {
            api.execute();
        } else {
            Toast toast = Toast.makeText(getView().getContext(), getResources().getString(R.string.informe_periodo), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
            toast.show();
            btnBuscar.setEnabled(true);
            btnBuscar.setAlpha((float) 1.0);
            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
        }
    }

    /**
     * Inflates one row layout, fills its five text columns with the already formatted values, and
     * appends it to the table.
     */
    private void preencherTabela(String data, String cartelas, String doacoes, String comissao, String premio_periodo, int position) {
        TableLayout tabela = getView().findViewById(R.id.tabela);
        View view = getLayoutInflater().inflate(R.layout.linha_movimento_periodo, null, false);
        TextView textData = view.findViewById(R.id.data);
        TextView textCartelas = view.findViewById(R.id.cartela);
        TextView textDoacoes = view.findViewById(R.id.doacoes);
        TextView textComissao = view.findViewById(R.id.comissao);
        TextView textPremio_periodo = view.findViewById(R.id.premio_periodo);
        textData.setText(data);
        textCartelas.setText(cartelas);
        textDoacoes.setText(doacoes);
        textComissao.setText(comissao);
        textPremio_periodo.setText(premio_periodo);
        // Striping: indexes 0, 2, 4 get the fixed background color, odd rows keep the layout's
        // own.
        if (position % 2 == 0) {
            view.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
        tabela.addView(view, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
    }


    /**
     * Assigned in onViewCreated before any click listener can use it.
     */
    DatePickerDialog.OnDateSetListener dateI ;


    DatePickerDialog.OnDateSetListener dateF ;

    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        // Locale.US keeps the digits ASCII, and this dd/MM/yyyy text is what the request methods
        // split and reverse.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        dateInicial.setText(sdf.format(myCalendar.getTime()));
    }
    private void updateLabelF() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        dateFinal.setText(sdf.format(myCalendarF.getTime()));
    }

    /**
     * Returns a watcher that rebuilds the field's text from a mask: each '#' takes the next
     * character of the text with separators removed, and any other mask character is a literal.
     */
    public static TextWatcher mask(final EditText ediTxt, final String mask) {
        return new TextWatcher() {
            // setText below fires onTextChanged again; this flag makes that nested call only
            // record the text in old and return, avoiding endless recursion.
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = unmask(s.toString());
                String mascara = "";
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Literals are inserted only while the text grows compared to old. With mask
                    // ##/## typing 1234 gives 12/34; deleting back to 123 makes the '/' slot take
                    // '3' instead, giving 123.
                    if (m != '#' && str.length() > old.length()) {
                        mascara += m;
                        continue;
                    }
                    try {
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        // Stops at the first slot past the available characters, so the result is
                        // never longer than the mask.
                        break;
                    }
                    i++;
                }
                isUpdating = true;
                ediTxt.setText(mascara);
                // Cursor moved to the end, because setText would otherwise reset it.
                ediTxt.setSelection(mascara.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Strips dots, hyphens, slashes, parentheses, spaces and colons; 12/34 becomes 1234.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[ ]", "").replaceAll("[:]", "")
                .replaceAll("[)]", "");
    }

    /**
     * Same hiding as the search handler, but for any context and view passed in.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
