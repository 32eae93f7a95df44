/*
 * Confirms a card sale for one draw and turns the server's reply into a printed or shared receipt.
 * onViewCreated reads the arguments and preferences. showDataSorteio then fills the draw panel and
 * calls doarBotao, which wires the cash and PIX buttons; both buttons end in doar posting to the
 * vender-cartela endpoint. A successful reply goes to doPrinterAntiga when the printer width
 * setting is "15", to doPrinter otherwise, or to a WhatsApp text from montarTextoWhatsApp when
 * neither the isPOS nor the isUSB preference is set. After a receipt is printed or shared,
 * validateIsPrinter asks whether it came out; its back button calls reimprimirRetrofit, which
 * fetches the sale again and routes it to doRePrinter or doPrinterAntiga. The fields carry the
 * shared state between these steps: draw id, card price, quantity, endpoint, printer, and the
 * buttons that are dimmed while a request or print is running.
 */
package br.com.b2.b2gaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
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

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.envio.Token;
import br.com.b2.b2gaming.interfaces.DoacoesInterface;
import br.com.b2.b2gaming.retorno.Doacoes;
import br.com.b2.b2gaming.util.DrawerLocker;
import br.com.b2.b2gaming.util.Retrofit2Client;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for one sale. Its fields are filled by onViewCreated and showDataSorteio before any
 * button can start a request, and they are read again by every reply and print handler further
 * down.
 */
public class ConfirmarDoacaoFragment extends Fragment {

    Spinner spinner;
    long idCartela;
    long idSorteio;
    JSONArray _periodos;
    /**
     * App version read from the manifest meta-data key "versao". It is shown on screen and sent as
     * the versao field of every sale request, so it must be set before doar runs.
     */
    private Object value;
    /**
     * Price of one card, taken from valor_cartela in the draw JSON. It is multiplied by quantidade
     * to get tot. The narrow-printer receipts, the new-sale receipts and the WhatsApp text print
     * it as the per-card value.
     */
    double valorCartela;

    /**
     * Dialog built by validateIsPrinter. It is replaced on every call, so onStop and the dialog's
     * own handlers only ever dismiss the most recent one.
     */
    private AlertDialog alerta;
    private Button btnVoltar;
    Button btnConfirmarModal;
    private Button btnVoltarDoacao;
    Button btnConfirmarPix;
    Button btnConfirmarImpressaoCartela;
    TextView vlrTotal;
    private boolean isEspanhol;

    LinearLayout boxDoacao;
    Spinner boxQtde;
    /**
     * Phone-number dialog created by carregarModal. The confirm handler dismisses it only after
     * the PIX sale request has been started.
     */
    private androidx.appcompat.app.AlertDialog alertaTel;
    /**
     * Taken from the PIX argument. When false, doarBotao hides the PIX button, so the cash sale is
     * the only path left on the screen.
     */
    private boolean exibePix;

    /**
     * Consultation link taken from url_consulta. Each receipt builder overwrites it with the value
     * from its own reply. The print methods encode it as the QR image, and the WhatsApp text
     * appends it at the end.
     */
    private String url;

    private ContentLoadingProgressBar loading;

    /**
     * Base address for both the sale call and the reprint call. Because it is static, every
     * instance of this fragment shares it, and it holds whatever LINHA the most recently created
     * view received.
     */
    private static String ENDPOINT = "";

    /**
     * Draw data parsed from the JSON argument. It stays null when parsing fails; showDataSorteio
     * then dereferences it, and the JSONException handler around that call does not catch the
     * resulting exception.
     */
    private JSONObject jsonDataSorteio;
    /**
     * Sale total, valorCartela times quantidade. For example, 2.5 times 4 cards gives 10.0. Each
     * confirm button recomputes it right before doar, and reimprimirRetrofit formats it again as
     * the donated value on reprints.
     */
    private double tot;

    /**
     * Number of cards to sell, parsed from the QUANTIDADE argument. It is sent as qtd_cartelas,
     * and each print method resets it to 0 once a receipt has been attempted.
     */
    int quantidade = 0;
    /**
     * Lenient Gson instance, used to turn the Retrofit reply body of a reprint back into JSON text
     * so that org.json can parse it the same way as the sale reply.
     */
    final Gson gson = new GsonBuilder().setLenient().create();

    /**
     * ESC/POS printer taken from MainActivity.printerMain; this fragment never creates it. Every
     * print method writes to it with the library's formatted-text tags: [L] and [C] for alignment,
     * <b> for bold, <font size> for size and <img> for the QR bitmap.
     */
    EscPosPrinter printer;
    private String impressora;
    Bundle bundle;
    private String token;
    private String linha;
    /**
     * Printer width setting. Only the exact string "15" routes receipts to doPrinterAntiga; any
     * other value goes to doPrinter or doRePrinter. It must not be null when a reply arrives,
     * because equals is called on it.
     */
    private String impressoraNumChar;
    /**
     * Legal footer text, flattened in onViewCreated by removing CRLF pairs and runs of six spaces.
     * Every receipt layout prints it near the bottom, just before the hash.
     */
    private String textoLegal;
    private String linha_num;
    /**
     * Preference cartelaReduzida, true by default. When it is true, receipts with more than nine
     * cards list only the card ids instead of the full number grids.
     */
    private boolean isCartelinha;
    /**
     * Phone number input for a PIX sale. It is filled only through the on-screen keypad built in
     * carregarModal.
     */
    EditText numero;
    EditText telefone;
    /**
     * Holds the flags the flow reads and writes: isPOS and isUSB choose printing or sharing,
     * isPrinting marks a print in progress, permiteBingo sets the header text and cartelaReduzida
     * sets the reduced layout.
     */
    SharedPreferences sharedPreferences;

    /**
     * Loads everything the sale flow needs before any button works: preferences, the arguments
     * bundle, the app version and the draw panel. The order matters because showDataSorteio,
     * called last, runs doarBotao, which reads exibePix and quantidade set earlier in this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        isCartelinha = sharedPreferences.getBoolean("cartelaReduzida", true);

        // getDisplayLanguage names the language in the device's default locale, so a device set to
        // Spanish yields "español". Any other language leaves isEspanhol false.
        String idioma = Locale.getDefault().getDisplayLanguage();
        isEspanhol = idioma.equals("español");

        bundle = getArguments();
        // Without arguments, token, printer and the other settings stay null, quantidade stays 0,
        // and the static ENDPOINT keeps the value left by an earlier instance.
        if(bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // The TEXTOLEGAL argument must be present, since replace is called on it directly.
            // Removing CRLF pairs and six-space runs turns the legal text into continuous printer
            // input.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n", "").replace("      ", "");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            exibePix = bundle.getBoolean("PIX");
            // QUANTIDADE arrives as a string. Integer.valueOf throws NumberFormatException if it
            // is missing or not a whole number; for example, "3" gives 3 but "3.0" fails.
            quantidade = Integer.valueOf(bundle.getString("QUANTIDADE"));
            // A malformed JSON argument is only logged here and leaves jsonDataSorteio null.
            try {
                jsonDataSorteio = new JSONObject(bundle.getString("JSON"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // LINHA becomes the base address for both doar and reimprimirRetrofit through the
            // static field.
            ENDPOINT = linha;

            // The printer object is shared with MainActivity. Whatever state the main screen left
            // it in is what every print call here will use.
            printer = MainActivity.printerMain;
        }

        loading = (ContentLoadingProgressBar) getView().findViewById(R.id.progressBar1);
        loading.setVisibility(View.GONE);

        TextView bingoView = (TextView) getView().findViewById(R.id.kenoBingo);
        // When permiteBingo is false the header text is replaced with "Keno"; otherwise the
        // layout's own text stays.
        boolean isBingo = sharedPreferences.getBoolean("permiteBingo", false);

        if(!isBingo){
            bingoView.setText("Keno");
        }

        TextView versao = (TextView) getView().findViewById(R.id.versao);

        /*
         * Leitura Do AndroidManifest
         */
        ApplicationInfo ai = null;
        // GET_META_DATA is needed for ApplicationInfo.metaData to be filled. Without it the
        // version lookup below would have no bundle to read.
        try {
            ai = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Requires a "versao" meta-data entry in the manifest. If the package lookup failed, ai is
        // still null and this call throws instead of continuing.
        value = ai.metaData.get("versao");

        // The version label is the desc_versao resource text, a space, and the meta-data value as
        // a string.
        versao.setText(getResources().getString(R.string.desc_versao)+" "+value.toString());

        // Only a JSONException from a missing or mistyped draw field is caught here; the buttons
        // are then never wired.
        try {
            showDataSorteio(this.jsonDataSorteio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the chosen quantity and total and wires the three bottom buttons for one sale. The
     * size argument becomes quantidade; for example, size 4 with valorCartela 2.5 sets tot to
     * 10.0, which the label shows through Utils.formatMoneyPTBR.
     */
    private void doarBotao(int size) {
        Log.d("Confirmar Doações", "Clincando no botão doar  timestramp: "+ new Date().getTime());

        quantidade = size;
        tot = valorCartela * size;

        final View view = getView();

        this.telefone = view.findViewById(R.id.telefone);

        TextView qtdeCartelas = view.findViewById(R.id.qtdeInformada);
        TextView vlrTotal = view.findViewById(R.id.vlrTotalInformado);

        qtdeCartelas.setText(getResources().getString(R.string.total_cartelas)+": "+ size);
        // The valor_doacao label is followed by the formatted total, without the currency prefix
        // used in the draw panel.
        vlrTotal.setText(getResources().getString(R.string.valor_doacao)+": "+ Utils.formatMoneyPTBR(tot));

        btnVoltarDoacao = (Button) view.findViewById(R.id.btnVoltar);
        btnVoltarDoacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen right away, before this click handler returns.
                getFragmentManager().popBackStackImmediate();
            }
        });

        btnConfirmarImpressaoCartela = view.findViewById(R.id.btnConfirmarImpressaoCartela);
        btnConfirmarPix = view.findViewById(R.id.btnConfirmarDoacaoPix);

        // With PIX disabled the button is removed from the layout entirely (GONE), so it takes no
        // space.
        if(!exibePix){
            btnConfirmarPix.setVisibility(View.GONE);
        }

        // Cash sale. All three buttons are disabled and dimmed to 0.4 alpha first, so a second tap
        // cannot send a duplicate sale while the request is pending. The reply handlers, the print
        // error path or validateIsPrinter re-enable them later.
        btnConfirmarImpressaoCartela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click time in milliseconds is sent as the timestamp field of the sale
                // request.
                long ts = new Date().getTime();
                btnConfirmarImpressaoCartela.setEnabled(false);
                btnConfirmarImpressaoCartela.setAlpha(0.4f);

                btnVoltarDoacao.setEnabled(false);
                btnVoltarDoacao.setAlpha(0.4f);

                btnConfirmarPix.setEnabled(false);
                btnConfirmarPix.setAlpha(0.4f);

                // Recomputed from quantidade at click time. After a receipt has reset quantidade
                // to 0, another tap here would total 0.
                tot = valorCartela * Double.valueOf(quantidade);
                try {
                    Log.d("Confirmar Doações", "Confirmando doação  timestramp: "+ new Date().getTime());
                    // Cash sales send an empty id_usuario and payment type CASH. The total is
                    // passed already formatted, because the receipts print it as text. After the
                    // request is queued, the navigation drawer is locked through DrawerLocker.
                    doar("", Utils.formatMoneyPTBR(tot), ts, "", "CASH");
                    ((DrawerLocker) getActivity()).setDrawerEnabled(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // PIX sale. The buttons are dimmed the same way as for cash, but the request is sent only
        // when the phone number is confirmed in the dialog opened by carregarModal.
        btnConfirmarPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long ts = new Date().getTime();

                btnConfirmarImpressaoCartela.setEnabled(false);
                btnConfirmarImpressaoCartela.setAlpha(0.4f);

                btnConfirmarPix.setEnabled(false);
                btnConfirmarPix.setAlpha(0.4f);

                btnVoltarDoacao.setEnabled(false);
                btnVoltarDoacao.setAlpha(0.4f);

                carregarModal();
            }
        });

    }

    /**
     * Fills the draw panel and stores idSorteio and valorCartela, which doar and the receipts read
     * later, then hands over to doarBotao with the quantity from the arguments. If any key is
     * missing, a JSONException reaches the caller before the buttons are wired.
     */
    private void showDataSorteio(JSONObject sorteio) throws JSONException {
        Log.d("Confirmar Doações", "Carregando dados de sorteio  timestramp: "+ new Date().getTime());
        boxDoacao = (LinearLayout) getView().findViewById(R.id.boxDoacao);
        boxDoacao.setVisibility(View.VISIBLE);

        // The draw id is sent as id_partida in the sale request and printed as the draw number on
        // new-sale receipts.
        idSorteio = sorteio.getLong("id_partida");

        final TextView txtvlrDoadoDia = (TextView) getView().findViewById(R.id.vlrDoacaoDia);
        final TextView txtvlrDoadoAntecipada = (TextView) getView().findViewById(R.id.vlrDoacaoAntecipada);
        final TextView txtPremioCartela = (TextView) getView().findViewById(R.id.vlrCartela);
        final TextView txtPremioQuadra = (TextView) getView().findViewById(R.id.vlrQuadra);
        final TextView txtPremioQuina = (TextView) getView().findViewById(R.id.vlrQuina);
        final TextView txtIdSorteio = (TextView) getView().findViewById(R.id.idPartida);
        final TextView txtDataHora = (TextView) getView().findViewById(R.id.dataHoraPartida);

        // The card price is stored here so that every later total, such as tot, uses the price
        // from this draw JSON.
        valorCartela = sorteio.getDouble("valor_cartela");
        double vlrDoadoDia = sorteio.getDouble("valor_dia");
        double vlrDoadoAntecipada = sorteio.getDouble("valor_antecipado");

        // The double is converted to a string and parsed back before formatting, which gives the
        // same value. Each amount is shown after the moeda currency label.
        txtvlrDoadoDia.setText(getResources().getString(R.string.moeda)+" "+Utils.formatMoneyPTBR(Double.parseDouble(String.valueOf(vlrDoadoDia))));
        txtvlrDoadoAntecipada.setText(getResources().getString(R.string.moeda)+" "+Utils.formatMoneyPTBR(Double.parseDouble(String.valueOf(vlrDoadoAntecipada))));
        // Prize values are read as strings and then parsed. A non-numeric string throws
        // NumberFormatException, which is not a JSONException, so the handler in onViewCreated
        // does not catch it.
        txtPremioCartela.setText(getResources().getString(R.string.moeda)+" "+Utils.formatMoneyPTBR(Double.parseDouble(sorteio.getString("premio_cartela"))));
        txtPremioQuadra.setText(getResources().getString(R.string.moeda)+" "+Utils.formatMoneyPTBR(Double.parseDouble(sorteio.getString("premio_quadra"))));
        txtPremioQuina.setText(getResources().getString(R.string.moeda)+" "+Utils.formatMoneyPTBR(Double.parseDouble(sorteio.getString("premio_quina"))));
        txtIdSorteio.setText(getResources().getString(R.string.label_sorteio)+" "+sorteio.getString("id_partida"));
        // The draw date and time are joined with " - " exactly as received, with no reformatting.
        txtDataHora.setText(sorteio.getString("data_partida") + " - " + sorteio.getString("hora_partida"));

        // Wiring the buttons only after the panel is filled guarantees that valorCartela is set
        // before the first total is computed.
        doarBotao(quantidade);
    }

    /**
     * Sends the sale through CallAPI and routes the reply. The JSON body is built by string
     * concatenation from token, idSorteio, quantidade, the version, ts, the fixed product KENO,
     * the payment type and codigo. Only codigo goes through JSONObject.quote, so an empty code is
     * sent as "" and quotes inside it are escaped; the other values are inserted as they are.
     */
    private void doar(String documento, String doado, long ts, String codigo, String meio) throws IOException {

        CallAPI doacao = null;
        try {
            doacao = new CallAPI(getActivity(), new OnEventListener() {
                @Override
                public void onSuccess(Object v) {

                    // Logs the full reply text before anything parses it.
                    Log.d("Retorno Doação", "onResponse: " + v.toString());
                    try {

                        // Both flags default to true, so a device that never stored them prints
                        // the receipt instead of sharing it.
                        boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
                        boolean isPrinter = sharedPreferences.getBoolean("isUSB", true);

                        if(isPOS || isPrinter){
                            /**
                             * POS IMPRESSORA E CARTELA TAMANHO NORMAL
                             */
                            try {
                                // Only the exact string "15" chooses the narrow layout.
                                // doPrinterAntiga receives the reprint flag false, while doPrinter
                                // receives the formatted total for its multi-card header.
                                if(impressoraNumChar.equals("15")){
                                    doPrinterAntiga(new JSONObject(v.toString()), doado, false);
                                } else {
                                    doPrinter(new JSONObject(v.toString()), doado);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                avisarErroImpressao();
                            }
                        } else {
                            /**
                             * INPUT E CELULAR COM WHATSAPP
                             */

                            // verificac ao de instacao do whatsapp
                            PackageManager pm = getActivity().getPackageManager();

                            // Sharing path for devices with no printer. The reply is parsed again
                            // here because the print path above is skipped.
                            try {
                                JSONObject retorno = new JSONObject(v.toString());
                                // A reply with status false carries a msg to show. The cash and
                                // back buttons and the drawer are restored so the operator can try
                                // again.
                                if (!retorno.getBoolean("status")) {
                                    Toast.makeText(getActivity(), retorno.getString("msg"), Toast.LENGTH_LONG)
                                            .show();
                                    btnConfirmarImpressaoCartela.setEnabled(true);
                                    btnConfirmarImpressaoCartela.setAlpha(1f);

                                    btnVoltarDoacao.setEnabled(true);
                                    btnVoltarDoacao.setAlpha(1f);

                                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                                } else {
                                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                                    // The text is built before the package check. A malformed
                                    // reply therefore fails in the generic handler below, even on
                                    // a device where WhatsApp is missing.
                                    String texto = montarTextoWhatsApp(v.toString(), doado, false);
                                    // Used only as a probe: it throws NameNotFoundException when
                                    // the WhatsApp package is not installed, which skips the
                                    // intent entirely.
                                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                    //Check if package exists or not. If not then code
                                    //in catch block will be called
                                    whatsappIntent.setPackage("com.whatsapp");
                                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, texto);
                                    whatsappIntent.setType("text/plain");
                                    // The intent is limited to the WhatsApp package and wrapped in
                                    // a chooser. validateIsPrinter then opens the confirmation
                                    // dialog as soon as startActivity returns.
                                    startActivity(Intent.createChooser(whatsappIntent, "Compartilhar com"));

                                    validateIsPrinter();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // Missing app: the operator is told, and the cash and back buttons
                                // and the drawer are restored so the sale screen can be used
                                // again.
                                Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT)
                                        .show();
                                btnConfirmarImpressaoCartela.setEnabled(true);
                                btnConfirmarImpressaoCartela.setAlpha(1f);

                                btnVoltarDoacao.setEnabled(true);
                                btnVoltarDoacao.setAlpha(1f);

                                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                            } catch (Exception e) {
                                // Covers parse errors in the reply or in montarTextoWhatsApp; the
                                // screen is restored the same way as for a missing app.
                                e.printStackTrace();
                                btnConfirmarImpressaoCartela.setEnabled(true);
                                btnConfirmarImpressaoCartela.setAlpha(1f);

                                btnVoltarDoacao.setEnabled(true);
                                btnVoltarDoacao.setAlpha(1f);

                                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                            }

                        }

                        Log.d("API", "Token: [oculto]");

                    } catch (Exception e) {
                        // Outer catch for failures outside the inner handlers, such as reading
                        // preferences. It shows a connection hint and re-enables the cash and back
                        // buttons.
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getActivity(), "Ocorreu um erro ao realizar a doação, verifique sua conexão e tente novamente", Toast.LENGTH_LONG);
                        toast.show();
                        btnConfirmarImpressaoCartela.setEnabled(true);
                        btnConfirmarImpressaoCartela.setAlpha(1f);

                        btnVoltarDoacao.setEnabled(true);
                        btnVoltarDoacao.setAlpha(1f);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Transport failure reported by CallAPI: the exception message is shown and
                    // the cash and back buttons are re-enabled.
                    Toast.makeText(getActivity(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                    btnConfirmarImpressaoCartela.setEnabled(true);
                    btnConfirmarImpressaoCartela.setAlpha(1f);

                    btnVoltarDoacao.setEnabled(true);
                    btnVoltarDoacao.setAlpha(1f);
                }
            }, ConfirmarDoacaoFragment.ENDPOINT + "/vender-cartela", token,
                    "{\"token\":\"" + token + "\",\"id_partida\":" + idSorteio + ", \"qtd_cartelas\":" + quantidade +", \"versao\": \"" + value.toString() + "\", \"timestamp\" : \"" + ts + "\", \"produto\": \"KENO\", \"forma_pagamento\": \"" + meio + "\", \"id_usuario\": " + JSONObject.quote(codigo) + " }");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Starts the request; onSuccess or onFailure above runs when it completes.
        doacao.execute();
    }

    /**
     * Builds the plain-text receipt shared through WhatsApp, using asterisks for bold. It reads
     * the cartelas array and url_consulta from the reply, stores the link in url, and picks a
     * layout by card count. More than nine cards lists ids two per line, exactly one card prints
     * the full grid, and any other count prints every card's grid. When exibeReimpressao is true,
     * a *REIMPRESSAO* marker goes before the link.
     */
    private String montarTextoWhatsApp(String s, String doado, boolean exibeReimpressao) throws Exception {
        JSONObject cartelas = new JSONObject(s);

        StringBuilder info = new StringBuilder();
        JSONArray jsonArray = cartelas.getJSONArray("cartelas");
        // The link overwrites url, so the last receipt built decides which link later prints reuse
        // until the next reply arrives.
        this.url = cartelas.getString("url_consulta");

        String texto = "";
        if(exibeReimpressao){
            texto = "*REIMPRESSAO* \n";
        }

        // Paired layout. For 11 cards the loop visits i = 0, 2, 4, 6, 8, 10. Pairs (0,1) through
        // (8,9) print two ids per line, and at i = 10 the last card prints alone and the loop
        // breaks. For 10 cards the loop ends after pair (8,9).
        if(jsonArray.length() > 9){
            String dataHoraPartida = "";
            JSONArray jsonArray2Duas = new JSONArray();
            // Header values such as point of sale, draw time, hash and sale date are taken from
            // the first card only.
            JSONObject objCartela = new JSONObject(jsonArray.getString(0));
            String hash = objCartela.getString("hash");
            dataHoraPartida = objCartela.getString("data_hora_partida");
            String data_venda = objCartela.getString("data_venda");

            // The header shows the per-card price and the doado string passed in. Callers build
            // that string from tot.
            info.append("-------------------------\n*Local:* "+ objCartela.getString("nome_pdv") + "\n*"
                    + getResources().getString(R.string.label_data)+":* "+ dataHoraPartida + "\n*"
                    + getResources().getString(R.string.label_sorteio)+":* " + String.valueOf(idSorteio) + "\n*"
                    + getResources().getString(R.string.printer_valor_cartelas)+":* " + Utils.formatMoneyPTBR(valorCartela) + "\n*"
                    + getResources().getString(R.string.printer_qtde_cartelas)+":* " + jsonArray.length() + "\n\n*"
                    + getResources().getString(R.string.printer_doado)+":* " + doado + "\n\n");

            for(int i = 0; i < jsonArray.length();i+=2){
                JSONObject obj = new JSONObject(jsonArray.getString(i));
                JSONObject objOriginal = new JSONObject();
                int idCartela = obj.getInt("id_cartela");

                // %02d pads each number to two digits, so 7 becomes "07". The five columns joined
                // with | form a row such as "07|18|33|49|62", with no separator after the last
                // column.
                String b1 = String.format("%02d", obj.getInt("b1"))+"|";
                String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                String o1 = String.format("%02d", obj.getInt("o1"));

                String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                String o2 = String.format("%02d", obj.getInt("o2"));

                String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                String o3 = String.format("%02d", obj.getInt("o3"));

                // An odd count leaves one unpaired card at the end. It is printed alone before the
                // second card is read, so getString(i+1) never goes past the array.
                if (i + 1 == jsonArray.length()) {
                    info.append("*"+getResources().getString(R.string.printer_cartelas)+":* " + String.valueOf(idCartela) +
                    "\n------------------------------- \n");
                    break;
                }
                JSONObject objDuas = new JSONObject(jsonArray.getString(i+1));
                int idCartelaDuas = objDuas.getInt("id_cartela");

                String dupb1 = String.format("%02d", objDuas.getInt("b1"))+"|";
                String dupi1 = String.format("%02d", objDuas.getInt("i1"))+"|";
                String dupn1 = String.format("%02d", objDuas.getInt("n1"))+"|";
                String dupg1 = String.format("%02d", objDuas.getInt("g1"))+"|";
                String dupo1 = String.format("%02d", objDuas.getInt("o1"));

                String dupb2 = String.format("%02d", objDuas.getInt("b2"))+"|";
                String dupi2 = String.format("%02d", objDuas.getInt("i2"))+"|";
                String dupn2 = String.format("%02d", objDuas.getInt("n2"))+"|";
                String dupg2 = String.format("%02d", objDuas.getInt("g2"))+"|";
                String dupo2 = String.format("%02d", objDuas.getInt("o2"));

                String dupb3 = String.format("%02d", objDuas.getInt("b3"))+"|";
                String dupi3 = String.format("%02d", objDuas.getInt("i3"))+"|";
                String dupn3 = String.format("%02d", objDuas.getInt("n3"))+"|";
                String dupg3 = String.format("%02d", objDuas.getInt("g3"))+"|";
                String dupo3 = String.format("%02d", objDuas.getInt("o3"));

                // Only the two card ids are listed in this layout, each with the cartelas label.
                info.append("*"+getResources().getString(R.string.printer_cartelas)+":* " + String.valueOf(idCartela) + "   *"+getResources().getString(R.string.printer_cartelas)+":* "+String.valueOf(idCartelaDuas)+
                "\n------------------------------- \n");
            }
            // The footer is the legal text, the first card's hash and sale date, the optional
            // reprint marker, and finally the consultation link.
            info.append(textoLegal+"\n----------------------------\n"+
                    hash + "\n"+ getResources().getString(R.string.label_data) +": "+ data_venda + "\n"+
                    texto + this.url);
        } else if(jsonArray.length() == 1){
            for(int i = 0; i < jsonArray.length();i++){
                JSONObject obj = new JSONObject(jsonArray.getString(i));
                int idCartela = obj.getInt("id_cartela");
                String hash = obj.getString("hash");
                String dataHoraPartida = obj.getString("data_hora_partida");
                String data_venda = obj.getString("data_venda");
                String local = obj.getString("nome_pdv");

                String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                String i1 = String.format("%02d", obj.getInt("i1")) + "|";
                String n1 = String.format("%02d", obj.getInt("n1")) + "|";
                String g1 = String.format("%02d", obj.getInt("g1")) + "|";
                String o1 = String.format("%02d", obj.getInt("o1"));

                String b2 = String.format("%02d", obj.getInt("b2")) + "|";
                String i2 = String.format("%02d", obj.getInt("i2")) + "|";
                String n2 = String.format("%02d", obj.getInt("n2")) + "|";
                String g2 = String.format("%02d", obj.getInt("g2")) + "|";
                String o2 = String.format("%02d", obj.getInt("o2"));

                String b3 = String.format("%02d", obj.getInt("b3")) + "|";
                String i3 = String.format("%02d", obj.getInt("i3")) + "|";
                String n3 = String.format("%02d", obj.getInt("n3")) + "|";
                String g3 = String.format("%02d", obj.getInt("g3")) + "|";
                String o3 = String.format("%02d", obj.getInt("o3"));

                // Each row joins one position of the b, i, n, g and o columns, so linha1 holds the
                // first number of every column.
                String linha1 = b1 + i1 + n1 + g1 + o1;
                String linha2 = b2 + i2 + n2 + g2 + o2;
                String linha3 = b3 + i3 + n3 + g3 + o3;

                // The donated value shown is valorCartela rather than the doado argument; for one
                // card both amounts are the same.
                info.append("----------------------------\n*Local:* "+local+"\n*"+
                        getResources().getString(R.string.label_data)+":* " +
                        dataHoraPartida+"\n*" +
                        getResources().getString(R.string.label_sorteio)+":* " +
                        String.valueOf(idSorteio)+"  |  *" +
                        getResources().getString(R.string.printer_cartelas)+":* "+String.valueOf(idCartela)+
                        "\n" +
                        "\n*" + getResources().getString(R.string.printer_doado) + ":* " +
                        Utils.formatMoneyPTBR(valorCartela)+"\n" +
                        "\n----------------------------\n" +
                        linha1+"\n" +
                        "----------------------------\n" +
                        linha2+"\n----------------------------\n" +
                        linha3+"\n----------------------------\n" +
                        "\n" + textoLegal +"\n----------------------------\n"+
                        hash+"\n"+getResources().getString(R.string.label_data)+": "+ data_venda +"\n\n"+
                        texto +
                        this.url);
            }
        } else {
            // Counts from two to nine print every card's grid one after another. An empty array
            // also reaches this branch, and getString(0) then throws JSONException.
            JSONArray jsonArrayMenosDez = new JSONArray();
            JSONObject objCartela = new JSONObject(jsonArray.getString(0));
            String hash = objCartela.getString("hash");
            String dataHoraPartida = objCartela.getString("data_hora_partida");
            String data_venda = objCartela.getString("data_venda");
            String local = objCartela.getString("nome_pdv");
            String codigo = objCartela.getString("codigo");

            info.append("----------------------------\n*Local:* "+local+"\n*"+getResources().getString(R.string.label_data)+":* "+dataHoraPartida+
                    "\n*"+getResources().getString(R.string.label_sorteio)+":* " + String.valueOf(idSorteio)+
                    "\n*"+getResources().getString(R.string.printer_valor_cartelas)+":* " + Utils.formatMoneyPTBR(valorCartela)+
                    "\n*"+getResources().getString(R.string.printer_qtde_cartelas)+":* " + String.valueOf(jsonArray.length())+"\n\n*"+getResources().getString(R.string.printer_doado)+":* " + doado + "\n\n");

            for(int i = 0; i < jsonArray.length();i++){
                JSONObject obj = new JSONObject(jsonArray.getString(i));
                JSONObject objDuas = new JSONObject();
                int idCartela = obj.getInt("id_cartela");
                // hash and data_venda are overwritten for each card, so the footer shows the
                // values of the last card.
                hash = obj.getString("hash");
                String dataHoraPartida2 = obj.getString("data_hora_partida");
                data_venda = obj.getString("data_venda");
                String local2 = obj.getString("nome_pdv");

                String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                String i1 = String.format("%02d", obj.getInt("i1")) + "|";
                String n1 = String.format("%02d", obj.getInt("n1")) + "|";
                String g1 = String.format("%02d", obj.getInt("g1")) + "|";
                String o1 = String.format("%02d", obj.getInt("o1"));

                String b2 = String.format("%02d", obj.getInt("b2")) + "|";
                String i2 = String.format("%02d", obj.getInt("i2")) + "|";
                String n2 = String.format("%02d", obj.getInt("n2")) + "|";
                String g2 = String.format("%02d", obj.getInt("g2")) + "|";
                String o2 = String.format("%02d", obj.getInt("o2"));

                String b3 = String.format("%02d", obj.getInt("b3")) + "|";
                String i3 = String.format("%02d", obj.getInt("i3")) + "|";
                String n3 = String.format("%02d", obj.getInt("n3")) + "|";
                String g3 = String.format("%02d", obj.getInt("g3")) + "|";
                String o3 = String.format("%02d", obj.getInt("o3"));

                // Each card block is its id followed by three rows separated by dashed lines and a
                // blank line.
                info.append("*"+getResources().getString(R.string.printer_cartelas)+":* " + String.valueOf(idCartela) +"\n----------------------------\n" + b1 + i1 + n1 + g1 + o1 +"\n----------------------------\n" + b2 + i2 + n2 + g2 + o2 +"\n----------------------------\n"+b3 + i3 + n3 + g3 + o3 +"\n----------------------------\n\n");

            }

            info.append(textoLegal.replace("\r\n", "").replace("      ", "")+"\n" +
                    "----------------------------\n" +
                    hash + "\n" +
                    getResources().getString(R.string.label_data)+": "+data_venda + "\n" +
                    "\n" + texto + this.url);
        }
        // The returned string becomes the EXTRA_TEXT of the share intent.
        return info.toString();
    }

    /**
     * Opens a dialog asking whether the receipt came out. Its back button requests a reprint
     * through reimprimirRetrofit. Its confirm button clears isPrinting, restores the main buttons
     * and leaves this screen. The dialog's two buttons are kept in fields so that doRePrinter can
     * re-enable them after the reprint.
     */
    private void validateIsPrinter() {
        final View viewModal = getLayoutInflater().inflate(R.layout.confirmar_impressao_realizada,null);
        btnVoltar = (Button) viewModal.findViewById(R.id.btnVoltar);
        btnConfirmarModal = (Button) viewModal.findViewById(R.id.btnConfirmarModal);

        // Choosing back means the receipt failed. Every button is dimmed and a reprint is
        // requested. reimprimirRetrofit only queues the call, so the dialog is dismissed and the
        // main buttons come back before the reprint reply arrives.
        viewModal.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha(0.4f);

                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha(0.4f);

                    btnConfirmarImpressaoCartela.setEnabled(false);
                    btnConfirmarImpressaoCartela.setAlpha(0.4f);

                    btnVoltarDoacao.setEnabled(false);
                    btnVoltarDoacao.setAlpha(0.4f);

                    reimprimirRetrofit();
                } catch (IOException e) {
                    e.printStackTrace();
                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha(1f);

                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha(1f);
                }

                alerta.dismiss();

                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);
            }
        });

        btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming dims the dialog's buttons first so a double tap cannot pop the back
                // stack twice.
                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha(0.4f);

                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha(0.4f);

                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);

                // Clearing isPrinting pairs with the true value doPrinter stores before it starts
                // printing.
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("isPrinting", false);
                edit.apply();

                // Leaves the sale screen as soon as the operator confirms the receipt, then closes
                // the dialog.
                getFragmentManager().popBackStackImmediate();
                alerta.dismiss();
            }
        });

        // setCancelable(false) is applied last and overrides the touch-outside setting. Neither
        // the back key nor a tap outside closes the dialog, so one of its two buttons must be
        // used.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewModal);
        alerta = builder.create();
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);
        alerta.show();
    }

    /**
     * Asks the server for the last sale again and prints or shares it as a reprint. The request
     * body is just the token wrapped in Token. Retrofit delivers the reply on its callback, where
     * the same isPOS/isUSB and "15" checks as in doar choose the output.
     */
    private void reimprimirRetrofit() throws IOException {
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        btnConfirmarImpressaoCartela.setEnabled(false);
        btnConfirmarImpressaoCartela.setAlpha(0.4f);

        btnVoltarDoacao.setEnabled(false);
        btnVoltarDoacao.setAlpha(0.4f);

        // The client is built from the static ENDPOINT, so the reprint goes to the same server as
        // the sale.
        DoacoesInterface api = Retrofit2Client.getInstance(ENDPOINT).retrofit.create(DoacoesInterface.class);
        Token token_ = new Token(this.token);

        Log.d("Confirmar Doações", "Chamando API de reimprimir doação  timestramp: "+ new Date().getTime());
        // enqueue returns at once. Everything below runs later, when the reply or a failure
        // arrives.
        api.reimprimir(token_).enqueue(new Callback<Doacoes>() {
            @Override
            public void onResponse(Call<Doacoes> call, Response<Doacoes> response) {
                Log.d("Retorno reimprimir doação", "onResponse: " + gson.toJson(response.body()));
                call.cancel();
                try {
                    boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
                    boolean isPrinter = sharedPreferences.getBoolean("isUSB", true);

                    if(isPOS || isPrinter){
                        /**
                         * POS IMPRESSORA E CARTELA TAMANHO NORMAL
                         */
                        try {
                            if(impressoraNumChar.equals("15")){
                                // Narrow printers reprint through doPrinterAntiga with the reprint
                                // flag and a total formatted from tot. The body goes through Gson
                                // to text for org.json; a null body becomes "null", which
                                // JSONObject rejects with a JSONException that the catch below
                                // handles.
                                doPrinterAntiga(new JSONObject(gson.toJson(response.body())), Utils.formatMoneyPTBR(tot), true);
                            } else {
                                // doRePrinter receives no total string; it computes the total
                                // itself from the cards in the reply.
                                doRePrinter(new JSONObject(gson.toJson(response.body())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            avisarErroImpressao();
                        }
                    } else {
                        /**
                         * INPUT E CELULAR COM WHATSAPP
                         */

                        // verificac ao de instacao do whatsapp
                        PackageManager pm = getActivity().getPackageManager();

                        try {
                            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                            // Same sharing path as a new sale, but with the reprint marker turned
                            // on.
                            String texto = montarTextoWhatsApp(gson.toJson(response.body()), Utils.formatMoneyPTBR(tot), true);
                            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                            //Check if package exists or not. If not then code
                            //in catch block will be called
                            whatsappIntent.setPackage("com.whatsapp");
                            whatsappIntent.putExtra(Intent.EXTRA_TEXT, texto);
                            whatsappIntent.setType("text/plain");
                            startActivity(Intent.createChooser(whatsappIntent, "Compartilhar com"));

                            // Confirmation is asked again after a reprint, so the operator can
                            // repeat back until a receipt comes out.
                            validateIsPrinter();
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT)
                                    .show();
                            btnConfirmarImpressaoCartela.setEnabled(true);
                            btnConfirmarImpressaoCartela.setAlpha(1f);

                            btnVoltarDoacao.setEnabled(true);
                            btnVoltarDoacao.setAlpha(1f);

                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            btnConfirmarImpressaoCartela.setEnabled(true);
                            btnConfirmarImpressaoCartela.setAlpha(1f);

                            btnVoltarDoacao.setEnabled(true);
                            btnVoltarDoacao.setAlpha(1f);

                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        }

                    }

                    Log.d("API", "Token: [oculto]");

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(getActivity(), "Ocorreu um erro ao realizar a doação, verifique sua conexão e tente novamente", Toast.LENGTH_LONG);
                    toast.show();

                    btnConfirmarImpressaoCartela.setEnabled(true);
                    btnConfirmarImpressaoCartela.setAlpha(1f);

                    btnVoltarDoacao.setEnabled(true);
                    btnVoltarDoacao.setAlpha(1f);
                }

            }

            @Override
            public void onFailure(Call<Doacoes> call, Throwable t) {
                // Reprint transport failure: only a connection toast is shown, and button states
                // are left as the dialog handlers set them.
                Toast toast = Toast.makeText(getActivity(), "Ocorreu um erro ao listas as partidas, verifique sua conexão e tente novamente", Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }


    /**
     * Inflates the screen without attaching it to the container. onViewCreated then looks up every
     * view inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirmar_doacao_tela, container, false);
    }

    /**
     * Prints a reprint receipt marked REIMPRESSAO. Unlike doPrinter, it reads the draw id and card
     * price from each card in the reply rather than from the fields, and computes the total
     * itself. It first re-enables the confirmation dialog's buttons, which the dialog's back
     * handler dimmed.
     */
    private void doRePrinter(JSONObject cartelas) {

        btnVoltar.setEnabled(true);
        btnVoltar.setAlpha(1f);

        btnConfirmarModal.setEnabled(true);
        btnConfirmarModal.setAlpha(1f);

        try {

            // A status of false means the server refused the reprint; its msg is shown and the
            // main buttons are restored.
            if(!cartelas.getBoolean("status")){
                Toast.makeText(getActivity(), cartelas.getString("msg"), Toast.LENGTH_LONG)
                        .show();
                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);
            } else {
                int tipo_emacoes = 1;
                JSONArray jsonArray = cartelas.getJSONArray("cartelas");
                this.url = cartelas.getString("url_consulta");

                Bitmap imagemQrCode = null;
                MultiFormatWriter mfw = new MultiFormatWriter();

                //Gerando o objeto BitMatrix através do encode
                //a String retorna através de uma url configurada
                try {
                    // The link is encoded as a 200 by 200 QR code. A WriterException is swallowed,
                    // leaving imagemQrCode null while printing continues.
                    BitMatrix bm = mfw.encode(this.url, BarcodeFormat.QR_CODE, 200, 200);
                    BarcodeEncoder encoder = new BarcodeEncoder();

                    //Utilizando o método createBitmap, do BarcodeEncoder, convertendo
                    //o BitMatrix em Bitmap
                    imagemQrCode = encoder.createBitmap(bm);
                } catch (WriterException e) {
                }

                // Chooses a layout by card count: more than 9 gives 2 (paired), exactly 1 gives 1,
                // anything else gives 3 (every card in full). For example, 12 cards gives 2, 1
                // card gives 1 and 5 cards give 3. An empty array gives 3 and fails at
                // getString(0).
                tipo_emacoes = jsonArray.length() > 9 ? 2 : (jsonArray.length() == 1 ? 1 : 3);
                if (tipo_emacoes == 1) {

                    // Since layout 1 means exactly one card, this loop body runs once.
                    for(int i = 0; i < jsonArray.length();i++ ){

                        JSONObject obj = new JSONObject(jsonArray.getString(i));

                        int idCartela = obj.getInt("id_cartela");
                        String hash = obj.getString("hash");
                        String dataHoraPartida = obj.getString("data_hora_partida");
                        String data_venda = obj.getString("data_venda");
                        String local = obj.getString("nome_pdv");
                        // Price and draw id come from the card in the reply, so a reprint does not
                        // depend on the draw loaded on this screen.
                        double vlrCartela = obj.getDouble("valor_cartela");
                        String idPartida = obj.getString("id_partida");

                        String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        try {
                            // GPOS700: sem QR code e sem corte
                            if (Build.MODEL.equals("GPOS700")) {
                                // On the GPOS700 model the receipt uses asterisk rules, no big
                                // font, no REIMPRESSAO marker, no QR image and no cut.
                                printer.printFormattedText("[C]***************************\n"
                                        + "[L]<b>" + "Local:" + "</b>" + local + "\n"
                                        + "[L]<b>" + getResources().getString(R.string.label_data) + ":</b>" + dataHoraPartida + "\n"
                                        + "[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(idPartida) + "  |  "
                                        + "<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela)
                                        + "[L]\n[L]"
                                        + "\n[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(vlrCartela)
                                        + "\n[L]\n[C]***************************\n"
                                        + "[C]" + b1 + i1 + n1 + g1 + o1
                                        + "\n[C]***************************\n"
                                        + "[C]" + b2 + i2 + n2 + g2 + o2
                                        + "\n[C]***************************\n"
                                        + "[C]" + b3 + i3 + n3 + g3 + o3
                                        + "\n[C]***************************\n"
                                        + "[L]\n"
                                        + "[L]" + textoLegal
                                        + "[L]\n[C]***************************\n"
                                        + "[C]" + hash
                                        + "\n[C]" + getResources().getString(R.string.label_data) + ": " + data_venda + "\n");
                            } else {
                                // Other models print big-font rows, the REIMPRESSAO marker and the
                                // QR image built above.
                                printer.printFormattedText("[C]***************************\n"
                                        + "[L]<b>" + "Local:" + "</b>" + local + "\n"
                                        + "[L]<b>Data:</b>" + dataHoraPartida + "\n"
                                        + "[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(idPartida)
                                        + "[L]\n[L]"
                                        + "\n[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(vlrCartela)
                                        + "\n[L]\n[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela)
                                        + "\n[C]----------------------------\n"
                                        + "[C]<font size='big'>" + b1 + i1 + n1 + g1 + o1
                                        + "</font>\n[C]----------------------------\n"
                                        + "[C]<font size='big'>" + b2 + i2 + n2 + g2 + o2
                                        + "</font>\n[C]----------------------------\n"
                                        + "[C]<font size='big'>" + b3 + i3 + n3 + g3 + o3
                                        + "</font>\n[C]----------------------------\n"
                                        + "[L]\n" + "[L]" + textoLegal + "[L]\n[C]----------------------------\n"
                                        + "[C]" + hash
                                        + "\n[C]<font size='tall'>" + "REIMPRESSAO " + "</font>\n"
                                        + "[C]Data: " + data_venda
                                        + "\n[C] *** \n"
                                        + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, imagemQrCode) + "</img>\n");
                                // The V2 model skips the cut command. Every other model feeds two
                                // *** lines and then cuts.
                                if (!Build.MODEL.equals("V2")) {
                                    printer.printFormattedTextAndCut("[C] *** \n" + "[C] *** \n");
                                }
                            }
                        } catch (EscPosConnectionException e) {
                            // Each printer exception type is logged and handled the same way:
                            // avisarErroImpressao restores the buttons, drawer and isPrinting
                            // flag.
                            e.printStackTrace();
                            avisarErroImpressao();
                        } catch (EscPosBarcodeException e) {
                            e.printStackTrace();
                            avisarErroImpressao();
                        } catch (EscPosEncodingException e) {
                            e.printStackTrace();
                            avisarErroImpressao();
                        } catch (EscPosParserException e) {
                            e.printStackTrace();
                            avisarErroImpressao();
                        }
                    }

                    // After the single card, the confirmation dialog opens whether or not the
                    // print succeeded, because print errors are caught inside the loop.
                    validateIsPrinter();

                } else if (tipo_emacoes == 2) {
                    String local = "";
                    String dataHoraPartida = "";
                    JSONArray jsonArray2Duas = new JSONArray();
                    JSONObject objCartela = new JSONObject(jsonArray.getString(0));
                    String hash = objCartela.getString("hash");
                    dataHoraPartida = objCartela.getString("data_hora_partida");
                    local = objCartela.getString("nome_pdv");
                    String id_partida = objCartela.getString("id_partida");
                    double valor_cartela = objCartela.getDouble("valor_cartela");
                    // The total is the card price times the count; for example, 2.0 times 12 cards
                    // gives 24.0.
                    double valor_total = objCartela.getDouble("valor_cartela")*jsonArray.length();
                    int qtde_cartelas = jsonArray.length();
                    String dataVenda = objCartela.getString("data_venda");

                    StringBuilder builder = new StringBuilder();
                    builder.append("[L]\n[C]***************************\n[L]<b>" + "Local:" + "</b>" + local + "\n"
                            + "[L]<b>Data:</b>" + dataHoraPartida + "\n"
                            + "[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(id_partida) + "\n"
                            + "[L]<b>" + getResources().getString(R.string.printer_valor_cartelas) + ":</b>" + Utils.formatMoneyPTBR(valor_cartela) + "\n"
                            + "[L]<b>" + getResources().getString(R.string.printer_qtde_cartelas) + ":</b>" + String.valueOf(qtde_cartelas)
                            + "\n[L]\n[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valor_total)
                            + "\n[L]\n");

                    // Walks the cards in steps of two. The card at i+1 is read only after the
                    // last-card check below.
                    for(int i = 0; i < jsonArray.length();i+=2){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        JSONObject objOriginal = new JSONObject();
                        int idCartela = obj.getInt("id_cartela");

                        String b1 = String.format("%02d", obj.getInt("b1"))+"|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        if (i + 1 == jsonArray.length()) {
                            // Full grids print only when reduced mode is off and there are at most
                            // 50 cards. With 51 cards, or with reduced mode on, only ids under the
                            // cartelinhas label are printed.
                            if (!isCartelinha && jsonArray.length() <= 50) {
                                if (Build.MODEL.equals("GPOS700")) {
                                    builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) + "\n"
                                            + "[C]***************************\n"
                                            + "[C]" + b1 + i1 + n1 + g1 + o1 + " \n"
                                            + "[C]***************************\n"
                                            + "[C]" + b2 + i2 + n2 + g2 + o2 + " \n"
                                            + "[C]***************************\n"
                                            + "[C]" + b3 + i3 + n3 + g3 + o3 + " \n"
                                            + "[C]***************************\n"
                                            + "[L]\n");
                                } else {
                                    builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) + "\n"
                                            + "[C]------------------------------- \n"
                                            + "[C]<font>" + b1 + i1 + n1 + g1 + o1 + " </font>\n"
                                            + "[C]-------------------------------\n"
                                            + "[C]<font>" + b2 + i2 + n2 + g2 + o2 + " </font>\n"
                                            + "[C]-------------------------------\n"
                                            + "[C]<font>" + b3 + i3 + n3 + g3 + o3 + " </font>\n"
                                            + "[C]-------------------------------\n"
                                            + "[L]\n"
                                    );
                                }
                            } else {
                                builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelinhas) + ":</b>" + String.valueOf(idCartela) + "\n"
                                        + "[L]\n"
                                );
                            }
                            break;
                        }
                        JSONObject objDuas = new JSONObject(jsonArray.getString(i+1));
                        int idCartelaDuas = objDuas.getInt("id_cartela");

                        String dupb1 = String.format("%02d", objDuas.getInt("b1"))+"|";
                        String dupi1 = String.format("%02d", objDuas.getInt("i1"))+"|";
                        String dupn1 = String.format("%02d", objDuas.getInt("n1"))+"|";
                        String dupg1 = String.format("%02d", objDuas.getInt("g1"))+"|";
                        String dupo1 = String.format("%02d", objDuas.getInt("o1"));

                        String dupb2 = String.format("%02d", objDuas.getInt("b2"))+"|";
                        String dupi2 = String.format("%02d", objDuas.getInt("i2"))+"|";
                        String dupn2 = String.format("%02d", objDuas.getInt("n2"))+"|";
                        String dupg2 = String.format("%02d", objDuas.getInt("g2"))+"|";
                        String dupo2 = String.format("%02d", objDuas.getInt("o2"));

                        String dupb3 = String.format("%02d", objDuas.getInt("b3"))+"|";
                        String dupi3 = String.format("%02d", objDuas.getInt("i3"))+"|";
                        String dupn3 = String.format("%02d", objDuas.getInt("n3"))+"|";
                        String dupg3 = String.format("%02d", objDuas.getInt("g3"))+"|";
                        String dupo3 = String.format("%02d", objDuas.getInt("o3"));

                        // Cartelas completas só até 50 e fora do modo cartelinha
                        if (!isCartelinha && jsonArray.length() <= 50) {
                            if (Build.MODEL.equals("GPOS700")) {
                                // Two grids share each row, separated by three spaces, so the
                                // paired layout needs a printer wide enough for both.
                                builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) + "   <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartelaDuas) + "\n"
                                        + "[C]***************************\n"
                                        + "[C]" + b1 + i1 + n1 + g1 + o1 + "   " + dupb1 + dupi1 + dupn1 + dupg1 + dupo1 + " \n"
                                        + "[C]***************************\n"
                                        + "[C]" + b2 + i2 + n2 + g2 + o2 + "   " + dupb2 + dupi2 + dupn2 + dupg2 + dupo2 + " \n"
                                        + "[C]***************************\n"
                                        + "[C]" + b3 + i3 + n3 + g3 + o3 + "   " + dupb3 + dupi3 + dupn3 + dupg3 + dupo3 + " \n"
                                        + "[C]***************************\n"
                                        + "[L]\n");
                            } else {
                                builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) + "   <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartelaDuas) + "\n"
                                        + "[C]------------------------------- \n"
                                        + "[C]<font>" + b1 + i1 + n1 + g1 + o1 + "   " + dupb1 + dupi1 + dupn1 + dupg1 + dupo1 + " </font>\n"
                                        + "[C]-------------------------------\n"
                                        + "[C]<font>" + b2 + i2 + n2 + g2 + o2 + "   " + dupb2 + dupi2 + dupn2 + dupg2 + dupo2 + " </font>\n"
                                        + "[C]-------------------------------\n"
                                        + "[C]<font>" + b3 + i3 + n3 + g3 + o3 + "   " + dupb3 + dupi3 + dupn3 + dupg3 + dupo3 + " </font>\n"
                                        + "[C]-------------------------------\n"
                                        + "[L]\n"
                                );
                            }
                        } else {
                            builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelinhas) + ":</b>" + String.valueOf(idCartela) + "   <b>" + getResources().getString(R.string.printer_cartelinhas) + ":</b>" + String.valueOf(idCartelaDuas) + "\n"
                                    + "[L]\n"
                            );
                        }
                    }

                    // In reduced mode a blank line separates the id list from the footer.
                    if (isCartelinha) {
                        builder.append("[L]\n");
                    }

                    // The GPOS700 footer has no QR image; other models add it after the
                    // REIMPRESSAO marker.
                    if (Build.MODEL.equals("GPOS700")) {
                        builder.append(textoLegal
                                + "[L]\n[C]----------------------------\n"
                                + "[C]" + hash
                                + "\n[C]<font size='tall'>" + "REIMPRESSAO " + "</font>\n"
                                + "[C]Data: " + dataVenda
                        );
                    } else {
                        builder.append(textoLegal
                                + "[L]\n[C]----------------------------\n"
                                + "[C]" + hash
                                + "\n[C]<font size='tall'>" + "REIMPRESSAO " + "</font>\n"
                                + "[C]Data: " + dataVenda
                                + "\n[C] *** \n"
                                + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, imagemQrCode) + "</img>\n"
                        );
                    }

                    // The whole paired receipt goes out in one print call. Confirmation opens only
                    // if the print and the cut both succeed; otherwise a printer exception leads
                    // to avisarErroImpressao.
                    try {
                        printer.printFormattedText(builder.toString());
                        if (!Build.MODEL.equals("V2")) {
                            printer.printFormattedTextAndCut("[C] *** \n" + "[C] *** \n");
                        }
                        validateIsPrinter();
                    } catch (EscPosConnectionException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    } catch (EscPosBarcodeException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    } catch (EscPosEncodingException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    } catch (EscPosParserException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    }

                } else if (tipo_emacoes == 3) {

                    // Layout for two to nine cards: each card is printed in full under one shared
                    // header.
                    JSONObject objCartela = new JSONObject(jsonArray.getString(0));
                    String hash = objCartela.getString("hash");
                    String dataHoraPartida = objCartela.getString("data_hora_partida");
                    String local = objCartela.getString("nome_pdv");
                    String dataVenda = objCartela.getString("data_venda");
                    String id_partida = objCartela.getString("id_partida");
                    double valor_cartela = objCartela.getDouble("valor_cartela");
                    // As in the paired layout, the header total is the first card's price times
                    // the card count.
                    double valor_total = objCartela.getDouble("valor_cartela")*jsonArray.length();
                    int qtde_cartelas = jsonArray.length();

                    StringBuilder builder = new StringBuilder();
                    builder.append("[L]\n[C]***************************\n[L]<b>" + "Local:" + "</b>" + local + "\n"
                            + "[L]<b>" + getResources().getString(R.string.label_data) + ":</b>" + dataHoraPartida + "\n"
                            + "[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(id_partida) + "\n"
                            + "[L]<b>" + getResources().getString(R.string.printer_valor_cartelas) + ":</b>" + Utils.formatMoneyPTBR(valor_cartela) + "\n"
                            + "[L]<b>" + getResources().getString(R.string.printer_qtde_cartelas) + ":</b>" + String.valueOf(qtde_cartelas)
                            + "\n[L]\n[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valor_total)
                            + "\n[L]\n");


                    for(int i = 0; i < jsonArray.length();i++){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        JSONObject objOriginal = new JSONObject();
                        int idCartela = obj.getInt("id_cartela");
                        // The footer hash and the header fields are overwritten per card, so the
                        // footer shows the last card's hash.
                        hash = obj.getString("hash");
                        dataHoraPartida = obj.getString("data_hora_partida");
                        local = obj.getString("nome_pdv");

                        String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                        String i1 = String.format("%02d", obj.getInt("i1")) + "|";
                        String n1 = String.format("%02d", obj.getInt("n1")) + "|";
                        String g1 = String.format("%02d", obj.getInt("g1")) + "|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2")) + "|";
                        String i2 = String.format("%02d", obj.getInt("i2")) + "|";
                        String n2 = String.format("%02d", obj.getInt("n2")) + "|";
                        String g2 = String.format("%02d", obj.getInt("g2")) + "|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3")) + "|";
                        String i3 = String.format("%02d", obj.getInt("i3")) + "|";
                        String n3 = String.format("%02d", obj.getInt("n3")) + "|";
                        String g3 = String.format("%02d", obj.getInt("g3")) + "|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        if (Build.MODEL.equals("GPOS700")) {
                            builder.append("[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela)
                                    + "\n[C]***************************\n"
                                    + "[C]" + b1 + i1 + n1 + g1 + o1
                                    + "\n[C]***************************\n"
                                    + "[C]" + b2 + i2 + n2 + g2 + o2
                                    + "\n[C]***************************\n"
                                    + "[C]" + b3 + i3 + n3 + g3 + o3
                                    + "\n[C]***************************\n"
                                    + "[L]\n");
                        } else {
                            builder.append("[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela)
                                    + "\n[C]----------------------------\n"
                                    + "[C]<font size='big'>" + b1 + i1 + n1 + g1 + o1
                                    + "</font>\n[C]----------------------------\n"
                                    + "[C]<font size='big'>" + b2 + i2 + n2 + g2 + o2
                                    + "</font>\n[C]----------------------------\n"
                                    + "[C]<font size='big'>" + b3 + i3 + n3 + g3 + o3
                                    + "</font>\n[C]----------------------------\n"
                                    + "[L]\n");
                        }
                    }

                    // Footer variants match the paired layout: no QR on GPOS700, QR image
                    // elsewhere.
                    if (Build.MODEL.equals("GPOS700")) {
                        builder.append("[L]" + textoLegal
                                + "[L]\n[C]----------------------------\n"
                                + "[C]" + hash
                                + "\n[C]<font size='tall'>" + "REIMPRESSAO " + "</font>\n"
                                + "[C]" + getResources().getString(R.string.label_data) + " : " + dataVenda
                        );
                    } else {
                        builder.append("[L]" + textoLegal
                                + "[L]\n[C]----------------------------\n"
                                + "[C]" + hash
                                + "\n[C]<font size='tall'>" + "REIMPRESSAO " + "</font>\n"
                                + "[C]" + getResources().getString(R.string.label_data) + " : " + dataVenda
                                + "\n[C] *** \n"
                                + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, imagemQrCode) + "</img>\n"
                        );
                    }

                    try {
                        printer.printFormattedText(builder.toString());
                        if (!Build.MODEL.equals("V2")) {
                            printer.printFormattedTextAndCut("[C] *** \n" + "[C] *** \n");
                        }
                    } catch (EscPosConnectionException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    } catch (EscPosBarcodeException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    } catch (EscPosEncodingException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    } catch (EscPosParserException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                    }

                    // The confirmation dialog opens even when printing failed, because printer
                    // exceptions are caught just above.
                    validateIsPrinter();
                }
                // Reached for every layout once printing has been attempted. The quantity resets
                // to 0, a success toast is shown and the main buttons are restored.
                quantidade = 0;
                Toast toast = Toast.makeText(getActivity(), "Doacao realizada com sucesso, obrigado.", Toast.LENGTH_LONG);
                toast.show();

                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);
            }
            Log.d("API", "Token: [oculto]");

        } catch (JSONException e) {
            // Missing or mistyped reply fields end here; the operator is asked to check the data
            // and the main buttons are restored.
            e.printStackTrace();
            Toast toast = Toast.makeText(getActivity(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
            toast.show();

            btnConfirmarImpressaoCartela.setEnabled(true);
            btnConfirmarImpressaoCartela.setAlpha(1f);

            btnVoltarDoacao.setEnabled(true);
            btnVoltarDoacao.setAlpha(1f);
        }

    }

    /**
     * Receipt layout for printers whose width setting is "15", used for new sales and, when
     * isReimpressao is true, for reprints. The draw id and card price come from the fields, the
     * total string passed in fills the multi-card header, REIMPRESSAO is added to the footer when
     * requested, and no cut command is sent. One set of catches covers the whole method, so a
     * failure on any card stops the rest.
     */
    private void doPrinterAntiga(JSONObject cartelas, String total, boolean isReimpressao) {
        try {

            if(!cartelas.getBoolean("status")){
                Toast.makeText(getActivity(), cartelas.getString("msg"), Toast.LENGTH_LONG)
                        .show();
                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);

                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
            } else {

                int tipo_emacoes = 1;
                JSONArray jsonArray = cartelas.getJSONArray("cartelas");
                double doacao = cartelas.getDouble("doado");
                this.url = cartelas.getString("url_consulta");

                Bitmap imagemQrCode = null;
                MultiFormatWriter mfw = new MultiFormatWriter();

                // The QR code is 250 by 250 here, and both model branches produce the same size. A
                // WriterException leaves the image null.
                try{
                    if(Build.MODEL.equals("V2")){
                        BitMatrix bm = mfw.encode(this.url, BarcodeFormat.QR_CODE, 250, 250);
                        BarcodeEncoder encoder = new BarcodeEncoder();
                        imagemQrCode = encoder.createBitmap(bm);
                    } else {
                        BitMatrix bm = mfw.encode(this.url, BarcodeFormat.QR_CODE, 250, 250);
                        BarcodeEncoder encoder = new BarcodeEncoder();
                        imagemQrCode = encoder.createBitmap(bm);
                    }
                } catch (WriterException e){}

                // Uses the same count rule as the other print methods: more than 9 gives paired, 1
                // gives single, and anything else gives every card in full.
                tipo_emacoes = jsonArray.length() > 9 ? 2 : (jsonArray.length() == 1 ? 1 : 3);

                if (tipo_emacoes == 1) {
                    for(int i = 0; i < jsonArray.length();i++){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));

                        int idCartela = obj.getInt("id_cartela");
                        String hash = obj.getString("hash");
                        String dataHoraPartida = obj.getString("data_hora_partida");
                        String data_venda = obj.getString("data_venda");
                        String local = obj.getString("nome_pdv");

                        String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        // The footer line carries the sale date, plus a tall REIMPRESSAO line when
                        // this call is a reprint.
                        String texto = "";
                        if(isReimpressao) {
                            texto = "[C]     " + getResources().getString(R.string.label_data) + ": " + data_venda
                                    + "\n[C]<font size='tall'>           REIMPRESSAO</font>\n";
                        } else {
                            texto = "[C]     " + getResources().getString(R.string.label_data) + ": " + data_venda + "\n";
                        }
                        // Each card goes to the printer as its own job, with a header taken from
                        // idSorteio and valorCartela, the grid, the legal text, the hash and the
                        // QR image.
                        printer.printFormattedText(
                                "[C]   ***************************\n[L]Local:"+local+"[L]"+getResources().getString(R.string.label_data)+":"+
                                        dataHoraPartida+"\n[L]"+getResources().getString(R.string.label_sorteio)+":"+
                                        String.valueOf(idSorteio)+"  | "+getResources().getString(R.string.printer_cartelas)+":"+String.valueOf(idCartela)+
                                        "\n[L]\n" +
                                        "[C]          "+getResources().getString(R.string.printer_doado)+": "+Utils.formatMoneyPTBR(valorCartela)+"\n[L]\n" +
                                        "[C] ----------------------------\n"+
                                        "[C]<font size='big'> "+b1 + i1 + n1 + g1 + o1+"</font>\n" +
                                        "[C] ----------------------------"+
                                        "\n[C]<font size='big'> "+b2 + i2 + n2 + g2 + o2 +"</font>\n" +
                                        "[C] ----------------------------\n"+
                                        "[C]<font size='big'> "+b3 + i3 + n3 + g3 + o3+"</font>\n" +
                                        "[C] ----------------------------\n"
                                        + "[L]\n"
                                        + "[L]"
                                        +textoLegal
                                        +"[L]\n"
                                        + "[C] ----------------------------\n"
                                        +"[C]       "
                                        +hash
                                        +"\n"
                                        +texto
                                        +"[L]    <img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                        imagemQrCode)+"</img>\n[L]\n"
                        );
                    }



                } else if (tipo_emacoes == 2) {
                    JSONArray jsonArray2Duas = new JSONArray();
                    JSONObject objCartela = new JSONObject(jsonArray.getString(0));
                    String hash = objCartela.getString("hash");
                    String dataHoraPartida = objCartela.getString("data_hora_partida");
                    String data_venda = objCartela.getString("data_venda");
                    String local = objCartela.getString("nome_pdv");

                    // totalDoado is the per-card price shown on the valor line. The donated line
                    // uses the total argument instead.
                    String totalDoado = Utils.formatMoneyPTBR(valorCartela);

                    StringBuilder builder = new StringBuilder();
                    builder.append("[C]   ***************************\n[L]Local:" + local + "[L]" +
                            getResources().getString(R.string.label_data)+":"+dataHoraPartida+"\n[L]" +
                            getResources().getString(R.string.label_sorteio)+":"+ String.valueOf(idSorteio)+"[L]" +
                            getResources().getString(R.string.printer_valor_cartelas)+":"+totalDoado+"[L]" +
                            getResources().getString(R.string.printer_qtde_cartelas)+":"+jsonArray.length() +
                            "[L]\n[L]          "+getResources().getString(R.string.printer_doado)+": "+total+"[C]\n");

                    // Same pairing walk as the other paired layouts. An odd last card prints alone
                    // and ends the loop.
                    for(int i = 0; i < jsonArray.length();i+=2){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        JSONObject objOriginal = new JSONObject();
                        int idCartela = obj.getInt("id_cartela");

                        String b1 = String.format("%02d", obj.getInt("b1"))+"|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        if (i + 1 == jsonArray.length()) {
                            // The same 50-card and reduced-mode limit decides between full grids
                            // and an id-only list.
                            if (!isCartelinha && jsonArray.length() <= 50) {
                                builder.append("[L]" + getResources().getString(R.string.printer_cartelas) + ":" + String.valueOf(idCartela) +
                                        "\n[C]------------------------------- \n" +
                                        "[C] " + b1 + i1 + n1 + g1 + o1 + " \n" +
                                        "[C] -------------------------------\n" +
                                        "[C] " + b2 + i2 + n2 + g2 + o2 + " \n" +
                                        "[C] -------------------------------\n" +
                                        "[C] " + b3 + i3 + n3 + g3 + o3 + " \n" +
                                        "[C] -------------------------------\n" +
                                        "[L]\n");
                            } else {
                                builder.append("[L]" + getResources().getString(R.string.printer_cartelinhas) + ":" + String.valueOf(idCartela) +
                                        "\n[L]\n");
                            }
                            break;
                        }
                        JSONObject objDuas = new JSONObject(jsonArray.getString(i+1));
                        int idCartelaDuas = objDuas.getInt("id_cartela");

                        String dupb1 = String.format("%02d", objDuas.getInt("b1"))+"|";
                        String dupi1 = String.format("%02d", objDuas.getInt("i1"))+"|";
                        String dupn1 = String.format("%02d", objDuas.getInt("n1"))+"|";
                        String dupg1 = String.format("%02d", objDuas.getInt("g1"))+"|";
                        String dupo1 = String.format("%02d", objDuas.getInt("o1"));

                        String dupb2 = String.format("%02d", objDuas.getInt("b2"))+"|";
                        String dupi2 = String.format("%02d", objDuas.getInt("i2"))+"|";
                        String dupn2 = String.format("%02d", objDuas.getInt("n2"))+"|";
                        String dupg2 = String.format("%02d", objDuas.getInt("g2"))+"|";
                        String dupo2 = String.format("%02d", objDuas.getInt("o2"));

                        String dupb3 = String.format("%02d", objDuas.getInt("b3"))+"|";
                        String dupi3 = String.format("%02d", objDuas.getInt("i3"))+"|";
                        String dupn3 = String.format("%02d", objDuas.getInt("n3"))+"|";
                        String dupg3 = String.format("%02d", objDuas.getInt("g3"))+"|";
                        String dupo3 = String.format("%02d", objDuas.getInt("o3"));

                        if (!isCartelinha && jsonArray.length() <= 50) {
                            builder.append("[L]" + getResources().getString(R.string.printer_cartelas) + ":" + String.valueOf(idCartela) + "   " + getResources().getString(R.string.printer_cartelas) + ":" + String.valueOf(idCartelaDuas) +
                                    "\n[C]------------------------------- \n" +
                                    "[C] " + b1 + i1 + n1 + g1 + o1 + "   " + dupb1 + dupi1 + dupn1 + dupg1 + dupo1 + " \n" +
                                    "[C] -------------------------------\n" +
                                    "[C] " + b2 + i2 + n2 + g2 + o2 + "   " + dupb2 + dupi2 + dupn2 + dupg2 + dupo2 + " \n" +
                                    "[C] -------------------------------\n" +
                                    "[C] " + b3 + i3 + n3 + g3 + o3 + "   " + dupb3 + dupi3 + dupn3 + dupg3 + dupo3 + " \n" +
                                    "[C] -------------------------------\n" +
                                    "[L]\n");
                        } else {
                            builder.append("[L]" + getResources().getString(R.string.printer_cartelinhas) + ":" + String.valueOf(idCartela) + "   " + getResources().getString(R.string.printer_cartelinhas) + ":" + String.valueOf(idCartelaDuas) +
                                    "\n[L]\n");
                        }
                    }

                    // In reduced mode an extra blank line separates the ids from the footer.
                    if (isCartelinha) {
                        builder.append("[L]\n");
                    }

                    String texto = "";
                    if(isReimpressao) {
                        texto = "[C]     " + getResources().getString(R.string.label_data) + ": " + data_venda
                                + "\n[C]<font size='tall'>           REIMPRESSAO</font>\n";
                    } else {
                        texto = "[C]     " + getResources().getString(R.string.label_data) + ": " + data_venda + "\n";
                    }

                    builder.append(textoLegal
                            +"[L]\n"
                            + "[C]   ----------------------------\n"
                            +"[C]      "
                            +hash
                            +"\n"
                            +texto
                            +"[L]<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer,
                            imagemQrCode)+"</img>\n[L]\n");
                    // The paired receipt is printed in one call with no cut command afterwards.
                    printer.printFormattedText(builder.toString());
                } else if (tipo_emacoes == 3) {

                    JSONArray jsonArrayMenosDez = new JSONArray();
                    JSONObject objCartela = new JSONObject(jsonArray.getString(0));
                    String hash = objCartela.getString("hash");
                    String dataHoraPartida = objCartela.getString("data_hora_partida");
                    String data_venda = objCartela.getString("data_venda");
                    String local = objCartela.getString("nome_pdv");
                    String codigo = objCartela.getString("codigo");

                    String totalDoado = Utils.formatMoneyPTBR(valorCartela);

                    StringBuilder builder = new StringBuilder();
                    // The header for two to nine cards uses the fields for draw id and price and
                    // the total argument for the donated amount.
                    builder.append("[C]   ***************************\n" +
                            "" +
                            "Local:"+ local +"\n" +
                                    getResources().getString(R.string.label_data)+":"+dataHoraPartida+"\n" +
                                    getResources().getString(R.string.label_sorteio)+":"+ String.valueOf(idSorteio)+"\n" +
                                    getResources().getString(R.string.printer_valor_cartelas)+":"+totalDoado+"\n" +
                                    getResources().getString(R.string.printer_qtde_cartelas)+":"+String.valueOf(jsonArray.length())+"\n" +
                                    "[C]\n" +
                                    "[C]          "+getResources().getString(R.string.printer_doado)+": "+total+"[C]\n");

                    for(int i = 0; i < jsonArray.length();i++){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        JSONObject objOriginal = new JSONObject();
                        int idCartela = obj.getInt("id_cartela");
                        // Per-card values overwrite the header locals, so the footer shows the
                        // last card's hash and sale date.
                        hash = obj.getString("hash");
                        dataHoraPartida = obj.getString("data_hora_partida");
                        data_venda = obj.getString("data_venda");
                        local = obj.getString("nome_pdv");

                        String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        builder.append("[C]         "+getResources().getString(R.string.printer_cartelas)+":" + String.valueOf(idCartela) +
                                "\n[C] ----------------------------\n" +
                                "[C]<font size='big'> " + b1 + i1 + n1 + g1 + o1+"</font>"+
                                "\n[C] ----------------------------\n"+
                                "[C]<font size='big'> " + b2 + i2 + n2 + g2 + o2+"</font>" +
                                "\n[C] ----------------------------\n"+
                                "[C]<font size='big'> " + b3 + i3 + n3 + g3 + o3+"</font>"+
                                "\n[C] ----------------------------\n[C]\n");

                    }

                    String texto = "";
                    if(isReimpressao) {
                        texto = "[C]     " + getResources().getString(R.string.label_data) + ": " + data_venda
                                + "\n[C]<font size='tall'>           REIMPRESSAO</font>\n";
                    } else {
                        texto = "[C]     " + getResources().getString(R.string.label_data) + ": " + data_venda + "\n";
                    }

                    // The legal text is cleaned again with the same replacements before it is
                    // appended to the footer.
                    builder.append(textoLegal.replace("\r\n", "").replace("      ", "")
                            +"[L]\n"
                            + "[C] ----------------------------\n"
                            +"[C]     "
                            +hash
                            +"\n"
                            +texto
                            +"[L]<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                imagemQrCode)+"</img>\n[L]\n");
                    printer.printFormattedText(builder.toString());
                }

                // After any layout prints, the quantity resets to 0, the buttons and drawer are
                // restored, and the confirmation dialog opens.
                quantidade = 0;

                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);

                validateIsPrinter();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
            }
            Log.d("API", "Token: [oculto]");

        } catch (JSONException e) {
            // A JSON error shows a data toast and restores the buttons; the drawer stays as it
            // was.
            e.printStackTrace();
            Toast toast = Toast.makeText(getActivity(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
            toast.show();

            btnConfirmarImpressaoCartela.setEnabled(true);
            btnConfirmarImpressaoCartela.setAlpha(1f);

            btnVoltarDoacao.setEnabled(true);
            btnVoltarDoacao.setAlpha(1f);
        } catch (EscPosConnectionException e) {
            // Each ESC/POS exception type goes through avisarErroImpressao, which also clears
            // isPrinting.
            e.printStackTrace();
            avisarErroImpressao();
        } catch (EscPosParserException e) {
            e.printStackTrace();
            avisarErroImpressao();
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            avisarErroImpressao();
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            avisarErroImpressao();
        }
    }


    /**
     * Prints the receipt for a new sale on standard-width printers. It first sets isPrinting in
     * preferences, encodes url_consulta as a QR code and checks status. It then uses the same
     * three count-based layouts as doRePrinter, but takes the draw id and card price from
     * idSorteio and valorCartela and uses the total string passed in. GPOS700 receipts never
     * include the QR image.
     */
    private void doPrinter(JSONObject cartelas, String total) {
        // isPrinting stays true until avisarErroImpressao or the confirm button of
        // validateIsPrinter clears it.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("isPrinting", true);
        edit.apply();

        Bitmap imagemQrCode = null;
        MultiFormatWriter mfw = new MultiFormatWriter();

        // A missing url_consulta or an encoding failure is swallowed and leaves imagemQrCode null.
        // The status check below still runs, and reports any JSON problem itself.
        try {
            this.url = cartelas.getString("url_consulta");
            //Gerando o objeto BitMatrix através do encode
            //a String retorna através de uma url configurada
            BitMatrix bm = mfw.encode(this.url, BarcodeFormat.QR_CODE, 200, 200);

            BarcodeEncoder encoder = new BarcodeEncoder();

            //Utilizando o método createBitmap, do BarcodeEncoder, convertendo
            //o BitMatrix em Bitmap
            imagemQrCode = encoder.createBitmap(bm);
        } catch (WriterException | JSONException e) {
        }

        try {

            // On refusal the server's msg is shown, the cash and back buttons are restored and the
            // drawer is unlocked.
            if(!cartelas.getBoolean("status")){
                Toast.makeText(getActivity(), cartelas.getString("msg"), Toast.LENGTH_LONG)
                        .show();
                btnConfirmarImpressaoCartela.setEnabled(true);
                btnConfirmarImpressaoCartela.setAlpha(1f);

                btnVoltarDoacao.setEnabled(true);
                btnVoltarDoacao.setAlpha(1f);

                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
            } else {
                int tipo_emacoes = 1;
                JSONArray jsonArray = cartelas.getJSONArray("cartelas");
                this.url = cartelas.getString("url_consulta");

                // Same rule as the other print methods: more than 9 gives 2, exactly 1 gives 1,
                // and any other count gives 3.
                tipo_emacoes = jsonArray.length() > 9 ? 2 : (jsonArray.length() == 1 ? 1 : 3);
                if (tipo_emacoes == 1) {
                    String local = "";
                    String dataHoraPartida = "";
                    for(int i = 0; i < jsonArray.length();i++){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        int idCartela = obj.getInt("id_cartela");
                        String hash = obj.getString("hash");
                        dataHoraPartida = obj.getString("data_hora_partida");
                        String data_venda = obj.getString("data_venda");
                        local = obj.getString("nome_pdv");

                        String b1 = String.format("%02d", obj.getInt("b1"))+"|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        // The GPOS700 single-card receipt uses asterisk rules, plain-size rows and
                        // no QR image.
                        if (Build.MODEL.equals("GPOS700")) {
                            printer.printFormattedText("[C]***************************\n"
                                    + "[L]<b>" +    "Local:" + "</b>"+ local +"\n"
                                    + "[L]<b>" + getResources().getString(R.string.label_data) +":</b>"+ dataHoraPartida +"\n"
                                    + "[L]<b>" + getResources().getString(R.string.label_sorteio) +":</b>"+ String.valueOf(idSorteio) + "  |  "
                                    + "<b>" + getResources().getString(R.string.printer_cartelas) +":</b>"+ String.valueOf(idCartela)
                                    + "[L]\n[L]"
                                    +"\n[C]"+getResources().getString(R.string.printer_doado)+": "+ Utils.formatMoneyPTBR(valorCartela)
                                    + "\n[L]\n[C]***************************\n"
                                    +"[C]"+b1 + i1 + n1 + g1 + o1
                                    + "\n[C]***************************\n"
                                    +"[C]"+b2 + i2 + n2 + g2 + o2
                                    + "\n[C]***************************\n"
                                    +"[C]"+b3 + i3 + n3 + g3 + o3
                                    + "\n[C]***************************\n"
                                    + "[L]\n"
                                    + "[L]"+textoLegal +
                                    "[L]\n[C]***************************\n"+
                                    "[C]"+hash+"\n" +
                                    "[C]" + getResources().getString(R.string.label_data) +": "+ data_venda +"\n");
                        } else {
                            // Other models print big-font rows and end with the QR image.
                            printer.printFormattedText("[C]***************************\n"
                                    + "[L]<b>" +    "Local:" + "</b>"+ local +"\n"
                                    + "[L]<b>" + getResources().getString(R.string.label_data) +":</b>"+ dataHoraPartida +"\n"
                                    + "[L]<b>" + getResources().getString(R.string.label_sorteio) +":</b>"+ String.valueOf(idSorteio) + "  |  "
                                    + "<b>" + getResources().getString(R.string.printer_cartelas) +":</b>"+ String.valueOf(idCartela)
                                    + "[L]\n[L]"
                                    +"\n[C]"+getResources().getString(R.string.printer_doado)+": "+ Utils.formatMoneyPTBR(valorCartela)
                                    + "\n[L]\n[C]----------------------------\n"
                                    +"[C]<font size='big'>"+b1 + i1 + n1 + g1 + o1
                                    + "</font>\n[C]----------------------------\n"
                                    +"[C]<font size='big'>"+b2 + i2 + n2 + g2 + o2
                                    + "</font>\n[C]----------------------------\n"
                                    +"[C]<font size='big'>"+b3 + i3 + n3 + g3 + o3
                                    + "</font>\n[C]----------------------------\n"
                                    + "[L]\n"
                                    + "[L]"+textoLegal +
                                    "[L]\n[C]----------------------------\n"+
                                    "[C]"+hash+"\n" +
                                    "[C]" + getResources().getString(R.string.label_data) +": "+ data_venda +"\n[L]<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                    imagemQrCode)+"</img>\n[L]\n");
                        }

                        // Opens the confirmation dialog. Because layout 1 means a single card, it
                        // opens only once.
                        validateIsPrinter();


                    }

                } else if (tipo_emacoes == 2) {

                    String local = "";
                    String dataHoraPartida = "";
                    JSONArray jsonArray2Duas = new JSONArray();

                    int posicao = 0;
                    // Header values come from the card at position 0; the later cards are not
                    // checked against it.
                    JSONObject objCartela = new JSONObject(jsonArray.getString(posicao));
                    String hash = objCartela.getString("hash");
                    dataHoraPartida = objCartela.getString("data_hora_partida");
                    String data_venda = objCartela.getString("data_venda");
                    local = objCartela.getString("nome_pdv");

                    StringBuilder builder = new StringBuilder();
                    builder.append("[C]***************************\n" +
                            "[L]<b>" + "Local:" + "</b>" + local + "\n" +
                            "[L]<b>" + getResources().getString(R.string.label_data) + ":</b>" + dataHoraPartida + "\n" +
                            "[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(idSorteio) + "\n" +
                            "[L]<b>" + getResources().getString(R.string.printer_valor_cartelas) + ":</b>" + Utils.formatMoneyPTBR(valorCartela) + "\n" +
                            "[L]<b>" + getResources().getString(R.string.printer_qtde_cartelas) + ":</b>" + String.valueOf(jsonArray.length()) +
                            "\n[L]\n" +
                            "[C]" + getResources().getString(R.string.printer_doado) + ": " + total +
                            "\n[L]\n");


                    // Pairs cards two at a time. For 11 cards the last pass, at i = 10, prints one
                    // card and breaks before reading past the end.
                    for(int i = 0; i < jsonArray.length();i+=2){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        JSONObject objOriginal = new JSONObject();
                        int idCartela = obj.getInt("id_cartela");

                        String b1 = String.format("%02d", obj.getInt("b1"))+"|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        if (i + 1 == jsonArray.length()) {
                            // Full grids print only when reduced mode is off and there are at most
                            // 50 cards; otherwise only ids under the cartelinhas label are
                            // printed.
                            if (!isCartelinha && jsonArray.length() <= 50) {
                                if (Build.MODEL.equals("GPOS700")) {
                                    builder.append("[L]<b>" +
                                            getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                            String.valueOf(idCartela) +
                                            "\n[C]***************************\n" +
                                            "[C]" + b1 + i1 + n1 + g1 + o1 + " \n" +
                                            "[C]***************************\n" +
                                            "[C]" + b2 + i2 + n2 + g2 + o2 + " \n" +
                                            "[C]***************************\n" +
                                            "[C]" + b3 + i3 + n3 + g3 + o3 + " \n" +
                                            "[C]***************************\n" +
                                            "[L]\n");
                                } else {
                                    builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) +
                                            "\n[C]------------------------------- \n" +
                                            "[C]<font>" + b1 + i1 + n1 + g1 + o1 + " </font>\n" +
                                            "[C]-------------------------------\n" +
                                            "[C]<font>" + b2 + i2 + n2 + g2 + o2 + " </font>\n" +
                                            "[C]-------------------------------\n" +
                                            "[C]<font>" + b3 + i3 + n3 + g3 + o3 + " </font>\n" +
                                            "[C]-------------------------------\n" +
                                            "[L]\n"
                                    );
                                }
                            } else {
                                builder.append("[L]<b>" +
                                        getResources().getString(R.string.printer_cartelinhas) + ":</b>" +
                                        String.valueOf(idCartela) +
                                        "\n[L]\n"
                                );
                            }
                            break;
                        }
                        JSONObject objDuas = new JSONObject(jsonArray.getString(i+1));
                        int idCartelaDuas = objDuas.getInt("id_cartela");

                        String dupb1 = String.format("%02d", objDuas.getInt("b1"))+"|";
                        String dupi1 = String.format("%02d", objDuas.getInt("i1"))+"|";
                        String dupn1 = String.format("%02d", objDuas.getInt("n1"))+"|";
                        String dupg1 = String.format("%02d", objDuas.getInt("g1"))+"|";
                        String dupo1 = String.format("%02d", objDuas.getInt("o1"));

                        String dupb2 = String.format("%02d", objDuas.getInt("b2"))+"|";
                        String dupi2 = String.format("%02d", objDuas.getInt("i2"))+"|";
                        String dupn2 = String.format("%02d", objDuas.getInt("n2"))+"|";
                        String dupg2 = String.format("%02d", objDuas.getInt("g2"))+"|";
                        String dupo2 = String.format("%02d", objDuas.getInt("o2"));

                        String dupb3 = String.format("%02d", objDuas.getInt("b3"))+"|";
                        String dupi3 = String.format("%02d", objDuas.getInt("i3"))+"|";
                        String dupn3 = String.format("%02d", objDuas.getInt("n3"))+"|";
                        String dupg3 = String.format("%02d", objDuas.getInt("g3"))+"|";
                        String dupo3 = String.format("%02d", objDuas.getInt("o3"));

                        // Paired rows place the two cards' numbers side by side, separated by
                        // three spaces.
                        if (!isCartelinha && jsonArray.length() <= 50) {
                            if (Build.MODEL.equals("GPOS700")) {
                                builder.append("[L]<b>" +
                                        getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                        String.valueOf(idCartela) + "   <b>" +
                                        getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                        String.valueOf(idCartelaDuas) +
                                        "\n[C]***************************\n" +
                                        "[C]" + b1 + i1 + n1 + g1 + o1 + "   " +
                                        dupb1 + dupi1 + dupn1 + dupg1 + dupo1 + " \n" +
                                        "[C]***************************\n" +
                                        "[C]" + b2 + i2 + n2 + g2 + o2 + "   " +
                                        dupb2 + dupi2 + dupn2 + dupg2 + dupo2 + " \n" +
                                        "[C]***************************\n" +
                                        "[C]" + b3 + i3 + n3 + g3 + o3 + "   " +
                                        dupb3 + dupi3 + dupn3 + dupg3 + dupo3 + " \n" +
                                        "[C]***************************\n" +
                                        "[L]\n");
                            } else {
                                builder.append("[L]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) + "   <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartelaDuas) +
                                        "\n[C]------------------------------- \n" +
                                        "[C]<font>" + b1 + i1 + n1 + g1 + o1 + "   " + dupb1 + dupi1 + dupn1 + dupg1 + dupo1 + " </font>\n" +
                                        "[C]-------------------------------\n" +
                                        "[C]<font>" + b2 + i2 + n2 + g2 + o2 + "   " + dupb2 + dupi2 + dupn2 + dupg2 + dupo2 + " </font>\n" +
                                        "[C]-------------------------------\n" +
                                        "[C]<font>" + b3 + i3 + n3 + g3 + o3 + "   " + dupb3 + dupi3 + dupn3 + dupg3 + dupo3 + " </font>\n" +
                                        "[C]-------------------------------\n" +
                                        "[L]\n"
                                );
                            }
                        } else {
                            builder.append("[L]<b>" +
                                    getResources().getString(R.string.printer_cartelinhas) + ":</b>" +
                                    String.valueOf(idCartela) + "   <b>" +
                                    getResources().getString(R.string.printer_cartelinhas) + ":</b>" +
                                    String.valueOf(idCartelaDuas) +
                                    "\n[L]\n"
                            );
                        }
                    }
                    // In reduced mode a blank line separates the id list from the footer.
                    if (isCartelinha) {
                        builder.append("[L]\n");
                    }

                    // The GPOS700 footer has no QR image; other models append it after the sale
                    // date.
                    if (Build.MODEL.equals("GPOS700")) {
                        builder.append(textoLegal +
                                "[L]\n[C]----------------------------\n" +
                                "[C]" + hash + "\n" +
                                "[C]" + getResources().getString(R.string.label_data) + ": " + data_venda + "\n"
                        );
                    } else {
                        builder.append(textoLegal +
                                "[L]\n[C]----------------------------\n" +
                                "[C]" + hash + "\n" +
                                "[C]" + getResources().getString(R.string.label_data) + ": " + data_venda + "\n[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                imagemQrCode) + "</img>\n"
                        );
                    }

                    // The paired receipt is printed in one call. Every model except V2 then gets
                    // two *** lines and a cut.
                    printer.printFormattedText(builder.toString());
                    if (!Build.MODEL.equals("V2")) {
                        printer.printFormattedTextAndCut("[C] *** \n" + "[C] *** \n");
                    }

                    // Confirmation opens only after the print and cut calls return without an
                    // exception.
                    validateIsPrinter();


                } else if (tipo_emacoes == 3) {

                    // Layout for two to nine cards, each printed in full under one shared header.
                    JSONObject objCartela = new JSONObject(jsonArray.getString(0));
                    String hash = objCartela.getString("hash");
                    String dataHoraPartida = objCartela.getString("data_hora_partida");
                    String data_venda = objCartela.getString("data_venda");
                    String local = objCartela.getString("nome_pdv");
                    String codigo = objCartela.getString("codigo");

                    StringBuilder builder = new StringBuilder();
                    builder.append("[C]***************************\n" +
                            "[L]<b>" + "Local:" + "</b>" + local + "\n" +
                            "[L]<b>" + getResources().getString(R.string.label_data) + ":</b>" + dataHoraPartida + "\n" +
                            "[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(idSorteio) + "\n" +
                            "[L]<b>" + getResources().getString(R.string.printer_valor_cartelas) + ":</b>" + Utils.formatMoneyPTBR(valorCartela) + "\n" +
                            "[L]<b>" + getResources().getString(R.string.printer_qtde_cartelas) + ":</b>" + String.valueOf(jsonArray.length()) +
                            "\n[L]\n" +
                            "[C]" + getResources().getString(R.string.printer_doado) + ": " + total +
                            "\n[L]\n");


                    for(int i = 0; i < jsonArray.length();i++){
                        JSONObject obj = new JSONObject(jsonArray.getString(i));
                        JSONObject objOriginal = new JSONObject();
                        int idCartela = obj.getInt("id_cartela");
                        // Per-card values overwrite the header locals, so the footer shows the
                        // last card's hash and sale date.
                        hash = obj.getString("hash");
                        dataHoraPartida = obj.getString("data_hora_partida");
                        data_venda = obj.getString("data_venda");
                        local = obj.getString("nome_pdv");

                        String b1 = String.format("%02d", obj.getInt("b1")) + "|";
                        String i1 = String.format("%02d", obj.getInt("i1"))+"|";
                        String n1 = String.format("%02d", obj.getInt("n1"))+"|";
                        String g1 = String.format("%02d", obj.getInt("g1"))+"|";
                        String o1 = String.format("%02d", obj.getInt("o1"));

                        String b2 = String.format("%02d", obj.getInt("b2"))+"|";
                        String i2 = String.format("%02d", obj.getInt("i2"))+"|";
                        String n2 = String.format("%02d", obj.getInt("n2"))+"|";
                        String g2 = String.format("%02d", obj.getInt("g2"))+"|";
                        String o2 = String.format("%02d", obj.getInt("o2"));

                        String b3 = String.format("%02d", obj.getInt("b3"))+"|";
                        String i3 = String.format("%02d", obj.getInt("i3"))+"|";
                        String n3 = String.format("%02d", obj.getInt("n3"))+"|";
                        String g3 = String.format("%02d", obj.getInt("g3"))+"|";
                        String o3 = String.format("%02d", obj.getInt("o3"));

                        if (Build.MODEL.equals("GPOS700")) {
                            builder.append("[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) +
                                    "\n[C]***************************\n" +
                                    "[C]" + b1 + i1 + n1 + g1 + o1 +
                                    "\n[C]***************************\n" +
                                    "[C]" + b2 + i2 + n2 + g2 + o2 +
                                    "\n[C]***************************\n" +
                                    "[C]" + b3 + i3 + n3 + g3 + o3 +
                                    "\n[C]***************************\n" +
                                    "[L]\n");
                        } else {
                            builder.append("[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(idCartela) +
                                    "\n[C]----------------------------\n" +
                                    "[C]<font size='big'>" + b1 + i1 + n1 + g1 + o1 +
                                    "</font>\n[C]----------------------------\n" +
                                    "[C]<font size='big'>" + b2 + i2 + n2 + g2 + o2 +
                                    "</font>\n[C]----------------------------\n" +
                                    "[C]<font size='big'>" + b3 + i3 + n3 + g3 + o3 +
                                    "</font>\n[C]----------------------------\n" +
                                    "[L]\n");
                        }


                    }

                    // Both branches of this layout send the receipt without a cut command; the
                    // only difference is whether the QR image is attached.
                    if (Build.MODEL.equals("GPOS700")) {
                        builder.append(textoLegal.replace("\r\n", "").replace("      ", "") +
                                "[L]\n[C]----------------------------\n" +
                                "[C]" + hash+"\n" +
                                "[C]" + getResources().getString(R.string.label_data) + ": " + data_venda
                        );
                        printer.printFormattedText(builder.toString());
                    } else {
                        builder.append(textoLegal.replace("\r\n", "").replace("      ", "") +
                                "[L]\n[C]----------------------------\n" +
                                "[C]" + hash+"\n" +
                                "[C]" + getResources().getString(R.string.label_data) + ": " + data_venda + "\n[L]<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                imagemQrCode)+"</img>"
                        );
                        printer.printFormattedText(builder.toString());
                    }

                    // Confirmation opens after the print call returns; a printer exception skips
                    // it and goes to avisarErroImpressao.
                    validateIsPrinter();
                }
                // The quantity resets only on the success branch. The buttons are restored later
                // by the confirmation dialog or by avisarErroImpressao.
                quantidade = 0;
            }
            Log.d("API", "Token: [oculto]");

        } catch (JSONException e) {
            // Missing reply fields end here with a data toast; the cash and back buttons are
            // restored.
            e.printStackTrace();
            Toast toast = Toast.makeText(getActivity(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
            toast.show();

            btnConfirmarImpressaoCartela.setEnabled(true);
            btnConfirmarImpressaoCartela.setAlpha(1f);

            btnVoltarDoacao.setEnabled(true);
            btnVoltarDoacao.setAlpha(1f);

        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            avisarErroImpressao();
        } catch (EscPosParserException e) {
            e.printStackTrace();
            avisarErroImpressao();
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            avisarErroImpressao();
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            avisarErroImpressao();
        } catch (Exception e){
            e.printStackTrace();

            Toast toast = Toast.makeText(getActivity(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG);
            toast.show();

            btnVoltarDoacao.setEnabled(true);
            btnVoltarDoacao.setAlpha(1f);
        }
    }

    /**
     * Shared recovery after a failed print. It tells the operator to check Bluetooth and reprint,
     * restores the cash and back buttons, unlocks the drawer, and clears the isPrinting flag that
     * doPrinter set.
     */
    private void avisarErroImpressao() {
        Toast.makeText(getActivity(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();

        btnConfirmarImpressaoCartela.setEnabled(true);
        btnConfirmarImpressaoCartela.setAlpha(1f);

        btnVoltarDoacao.setEnabled(true);
        btnVoltarDoacao.setAlpha(1f);

        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
        sharedPreferences.edit().putBoolean("isPrinting", false).apply();
    }

    /**
     * Hides the soft keyboard for the activity. hideSoftInputFromWindow needs a window token, so a
     * throwaway View is created when nothing has focus, giving the call a view to ask.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the phone-number dialog for a PIX sale, with its own digit keypad. The number field
     * never opens the system keyboard. Each keypad button feeds key events into the field, and the
     * confirm button strips formatting from the number and sends the sale with payment type PIX.
     */
    public void carregarModal(){
        final View viewModal = getLayoutInflater().inflate(R.layout.modal_pix_telefone, null);
        this.numero = (EditText) viewModal.findViewById(R.id.num_celular);
        // With focus-triggered input turned off, tapping the field does not raise the system
        // keyboard, so the dialog's keypad is the only way to type.
        this.numero.setShowSoftInputOnFocus(false);

        // Returning false lets the EditText still handle the touch, so the cursor moves to the
        // tapped spot while any open keyboard is closed.
        this.numero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(getActivity());
                return false;
            }
        });

        Button numero0  = (Button) viewModal.findViewById(R.id.btn0);
        Button numero1  = (Button) viewModal.findViewById(R.id.btn1);
        Button numero2  = (Button) viewModal.findViewById(R.id.btn2);
        Button numero3  = (Button) viewModal.findViewById(R.id.btn3);
        Button numero4  = (Button) viewModal.findViewById(R.id.btn4);
        Button numero5  = (Button) viewModal.findViewById(R.id.btn5);
        Button numero6  = (Button) viewModal.findViewById(R.id.btn6);
        Button numero7  = (Button) viewModal.findViewById(R.id.btn7);
        Button numero8  = (Button) viewModal.findViewById(R.id.btn8);
        Button numero9  = (Button) viewModal.findViewById(R.id.btn9);
        Button apagar   = (Button) viewModal.findViewById(R.id.btnApagar);

        // Each digit button sends a key-down and a key-up for its key code, as a physical key
        // press would. The field inserts the digit at the cursor and keeps its own editing rules.
        numero0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });

        numero1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });
        numero9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });

        // DEL removes the character before the cursor; on an empty field it does nothing.
        apagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0);
                ConfirmarDoacaoFragment.this.numero.dispatchKeyEvent(keyUp);
            }
        });

        viewModal.findViewById(R.id.btnConfirmarNumPix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The total is recomputed from the current quantity, as for the cash button,
                // before the request is built.
                tot = valorCartela * Double.valueOf(quantidade);
                try {
                    Log.d("Confirmar Doações", "Confirmando doação  timestramp: "+ new Date().getTime());
                    // Parentheses, hyphens and spaces are removed, so "(12) 3456-7890" becomes
                    // "1234567890", while any other character is kept. The cleaned number becomes
                    // id_usuario, and the payment type is PIX.
                    doar("", Utils.formatMoneyPTBR(tot), new Date().getTime(), ConfirmarDoacaoFragment.this.numero.getText().toString().replace("(", "")
                            .replace(")", "")
                            .replace("-", "")
                            .replace(" ", ""), "PIX");

                    ((DrawerLocker) getActivity()).setDrawerEnabled(false);

                    // The dialog closes only after doar has queued the request and the drawer has
                    // been locked.
                    alertaTel.dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // As in validateIsPrinter, setCancelable(false) comes last, so neither the back key nor a
        // tap outside closes the phone dialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setView(viewModal);
        alertaTel = builder.create();
        alertaTel.setCanceledOnTouchOutside(true);
        alertaTel.setCancelable(false);
        alertaTel.show();
    }

    /**
     * When the fragment stops on a printing device, any open confirmation dialog is closed. The
     * cash button is left disabled and the back button enabled, so the cash sale cannot be
     * repeated from this view.
     */
    @Override
    public void onStop() {
        super.onStop();

        boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
        boolean isPrinter = sharedPreferences.getBoolean("isUSB", true);

        if(isPOS || isPrinter){
            // alerta is still null if validateIsPrinter never ran on this instance, so it is
            // dismissed only when present.
            if(this.alerta != null){
                this.alerta.dismiss();
            }

            btnConfirmarImpressaoCartela.setEnabled(false);
            btnConfirmarImpressaoCartela.setAlpha(0.4f);

            btnVoltarDoacao.setEnabled(true);
            btnVoltarDoacao.setAlpha(1f);
        }
    }
}
