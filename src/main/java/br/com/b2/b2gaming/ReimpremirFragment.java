/*
 * Reprints a past sale or donation receipt. When the view is created, the fragment reads its
 * arguments, shows the app version and opens a confirmation dialog. Confirming sends the stored
 * token through Retrofit. The answer is routed by the first card's game id: 1 is a credit voucher,
 * 2 is a raffle, anything else is bingo cards. Depending on the isPOS/isUSB preferences, the
 * receipt is either printed on the ESC/POS printer shared by MainActivity or sent as text to
 * WhatsApp. The body is re-serialised with Gson into org.json objects, and the helpers read keys
 * such as "status", "cartelas" and "url_consulta" from it, overwriting the shared url and
 * valorCartela fields as they go.
 */
package br.com.b2.b2gaming;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReimpremirFragment extends Fragment {

    /**
     * Base URL handed to Retrofit2Client.getInstance in getDadosRetrofit. It is static, so the
     * value written by the most recent onViewCreated of any instance of this fragment is the one
     * used; if an instance gets no arguments it keeps the previous value.
     */
    private static String ENDPOINT = "";
    /**
     * isCartelinha comes from the "cartelaReduzida" preference. When it is true, the large
     * multi-card layouts print only card ids instead of the number grids.
     */
    private boolean isEspanhol, isCartelinha;
    /**
     * Filled from the fragment arguments in onViewCreated. impressoraNumChar equal to "15" selects
     * the narrow "Antiga" layouts. url starts as the URL argument but is overwritten with
     * "url_consulta" by most helpers. dataHoraVenda is written only by doRePrinter, for its
     * footers.
     */
    private String token, linha_num, linha, impressora, url, impressoraNumChar, textoLegal, dataHoraVenda;
    /**
     * Amount printed on credit and raffle receipts, set from the body's "doados" / getDoados.
     * doRePrinter and doRePrinterAntiga declare a local of the same name that shadows this field.
     */
    private double valorCartela;
    /**
     * Kept as a field so the click handler can disable itself after the first tap.
     */
    Button btnConfirmar;
    /**
     * Confirmation dialog; it is created and shown at the end of onViewCreated, before any of its
     * buttons can be tapped.
     */
    private AlertDialog alerta;
    TextView partida, cartela;
    /**
     * Assigned in onViewCreated and read later inside the Retrofit callback for the isPOS and
     * isUSB output choice.
     */
    SharedPreferences sharedPreferences;
    /**
     * Lenient Gson used only to turn the typed Doacoes body back into JSON text for the
     * org.json-based helpers.
     */
    final Gson gson = new GsonBuilder().setLenient().create();

    /**
     * Value of the "versao" manifest meta-data, shown on screen and printed in the "Versao" footer
     * lines of doRePrinter.
     */
    Object valueVersao;

    /**
     * Same printer instance held by MainActivity, so no new connection is opened here; it is
     * assigned only when arguments are present.
     */
    private EscPosPrinter printer;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; all
     * setup happens in onViewCreated.
     */
    public ReimpremirFragment() {

    }

    /**
     * Runs after onCreateView has inflated the reimprimir layout, so getView() is non-null
     * throughout. The steps are: read the arguments, set the version label, then build and show
     * the confirmation dialog. The network call waits for the user's confirmation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preference file named by R.string.pref_key; it holds the cartelaReduzida, isPOS and
        // isUSB flags read later.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        Bundle bundle = getArguments();
        // Without arguments, token, linha and printer stay null, and ENDPOINT keeps whatever an
        // earlier instance set.
        if(bundle != null) {
             token = getArguments().getString("TOKEN");
             linha = getArguments().getString("LINHA");
             impressora = getArguments().getString("IMPRESSORA");
             impressoraNumChar = getArguments().getString("IMPRESSORANUMCHAR");
             // Strips every CRLF pair and then every run of exactly six spaces from the legal
             // text. For example, "A\r\nB      C" becomes "ABC". The text can then be spliced
             // directly into the printer markup and the share text.
             textoLegal = getArguments().getString("TEXTOLEGAL").replace("\r\n", "").replace("      ", "");
             ENDPOINT = linha;
             linha_num = getArguments().getString("LINHA_NUM");
             url = getArguments().getString("URL");

             // Borrows the connection MainActivity already holds; every print method below writes
             // to this object.
             printer =  MainActivity.printerMain;
        }

        // getDisplayLanguage() names the language in the default locale's own language, so this is
        // true only when the device locale is Spanish.
        isEspanhol = Locale.getDefault().getDisplayLanguage().equals("español");
        // Defaults to true, so with no stored preference the multi-card receipts list card ids
        // instead of full grids.
        isCartelinha = sharedPreferences.getBoolean("cartelaReduzida", true);

        TextView version = getView().findViewById(R.id.versao);
        ApplicationInfo app = null;
        try {
            // GET_META_DATA is needed so that app.metaData is filled in with the manifest
            // meta-data entries.
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Bundle bundleMeta = app.metaData;
        // The manifest meta-data key "versao" supplies the version; toString() renders it whether
        // it was stored as a number or a string.
        valueVersao = bundleMeta.get("versao");
        version.setText(getResources().getString(R.string.desc_versao) + " " + valueVersao.toString());

        // Inflated with a null parent because the AlertDialog builder takes ownership of the view
        // through setView.
        View promptsView = getLayoutInflater().inflate(R.layout.confirmar_reimpressao, null);

        promptsView.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only closes the dialog; the fragment stays on screen and nothing is
                // requested.
                alerta.dismiss();
            }
        });

        btnConfirmar = promptsView.findViewById(R.id.btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling and fading the button to 40% opacity blocks a second tap from queuing
                // another reprint request before the dialog closes.
                btnConfirmar.setEnabled(false);
                btnConfirmar.setAlpha(.4f);
                ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                try {
                    // Only enqueues the request and returns at once; the receipt is handled later
                    // in the callback, after the dialog has already been dismissed.
                    getDadosRetrofit();

                } catch (IOException e) {
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    e.printStackTrace();
                }
                // Dismissed right after enqueuing; if enqueuing threw IOException, the dialog
                // still closes, leaving the disabled button behind.
                alerta.dismiss();
            }
        });

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alerta = alertDialogBuilder.create();
        alerta.setCanceledOnTouchOutside(true);
        // setCancelable(false) stops the back key from dismissing the dialog, so it is meant to
        // close through its Voltar and Confirmar buttons.
        alerta.setCancelable(false);
        alerta.show();
    }

    /**
     * Creates the DoacoesInterface from the Retrofit instance for ENDPOINT and posts the token to
     * reimprimir. The result is processed asynchronously; on Android, Retrofit delivers the
     * callbacks on the main thread, which is why the UI can be touched directly inside them.
     */
    private void getDadosRetrofit() throws IOException {

        DoacoesInterface doacoesInterface = Retrofit2Client.getInstance(ENDPOINT).retrofit.create(DoacoesInterface.class);
        Call<Doacoes> call = doacoesInterface.reimprimir(new Token(token));

        call.enqueue(new Callback<Doacoes>() {
            @Override
            public void onResponse(Call<Doacoes> call, Response<Doacoes> response) {
                // The user may have left before the answer arrived; every branch below needs
                // getView() or getActivity(), so a detached fragment stops here.
                if (getView() == null) return;
                Log.d("onResponse", "onResponse: " + response);
                call.cancel();
                try {
                    // Both flags default to true, so the print path is taken unless both
                    // preferences were stored as false; only then is the receipt shared as text.
                    boolean isPOS = sharedPreferences.getBoolean("isPOS", true);
                    boolean isUSB = sharedPreferences.getBoolean("isUSB", true);

                    // The first card's game id chooses the receipt type: 1 prints a credit
                    // voucher, 2 prints the raffle numbers inline here, and any other value prints
                    // bingo cards. Any exception from a null body, an empty card list or the
                    // printer is caught by the catch-all at the end.
                    if(isPOS || isUSB) {
                        //Imprime a doação
                        if (response.body().getCartelas().get(0).getIdPartida() == 1) {
                            // A 15-character printer width selects the narrow credit layout; any
                            // other width uses doRePrinterCredito.
                            if (impressoraNumChar.equals("15")) {
                                doRePrinterAntigaCredito(new JSONObject(gson.toJson(response.body())));
                            } else {
                                doRePrinterCredito(new JSONObject(gson.toJson(response.body())));
                            }
                            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                        } else if (response.body().getCartelas().get(0).getIdPartida() == 2) {
                            // Splits the comma-separated raffle numbers without trimming, so
                            // "7,15,22" gives three entries and "7, 15" keeps the space before 15.
                            List<String> numbers = Arrays.asList(response.body().getRifa().getNumeros().split(","));

                            String numeros;
                            // Narrow printer: each line of numbers starts with four spaces of
                            // indent.
                            if (impressoraNumChar.equals("15")) {
                                // idx is incremented once per iteration, so it always equals i; a
                                // new line starts at every index divisible by three.
                                int idx = 0;
                                numeros = "[C]<font>    ";
                                // Donated amount from the typed body, printed as the "doado" line
                                // of the raffle ticket.
                                valorCartela = response.body().getDoados();
                                for (int i = 0; i < numbers.size(); i++) {

                                    // Trace with "01,02,03,04,05": 01 opens the first line, 02 and
                                    // 03 are joined with " - ", 04 closes the font tag and opens a
                                    // new centred line, and 05 is appended. The result is two
                                    // lines: "01 - 02 - 03" and "04 - 05".
                                    if (i == 0) {
                                        numeros += numbers.get(i).toString();
                                    } else if (idx % 3 == 0) {
                                        numeros += "</font>\n[C]<font>    " + numbers.get(i).toString();
                                    } else {
                                        numeros += " - " + numbers.get(i).toString();
                                    }
                                    idx++;
                                }
                                // Closes the font tag of the last line of numbers.
                                numeros += "</font>\n";

                                // Raffle layout for the narrow printer. The QR code uses the url
                                // field, which on this path is still the URL argument, because no
                                // helper has overwritten it with "url_consulta" before this point.
                                printer.printFormattedText(
                                        "[C]   ***************************\n" +
                                                "[C]<font size='big'>bilhetedigital.example </font>\n" +
                                                "[C]   ***************************\n" +
                                                "[L]" + getResources().getString(R.string.label_sorteio) + ":  " + response.body().getRifa().getDescricao() +
                                                "\n[L]Telefone: " + response.body().getTelefone() +
                                                "\n[L]Data do sorteio: " + response.body().getRifa().getExtracaoData() +
                                                "\n[L]Quantidade: " + numbers.size() +
                                                "\n[L]\n[C]" +
                                                "<font size='tall'>          " +
                                                getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorCartela) +
                                                "</font>\n[L]\n[C]" +
                                                "          Meus numeros\n" +
                                                "[C]  ----------------------------\n" +
                                                numeros +
                                                "[C]  ----------------------------\n[L]\n[L]" +
                                                textoLegal + "[C]  ----------------------------\n[C]     " +
                                                response.body().getCartelas().get(0).getDataVenda() +
                                                "\n[C]       " + response.body().getCartelas().get(0).getNomePdv() + " #" + linha_num +
                                                "\n[C]      " + response.body().getRifa().getHash_rifa() +
                                                "\n[C]<font size='tall'>       REIMPRESSAO </font> \n" + "[L]<qrcode size='20'>" + url + "</qrcode>");

                            } else {
                                // Wide printer: same three-per-line grouping, without the leading
                                // indent.
                                int idx = 0;
                                numeros = "[C]<font>";
                                valorCartela = response.body().getDoados();
                                for (int i = 0; i < numbers.size(); i++) {

                                    if (i == 0) {
                                        numeros += numbers.get(i).toString();
                                    } else if (idx % 3 == 0) {
                                        numeros += "</font>\n[C]<font>" + numbers.get(i).toString();
                                    } else {
                                        numeros += " - " + numbers.get(i).toString();
                                    }
                                    idx++;
                                }
                                numeros += "</font>\n";
                                // On this device model the ticket uses bold labels, a star
                                // separator and no QR code; every other model gets dashed
                                // separators, a tall amount and the QR of url.
                                if (Build.MODEL.equals("GPOS700")) {
                                    printer.printFormattedText(
                                            "[C]***************************\n" +
                                                    "[C]<font size='big'>bilhetedigital.example</font>\n" +
                                                    "[C]***************************\n" +
                                                    "[L]<b>" + getResources().getString(R.string.label_sorteio) + ": </b>" + response.body().getRifa().getDescricao() +
                                                    "\n[L]Telefone: " + response.body().getTelefone() +
                                                    "\n[L]<b>Data do sorteio: </b>" + response.body().getRifa().getExtracaoData() +
                                                    "\n[L]Quantidade: " + numbers.size() +
                                                    "\n[L]\n[L]\n[C]" +
                                                    getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorCartela) +
                                                    "\n[L]\n[L]\n[C]" +
                                                    "Meus numeros\n" +
                                                    "[C]***************************\n" +
                                                    numeros +
                                                    "[L]\n[C]***************************\n[L]\n[L]" +
                                                    textoLegal + "[L]\n[C]***************************\n[C]" +
                                                    response.body().getCartelas().get(0).getDataVenda() +
                                                    "\n[C]" + response.body().getCartelas().get(0).getNomePdv() + " #" + linha_num +
                                                    "\n[C]" + response.body().getRifa().getHash_rifa() +
                                                    "\n[C]<font size='tall'>REIMPRESSAO</font> \n[C] *** \n");

                                } else {
                                    printer.printFormattedText(
                                            "[C]***************************\n" +
                                                    "[C]<font size='big'>bilhetedigital.example</font>\n" +
                                                    "[C]***************************\n" +
                                                    "[L]<b>" + getResources().getString(R.string.label_sorteio) + ": </b>" + response.body().getRifa().getDescricao() +
                                                    "\n[L]Telefone: " + response.body().getTelefone() +
                                                    "\n[L]<b>Data do sorteio: </b>" + response.body().getRifa().getExtracaoData() +
                                                    "\n[L]Quantidade: " + numbers.size() +
                                                    "\n[L]\n[L]\n[C]" +
                                                    "<font size='tall'>" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorCartela) + "</font>" +
                                                    "\n[L]\n[L]\n[C]" +
                                                    "Meus numeros\n" +
                                                    "[C]----------------------------\n" +
                                                    numeros +
                                                    "[L]\n[C]----------------------------\n[L]\n[L]" +
                                                    textoLegal + "[L]\n[C]----------------------------\n[C]" +
                                                    response.body().getCartelas().get(0).getDataVenda() +
                                                    "\n[C]" + response.body().getCartelas().get(0).getNomePdv() + " #" + linha_num +
                                                    "\n[C]" + response.body().getRifa().getHash_rifa() +
                                                    "\n[C]<font size='tall'>REIMPRESSAO</font> \n[C] *** \n" + "[L]<qrcode size='20'>" + url + "</qrcode>");
                                }
                            }

                            ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                        } else {
                            ((DrawerLocker)getActivity()).setDrawerEnabled(false);
                            // The narrow layout re-enables the drawer as its first step;
                            // doRePrinter re-enables it when each card-count branch finishes or
                            // when it catches an error.
                            if (impressoraNumChar.equals("15")) {
                                doRePrinterAntiga(new JSONObject(gson.toJson(response.body())));
                            } else {
                                doRePrinter(new JSONObject(gson.toJson(response.body())));
                            }
                        }
                    } else {
                        // Share path: builds plain text for the same three receipt types and hands
                        // it to WhatsApp.
                        PackageManager pm = getActivity().getPackageManager();
                        try {
                            // ACTION_SEND carries the receipt in EXTRA_TEXT as text/plain.
                            Intent waIntent = new Intent(Intent.ACTION_SEND);

                            String text = "";
                            // Text is chosen by the same game-id rule as the print path: 1 is
                            // credit, 2 is raffle, anything else is bingo cards.
                            if (response.body().getCartelas().get(0).getIdPartida() == 1) {
                                JSONObject jsonObject = new JSONObject(gson.toJson(response.body()));
                                text = montarTextoWhatsAppCredito(jsonObject);
                            } else if (response.body().getCartelas().get(0).getIdPartida() == 2) {
                                JSONObject jsonObject = new JSONObject(gson.toJson(response.body()));
                                text = montarTextoWhatsAppRifa(jsonObject);
                            } else {
                                JSONObject jsonObject = new JSONObject(gson.toJson(response.body()));
                                text = montarTextoWhatsApp(jsonObject);
                            }

                            // Only a presence check: getPackageInfo throws NameNotFoundException
                            // when WhatsApp is not installed, which jumps to the "not installed"
                            // toast before any activity is started.
                            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                            waIntent.setPackage("com.whatsapp");
                            // setPackage limits the chooser to WhatsApp targets.
                            waIntent.putExtra(Intent.EXTRA_TEXT,text);
                            waIntent.setType("text/plain");
                            // The chooser is titled "Compartilhar com"; it starts a separate
                            // activity and does not wait for the share to finish.
                            startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
                            // Removes this fragment from the back stack once the share has been
                            // launched, returning to the previous screen.
                            getFragmentManager().popBackStackImmediate();

                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                        }
                    }
                    // Only a masked placeholder is logged, never the token itself.
                    Log.d("API", "Token: ***");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached by any exception on the print path or by a failure while building
                    // the text, for example an empty "cartelas" list or a printer error in the
                    // raffle branch.
                    Toast.makeText(getView().getContext(), "Ocorreu um erro ao realizar a doação, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
                }
            }

            // Network or conversion failure: no receipt is produced and the user is told to check
            // the connection.
            @Override
            public void onFailure(Call<Doacoes> call, Throwable t) {
                if (getView() == null) return;
                Toast.makeText(getView().getContext(), "Ocorreu um erro ao listas as partidas, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Narrow-printer credit voucher. With status true, it reads the first card and the top-level
     * pin, validacao, doados and url_consulta, draws url_consulta as a 250×250 QR bitmap, and
     * prints amount, QR, PIN, code, point of sale and sale date. With status false, it shows the
     * server's "msg".
     */
    private void doRePrinterAntigaCredito(JSONObject clienteObject) {

        try {
            if (clienteObject.getBoolean("status")) {

                JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
                String codigo;
                String sorteio;
                JSONObject cartela;
                // getDouble throws JSONException when "doado" is absent, so the key must be
                // present even though the value is not printed; its absence sends the whole method
                // to the generic JSON error toast.
                double doado = clienteObject.getDouble("doado");
                // Overwrites the shared url field with the lookup address that the QR code
                // encodes.
                url =  clienteObject.getString("url_consulta");
                // The bound is the literal 1, so exactly one voucher is printed, from index 0,
                // however many cards the response carries.
                for (int i = 0; i < 1; i++) {
                    // getString(i) returns the element's JSON text, which is parsed again into a
                    // fresh JSONObject.
                    cartela = new JSONObject(jsonArray.getString(i));

                    codigo = cartela.getString("hash");
                    sorteio = cartela.getString("data_hora_partida");
                    String dataVenda = cartela.getString("data_venda");
                    String nomePdv = cartela.getString("nome_pdv");
                    // Amount, PIN and validation code are top-level fields, not per-card fields.
                    valorCartela = clienteObject.getDouble("doados");
                    String pin = clienteObject.getString("pin");
                    String validacao = clienteObject.getString("validacao");

                    Bitmap bitmap = null;
                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    try {
                        // 250×250 is the requested pixel size of the QR matrix. On WriterException
                        // the catch leaves bitmap null.
                        BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE,250,250);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    } catch (WriterException e) {
                        //catch errors;
                    }

                    try {
                        // The bitmap is sent as a hex-encoded <img> tag that the ESC/POS text
                        // parser decodes back into raster data.
                        printer.printFormattedText(
                                "[C]<font size='big'> bilhetedigital.example</font>\n" +
                                        "[L]\n" +
                                        "[L]<font size='big'>     "+ Utils.formatMoneyPTBR(valorCartela) +"</font>\n" +
                                        "[L]" +
                                        "      <img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) +"</img>\n" +
                                        "[L]" +
                                        "<font size='tall'>       PIN: " + pin + "</font>\n" +
                                        "[L]" +
                                        "<font size='tall'>       Codigo: " + validacao + "</font>\n" +
                                        "[L]          "+ nomePdv +"  #"+ linha_num +"\n" +
                                        "[L]    Data: "+ dataVenda +"\n" +
                                        "[C]<font size='tall'>           REIMPRESSAO</font>");

                    } catch (EscPosConnectionException e) {
                        // Each of the four printer exception types shows the same bluetooth hint,
                        // and no receipt is printed.
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                    } catch (EscPosParserException e) {
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                    } catch (EscPosEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                    } catch (EscPosBarcodeException e) {
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                // When status is false, the server's own message is shown and nothing is printed.
                Toast.makeText(getView().getContext(), clienteObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
            Log.d("API", "Token: ***");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing key or malformed card ends here, and nothing is printed.
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    private void doRePrinterAntigaRifa(JSONObject clienteObject) {

        try {
            if (clienteObject.getBoolean("status")) {

                JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
                String codigo;
                String sorteio;
                JSONObject cartela;
                double doado = clienteObject.getDouble("doado");
                url =  clienteObject.getString("url_consulta");
                for (int i = 0; i < 1; i++) {
                    cartela = new JSONObject(jsonArray.getString(i));

                    codigo = cartela.getString("hash");
                    sorteio = cartela.getString("data_hora_partida");
                    String dataVenda = cartela.getString("data_venda");
                    String nomePdv = cartela.getString("nome_pdv");
                    valorCartela = clienteObject.getDouble("doados");
                    String pin = clienteObject.getString("pin");
                    String validacao = clienteObject.getString("validacao");
                }

            } else {
                Toast.makeText(getView().getContext(), clienteObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
            Log.d("API", "Token: ***");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Narrow-printer bingo receipt. With status true and a game id other than "1", it picks one of
     * three layouts by card count: more than 9 cards are printed two per row, exactly 1 card is
     * printed alone in big font, and 2 to 9 cards are printed one full grid each. Every layout
     * ends with the legal text, hash, sale date and a QR image of url_consulta, and is sent in a
     * single printFormattedText call.
     */
    private void doRePrinterAntiga(JSONObject clienteObject) {
        ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        try {
            // When status is false, the method shows "msg" and returns before the success toast.
            if (clienteObject.getBoolean("status")) {

                JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
                String codigo;
                // Local shadow of the valorCartela field; it holds the first card's
                // "valor_cartela" for the header.
                double valorCartela = 0;
                int cartelaId;
                String idPartida;
                JSONArray cartelas;
                JSONObject cartela;
                // The header's "doado" line comes from the top-level "doados" total, formatted
                // once up front.
                String doado = Utils.formatMoneyPTBR(clienteObject.getDouble("doados"));
                url =  clienteObject.getString("url_consulta");
                // Built once here and reused as the QR image in all three layouts. It stays null
                // if encoding fails.
                Bitmap bitmap = null;
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE,250,250);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    bitmap = barcodeEncoder.createBitmap(bitMatrix);
                } catch (WriterException e) {
                    //catch errors;
                }
                JSONObject jsonObject = new JSONObject(jsonArray.getString(0));
                // org.json's getString converts a numeric id to text, so an id of 1 compares equal
                // to "1".
                idPartida = jsonObject.getString("id_partida");

                if (!idPartida.equals("1")) {
                    // For more than nine cards, the header comes from the first card and the cards
                    // follow in pairs to save paper.
                    if (jsonArray.length() > 9) {
                        cartelas = new JSONArray();
                        cartela = new JSONObject(jsonArray.getString(0));

                        StringBuilder carCartelaTotal = new StringBuilder();
                        codigo = cartela.getString("hash");
                        String sorteio = cartela.getString("data_hora_partida");
                        String dataVenda = cartela.getString("data_venda");
                        String nomePdv = cartela.getString("nome_pdv");
                        // The value of the first card is printed as the per-card price; all cards
                        // in the sale are assumed to share it.
                        valorCartela = cartela.getDouble("valor_cartela");
                        String sorteioCart = String.valueOf(idPartida);
                        String valorCartelaString = Utils.formatMoneyPTBR(valorCartela);
                        carCartelaTotal.append(  "[C]   ***************************\n" +
                                "[L]Local:"+ nomePdv +
                                "[L]"+ getResources().getString(R.string.label_data) +":"+ sorteio +
                                "\n[L]"+ getResources().getString(R.string.label_sorteio) +":"+ sorteioCart +
                                "[L]"+ getResources().getString(R.string.printer_valor_cartelas) +":"+ valorCartelaString +
                                "[L]"+ getResources().getString(R.string.printer_qtde_cartelas) +":"+ jsonArray.length() +
                                "[L]\n[L]          "+ getResources().getString(R.string.printer_doado) +": "+ doado +
                                "[C]" +
                                "\n");

                        // Steps by two and pairs card i with card i+1. With 11 cards, i runs 0, 2,
                        // …, 10; at i=10, i+1 equals 11, so card 10 is printed alone and the loop
                        // breaks.
                        for (int i = 0; i < jsonArray.length(); i+=2) {
                            //pegando os dados da cartela 1
                            cartela = new JSONObject(jsonArray.getString(i));
                            JSONObject cartelaInfo = new JSONObject();
                            cartelaId = cartela.getInt("id_cartela");

                            // Each row joins the five columns of one line, zero-padded to two
                            // digits, with "|". For example, b1=5, i1=18, n1=33, g1=47, o1=62
                            // gives "05|18|33|47|62". Three such rows make up a card.
                            String headerB1 = String.format("%02d",cartela.getInt("b1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("i1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("n1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("g1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("o1"));

                            String headerB2 = String.format("%02d",cartela.getInt("b2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("i2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("n2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("g2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("o2"));

                            String headerB3 = String.format("%02d",cartela.getInt("b3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("i3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("n3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("g3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("o3"));


                            // The last card of an odd count has no partner, so it is printed alone
                            // before the break.
                            if (i + 1 == jsonArray.length()) {
                                // Compact listing, with card ids only and no grids, when the
                                // preference asks for it or the sale has more than 50 cards.
                                if (isCartelinha || jsonArray.length() > 50) {
                                    carCartelaTotal.append("[L]" +
                                            getResources().getString(R.string.printer_cartelinhas) + ":" +
                                            String.valueOf(cartelaId) +
                                            "\n[L]" +
                                            "\n");
                                } else {
                                    carCartelaTotal.append("[L]" + getResources().getString(R.string.printer_cartelas) + ":" +
                                            String.valueOf(cartelaId) +
                                            "\n[C]" +
                                            "------------------------------- \n" +
                                            "[C] " + headerB1 + " \n" +
                                            "[C] -------------------------------\n" +
                                            "[C] " + headerB2 + " \n" +
                                            "[C] -------------------------------\n" +
                                            "[C] " + headerB3 + " \n" +
                                            "[C] -------------------------------" +
                                            "\n[L]"  +
                                            "\n" );
                                }
                                break;
                            }
                            // Second card of the pair; its three rows are built the same way and
                            // printed to the right of the first card's rows.
                            JSONObject cartela2 = new JSONObject(jsonArray.getString(i+1));

                            int cartelaId2 = cartela2.getInt("id_cartela");

                            String headerNB1 = String.format("%02d",cartela2.getInt("b1"));
                            headerNB1 += "|";
                            headerNB1 += String.format("%02d",cartela2.getInt("i1"));
                            headerNB1 += "|";
                            headerNB1 += String.format("%02d",cartela2.getInt("n1"));
                            headerNB1 += "|";
                            headerNB1 += String.format("%02d",cartela2.getInt("g1"));
                            headerNB1 += "|";
                            headerNB1 += String.format("%02d",cartela2.getInt("o1"));

                            String headerNB2 = String.format("%02d",cartela2.getInt("b2"));
                            headerNB2 += "|";
                            headerNB2 += String.format("%02d",cartela2.getInt("i2"));
                            headerNB2 += "|";
                            headerNB2 += String.format("%02d",cartela2.getInt("n2"));
                            headerNB2 += "|";
                            headerNB2 += String.format("%02d",cartela2.getInt("g2"));
                            headerNB2 += "|";
                            headerNB2 += String.format("%02d",cartela2.getInt("o2"));

                            String headerNB3 = String.format("%02d",cartela2.getInt("b3"));
                            headerNB3 += "|";
                            headerNB3 += String.format("%02d",cartela2.getInt("i3"));
                            headerNB3 += "|";
                            headerNB3 += String.format("%02d",cartela2.getInt("n3"));
                            headerNB3 += "|";
                            headerNB3 += String.format("%02d",cartela2.getInt("g3"));
                            headerNB3 += "|";
                            headerNB3 += String.format("%02d",cartela2.getInt("o3"));

                            // The same rule applies to a full pair: ids only when compact or above
                            // 50 cards, otherwise both grids side by side separated by three
                            // spaces.
                            if (isCartelinha || jsonArray.length() > 50) {
                                carCartelaTotal.append("[L]" +
                                        getResources().getString(R.string.printer_cartelinhas) + ":" +
                                        String.valueOf(cartelaId) +
                                        "   " + getResources().getString(R.string.printer_cartelinhas) + ":" +
                                        String.valueOf(cartelaId2) +
                                        "\n[L]" +
                                        "\n");
                            } else {
                                carCartelaTotal.append("[L]" + getResources().getString(R.string.printer_cartelas) + ":" +
                                        String.valueOf(cartelaId) +
                                        "   " + getResources().getString(R.string.printer_cartelas) + ":" +
                                        String.valueOf(cartelaId2) +
                                        "\n[C]" +
                                        "------------------------------- \n" +
                                        "[C] " + headerB1 + "   " + headerNB1 + " \n" +
                                        "[C] -------------------------------\n" +
                                        "[C] " + headerB2 + "   " + headerNB2 + " \n" +
                                        "[C] -------------------------------\n" +
                                        "[C] " + headerB3 + "   " + headerNB3 + " \n" +
                                        "[C] -------------------------------" +
                                        "\n[L]"  +
                                        "\n" );
                            }
                        }
                        // An extra blank line before the footer only in compact mode.
                        if (isCartelinha) {
                            carCartelaTotal.append("[L]\n");
                        }
                        // The footer shows codigo and dataVenda, which were read from the first
                        // card before the loop; the loop never reassigns them.
                        carCartelaTotal.append(textoLegal + "[L]" +
                                "\n[C]   ----------------------------" +
                                "\n[C]        " + codigo +
                                "\n[C]     "+ getResources().getString(R.string.label_data) +": "+ dataVenda +
                                "\n[C]<font size='tall'>           REIMPRESSAO</font>" +
                                "\n[L]<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) +"</img>" +
                                "\n[L]" +
                                "\n");
                        // The whole receipt is built in one StringBuilder and sent in a single
                        // printer call.
                        printer.printFormattedText(carCartelaTotal.toString());
                    } else if (jsonArray.length() == 1) {
                        // A single card is printed with each grid row in big font and the card id
                        // next to the game id.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            cartela = new JSONObject(jsonArray.getString(i));
                            cartelaId = cartela.getInt("id_cartela");
                            codigo = cartela.getString("hash");
                            String sorteio = cartela.getString("data_hora_partida");
                            String dataVenda = cartela.getString("data_venda");
                            String nomePdv = cartela.getString("nome_pdv");
                            valorCartela = cartela.getDouble("valor_cartela");

                            String headerB1 = String.format("%02d",cartela.getInt("b1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("i1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("n1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("g1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("o1"));

                            String headerB2 = String.format("%02d",cartela.getInt("b2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("i2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("n2")); ;
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("g2")); ;
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("o2"));

                            String headerB3 = String.format("%02d",cartela.getInt("b3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("i3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("n3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("g3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("o3"));

                            String sorteioCart = String.valueOf(idPartida);
                            //Imprimir somente 1 cartelinha
                            printer.printFormattedText(
                                    "[C]   ***************************\n" +
                                            "[L]Local:"+ nomePdv +
                                            "[L]"+ getResources().getString(R.string.label_data) +":" + sorteio +
                                            "\n[L]"+ getResources().getString(R.string.label_sorteio) +":"+ sorteioCart +"  | " + getResources().getString(R.string.printer_cartelas) + ":" + String.valueOf(cartelaId) +
                                            "\n[L]\n[C]" +
                                            "          "+ getResources().getString(R.string.printer_doado) +": "+ Utils.formatMoneyPTBR(valorCartela) +
                                            "\n[L]" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]<font size='big'> "+headerB1+"</font>" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]<font size='big'> "+headerB2+"</font>" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]<font size='big'> "+headerB3+"</font>" +
                                            "\n[C] ----------------------------" +
                                            "\n[L]\n[L]"+
                                            textoLegal + "[L]" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]         " + codigo +
                                            "\n[C]    "+ getResources().getString(R.string.label_data) +": " + dataVenda +
                                            "\n[C]<font size='tall'>           REIMPRESSAO</font>" +
                                            "\n[L]    <img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) +"</img>" +
                                            "\n[L]" +
                                            "\n");
                        }
                    } else {
                        //Imprime todas as cartelinhas
                        cartelas = new JSONArray();
                        // Between 2 and 9 cards: every card gets its own full grid in big font,
                        // with no pairing and no compact mode.
                        cartela = new JSONObject(jsonArray.getString(0));

                        StringBuilder carCartelaTotal = new StringBuilder();
                        codigo = cartela.getString("hash");
                        String sorteio = cartela.getString("data_hora_partida");
                        String dataVenda = cartela.getString("data_venda");
                        String nomePdv = cartela.getString("nome_pdv");
                        // Read only so that a missing "codigo" key raises JSONException; the value
                        // is not printed.
                        String codigoCartela = cartela.getString("codigo");
                        valorCartela = cartela.getDouble("valor_cartela");
                        String sorteioCart = String.valueOf(idPartida);

                        String valorCartelaString = Utils.formatMoneyPTBR(valorCartela);

                        carCartelaTotal.append("[C]   " +
                                "***************************\n" +
                                "Local:"+ nomePdv +
                                "\n"+ getResources().getString(R.string.label_data) +":"+ sorteio +
                                "\n"+ getResources().getString(R.string.label_sorteio) +":"+ sorteioCart +
                                "\n"+ getResources().getString(R.string.printer_valor_cartelas) +":"+ valorCartelaString +
                                "\n"+ getResources().getString(R.string.printer_qtde_cartelas) +":"+ jsonArray.length() +
                                "\n" +
                                "[C]\n" +
                                "[C]          "+ getResources().getString(R.string.printer_doado) +": "+ doado +
                                "[C]" +
                                "\n");

                        // Each iteration overwrites codigo, sorteio, dataVenda and nomePdv, so the
                        // footer shows the hash and sale date of the last card.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //pegando os dados de cada cartela
                            cartela = new JSONObject(jsonArray.getString(i));
                            JSONObject cartelaInfo = new JSONObject();
                            cartelaId = cartela.getInt("id_cartela");
                            codigo = cartela.getString("hash");
                            sorteio = cartela.getString("data_hora_partida");
                            dataVenda = cartela.getString("data_venda");
                            nomePdv = cartela.getString("nome_pdv");

                            String headerB1 = String.format("%02d",cartela.getInt("b1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("i1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("n1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("g1"));
                            headerB1 += "|";
                            headerB1 += String.format("%02d",cartela.getInt("o1"));

                            String headerB2 = String.format("%02d",cartela.getInt("b2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("i2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("n2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("g2"));
                            headerB2 += "|";
                            headerB2 += String.format("%02d",cartela.getInt("o2"));

                            String headerB3 = String.format("%02d",cartela.getInt("b3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("i3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("n3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("g3"));
                            headerB3 += "|";
                            headerB3 += String.format("%02d",cartela.getInt("o3"));


                            carCartelaTotal.append(
                                    "[C]         " + getResources().getString(R.string.printer_cartelas) + ":" + String.valueOf(cartelaId) +
                                            "\n[C] ----------------------------" +
                                            "\n[C]<font size='big'> " + headerB1 + "</font>" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]<font size='big'> " + headerB2 + "</font>" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]<font size='big'> " + headerB3 + "</font>" +
                                            "\n[C] ----------------------------" +
                                            "\n[C]\n");
                        }

                        // Repeats the CRLF and six-space cleanup already applied in onViewCreated
                        // before the legal text is appended.
                        carCartelaTotal.append(textoLegal.replace("\r\n", "").replace("      ", "") + "[L]" +
                                "\n[C] ----------------------------" +
                                "\n[C]       " + codigo +
                                "\n[C]    " + getResources().getString(R.string.label_data) + ": " + dataVenda +
                                "\n[C]<font size='tall'>           REIMPRESSAO</font>" +
                                "\n[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) + "</img>" +
                                "\n[L]" +
                                "\n");

                        printer.printFormattedText(carCartelaTotal.toString());
                    }
                }
            } else {
                // The return skips the success label and toast below.
                Toast.makeText(getView().getContext(), clienteObject.getString("msg"), Toast.LENGTH_LONG).show();
                return;
            }
            ((TextView)getView().findViewById(R.id.reimprimir)).setText("Reimpressão realizada com sucesso");
            Toast toast = Toast.makeText(getView().getContext(),"Reimpressão realizada com sucesso",Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            Log.d("API", "Token: ***");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        } catch (EscPosParserException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wide-printer credit voucher. It loops over every card, but the amount, PIN and validation
     * code are top-level values, so N cards print N vouchers that differ only in point of sale and
     * sale date. Three device cases: other models print the QR image followed by a cut; the model
     * checked first in the else prints no image; the remaining model prints the image without a
     * cut.
     */
    private void doRePrinterCredito(JSONObject clienteObject) {

        try {
            if (clienteObject.getBoolean("status")) {

                JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
                String codigo;
                String sorteio;
                JSONObject cartela;

                // A hash shorter than four characters makes the substring below throw
                // StringIndexOutOfBoundsException. That exception is not among the catches here
                // and reaches the callback's catch-all.
                for (int i = 0; i < jsonArray.length(); i++) {
                    cartela = new JSONObject(jsonArray.getString(i));
                    codigo = cartela.getString("hash");
                    //código branco
                    String codDiv1 = codigo.substring(0, 4);
                    //código normal
                    String codDiv2 = codigo.substring(4, codigo.length());
                    sorteio = cartela.getString("data_hora_partida");
                    String dataVenda = cartela.getString("data_venda");
                    String nomePdv = cartela.getString("nome_pdv");
                    String pin = clienteObject.getString("pin");
                    String validacao = clienteObject.getString("validacao");
                    // Overwrites the shared valorCartela and url fields on every iteration with
                    // the same top-level values.
                    valorCartela = clienteObject.getDouble("doados");
                    url =  clienteObject.getString("url_consulta");

                    Bitmap bitmap = null;
                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    try {
                        BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE,250,250);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    } catch (WriterException e) {
                        //catch errors;
                    }

                    // Three-way split by Build.MODEL: the code below this branch covers every
                    // model other than the two compared here.
                    if (!Build.MODEL.equals("V2") && !Build.MODEL.equals("GPOS700")) {
                        printer.printFormattedText(
                            "[C]<font size='big'>bilhetedigital.example</font>\n" +
                                    "[C]<font size='big'>" + Utils.formatMoneyPTBR(valorCartela) + "</font>" +
                                    "\n[L]" +
                                    "<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) +"</img>" +
                                    "\n[C]<b>PIN: </b>" + pin +
                                    "\n[C]<b>Codigo: </b>"+ validacao +
                                    "\n[L]" +
                                    "\n[C]" + nomePdv +
                                    "\n[C]Data: " + dataVenda +
                                    "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                    "\n");
                            // The cut call prints two short star lines to feed paper past the
                            // text, then cuts.
                            printer.printFormattedTextAndCut("[C] *** \n[C] *** \n");
                    } else {
                        // This model prints the voucher without the QR image; the other model in
                        // this branch keeps the image.
                        if (Build.MODEL.equals("GPOS700")) {
                            printer.printFormattedText(
                                "[C]<font size='big'>bilhetedigital.example</font>\n" +
                                        "[L]\n" +
                                        "[C]<font size='big'>" + Utils.formatMoneyPTBR(valorCartela) + "</font>" +
                                        "\n[C]<b>PIN: </b>" + pin + "\n[C]<b>Codigo: </b>"+ validacao +
                                        "\n[L]" +
                                        "\n[C]" + nomePdv +
                                        "\n[C]Data: " + dataVenda +
                                        "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                        "\n");
                        } else {
                            printer.printFormattedText(
                                "[C]<font size='big'>bilhetedigital.example</font>\n" +
                                        "[L]\n" +
                                        "[C]<font size='big'>" + Utils.formatMoneyPTBR(valorCartela) + "</font>" +
                                        "\n[L]" +
                                        "<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) +"</img>" +
                                        "\n[C]<b>PIN: </b>" + pin + "\n[C]<b>Codigo: </b>"+ validacao +
                                        "\n[L]" +
                                        "\n[C]" + nomePdv +
                                        "\n[C]Data: " + dataVenda +
                                        "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                        "\n");
                        }
                    }
                }

            } else {

                // When status is false, the server's "msg" is shown and nothing is printed.
                Toast.makeText(getView().getContext(), clienteObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
            Log.d("API", "Token: ***");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        } catch (EscPosParserException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wide-printer receipt for any game id. For id "1", it prints one credit-style ticket per
     * card. Otherwise it picks a layout by card count: more than 9 cards in pairs, exactly 1 card
     * alone, 2 to 9 cards one full grid each. Footers carry the bolded hash, the app version, the
     * sale date and, on most models, a QR code of url_consulta. Every card-count branch and every
     * catch re-enables the drawer that the callback disabled.
     */
    private void doRePrinter(JSONObject clienteObject) {

        try {
            JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
            String codigo;
            // Local shadow of the field; it holds the price of one card.
            double valorCartela = 0;
            // Total printed as "doado", computed as price of one card times card count.
            double valorCartelas = 0;
            int cartelaId;
            String idPartida;
            JSONArray cartelas;
            JSONObject cartela;
            // url_consulta becomes the QR content; a missing key aborts before anything prints.
            url =  clienteObject.getString("url_consulta");
            JSONObject jsonObject = new JSONObject(jsonArray.getString(0));
            idPartida = jsonObject.getString("id_partida");
            // Game id "1" prints one ticket per card; all other ids print bingo card layouts.
            if (idPartida.equals("1")) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    cartela = new JSONObject(jsonArray.getString(i));

                    codigo = cartela.getString("hash");
                    // Bolds the first four characters of the hash, so "ABCD1234" becomes
                    // "<b>ABCD</b>1234".
                    String codDiv1 = "<b>" + codigo.substring(0, 4) + "</b>";
                    //código normal
                    String codDiv2 = codigo.substring(4, codigo.length());
                    codigo = codDiv1 + codDiv2;
                    String sorteio = cartela.getString("data_hora_partida");
                    String dataVenda = cartela.getString("data_venda");
                    String nomePdv = cartela.getString("nome_pdv");
                    String pin = clienteObject.getString("pin");
                    String validacao = clienteObject.getString("validacao");
                    valorCartela = clienteObject.getDouble("doados");
                    url =  clienteObject.getString("url_consulta");
                    // Each card prints its own ticket, but PIN, code and amount are top-level, so
                    // they repeat identically on every ticket.
                    printer.printFormattedText(
                        "[C]***************************\n" +
                                "[C]BILHETE DIGITAL\n" +
                                "[C]***************************\n" +
                                "[L]" +
                                "\n[L]<b>Estabelecimento: </b>" + nomePdv +
                                "\n[L]<b>Data: </b>" + sorteio +
                                "\n[L]<b>PIN: </b>" + pin +
                                "\n[L]<b>Codigo: </b>"+ validacao +
                                "\n[L]\n[L]" +
                                "\n[C]Valor: <font size='wide'>" + Utils.formatMoneyPTBR(valorCartela) + "</font>" +
                                "\n[L]\n[L]" +
                                textoLegal + "[L]" +
                                "\n[C]----------------------------" +
                                "\n[C]" + codigo +
                                "\n[C]Data: " + dataVenda +
                                "\n[C] *** \n" +
                                "[C]<qrcode size='20'>"+ url +"</qrcode>");
                        // On the model compared here no cut is issued; every other model gets star
                        // lines and a cut after each ticket.
                        if (!Build.MODEL.equals("V2")) {
                            printer.printFormattedTextAndCut("[C] *** \n[C] *** \n");
                        }
                }
            } else {
                // More than nine cards: a header, then cards in pairs, then a footer, sent as one
                // buffer.
                if (jsonArray.length() > 9) {
                    cartelas = new JSONArray();
                    cartela = new JSONObject(jsonArray.getString(0));

                    StringBuilder carCartelaTotal = new StringBuilder();
                    codigo = cartela.getString("hash");
                    String codDiv1 = "<b>" + codigo.substring(0, 4) + "</b>";
                    //código normal
                    String codDiv2 = codigo.substring(4, codigo.length());
                    codigo = codDiv1 + codDiv2;
                    String sorteio = cartela.getString("data_hora_partida");
                    // Stored in the field; the footer prints it as the sale date of the first
                    // card.
                    dataHoraVenda = cartela.getString("data_venda");
                    String nomePdv = cartela.getString("nome_pdv");
                    String sorteioCart = cartela.getString("id_partida");
                    valorCartela = cartela.getDouble("valor_cartela");

                    // Example: a card price of 2.50 with 12 cards gives 30.00. This total comes
                    // from the per-card price, unlike doRePrinterAntiga, which prints the server's
                    // "doados".
                    valorCartelas = cartela.getDouble("valor_cartela") * jsonArray.length();

                    carCartelaTotal.append(
                            "[L]\n[C]***************************\n" + "[L]\n" +
                                    "[C]***************************\n" +
                                    "[L]<b>Local:</b>" + nomePdv +
                                    "\n[L]<b>" + getResources().getString(R.string.label_data) + "</b>" + sorteio +
                                    "\n[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + String.valueOf(sorteioCart) +
                                    "\n[L]<b>" + getResources().getString(R.string.printer_valor_cartelas) + ":</b>" + Utils.formatMoneyPTBR(valorCartela) +
                                    "\n[L]<b>" + getResources().getString(R.string.printer_qtde_cartelas) + ":</b>" + jsonArray.length() +
                                    "\n[L]\n" +
                                    "[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorCartelas) +
                                    "\n[L]\n");

                    // Pairs card i with card i+1, as in doRePrinterAntiga. With an odd count, the
                    // last card is printed alone and the loop breaks.
                    for (int i = 0; i < jsonArray.length(); i += 2) {
                        //pegando os dados da cartela 1
                        cartela = new JSONObject(jsonArray.getString(i));

                        cartelaId = cartela.getInt("id_cartela");
                        codigo = cartela.getString("hash");
                        // codigo is reassigned from card i on every step, so the footer shows the
                        // bolded hash of the card at the last even index visited (card 10 for both
                        // 11 and 12 cards).
                        codigo = "<b>" + codigo.substring(0, 4) + "</b>" + codigo.substring(4, codigo.length());
                        // The results are discarded; the calls only force JSONException when a
                        // card lacks these keys, so every card must carry them.
                        cartela.getString("data_hora_partida");
                        cartela.getString("nome_pdv");
                        cartela.getString("id_partida");
                        cartela.getDouble("valor_cartela");

                        String headerB1 = String.format("%02d",cartela.getInt("b1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("i1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("n1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("g1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("o1"));

                        String headerB2 = String.format("%02d",cartela.getInt("b2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("i2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("n2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("g2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("o2"));

                        String headerB3 = String.format("%02d",cartela.getInt("b3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("i3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("n3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("g3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("o3"));


                        // Unpaired last card of an odd count.
                        if (i + 1 == jsonArray.length()) {
                            // Grids are printed only when not in compact mode and with at most 50
                            // cards; otherwise only card ids are listed.
                            if (!isCartelinha && jsonArray.length() <= 50) {
                                // This model uses star separators without font tags; the others
                                // use dashed lines inside <font> tags.
                                if (Build.MODEL.equals("GPOS700")) {
                                    carCartelaTotal.append("[L]<b>" +
                                            getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                            String.valueOf(cartelaId) +
                                            "\n[C]***************************\n" +
                                            "[C]" + headerB1 + " \n" +
                                            "[C]***************************\n" +
                                            "[C]" + headerB2 + " \n" +
                                            "[C]***************************\n" +
                                            "[C]" + headerB3 + " \n" +
                                            "[C]***************************\n" +
                                            "[L]\n");
                                } else {
                                    carCartelaTotal.append("[L]<b>" +
                                            getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                            String.valueOf(cartelaId) +
                                            "\n[C]------------------------------- \n" +
                                            "[C]<font>" + headerB1 + " </font>\n" +
                                            "[C]-------------------------------\n" +
                                            "[C]<font>" + headerB2 + " </font>\n" +
                                            "[C]-------------------------------\n" +
                                            "[C]<font>" + headerB3 + " </font>\n" +
                                            "[C]-------------------------------" +
                                            "\n[L]" +
                                            "\n"
                                    );
                                }
                            } else {
                                carCartelaTotal.append("[L]<b>" +
                                        getResources().getString(R.string.printer_cartelinhas) + ":</b>" +
                                        String.valueOf(cartelaId) +
                                        "\n[L]" +
                                        "\n" );
                            }
                            break;
                        }
                        // Partner card whose rows are printed three spaces to the right of the
                        // first card's rows.
                        JSONObject cartela2 = new JSONObject(jsonArray.getString(i+1));

                        int cartelaId2 = cartela2.getInt("id_cartela");

                        String headerNB1 = String.format("%02d",cartela2.getInt("b1"));
                        headerNB1 += "|";
                        headerNB1 += String.format("%02d",cartela2.getInt("i1"));
                        headerNB1 += "|";
                        headerNB1 += String.format("%02d",cartela2.getInt("n1"));
                        headerNB1 += "|";
                        headerNB1 += String.format("%02d",cartela2.getInt("g1"));
                        headerNB1 += "|";
                        headerNB1 += String.format("%02d",cartela2.getInt("o1"));

                        String headerNB2 = String.format("%02d",cartela2.getInt("b2"));
                        headerNB2 += "|";
                        headerNB2 += String.format("%02d",cartela2.getInt("i2"));
                        headerNB2 += "|";
                        headerNB2 += String.format("%02d",cartela2.getInt("n2"));
                        headerNB2 += "|";
                        headerNB2 += String.format("%02d",cartela2.getInt("g2"));
                        headerNB2 += "|";
                        headerNB2 += String.format("%02d",cartela2.getInt("o2"));

                        String headerNB3 = String.format("%02d",cartela2.getInt("b3"));
                        headerNB3 += "|";
                        headerNB3 += String.format("%02d",cartela2.getInt("i3"));
                        headerNB3 += "|";
                        headerNB3 += String.format("%02d",cartela2.getInt("n3"));
                        headerNB3 += "|";
                        headerNB3 += String.format("%02d",cartela2.getInt("g3"));
                        headerNB3 += "|";
                        headerNB3 += String.format("%02d",cartela2.getInt("o3"));

                        // Same compact rule for full pairs: grids only when not compact and at
                        // most 50 cards.
                        if (!isCartelinha && jsonArray.length() <= 50) {
                            if (Build.MODEL.equals("GPOS700")) {
                                carCartelaTotal.append("[L]<b>" +
                                        getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                        String.valueOf(cartelaId) +
                                        "   <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                        String.valueOf(cartelaId2) +
                                        "\n[C]***************************\n" +
                                        "[C]" + headerB1 +
                                        "   " + headerNB1 + " \n" +
                                        "[C]***************************\n" +
                                        "[C]" + headerB2 +
                                        "   " + headerNB2 + " \n" +
                                        "[C]***************************\n" +
                                        "[C]" + headerB3 +
                                        "   " + headerNB3 + " \n" +
                                        "[C]***************************\n" +
                                        "[L]\n");
                            } else {
                                carCartelaTotal.append("[L]<b>" +
                                        getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                        String.valueOf(cartelaId) +
                                        "   <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" +
                                        String.valueOf(cartelaId2) +
                                        "\n[C]------------------------------- \n" +
                                        "[C]<font>" + headerB1 +
                                        "   " + headerNB1 + " </font>\n" +
                                        "[C]-------------------------------\n" +
                                        "[C]<font>" + headerB2 +
                                        "   " + headerNB2 + " </font>\n" +
                                        "[C]-------------------------------\n" +
                                        "[C]<font>" + headerB3 +
                                        "   " + headerNB3 + " </font>\n" +
                                        "[C]-------------------------------" +
                                        "\n[L]" +
                                        "\n"
                                );
                            }
                        } else {

                            carCartelaTotal.append("[L]<b>" +
                                    getResources().getString(R.string.printer_cartelinhas) + ":</b>" +
                                    String.valueOf(cartelaId) +
                                    "   <b>" + getResources().getString(R.string.printer_cartelinhas) + ":</b>" +
                                    String.valueOf(cartelaId2) +
                                    "\n[L]" +
                                    "\n" );
                        }
                    }

                    // An extra blank line before the footer only in compact mode.
                    if(isCartelinha){
                        carCartelaTotal.append(
                                "[L]\n");
                    }
                    // The footer on this model has no QR code; the others end with stars and a QR
                    // of url.
                    if (Build.MODEL.equals("GPOS700")) {
                        carCartelaTotal.append(
                                "[L]" + textoLegal + "[L]" +
                                        "\n[C]----------------------------" +
                                        "\n[C]" + codigo +
                                        "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                        "\n[C]Versao " + valueVersao.toString() + " " +
                                        "\n[C]" + dataHoraVenda);
                    } else {
                        carCartelaTotal.append(
                                "[L]" + textoLegal + "[L]" +
                                        "\n[C]----------------------------" +
                                        "\n[C]" + codigo +
                                        "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                        "\n[C]Versao " + valueVersao.toString() + " " +
                                        "\n[C]" + dataHoraVenda +
                                        "\n[C] *** \n" +
                                        "[C]<qrcode size='20'>" + url + "</qrcode>");
                    }

                    // A star feed and cut are sent before the body as well as after it, except on
                    // the model compared here.
                    if (!Build.MODEL.equals("V2")) {
                        printer.printFormattedTextAndCut("[C] *** \n[C] *** \n");
                    }
                    // The whole multi-card receipt goes out in one call.
                    printer.printFormattedText(carCartelaTotal.toString());
                    if (!Build.MODEL.equals("V2")) {
                        printer.printFormattedTextAndCut("[C] *** \n[C] *** \n");
                    }
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                } else if (jsonArray.length() == 1) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        cartela = new JSONObject(jsonArray.getString(i));
                        cartelaId = cartela.getInt("id_cartela");
                        codigo = cartela.getString("hash");
                        String codDiv1 = "<b>" + codigo.substring(0, 4) + "</b>";
                        //código normal
                        String codDiv2 = codigo.substring(4, codigo.length());
                        codigo = codDiv1 + codDiv2;
                        String sorteio = cartela.getString("data_hora_partida");
                        String dataVenda = cartela.getString("data_venda");
                        String nomePdv = cartela.getString("nome_pdv");
                        String sorteioCart = cartela.getString("id_partida");
                        valorCartela = cartela.getDouble("valor_cartela");

                        String headerB1 = String.format("%02d",cartela.getInt("b1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("i1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("n1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("g1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("o1"));

                        String headerB2 = String.format("%02d",cartela.getInt("b2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("i2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("n2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("g2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("o2"));

                        String headerB3 = String.format("%02d",cartela.getInt("b3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("i3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("n3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("g3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("o3"));

                        // Both variants print the same layout; only the model outside this check
                        // appends the QR code.
                        if (Build.MODEL.equals("GPOS700")) {
                            printer.printFormattedTextAndCut(
                                    "[C]***************************\n" +
                                            "[L]<b>Local:</b>" + nomePdv +
                                            "\n[L]<b>Data:</b>" + sorteio +
                                            "\n[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + sorteioCart +
                                            "  |  <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(cartelaId) +
                                            "[L]\n[L]" +
                                            "\n[C]Doado: "+ Utils.formatMoneyPTBR(valorCartela) +
                                            "\n[L]" +
                                            "\n[C]----------------------------" +
                                            "\n[C]<font size='big'>" + headerB1 + "</font>" +
                                            "\n[C]----------------------------" +
                                            "\n[C]<font size='big'>" + headerB2 + "</font>" +
                                            "\n[C]----------------------------" +
                                            "\n[C]<font size='big'>" + headerB3 + "</font>" +
                                            "\n[C]----------------------------" +
                                            "\n[L]\n[L]" +
                                            textoLegal + "[L]" +
                                            "\n[C]----------------------------" +
                                            "\n[C]" + codigo +
                                            "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                            "\n[C]Data: " + dataVenda +
                                            "\n[C]Versao "+ valueVersao.toString());
                        } else {
                            printer.printFormattedTextAndCut(
                                    "[C]***************************\n" +
                                            "[L]<b>Local:</b>" + nomePdv +
                                            "\n[L]<b>Data:</b>" + sorteio +
                                            "\n[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + sorteioCart +
                                            "  |  <b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(cartelaId) +
                                            "[L]\n[L]" +
                                            "\n[C]Doado: "+ Utils.formatMoneyPTBR(valorCartela) +
                                            "\n[L]" +
                                            "\n[C]----------------------------" +
                                            "\n[C]<font size='big'>" + headerB1 + "</font>" +
                                            "\n[C]----------------------------" +
                                            "\n[C]<font size='big'>" + headerB2 + "</font>" +
                                            "\n[C]----------------------------" +
                                            "\n[C]<font size='big'>" + headerB3 + "</font>" +
                                            "\n[C]----------------------------" +
                                            "\n[L]\n[L]" +
                                            textoLegal + "[L]" +
                                            "\n[C]----------------------------" +
                                            "\n[C]" + codigo +
                                            "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                            "\n[C]Data: " + dataVenda +
                                            "\n[C]Versao "+ valueVersao.toString() +
                                            " \n[C] ** \n[C]<qrcode size='20'>" + url + "</qrcode>");
                        }

                        // Extra star feed and a second cut after the ticket, skipped on the model
                        // compared here.
                        if (!Build.MODEL.equals("V2")) {
                            printer.printFormattedTextAndCut("[C] *** \n[C] *** \n");
                        }
                        ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    }
                } else {
                    // Between 2 and 9 cards: header with the computed total, then one full grid
                    // per card.
                    cartelas = new JSONArray();
                    cartela = new JSONObject(jsonArray.getString(0));

                    StringBuilder carCartelaTotal = new StringBuilder();
                    codigo = cartela.getString("hash");
                    String codDiv1 = "<b>" + codigo.substring(0, 4) + "</b>";
                    //código normal
                    String codDiv2 = codigo.substring(4, codigo.length());
                    codigo = codDiv1 + codDiv2;
                    String sorteio = cartela.getString("data_hora_partida");
                    String nomePdv = cartela.getString("nome_pdv");
                    String sorteioCart = cartela.getString("id_partida");
                    valorCartela = cartela.getDouble("valor_cartela");

                    // Same total rule: price of the first card times card count, for example 3.00
                    // × 5 = 15.00.
                    valorCartelas = cartela.getDouble("valor_cartela") * jsonArray.length();

                    carCartelaTotal.append(
                            "[L]\n[C]***************************\n" + "[L]\n" +
                                    "[C]***************************\n" +
                                    "[L]<b>Local:</b>" + nomePdv +
                                    "\n[L]<b>Data:</b>" + sorteio +
                                    "\n[L]<b>" + getResources().getString(R.string.label_sorteio) + ":</b>" + sorteioCart +
                                    "\n[L]<b>" + getResources().getString(R.string.printer_valor_cartelas) + ":</b>" + Utils.formatMoneyPTBR(valorCartela) +
                                    "\n[L]<b>" + getResources().getString(R.string.printer_qtde_cartelas) + ":</b>" + jsonArray.length() +
                                    "\n[L]\n" +
                                    "[C]" + getResources().getString(R.string.printer_doado) + ": " + Utils.formatMoneyPTBR(valorCartelas) +
                                    "\n[L]\n");

                    // Each iteration overwrites codigo and dataHoraVenda, so the footer shows the
                    // hash and sale date of the last card.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //pegando os dados de cada cartela
                        cartela = new JSONObject(jsonArray.getString(i));
                        JSONObject cartelaInfo = new JSONObject();
                        cartelaId = cartela.getInt("id_cartela");
                        codigo = cartela.getString("hash");
                        codigo = "<b>" + codigo.substring(0, 4) + "</b>" + codigo.substring(4, codigo.length());
                        cartela.getString("data_hora_partida");
                        dataHoraVenda = cartela.getString("data_venda");
                        cartela.getString("nome_pdv");
                        cartela.getString("id_partida");
                        cartela.getDouble("valor_cartela");

                        String headerB1 = String.format("%02d",cartela.getInt("b1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("i1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("n1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("g1"));
                        headerB1 += "|";
                        headerB1 += String.format("%02d",cartela.getInt("o1"));

                        String headerB2 = String.format("%02d",cartela.getInt("b2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("i2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("n2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("g2"));
                        headerB2 += "|";
                        headerB2 += String.format("%02d",cartela.getInt("o2"));

                        String headerB3 = String.format("%02d",cartela.getInt("b3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("i3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("n3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("g3"));
                        headerB3 += "|";
                        headerB3 += String.format("%02d",cartela.getInt("o3"));

                        // This model prints plain grid rows between star lines; the others print
                        // big-font rows between dashed lines.
                        if (Build.MODEL.equals("GPOS700")) {
                            carCartelaTotal.append(
                                    "[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(cartelaId) +
                                            "\n[C]***************************\n" +
                                            "[C]" + headerB1 +
                                            "\n[C]***************************\n" +
                                            "[C]" + headerB2 +
                                            "\n[C]***************************\n" +
                                            "[C]" + headerB3 +
                                            "\n[C]***************************\n" +
                                            "[L]\n");
                        } else {
                            carCartelaTotal.append(
                                    "[C]<b>" + getResources().getString(R.string.printer_cartelas) + ":</b>" + String.valueOf(cartelaId) +
                                            "\n[C]----------------------------\n" +
                                            "[C]<font size='big'>" + headerB1 + "</font>" +
                                            "\n[C]----------------------------\n" +
                                            "[C]<font size='big'>" + headerB2 + "</font>" +
                                            "\n[C]----------------------------\n" +
                                            "[C]<font size='big'>" + headerB3 + "</font>" +
                                            "\n[C]----------------------------\n" +
                                            "[L]\n");
                        }
                    }

                    if (Build.MODEL.equals("GPOS700")) {
                        carCartelaTotal.append(
                                "[L]" + textoLegal + "[L]" +
                                        "\n[C]----------------------------" +
                                        "\n[C]" + codigo +
                                        "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                        "\n[C]Versao " + valueVersao.toString() + " " +
                                        "\n[C]" + dataHoraVenda);
                    } else {
                        carCartelaTotal.append(
                                "[L]" + textoLegal + "[L]" +
                                        "\n[C]----------------------------" +
                                        "\n[C]" + codigo +
                                        "\n[C]<font size='tall'>REIMPRESSAO</font>" +
                                        "\n[C]Versao " + valueVersao.toString() + " " +
                                        "\n[C]" + dataHoraVenda +
                                        "\n[C] *** \n" +
                                        "[C]<qrcode size='20'>" + url + "</qrcode>");
                    }

                    // Body first, then a trailing feed and cut except on the model compared here;
                    // unlike the larger layout, there is no leading cut.
                    printer.printFormattedText(carCartelaTotal.toString());
                    if (!Build.MODEL.equals("V2")) {
                        printer.printFormattedTextAndCut("[C] *** \n[C] *** \n");
                    }
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                }
            }

        } catch (JSONException e) {
            // JSON and printer failures both re-enable the drawer, so the user can navigate away
            // after an error.
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        } catch (EscPosParserException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
            ((DrawerLocker)getActivity()).setDrawerEnabled(true);
        }
    }

    /**
     * Inflated with attachToRoot false because the fragment manager attaches the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain the versao and reimprimir TextViews that onViewCreated and
        // doRePrinterAntiga look up.
        return inflater.inflate(R.layout.reimprimir, container, false);
    }


    /**
     * Builds WhatsApp text for bingo cards, with the same count split as printing: more than 9
     * cards are listed by id only, in pairs; 1 card gets its full grid; 2 to 9 cards each get a
     * full grid. Asterisks mark WhatsApp bold, and the lookup url is appended as plain text in
     * place of a QR code. Any missing key throws, and the caller's catch shows a toast.
     */
    private String montarTextoWhatsApp(JSONObject reimpressao) throws Exception {
        StringBuilder carCartelaTotal = new StringBuilder();
        JSONArray jsonArray = reimpressao.getJSONArray("cartelas");
        String codigo;
        int cartelaId;
        JSONArray cartelas;
        JSONObject cartela;
        // The "doado" line uses the top-level "doados" total, not a product of the per-card price
        // and the count.
        double doado = reimpressao.getDouble("doados");
        url =  reimpressao.getString("url_consulta");

        // For more than nine cards only the ids are shared, regardless of the compact-mode
        // preference.
        if (jsonArray.length() > 9) {
            cartelas = new JSONArray();
            cartela = new JSONObject(jsonArray.getString(0));

            codigo = cartela.getString("hash");
            String sorteio = cartela.getString("data_hora_partida");
            String dataVenda = cartela.getString("data_venda");
            String nomePdv = cartela.getString("nome_pdv");
            String sorteioCart = cartela.getString("id_partida");
            valorCartela = cartela.getDouble("valor_cartela");

            carCartelaTotal.append("-------------------------"+
                    "\n*Local:* " + nomePdv +
                    "\n*"+ getResources().getString(R.string.label_data) +":* " + sorteio +
                    "\n*"+ getResources().getString(R.string.label_sorteio) +":* " + sorteioCart +
                    "\n*"+ getResources().getString(R.string.printer_valor_cartelas) +":* " + Utils.formatMoneyPTBR(valorCartela) +
                    "\n*"+ getResources().getString(R.string.printer_qtde_cartelas) +":* " + jsonArray.length() +
                    "\n" +
                    "\n*"+ getResources().getString(R.string.printer_doado) +":* "+ Utils.formatMoneyPTBR(doado) +
                    "\n" +
                    "\n");

            // Ids are shared two per line; with an odd count, the last id stands alone before the
            // break.
            for (int i = 0; i < jsonArray.length(); i+=2) {
                //pegando os dados da cartela 1
                cartela = new JSONObject(jsonArray.getString(i));

                JSONObject cartelaInfo = new JSONObject();

                cartelaId = cartela.getInt("id_cartela");

                String headerB1 = String.format("%02d",cartela.getInt("b1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("i1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("n1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("g1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("o1"));

                String headerB2 = String.format("%02d",cartela.getInt("b2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("i2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("n2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("g2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("o2"));

                String headerB3 = String.format("%02d",cartela.getInt("b3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("i3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("n3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("g3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("o3"));


                // The grids built above for card i are not used in this layout; only the id is
                // appended.
                if (i + 1 == jsonArray.length()) {
                    carCartelaTotal.append("*"+ getResources().getString(R.string.printer_cartelas) +":* " +
                            String.valueOf(cartelaId) +
                            "\n------------------------------- \n");
                    break;
                }
                JSONObject cartela2 = new JSONObject(jsonArray.getString(i+1));

                int cartelaId2 = cartela2.getInt("id_cartela");

                String headerNB1 = String.format("%02d",cartela2.getInt("b1"));
                headerNB1 += "|";
                headerNB1 += String.format("%02d",cartela2.getInt("i1"));
                headerNB1 += "|";
                headerNB1 += String.format("%02d",cartela2.getInt("n1"));
                headerNB1 += "|";
                headerNB1 += String.format("%02d",cartela2.getInt("g1"));
                headerNB1 += "|";
                headerNB1 += String.format("%02d",cartela2.getInt("o1"));

                String headerNB2 = String.format("%02d",cartela2.getInt("b2"));
                headerNB2 += "|";
                headerNB2 += String.format("%02d",cartela2.getInt("i2"));
                headerNB2 += "|";
                headerNB2 += String.format("%02d",cartela2.getInt("n2"));
                headerNB2 += "|";
                headerNB2 += String.format("%02d",cartela2.getInt("g2"));
                headerNB2 += "|";
                headerNB2 += String.format("%02d",cartela2.getInt("o2"));

                String headerNB3 = String.format("%02d",cartela2.getInt("b3"));
                headerNB3 += "|";
                headerNB3 += String.format("%02d",cartela2.getInt("i3"));
                headerNB3 += "|";
                headerNB3 += String.format("%02d",cartela2.getInt("n3"));
                headerNB3 += "|";
                headerNB3 += String.format("%02d",cartela2.getInt("g3"));
                headerNB3 += "|";
                headerNB3 += String.format("%02d",cartela2.getInt("o3"));


                carCartelaTotal.append("*"+ getResources().getString(R.string.printer_cartelas) +":* " +
                        String.valueOf(cartelaId) +
                        "   *"+ getResources().getString(R.string.printer_cartelas) +":* " +
                        String.valueOf(cartelaId2) +
                        "\n------------------------------- \n");
            }

            // codigo and dataVenda are still those of the first card, because this loop does not
            // reassign them.
            carCartelaTotal.append( textoLegal + "\n" +
                    "----------------------------" +
                    "\n" + codigo +
                    "\n" + getResources().getString(R.string.label_data) + ": " + dataVenda +
                    "\n*REIMPRESSAO* \n" + url);

        } else if (jsonArray.length() == 1) {
            // Single card: full grid, legal text, hash and sale date, followed by the url.
            for (int i = 0; i < jsonArray.length(); i++) {
                cartela = new JSONObject(jsonArray.getString(i));
                cartelaId = cartela.getInt("id_cartela");
                codigo = cartela.getString("hash");
                String sorteio = cartela.getString("data_hora_partida");
                String dataVenda = cartela.getString("data_venda");
                String nomePdv = cartela.getString("nome_pdv");
                String sorteioCart = cartela.getString("id_partida");

                String headerB1 = String.format("%02d",cartela.getInt("b1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("i1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("n1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("g1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("o1"));

                String headerB2 = String.format("%02d",cartela.getInt("b2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("i2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("n2")); ;
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("g2")); ;
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("o2"));

                String headerB3 = String.format("%02d",cartela.getInt("b3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("i3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("n3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("g3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("o3"));

                //Imprimir somente 1 cartelinha
                carCartelaTotal.append(
                        "----------------------------" +
                                "\n*Local:* " + nomePdv +
                                "\n*"+ getResources().getString(R.string.label_data) +":* " + sorteio +
                                "\n*"+ getResources().getString(R.string.label_sorteio) +":* " + sorteioCart +
                                "  |  *"+ getResources().getString(R.string.printer_cartelas) +":* " + String.valueOf(cartelaId)  +
                                "\n" +
                                "\n*"+ getResources().getString(R.string.printer_doado) +":* "+ Utils.formatMoneyPTBR(doado) +
                                "\n" +
                                "\n" +
                                "----------------------------" +
                                "\n" + headerB1 +
                                "\n----------------------------" +
                                "\n" + headerB2 +
                                "\n----------------------------" +
                                "\n" + headerB3 +
                                "\n----------------------------" +
                                "\n" +
                                "\n"+ textoLegal +
                                "\n----------------------------" +
                                "\n" + codigo +
                                "\n" + getResources().getString(R.string.label_data) +": " + dataVenda +
                                "\n\n*REIMPRESSAO* \n" + url);
            }
        } else {
            // Between 2 and 9 cards: a header, then every card with its full grid.
            cartelas = new JSONArray();
            cartela = new JSONObject(jsonArray.getString(0));

            codigo = cartela.getString("hash");
            String sorteio = cartela.getString("data_hora_partida");
            String dataVenda = cartela.getString("data_venda");
            String nomePdv = cartela.getString("nome_pdv");
            // Read only so that a missing "codigo" key throws; the value is not shared.
            String codigoCartela = cartela.getString("codigo");
            valorCartela = cartela.getDouble("valor_cartela");
            String sorteioCart = cartela.getString("id_partida");


            carCartelaTotal.append("----------------------------"+
                    "\n*Local:* " + nomePdv +
                    "\n*"+ getResources().getString(R.string.label_data) +":* " + sorteio +
                    "\n*"+ getResources().getString(R.string.label_sorteio) +":* " + sorteioCart +
                    "\n*"+ getResources().getString(R.string.printer_valor_cartelas) +":* " + Utils.formatMoneyPTBR(valorCartela) +
                    "\n*"+ getResources().getString(R.string.printer_qtde_cartelas) +":* " + jsonArray.length() +
                    "\n" +
                    "\n*"+ getResources().getString(R.string.printer_doado) +":* " + Utils.formatMoneyPTBR(doado) +
                    "\n" +
                    "\n");
            // Each iteration overwrites codigo and dataVenda, so the footer shows the last card's
            // hash and date.
            for (int i = 0; i < jsonArray.length(); i++) {
                //pegando os dados de cada cartela
                cartela = new JSONObject(jsonArray.getString(i));
                JSONObject cartelaInfo = new JSONObject();

                cartelaId = cartela.getInt("id_cartela");
                codigo = cartela.getString("hash");
                sorteio = cartela.getString("data_hora_partida");
                dataVenda = cartela.getString("data_venda");
                nomePdv = cartela.getString("nome_pdv");


                String headerB1 = String.format("%02d",cartela.getInt("b1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("i1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("n1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("g1"));
                headerB1 += "|";
                headerB1 += String.format("%02d",cartela.getInt("o1"));

                String headerB2 = String.format("%02d",cartela.getInt("b2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("i2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("n2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("g2"));
                headerB2 += "|";
                headerB2 += String.format("%02d",cartela.getInt("o2"));

                String headerB3 = String.format("%02d",cartela.getInt("b3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("i3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("n3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("g3"));
                headerB3 += "|";
                headerB3 += String.format("%02d",cartela.getInt("o3"));

                carCartelaTotal.append(
                        "*" + getResources().getString(R.string.printer_cartelas) + ":* " + String.valueOf(cartelaId) +
                                "\n----------------------------" +
                                "\n" +
                                headerB1 +
                                "\n----------------------------" +
                                "\n" +
                                headerB2 +
                                "\n----------------------------" +
                                "\n" +
                                headerB3 +
                                "\n----------------------------" +
                                "\n\n");
            }

            // Repeats the legal-text cleanup from onViewCreated before appending it.
            carCartelaTotal.append(textoLegal.replace("\r\n","").replace("      ","") + "\n" +
                    "----------------------------" +
                    "\n" + codigo +
                    "\n" + getResources().getString(R.string.label_data) + ": " + dataVenda +
                    "\n\n*REIMPRESSAO* \n" + url);
        }

        return carCartelaTotal.toString();
    }


    /**
     * Builds the WhatsApp text for a raffle: description, phone, draw date, quantity, amount, the
     * raw number list in bold, legal text, and the first card's sale date and point of sale with
     * the line number. The url is updated but not included in the message.
     */
    private String montarTextoWhatsAppRifa(JSONObject clienteObject) throws Exception {

        JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
        // "doado", "pin" and "validacao" are read but not shared; they must still be present or
        // getDouble/getString throws.
        double doado = clienteObject.getDouble("doado");
        url =  clienteObject.getString("url_consulta");
        JSONObject cartela;
        cartela = new JSONObject(jsonArray.getString(0));
        // The variable is named sorteio, but it holds the sale date of the first card, which is
        // printed above the point of sale.
        String sorteio = cartela.getString("data_venda");
        String nomePdv = cartela.getString("nome_pdv");

        valorCartela = clienteObject.getDouble("doados");
        String pin = clienteObject.getString("pin");
        String validacao = clienteObject.getString("validacao");
        String telefone = clienteObject.getString("telefone");
        // The numbers are shared as the server's comma-separated string; the quantity is the
        // number of parts after splitting, so "7,15,22" counts 3.
        String rifaNumeros = clienteObject.getJSONObject("rifa").getString("numeros");

        // The legal text is followed directly by the dashed line with no newline, so it relies on
        // the text ending where a break is wanted.
        return  "----------------------------" +
                "\nbilhetedigital.example" +
                "\n----------------------------" +
                "\n*"+ getResources().getString(R.string.label_sorteio) + ":* " + clienteObject.getJSONObject("rifa").getString("descricao") +
                "\n*Telefone: * " + telefone +
                "\n*Data do sorteio:* " + clienteObject.getJSONObject("rifa").getString("extracao_data") +
                "\n*Quantidade:* " + rifaNumeros.split(",").length +
                "\n*"+ getResources().getString(R.string.printer_doado) +":* "+ Utils.formatMoneyPTBR(valorCartela) +
                "\n" +
                "\n *Meus numeros*" +
                "\n----------------------------" +
                "\n*"+ rifaNumeros + "*" +
                "\n----------------------------" +
                "\n" +
                "\n"+ textoLegal +
                "----------------------------" +
                "\n" + sorteio +
                "\n" + nomePdv + " #" + linha_num +
                "\nREIMPRESSAO " +
                "\n";

    }


    /**
     * Builds the WhatsApp text for a credit voucher: amount, PIN, validation code, point of sale
     * with line number, lookup url and the first card's sale date.
     */
    private String montarTextoWhatsAppCredito(JSONObject clienteObject) throws Exception {

        JSONArray jsonArray = clienteObject.getJSONArray("cartelas");
        double doado = clienteObject.getDouble("doado");
        url =  clienteObject.getString("url_consulta");
        JSONObject cartela;
        cartela = new JSONObject(jsonArray.getString(0));
        String sorteio = cartela.getString("data_venda");
        String nomePdv = cartela.getString("nome_pdv");

        // valorCartela, PIN and code are top-level fields; only the sale date and point of sale
        // come from the first card.
        valorCartela = clienteObject.getDouble("doados");
        String pin = clienteObject.getString("pin");
        String validacao = clienteObject.getString("validacao");

        // The url is sent as text for the recipient to open, in place of the printed QR code.
        return  "*bilhetedigital.example*" +
                "\n" +
                "\n*Valor:* " + Utils.formatMoneyPTBR(valorCartela) +
                "\n*PIN:* " + pin +
                "\n*Codigo:* " + validacao +
                "\n" + nomePdv + "  #" + linha_num +
                "\n"+ url +
                "\n*Data:* " + sorteio +
                "\n*REIMPRESSAO* \n";
    }
}
