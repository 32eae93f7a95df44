/*
 * Shows a PIX payment receipt screen built from the fragment arguments: it reads the token,
 * endpoint, printer settings, amount and a JSON payload, then shows the formatted amount and a QR
 * code of the payload's dados.qrcode. The back button returns to PixFragment. The print button
 * disables itself and calls print. If both the isPOS and isUSB preferences are false, print shares
 * a text message through the app with package com.whatsapp. Otherwise it prints on the
 * EscPosPrinter shared from MainActivity, using doPrinterAntiga or doPrinter. After a print
 * attempt that does not throw, validateIsPrinter re-enables the button and opens a confirmation
 * dialog. From that dialog the user can reprint with a REIMPRESSAO marker or leave the screen.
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
import androidx.fragment.app.FragmentTransaction;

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

import org.json.JSONException;
import org.json.JSONObject;

public class PixTelaFragment extends Fragment {
    private String linha;
    private String token;
    private String url;
    private String textoLegal;
    /**
     * Static, so the value copied from LINHA in onViewCreated is shared by every instance of this
     * class.
     */
    private static String ENDPOINT = "";

    private boolean isEspanhol;

    Bundle bundle;

    Thread t;
    SharedPreferences sharedPreferences;
    private String cabecalho;
    private AlertDialog alerta;
    private Button btnVoltar;
    /**
     * Not created here; onViewCreated takes MainActivity.printerMain, and every print path in this
     * class writes to this one object.
     */
    EscPosPrinter printer;

    long idSorteio = 1;
    private String impressora;
    private String impressoraNumChar;
    private ContentLoadingProgressBar loading;

    private int position;
    private String linha_num;
    private View btnConfirmarModal;
    /**
     * Parsed from the JSON argument. The print paths expect a boolean status, a msg used when
     * status is false, and a dados object holding qrcode, data and nome_pdv.
     */
    private JSONObject jsonDataSorteio;
    private Button btnImprimirRifa;

    /**
     * Amount kept as text from QUANTIDADE. The screen and every receipt or message run it through
     * Double.parseDouble and Utils.formatMoneyPTBR, so it must be a plain decimal string.
     */
    private String qtde;
    double valorCartela;
    private Object value;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        // The preferences file named by R.string.pref_key supplies the isPOS, isUSB and
        // cabecalho_cupom_credito values read later by the print paths.
        sharedPreferences = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Context.MODE_PRIVATE);
        bundle = this.getArguments();

        if (bundle != null) {

            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // Removes carriage-return/line-feed pairs and runs of six spaces from the legal text;
            // Bundle.getString returns null for an absent key, so TEXTOLEGAL has to be present for
            // this call.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n","").replace("      ","");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            qtde = bundle.getString("QUANTIDADE");

            ENDPOINT = linha;

            try {
                // A malformed JSON argument is only logged, which leaves jsonDataSorteio null.
                jsonDataSorteio = new JSONObject(bundle.getString("JSON"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        printer= MainActivity.printerMain;
        loading = (ContentLoadingProgressBar) getView().findViewById(R.id.progressBar1);
        loading.setVisibility(View.GONE);

        Gson gson = new Gson();
        TextView versao = (TextView) getView().findViewById(R.id.versao);

        ApplicationInfo app = null;
        try {
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reads the versao entry from the application's manifest meta-data and shows it after the
        // desc_versao label.
        value = app.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());
        ((DrawerLocker) getActivity()).setDrawerEnabled(true);

        btnImprimirRifa = (Button) getView().findViewById(R.id.btnImprimirRifa);
        getView().findViewById(R.id.btnVoltarRifa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to PixFragment by replacing the content frame and handing it the same
                // arguments bundle. The transaction goes on the back stack and is committed
                // allowing state loss, so it still runs if the activity state was already saved.
                PixFragment home = new PixFragment();
                home.setArguments(bundle);

                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.content_frame, home);

                ft.addToBackStack("PixTelaFragment");
                ft.commitAllowingStateLoss();
            }
        });
        try {
            TextView valor_doado = (TextView) getView().findViewById(R.id.valor_doado);
            TextView v_h = (TextView) getView().findViewById(R.id.data_hora_rifa);
            TextView v_local = (TextView) getView().findViewById(R.id.local);
            TextView v_pin = (TextView) getView().findViewById(R.id.pin);
            TextView v_codigo = (TextView) getView().findViewById(R.id.codigo);

            btnImprimirRifa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabling and dimming the button before printing stops a second tap from
                    // starting another print. Either validateIsPrinter or avisarErroImpressao
                    // restores it to enabled and full opacity.
                    btnImprimirRifa.setEnabled(false);
                    btnImprimirRifa.setAlpha(.4f);

                    print(false);
                }
            });

            valor_doado.setText(Utils.formatMoneyPTBR(Double.parseDouble(qtde)));

            ImageView mImageCupom = (ImageView) getView().findViewById(R.id.qrcodeTela);
            JSONObject dados = jsonDataSorteio.getJSONObject("dados");
            // A missing dados or qrcode key throws JSONException, caught below, which leaves the
            // QR image empty; the print listener is already set by then.
            String qrcode = dados.getString("qrcode");
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                // Encodes the text as a 150x150 QR matrix for the screen, smaller than the 350 and
                // 250 sizes used on printed receipts; BarcodeEncoder converts the matrix into a
                // Bitmap.
                BitMatrix bitMatrix = multiFormatWriter.encode(qrcode, BarcodeFormat.QR_CODE, 150, 150);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                mImageCupom.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * isReimpressao is true only when called from the confirmation dialog and becomes the
     * REIMPRESSAO flag. isPOS and isUSB each default to true when unset, so the share branch runs
     * only when both were explicitly stored as false. Exceptions escaping the printer branch, such
     * as a runtime error from doPrinterAntiga, end in the generic error toast at the bottom.
     */
    private void print(boolean isReimpressao) {
        try {
            boolean isPos = sharedPreferences.getBoolean("isPOS", true);
            boolean isUSB = sharedPreferences.getBoolean("isUSB", true);
            if (isPos == false && isUSB == false) {
                PackageManager pacoteGerenciador = getActivity().getPackageManager();
                try {
                    Intent mensagemZDG = new Intent(Intent.ACTION_SEND);
                    JSONObject dados = jsonDataSorteio.getJSONObject("dados");
                    // Overwrites the url field, set from the URL argument, with dados.qrcode for
                    // the rest of this fragment's life.
                    url = dados.getString("qrcode");
                    String data = dados.getString("data");
                    String nome_pdv = dados.getString("nome_pdv");
                    String cabecalhoImpressao = Utils.formatMoneyPTBR(Double.parseDouble(qtde));
                    String mensagem = "";

                    // The message is plain text with asterisk-wrapped fragments. For example,
                    // header H and amount A give "*H*", a blank line, then "*Valor.:* A". These
                    // are followed by the point-of-sale name with " #" and linha_num, then the
                    // date line.
                    mensagem += "*" + sharedPreferences.getString("cabecalho_cupom_credito","") + "*\n\n";
                    mensagem += "*Valor.:* " + cabecalhoImpressao + "\n";
                    mensagem += nome_pdv + "  #" + this.linha_num + "\n";
                    mensagem += "*Data.:* " + data + "\n";
                    if (isReimpressao == true) {
                        mensagem += "*REIMPRESSAO* ";
                    }

                    // Throws NameNotFoundException when WhatsApp is not installed
                    pacoteGerenciador.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    // setPackage limits the send intent to that single app, and createChooser
                    // wraps it with the title "Compartilhar com".
                    mensagemZDG.setPackage("com.whatsapp");
                    mensagemZDG.putExtra(android.content.Intent.EXTRA_TEXT, mensagem);
                    mensagemZDG.setType("text/plain");
                    startActivity(Intent.createChooser(mensagemZDG, "Compartilhar com"));

                    // The confirmation dialog opens as soon as the share activity is started,
                    // without waiting for the share to complete.
                    validateIsPrinter();
                } catch (PackageManager.NameNotFoundException e) {
                    // When the app is absent, only a toast is shown and the drawer unlocked; no
                    // confirmation dialog opens.
                    Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                }
            } else {
                // Only a value exactly equal to "15" selects doPrinterAntiga; any other value goes
                // to doPrinter, and impressoraNumChar must be non-null here.
                if (impressoraNumChar.equals("15")) {
                    doPrinterAntiga(jsonDataSorteio, (isReimpressao == true));
                } else {
                    doPrinter(jsonDataSorteio, (isReimpressao == true));
                }
            }
            // Logs only whether a token is present, never its value.
            Log.d("API", "Token set: " + (token != null));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro ao realizar a credito, verifique sua conexão e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    private void doarBotao(int valor) {
        View view = getLayoutInflater().inflate(R.layout.confirmar_rifa, null);

        TextView valor_doado = (TextView) view.findViewById(R.id.texto_rifa);
        valor_doado.setText("Você esta adquirindo "+valor+" reais em créditos para credito");
        btnVoltar = (Button) view.findViewById(R.id.btnVoltar);
        btnConfirmarModal = view.findViewById(R.id.btnConfirmarRifa);
        view.findViewById(R.id.btnVoltar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    btnVoltar.setEnabled(false);
                    btnVoltar.setAlpha(.4f);
                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha(.4f);
                } catch (Exception e) {
                    e.printStackTrace();
                    btnVoltar.setEnabled(true);
                    btnVoltar.setAlpha(1f);
                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha(1f);
                }
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alerta.dismiss();
            }
        });
        btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha(.4f);
                btnVoltar.setEnabled(false);
                btnVoltar.setAlpha(.4f);
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                alerta.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        alerta = builder.create();
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);
        alerta.show();
    }

    /**
     * Older receipt layout. A false status only shows the server's msg. Otherwise it encodes
     * dados.qrcode as a 350x350 QR bitmap and prints the header, amount, image, point-of-sale name
     * with line number, date and the optional REIMPRESSAO line. Printer exceptions are caught
     * around the single print call and reported, after which validateIsPrinter still runs, so the
     * dialog opens after both success and printer failure. A JSONException skips the dialog.
     */
    private void doPrinterAntiga(JSONObject jsonRetorno, boolean isComprovante) {
        try {
            boolean status = jsonRetorno.getBoolean("status");
            if (status == false) {
                String mensagem = jsonRetorno.getString("msg");
                Toast.makeText(getView().getContext(), mensagem, Toast.LENGTH_LONG).show();
            } else {
                JSONObject dados = jsonRetorno.getJSONObject("dados");
                url = dados.getString("qrcode");
                String data = dados.getString("data");
                String nome_pdv = dados.getString("nome_pdv");
                Bitmap mImageCodBarras = null;
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE, 350, 350);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    mImageCodBarras = barcodeEncoder.createBitmap(bitMatrix);
                } catch (WriterException e) {
                }
                try {
                    String mensagem = "";
                    if (isComprovante == true) {
                        // [C] and [L] are the ESC/POS library's center and left alignment tags; in
                        // this layout the runs of spaces after them pad text by hand.
                        mensagem = "[C]<font size='tall'>           REIMPRESSAO</font>\n";
                    }
                    String cabecalhoImpressao = Utils.formatMoneyPTBR(Double.parseDouble(qtde));
                    // The header falls back to "rifas.example" when cabecalho_cupom_credito is
                    // unset, whereas doPrinter and the shared message fall back to an empty
                    // string.
                    printer.printFormattedText(
                            "[C]<font size='big'> "+sharedPreferences.getString("cabecalho_cupom_credito","rifas.example")+"</font>\n" +
                                    "[L]\n" +
                                    "[L]<font size='big'>      " + cabecalhoImpressao
                                    + "</font>\n" +
                                    "[L]                   <img>"+PrinterTextParserImg.bitmapToHexadecimalString(printer, mImageCodBarras)+"</img>\n" +
                                    "[L]        " +
                                    nome_pdv +
                                    "  #" + linha_num +
                                    "\n[L]    Data: " +
                                    data +
                                    "\n" +
                                    mensagem
                    );
                } catch (EscPosConnectionException e) {
                    e.printStackTrace();
                    avisarErroImpressao();
                } catch (EscPosParserException e) {
                    e.printStackTrace();
                    avisarErroImpressao();
                } catch (EscPosEncodingException e) {
                    e.printStackTrace();
                    avisarErroImpressao();
                } catch (EscPosBarcodeException e) {
                    e.printStackTrace();
                    avisarErroImpressao();
                }
            }

            validateIsPrinter();

            Log.d("API", "Token set: " + (token != null));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Newer receipt layout, chosen by Build.MODEL. "GPOS700" prints text only, with no QR image.
     * Any model other than "V2" prints a big-font header and amount plus a 250x250 QR image, then
     * a second call prints two "***" lines and cuts the paper. "V2" gets the same content with an
     * extra blank line before the amount and no cut. Unlike doPrinterAntiga, a printer exception
     * here skips validateIsPrinter and only calls avisarErroImpressao.
     */
    private void doPrinter(JSONObject jsonRetorno, boolean isComprovante) {
        try {
            boolean status = jsonRetorno.getBoolean("status");
            if (status == false) {
                String mensagem = jsonRetorno.getString("msg");
                Toast.makeText(getView().getContext(), mensagem, Toast.LENGTH_LONG).show();
            } else {
                JSONObject dados = jsonRetorno.getJSONObject("dados");
                String reimpressao = "";
                if (isComprovante == true) {
                    reimpressao = "[C]<font size='tall'>REIMPRESSAO</font>\n";
                }
                url = dados.getString("qrcode");
                String data = dados.getString("data");
                String nome_pdv = dados.getString("nome_pdv");
                Bitmap mImageCodBarras = null;
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE, 250, 250);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    mImageCodBarras = barcodeEncoder.createBitmap(bitMatrix);
                } catch (WriterException e) {
                }
                if (Build.MODEL.equals("GPOS700") == true) {
                    String cabecalhoImpressao = Utils.formatMoneyPTBR(Double.parseDouble(qtde));
                    printer
                            .printFormattedText(
                                    "[C]***************************\n" +
                                            "[C]" + sharedPreferences.getString("cabecalho_cupom_credito","") + "\n" +
                                            "[C]***************************\n" +
                                            "[C]" + cabecalhoImpressao + "\n" +
                                            "[L]\n" +
                                            "[C]" + nome_pdv +
                                            "  #" + linha_num +
                                            "\n[C]Data: " +
                                            data +
                                            "\n" +
                                            reimpressao +
                                            "[C]***************************\n"
                            );
                } else
                if (Build.MODEL.equals("V2") == false) {
                    String cabecalhoImpressao = Utils.formatMoneyPTBR(Double.parseDouble(qtde));
                    printer
                            .printFormattedText(
                                    "[C]***************************\n" +
                                            "[C]<font size='big'>" + sharedPreferences.getString("cabecalho_cupom_credito","") + "</font>\n" +
                                            "[C]***************************\n" +
                                            "[C]<font size='big'>" + cabecalhoImpressao + "</font>\n" +
                                            "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, mImageCodBarras) + "</img>\n" +
                                            "[L]\n" +
                                            "[C]" + nome_pdv +
                                            "  #" + linha_num +
                                            "\n[C]Data: " +
                                            data +
                                            "\n" +
                                            reimpressao +
                                            "[C]***************************\n"
                            );
                    // printFormattedTextAndCut sends the cut after these trailing lines; the other
                    // two model branches send no cut from this class.
                    printer.printFormattedTextAndCut(
                            "[C] *** \n" +
                                    "[C] *** \n");
                } else {
                    String cabecalhoImpressao = Utils.formatMoneyPTBR(Double.parseDouble(qtde));
                    printer
                            .printFormattedText(
                                    "[C]***************************\n" +
                                            "[C]<font size='big'>" + sharedPreferences.getString("cabecalho_cupom_credito","") + "</font>\n" +
                                            "[C]***************************\n" +
                                            "[L]\n" +
                                            "[C]<font size='big'>" + cabecalhoImpressao + "</font>\n" +
                                            "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, mImageCodBarras) + "</img>\n" +
                                            "[L]\n" +
                                            "[C]" + nome_pdv +
                                            "  #" + linha_num +
                                            "\n[C]Data: " +
                                            data +
                                            "\n" +
                                            reimpressao +
                                            "[C]***************************\n"
                            );
                }
            }

            // Reached only when nothing above threw, so the confirmation dialog appears only after
            // a printed receipt or a false status.
            validateIsPrinter();

            Log.d("API", "Token set: " + (token != null));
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
     * Shows the bluetooth hint and restores the print button so the user can try again; it opens
     * no dialog.
     */
    private void avisarErroImpressao() {
        Toast.makeText(getActivity(), "Houve um erro ao imprimir o comprovante, verifique se o bluetooth esta ativo e tente reimprimir", Toast.LENGTH_LONG).show();
        btnImprimirRifa.setEnabled(true);
        btnImprimirRifa.setAlpha(1f);
    }

    /**
     * Re-enables the print button, then shows a dialog asking whether the receipt came out. Its
     * back button calls print(true), which produces a reprint marked REIMPRESSAO and, on success,
     * a fresh dialog. Its confirm button leaves this screen. Both buttons dim themselves first to
     * block a second tap.
     */
    private void validateIsPrinter() {
        btnImprimirRifa.setEnabled(true);
        btnImprimirRifa.setAlpha(1f);
        View view = getLayoutInflater().inflate(R.layout.confirmar_impressao_realizada, null);
        Button btnVoltarModal = (Button) view.findViewById(R.id.btnVoltar);
        // Reassigns the shared btnConfirmarModal field to this dialog's button; the listeners
        // below read the field when clicked.
        btnConfirmarModal = view.findViewById(R.id.btnConfirmarModal);
        btnVoltarModal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The dialog is dismissed before print(true) because that call can reach
                    // validateIsPrinter, which replaces alerta with a new dialog; dismissing
                    // afterwards would close the new one.
                    alerta.dismiss();
                    btnVoltarModal.setEnabled(false);
                    btnVoltarModal.setAlpha(.4f);
                    btnConfirmarModal.setEnabled(false);
                    btnConfirmarModal.setAlpha(.4f);

                    print(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    btnVoltarModal.setEnabled(true);
                    btnVoltarModal.setAlpha(1f);
                    btnConfirmarModal.setEnabled(true);
                    btnConfirmarModal.setAlpha(1f);
                }
            }
        });
        btnConfirmarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConfirmarModal.setEnabled(false);
                btnConfirmarModal.setAlpha(.4f);
                btnVoltarModal.setEnabled(false);
                btnVoltarModal.setAlpha(.4f);
                // Pops the most recent back-stack entry at once, before the dialog is dismissed.
                getFragmentManager().popBackStackImmediate();
                alerta.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        alerta = builder.create();
        // Order matters here: setCanceledOnTouchOutside(true) also makes the dialog cancelable,
        // and the following setCancelable(false) turns that off again, so only the dialog's
        // buttons close it.
        alerta.setCanceledOnTouchOutside(true);
        alerta.setCancelable(false);
        alerta.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.pix_tela, container, false);
        return view;
    }
}
