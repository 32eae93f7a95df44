/*
 * Shows the pin and prize balance saved in shared preferences and, when confirmed, posts a payment
 * request to the address taken from the "LINHA" argument. The confirm button stays disabled while
 * a request is pending. Failure or an unreadable reply re-enables it, and a successful reply
 * replaces the content frame with PagamentoFragment, passing it the same arguments. The drawer is
 * locked while this screen is set up and is unlocked again once a reply arrives.
 */
package br.com.b2.b2gaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.budiyev.android.codescanner.CodeScanner;

import java.io.IOException;

import org.json.JSONObject;

public class PagamentoConfirmarConfirmacaoFragment extends Fragment{

    private EditText pincodeTxt, validacaoTxt;
    private SharedPreferences sharedPreferences;
    private String token, linha, linha_num, url, pincode, validacao, ENDPOINT;
    private float valorDoado, saldoDoado, saldoPremio;
    private Bundle bundle;
    private Button btnConfirmar;

    private CodeScanner codeScanner;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        super.onCreate(bundle);

        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        // Reads the preference file named by R.string.pref_key. The same keys are read on the
        // previous screen, so both screens show the same stored values.
        this.sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        this.bundle = getArguments();
        // Without arguments, token and ENDPOINT stay null and no preference is read, so the labels
        // show the field defaults: a null pin and a zero balance.
        if ( this.bundle != null ) {
            this.token = this.bundle.getString("TOKEN");
            this.linha = this.bundle.getString("LINHA");
            this.linha_num = this.bundle.getString("LINHA_NUM");
            this.url = this.bundle.getString("URL");
            // The "LINHA" argument is the base that "/pagar-premio" is appended to when the
            // payment is sent.
            this.ENDPOINT = this.linha;

            // Keys that are missing fall back to 0 for the amounts and to an empty string for
            // pincode and validacao.
            this.valorDoado = this.sharedPreferences.getFloat("valorDoado", 0);
            this.saldoDoado = this.sharedPreferences.getFloat("saldoDoado", 0);
            this.saldoPremio = this.sharedPreferences.getFloat("saldoPremio", 0);
            this.pincode = this.sharedPreferences.getString("pincode", "");
            this.validacao = this.sharedPreferences.getString("validacao", "");
        }

        TextView pinPagamentoTxt = (TextView) getView().findViewById(R.id.pinPagamento);
        TextView valorPinPagamentoTxt = (TextView) getView().findViewById(R.id.valorPinPagamento);

        pinPagamentoTxt.setText("Pin número: " + pincode);
        // The stored float is widened to Double only for formatting.
        valorPinPagamentoTxt.setText(Utils.formatMoneyPTBR(Double.valueOf(saldoPremio)));

        btnConfirmar = (Button) getView().findViewById(R.id.btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pagarCredito();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        Button btnVoltar = (Button) view.findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * The button is disabled before the request so it can't be submitted twice. Every failure path
     * turns it back on, while success navigates away instead.
     */
    private void pagarCredito() throws IOException {
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        btnConfirmar.setEnabled(false);
        btnConfirmar.setAlpha(.4f);

        // The body is built by hand. id_partida is fixed at 1, and valor is the float written as a
        // quoted string (12.5f becomes "valor":"12.5"). pincode, validacao and token are escaped
        // and quoted with JSONObject.quote.
        new CallAPI(getContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object object) {
                // If the view is already gone because the user left the screen, the reply is
                // ignored.
                if (getView() == null) return;
                try {
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);

                    // The reply must be a JSON object with a boolean "status". A missing key or
                    // text that isn't JSON throws and is handled by the catch below.
                    JSONObject jsonObject = new JSONObject(object.toString());
                    // When status is false, the server's "msg" is shown and the button is
                    // re-enabled so the user can retry.
                    if ( ! jsonObject.getBoolean("status") ) {
                        Toast toast = Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        btnConfirmar.setEnabled(true);
                        btnConfirmar.setAlpha(1f);
                    }
                    else {
                        Toast toast = Toast.makeText(getContext(), "Pagamento realizado com sucesso", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();

                        PagamentoFragment pagamentoFragment = new PagamentoFragment();
                        // Forwards the same arguments bundle, so the next screen receives the same
                        // TOKEN, LINHA, LINHA_NUM and URL.
                        pagamentoFragment.setArguments(bundle);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content_frame, pagamentoFragment);

                        fragmentTransaction.addToBackStack("pagamentoFragment");
                        // commitAllowingStateLoss lets the replacement run even after the activity
                        // has saved its state, at the risk of losing it on restore.
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                } catch (Exception ei) {
                    Toast toast = Toast.makeText(getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    btnConfirmar.setEnabled(true);
                    btnConfirmar.setAlpha(1f);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (getView() == null) return;
                Toast.makeText(getContext(), "Erro ao tentar comunicação com o servidor " + e.getMessage(), Toast.LENGTH_SHORT).show();

                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                btnConfirmar.setEnabled(true);
                btnConfirmar.setAlpha(1f);
            }
        },  this.ENDPOINT + "/pagar-premio", "","{\"id_partida\":1, \"valor\":\""+this.saldoPremio+"\",\"pincode\":"+JSONObject.quote(this.pincode)+", \"validacao\": "+JSONObject.quote(this.validacao)+", \"token\": "+JSONObject.quote(this.token)+" }").execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here, which is why getView() returns it in onViewCreated.
        return  inflater.inflate(R.layout.confirmar_pagamento_confirmacao_tela, container, false);
    }

}
