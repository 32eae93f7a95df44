/*
 * Shows a raffle credit receipt that arrives as JSON in the fragment arguments, and lets the
 * operator print it or share it. onViewCreated reads the arguments and preferences, fills the
 * on-screen fields and a QR code, and wires the buttons. The print button calls print, which picks
 * WhatsApp sharing or one of two thermal-printer layouts based on the isPOS and isUSB preferences
 * and the characters-per-line setting. On success each path ends in validateIsPrinter, whose
 * dialog either reprints through print(true) or pops the fragment. The print button is re-enabled
 * only in validateIsPrinter and avisarErroImpressao.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in fields filled by onViewCreated and read later by the click handlers and print
 * methods, so no method here works before onViewCreated has run.
 */
public class CreditoTelaFragment extends Fragment {

    /**
     * Static, so every instance shares it, and each onViewCreated with arguments overwrites it
     * with its LINHA value.
     */
    private static String ENDPOINT = "";

    private ContentLoadingProgressBar loading;

    Bundle bundle;
    private View btnConfirmarModal;
    /**
     * Overwritten from the top-level "doado" on every print or share, then formatted as money for
     * the receipt.
     */
    double valorCartela;
    private int position;
    private String token;
    private String linha;
    private String linha_num;

    /**
     * Holds the manifest meta-data "versao" shown in the version label.
     */
    private Object value;
    private String textoLegal;
    private String impressora;

    /**
     * Compared to the string "15" to choose the narrow layout, so it must be non-null whenever a
     * printer path is taken.
     */
    private String impressoraNumChar;
    /**
     * Shared by doarBotao and validateIsPrinter: each builds a new dialog and stores it here, and
     * the button handlers dismiss whichever dialog the field holds at click time.
     */
    private AlertDialog alerta;

    private String url;
    private Button btnImprimirRifa;
    SharedPreferences sharedPreferences;
    Thread thread;
    /**
     * Shared printer instance taken from MainActivity; this fragment only prints through it.
     */
    EscPosPrinter printer;
    private Button btnVoltar;
    long idSorteio = 1;
    private boolean isEspanhol;
    /**
     * Parsed once from the JSON argument. The code reads status, msg, doado, pin, validacao and
     * url_consulta, and a cartelas array whose entries hold nome_pdv, data_venda, hash and
     * data_hora_partida.
     */
    private JSONObject jsonDataSorteio;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        // Read later by print to choose between printing and sharing.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        bundle = getArguments();

        if (bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // TEXTOLEGAL must be present, because replace is called on it directly; CRLF pairs and
            // runs of six spaces are stripped.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n", "").replace("      ", "");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            url = bundle.getString("URL");
            // Stores the LINHA argument in the shared static field.
            ENDPOINT = linha;

            try {
                // A parse failure is only logged, and jsonDataSorteio then stays null.
                jsonDataSorteio = new JSONObject(bundle.getString("JSON"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Keeps the printer reference that MainActivity holds at this moment.
        printer = MainActivity.printerMain;

        loading = getView().findViewById(R.id.progressBar1);
        loading.setVisibility(View.GONE);

        Gson gson = new Gson();

        TextView versao = getView().findViewById(R.id.versao);
        ApplicationInfo app = null;
        try {
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Requires a "versao" meta-data entry on the application in the manifest; it is shown as
        // "<desc_versao> <value>".
        value = app.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
        btnImprimirRifa = getView().findViewById(R.id.btnImprimirRifa);
        Button btnVoltar = getView().findViewById(R.id.btnVoltarRifa);
        btnVoltar.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Returns immediately to the previous fragment on the back stack.
                        getFragmentManager().popBackStackImmediate();
                    }
                }
        );

        TextView valorDoado = getView().findViewById(R.id.valor_doado);
        TextView data_hora = getView().findViewById(R.id.data_hora_rifa);
        TextView localRifa = getView().findViewById(R.id.local);
        TextView pin = getView().findViewById(R.id.pin);
        TextView codigo = getView().findViewById(R.id.codigo);

        btnImprimirRifa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled and dimmed to 0.4 alpha so a second tap can't start a second print
                // while the first is running.
                btnImprimirRifa.setEnabled(false);
                btnImprimirRifa.setAlpha(0.4f);

                print(false);
            }
        });

        try {
            // The screen shows only the first cartela, while value, PIN and code come from the
            // top-level object.
            JSONObject jsonObject = jsonDataSorteio.getJSONArray("cartelas").getJSONObject(0);

            double vlDoado = jsonDataSorteio.getDouble("doado");
            valorDoado.setText(Utils.formatMoneyPTBR(vlDoado));
            localRifa.setText(" "+jsonObject.getString("nome_pdv"));
            data_hora.setText(jsonObject.getString("data_venda"));
            pin.setText(jsonDataSorteio.getString("pin"));
            // The leading space separates the value from its label in the layout, as it does for
            // the point-of-sale name above.
            codigo.setText(" "+jsonDataSorteio.getInt("validacao"));

            ImageView imageQRCODE = (ImageView)getView().findViewById(R.id.qrcodeTela);

            String text = jsonDataSorteio.getString("url_consulta");

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                // 150x150 px is for the screen only; the printers use 350 px in the narrow layout
                // and 250 px in the other.
                BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE,150,150);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                // If encoding throws WriterException, the image is left empty and the text fields
                // already set stay filled.
                imageQRCODE.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * setRifaPrint is true only for a reprint requested from the validateIsPrinter dialog, and it
     * adds a REIMPRESSAO marker to the output.
     */
    private void print(boolean setRifaPrint) {
        try {
            // Both preferences default to true, so the WhatsApp path is taken only when both are
            // stored as false.
            boolean isBuetooth = sharedPreferences.getBoolean("isPOS", true);
            boolean isUSB = sharedPreferences.getBoolean("isUSB", true);

            if(!isBuetooth && !isUSB){

                PackageManager packageManager = getActivity().getPackageManager();
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);

                    JSONObject obj = jsonDataSorteio;
                    JSONArray jsonArray = obj.getJSONArray("cartelas");

                    double doado = 0;
                    doado = obj.getDouble("doado");
                    url = obj.getString("url_consulta");

                    // The first cartela is re-parsed from its string form, the same way the
                    // printer methods read entries.
                    JSONObject jsonData = new JSONObject(jsonArray.getString(0));

                    String data_venda = jsonData.getString("data_venda");
                    String nome_pdv = jsonData.getString("nome_pdv");
                    valorCartela = obj.getDouble("doado");

                    String numAleatorio = obj.getString("pin");
                    String codigoUnico = obj.getString("validacao");

                    // Asterisks are WhatsApp bold markup. For doado 10, the message starts with
                    // the site name, then a "*Valor.:*" line holding 10 in PT-BR money format,
                    // then the PIN, code, point of sale with the line number, link and sale date.
                    String msg = "*rifas.example*\n\n"
                            + "*Valor.:* "+ Utils.formatMoneyPTBR(valorCartela)+"\n"
                            + "*PIN.:* "+numAleatorio+"\n"
                            + "*Codigo.:* "+codigoUnico+"\n"
                            +nome_pdv+"  #"+linha_num+"\n"
                            +url+"\n"
                            + "*Data.:* "+data_venda+"\n";

                    if(setRifaPrint){
                        msg = msg+"*REIMPRESSAO* ";
                    }

                    // Used only as an existence check: it throws NameNotFoundException when
                    // WhatsApp is absent, which lands in the toast below.
                    PackageInfo info = packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA); //Check if package exists or not. If not then code
                    // in catch block will be called
                    i.setPackage("com.whatsapp");

                    i.putExtra(Intent.EXTRA_TEXT, msg );
                    i.setType("text/plain");
                    // Because the intent is bound to one package, the chooser can offer only
                    // WhatsApp.
                    startActivity(Intent.createChooser(i, "Compartilhar com"));
                    // The confirmation dialog opens as soon as the chooser starts, without waiting
                    // to learn whether the message was sent.
                    validateIsPrinter();

                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                }
            } else {
                // printers with 15 characters per line use the old layout
                if(impressoraNumChar.equals("15")){

                    // The reprint flag is passed on so both layouts can add the REIMPRESSAO line.
                    doPrinterAntiga(jsonDataSorteio, setRifaPrint);
                } else {

                    doPrinter(jsonDataSorteio, setRifaPrint);
                }
            }
            // Logs only whether a token exists, never its value.
            Log.d("API","Token presente: "+(token != null));
        } catch (Exception e) {
            e.printStackTrace();

            // Reached by runtime exceptions escaping either branch, such as a null
            // impressoraNumChar. The print button is not re-enabled here.
            Toast.makeText(getView().getContext(), "Ocorreu um erro ao realizar a credito, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds a confirmation dialog stating valorBotao in reais. Its two buttons only disable
     * themselves, re-enable the drawer and dismiss the dialog.
     */
    private void doarBotao(int valorBotao) {
        View view = getLayoutInflater().inflate(R.layout.confirmar_rifa, null);

        TextView text = view.findViewById(R.id.texto_rifa);
        text.setText("Você esta adquirindo "+valorBotao +" reais em créditos para credito");

        btnVoltar = view.findViewById(R.id.btnVoltar);

        btnConfirmarModal = view.findViewById(R.id.btnConfirmarRifa);

        view.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The try only changes view state; if that throws, the catch restores both
                    // buttons to enabled and full alpha.
                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha((float) 0.4);

                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha((float) 0.4);
                } catch (Exception e) {
                    e.printStackTrace();

                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha(1);

                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha(1);
                }
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                alerta.dismiss();
            }
        });

        btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha((float) 0.4);

                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha((float) 0.4);

                ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                alerta.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Because setCancelable(false) comes after setCanceledOnTouchOutside(true), neither back
        // nor an outside touch closes the dialog; only the buttons do.
        alerta=builder.create();
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);
        alerta.show();
    }

    /**
     * Layout for 15-character printers: one receipt built from the first cartela only, with a 350
     * px QR code.
     */
    private void doPrinterAntiga(JSONObject jsonObject, boolean setRifaPrint) {
        try {
            // With status false the server msg is shown, but control still falls through to
            // validateIsPrinter below.
            boolean status = jsonObject.getBoolean("status");
            if (!status) {
                String msg = jsonObject.getString("msg");
                Toast.makeText(getView().getContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("cartelas");
                double doado = 0;
                doado = jsonObject.getDouble("doado");
                url = jsonObject.getString("url_consulta");

                // The bound of 1 limits printing to index 0; an empty cartelas array throws
                // JSONException and ends in the data error toast.
                for (int i = 0; i < 1; i++) {
                    JSONObject jsonData = new JSONObject(jsonArray.getString(i));

                    String codigo = jsonData.getString("hash");
                    String data_hora_partida = jsonData.getString("data_hora_partida");
                    String data_venda = jsonData.getString("data_venda");
                    String nome_pdv = jsonData.getString("nome_pdv");
                    // The value comes from the top-level "doado", not from the cartela entry.
                    valorCartela = jsonObject.getDouble("doado");

                    String numAleatorio = jsonObject.getString("pin");
                    String codigoUnico = jsonObject.getString("validacao");

                    Bitmap bitmap = null;

                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    try {

                        BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE,350,350);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        bitmap = barcodeEncoder.createBitmap(bitMatrix);

                    } catch (WriterException e) {}

                    String printRifa = "";
                    if(setRifaPrint){
                        // The leading spaces push the text toward the middle of the narrow paper
                        // by hand, as the other padded lines below do.
                        printRifa = "[C]<font size='tall'>           REIMPRESSAO</font>\n";
                    }

                    try {
                        // [C] and [L] are the library's center and left alignment tags, and font
                        // and img tags set size and embed the QR bitmap as hex.
                        printer.printFormattedText("[C]<font size='big'> rifas.example</font>\n"
                                + "[L]\n"
                                + "[L]<font size='big'>     "+Utils.formatMoneyPTBR(valorCartela)+"</font>\n"
                                + "[L]                   <img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap)+ "</img>\n"
                                + "[L]<font size='tall'>       PIN: "+numAleatorio+"</font>\n"
                                + "[L]<font size='tall'>       Codigo: "+codigoUnico+"</font>\n"
                                + "[L]          "+nome_pdv+"  #"+linha_num+"\n"
                                + "[L]    Data: "+data_venda+"\n"
                                +printRifa
                        );
                    } catch (EscPosConnectionException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                        // Each printer failure returns before validateIsPrinter, so no
                        // confirmation dialog opens; avisarErroImpressao re-enables the print
                        // button instead.
                        return;
                    } catch (EscPosParserException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                        return;
                    } catch (EscPosEncodingException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                        return;
                    } catch (EscPosBarcodeException e) {
                        e.printStackTrace();
                        avisarErroImpressao();
                        return;
                    }
                }
            }
            // Runs after a successful print and also after a false status, so the reprint-or-leave
            // dialog appears in both cases.
            validateIsPrinter();

            Log.d("API","Token presente: "+(token != null));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prints one receipt per cartela entry, with the layout chosen from the device model.
     */
    private void doPrinter(JSONObject jsonObject, boolean setRifaPrint) {
        try {
            boolean status = jsonObject.getBoolean("status");

            // With status false only the server msg is shown; validateIsPrinter is not called on
            // this branch.
            if (!status) {
                String msg = jsonObject.getString("msg");
                Toast.makeText(getView().getContext(),msg, Toast.LENGTH_LONG).show();
            } else {

                JSONArray jsonArray = jsonObject.getJSONArray("cartelas");

                String printRifa = "";
                if(setRifaPrint){
                    printRifa = "[C]<font size='tall'>REIMPRESSAO</font>\n";
                }

                // PIN, code, value and link come from the top-level object, so they repeat on
                // every receipt; only the point of sale and sale date are per entry.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = new JSONObject(jsonArray.getString(i));

                    String codigo = jsonData.getString("hash");
                    String data_hora_partida = jsonData.getString("data_hora_partida");
                    String data_venda = jsonData.getString("data_venda");
                    String nome_pdv = jsonData.getString("nome_pdv");

                    String numAleatorio = jsonObject.getString("pin");
                    String codigoUnico = jsonObject.getString("validacao");

                    valorCartela = jsonObject.getDouble("doado");

                    url = jsonObject.getString("url_consulta");

                    Bitmap bitmap = null;

                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    try {
                        // As in the narrow layout, a WriterException leaves bitmap null.
                        BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE,250,250);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    } catch (WriterException e) {}

                    // On GPOS700 the receipt is text only, without the QR image and without a
                    // paper cut.
                    if(Build.MODEL.equals("GPOS700")) {
                        printer
                                .printFormattedText("[C]***************************\n"
                                        + "[C]rifas.example\n"
                                        + "[C]***************************\n"
                                        + "[C]"+Utils.formatMoneyPTBR(valorCartela)+"\n"
                                        + "[C]<b>PIN: </b>"+numAleatorio+"\n"
                                        + "[C]<b>Codigo: </b>"+codigoUnico+"\n"
                                        + "[L]\n"
                                        + "[C]"+nome_pdv+"  #"+linha_num+"\n"
                                        + "[C]Data: "+data_venda+"\n"
                                        +printRifa
                                        + "[C]***************************\n"
                                );
                    } else if(!Build.MODEL.equals("V2")){
                        // Every model other than GPOS700 and V2 gets large fonts, the QR image,
                        // then a separate cut.
                        printer
                                .printFormattedText("[C]***************************\n"
                                        + "[C]<font size='big'>rifas.example</font>\n"
                                        + "[C]***************************\n"
                                        + "[C]<font size='big'>"+Utils.formatMoneyPTBR(valorCartela) +"</font>\n"
                                        + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap)+ "</img>\n"
                                        + "[C]<font size='tall'><b>PIN: </b>"+numAleatorio+"</font>\n"
                                        + "[C]<font size='tall'><b>Codigo: </b>"+codigoUnico+"</font>\n"
                                        + "[L]\n"
                                        + "[C]"+nome_pdv+"  #"+linha_num+"\n"
                                        + "[C]Data: "+data_venda+"\n"
                                        + printRifa
                                        + "[C]***************************\n"
                                );
                        // Prints a short trailer and cuts the paper after each receipt, so every
                        // cartela comes out as its own slip.
                        printer.printFormattedTextAndCut(
                                "[C] *** \n"
                                        + "[C] *** \n"
                        );

                    } else {
                        // On V2 the QR image is printed, but PIN and code use normal size and
                        // there is no cut.
                        printer
                                .printFormattedText("[C]***************************\n"
                                        + "[C]<font size='big'>rifas.example</font>\n"
                                        + "[C]***************************\n"
                                        + "[L]\n"
                                        + "[C]<font size='big'>"+Utils.formatMoneyPTBR(valorCartela) +"</font>\n"
                                        + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap)+ "</img>\n"
                                        + "[C]<b>PIN: </b>"+numAleatorio+"\n"
                                        + "[C]<b>Codigo: </b>"+codigoUnico+"\n"
                                        + "[L]\n"
                                        + "[C]"+nome_pdv+"  #"+linha_num+"\n"
                                        + "[C]Data: "+data_venda+"\n"
                                        + printRifa
                                        + "[C]***************************\n"
                                );
                    }
                }
                // Called once, after every cartela has printed.
                validateIsPrinter();
            }

            Log.d("API","Token presente: "+(token != null));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();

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
        } catch (Exception e) {
            e.printStackTrace();
            avisarErroImpressao();
        }
    }

    /**
     * Tells the operator the receipt failed to print and re-enables the print button, so printing
     * can be retried.
     */
    private void avisarErroImpressao() {
        Toast.makeText(getActivity(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        btnImprimirRifa.setEnabled(true);
        btnImprimirRifa.setAlpha(1);
    }

    /**
     * Re-enables the print button, then asks whether the receipt came out: the back button
     * reprints and the confirm button leaves the screen.
     */
    private void validateIsPrinter() {
        btnImprimirRifa.setEnabled(true);
        btnImprimirRifa.setAlpha(1);

        // A fresh dialog view is inflated on every call, so the handlers below always act on this
        // dialog's own buttons.
        View view = getLayoutInflater().inflate(R.layout.confirmar_impressao_realizada, null);

        // This local variable shadows the btnVoltar field; the handlers capture the local button.
        Button btnVoltar = view.findViewById(R.id.btnVoltar);
        btnConfirmarModal = view.findViewById(R.id.btnConfirmarModal);

        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    alerta.dismiss();

                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha((float) 0.4);

                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha((float) 0.4);

                    // The dialog is dismissed first, because print(true) ends in a new
                    // validateIsPrinter call that replaces alerta with a new dialog.
                    print(true);
                } catch (Exception e) {
                    e.printStackTrace();

                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha(1);

                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha(1);
                }
            }
        });

        btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha((float) 0.4);

                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha((float) 0.4);

                // Pops this fragment off the back stack, then closes the dialog.
                getFragmentManager().popBackStackImmediate();

                alerta.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        alerta=builder.create();
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);
        alerta.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.credito_tela, container, false);

        return view;
    }
}
