/*
 * Lets a user pay by scanning a code with the back camera. The text after the first "=" is split
 * into a pincode and a three-character validation suffix. These are posted with the bundle's token
 * to the consultar-credito path under the LINHA endpoint. When the reply is read, the balances and
 * both values are saved to shared preferences and PagamentoConfirmarFragment replaces this screen,
 * receiving the same argument bundle; if reading the reply throws, zero balances are saved and the
 * same screen still opens. startScanning needs the inflated view, and onDestroyView releases the
 * camera that startScanning creates.
 */
package br.com.b2.b2gaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PagamentoFragment extends Fragment {

    private EditText pincodeTxt, validacaoTxt;
    /**
     * Arguments received by this screen, handed unchanged to whichever fragment it opens next.
     */
    private Bundle bundle;
    private String linha;
    private String linha_num;
    private String token;
    /**
     * Base URL for the API call, copied from the LINHA argument.
     */
    private String ENDPOINT;
    private SharedPreferences sharedPreferences;
    /**
     * Created in startScanning and released in onDestroyView.
     */
    private CodeScanner codeScanner;
    /**
     * Last pincode and validation suffix split from a scanned code by checkDataPagamento.
     */
    private String pincode, validacao, url;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.onCreate(savedInstanceState);

        ((DrawerLocker)getActivity()).setDrawerEnabled(true);

        // The balances returned by the server are written to this preferences file for the
        // confirmation screen to read.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        // With no arguments, token, linha, url and ENDPOINT all stay null.
        bundle = getArguments();
        if (bundle != null) {
            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            this.ENDPOINT = linha;
        }

        // getView() is non-null here because onViewCreated runs after onCreateView has returned
        // the inflated layout.
        final Button btnConfirmar = getView().findViewById(R.id.btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new PagamentoDigitarFragment();
                // The manual-entry screen receives the same arguments, so it can reach the same
                // endpoint and token.
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment);
                transaction.addToBackStack("pagamentoDigitarFragment");
                // commitAllowingStateLoss commits even after the activity has saved its state, at
                // the cost of losing this transaction if that state is restored.
                transaction.commitAllowingStateLoss();
            }
        });

        // Comes after the view lookups because the scanner is bound to a view inside this layout.
        startScanning();
    }

    @Override
    public void onDestroyView() {
        codeScanner.releaseResources();
        super.onDestroyView();
    }

    /**
     * Sends nothing when either value is empty, for example when a scanned code is exactly three
     * characters long. IOException is passed on to the caller from the CallAPI constructor.
     */
    private void consultarDados(final String pincode,final String validacao) throws IOException {

        if (!pincode.isEmpty() && !validacao.isEmpty()) {
            ((DrawerLocker)getActivity()).setDrawerEnabled(false);
            // After the listener come the URL, an empty second string and a JSON body;
            // JSONObject.quote escapes pincode and validacao and wraps each in quotes.
            final CallAPI api = new CallAPI(getContext(), new OnEventListener() {
                @Override
                public void onSuccess(Object object) {
                    // A reply that arrives after the view is gone is ignored, so getActivity() and
                    // getContext() are never used on a detached fragment.
                    if (getView() == null) return;
                    try {
                        // This stays empty if no key holds a JSON object, and the getString calls
                        // below then throw into the outer catch.
                        JSONObject json_dados = new JSONObject();
                        ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                        JSONObject jsonDataCampanha = new JSONObject(object.toString());
                        try {
                            // Each value is parsed as a JSON object, and the last key that parses
                            // wins. For example, {"status":true,"dados":{...}}: "true" fails to
                            // parse and the error is printed, then "dados" fills json_dados.
                            Iterator<String> iteratorKeys = jsonDataCampanha.keys();
                            while (iteratorKeys.hasNext()) {
                                String currentKey = iteratorKeys.next();
                                try {
                                    if (currentKey.equals("status")) {
                                        // getBoolean also accepts the strings "true" and "false";
                                        // any other value throws and is swallowed by the inner
                                        // catch.
                                        if (Boolean.parseBoolean(jsonDataCampanha.getBoolean("status")+"") != true) {
                                            Toast msg = Toast.makeText(getContext(), jsonDataCampanha.getString("msg"), Toast.LENGTH_LONG);
                                            msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            msg.show();
                                            // This leaves onSuccess before anything is saved, so
                                            // the user stays on this screen after seeing the
                                            // server's msg.
                                            return;
                                        }
                                    }
                                    Log.d("ITEM", jsonDataCampanha.getString(currentKey));
                                    json_dados = new JSONObject(jsonDataCampanha.getString(currentKey));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Amounts arrive as text and are parsed, so "12.50" is stored as 12.5f. A
                        // missing key or non-numeric text throws into the outer catch.
                        editor.putFloat("valorDoado", Float.parseFloat(json_dados.getString("valor_doado")));
                        editor.putFloat("saldoDoado", Float.parseFloat(json_dados.getString("saldo_doado")));
                        editor.putFloat("saldoPremio", Float.parseFloat(json_dados.getString("saldo_premio")));
                        editor.putString("pincode", pincode);
                        editor.putString("validacao", validacao);
                        editor.apply();
                        Fragment fragment = new PagamentoConfirmarFragment();
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, fragment);
                        transaction.addToBackStack("confirmarFragment");
                        transaction.commitAllowingStateLoss();
                    }catch (Exception e){
                        if (pincodeTxt != null) {
                            pincodeTxt.setText("");
                        }
                        if (validacaoTxt != null) {
                            validacaoTxt.setText("");
                        }
                        Toast msg = Toast.makeText(getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        msg.show();

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putFloat("valorDoado", 0);
                        editor.putFloat("saldoDoado", 0);
                        editor.putFloat("saldoPremio", 0);
                        editor.putString("pincode", pincode);
                        editor.putString("validacao", validacao);
                        editor.apply();
                        Fragment fragment = new PagamentoConfirmarFragment();
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, fragment);
                        transaction.addToBackStack("confirmarFragment");
                        transaction.commitAllowingStateLoss();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Returns if the fragment has already left its activity.
                    if (getActivity() == null) return;
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
                    Toast.makeText(getContext(), "Erro ao tentar comunicação com o servidor " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }, ENDPOINT + "/consultar-credito", "", "{\"pincode\":" + JSONObject.quote(pincode) + ", \"validacao\": " + JSONObject.quote(validacao) + ", \"token\": \"" + token + "\" }");
            // execute() starts the request, and its outcome arrives only through the listener
            // above.
            api.execute();
        }

    }

    /**
     * SINGLE scan mode stops the preview after each decode; tapping the scanner view calls
     * startPreview to scan again.
     */
    private void startScanning() {
        CodeScannerView scannerView = getView().findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(getContext(), scannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);

        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        codeScanner.setScanMode(ScanMode.SINGLE);

        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result_) {

                // The decode callback is not run on the main thread, so toasts and the network
                // call are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For "c=ABC123456", partes[1] is "ABC123456", which is then split into
                        // pincode "ABC123" and validacao "456". Text after a second "=" is
                        // dropped.
                        String[] partes = result_.getText().split("=");
                        // At least three characters are required because checkDataPagamento takes
                        // the last three as the suffix.
                        if (partes.length < 2 || partes[1].length() < 3) {
                            Toast.makeText(getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String pagamento = partes[1];
                        try {
                            checkDataPagamento(pagamento);
                        }catch (IOException e){
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeScanner.startPreview();
            }
        });
     }

     // The last three characters of the scanned code are the validation digits
     private void checkDataPagamento(String pagamento) throws IOException{
         // The length is at least 3 here because the decode callback rejects shorter text.
         pincode = pagamento.substring(0, pagamento.length() - 3);
         validacao = pagamento.substring(pagamento.length()-3, pagamento.length());

         consultarDados(pincode,validacao);
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container.
        View view = inflater.inflate(R.layout.pagamento, container, false);
        return view;
    }

}
