/*
 * A summary screen that reads the donated value, donated balance, prize balance and pin from
 * shared preferences, shows the amounts in money format and puts the pin in the title. Confirming
 * makes no network call: it only opens PagamentoConfirmarConfirmacaoFragment with the same
 * arguments, and that screen sends the payment. The confirm button is disabled when the prize
 * balance is zero, and Voltar pops back.
 */
package br.com.b2.b2gaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.budiyev.android.codescanner.CodeScanner;

import java.io.IOException;

public class PagamentoConfirmarFragment extends Fragment {

    private EditText pincodeTxt, validacaoTxt;
    private SharedPreferences sharedPreferences;
    private String token, linha, linha_num, url, pincode, validacao, ENDPOINT;
    private float valorDoado, saldoDoado, saldoPremio;
    private Bundle bundle;
    private CodeScanner codeScanner;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        super.onCreate(bundle);


        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        // Uses the same preference file and keys as the confirmation screen that follows.
        this.sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        this.bundle = getArguments();
        // Without arguments nothing is loaded and saldoPremio stays 0, so the confirm button below
        // ends up disabled.
        if ( this.bundle != null ) {
            this.token = this.bundle.getString("TOKEN");
            this.linha = this.bundle.getString("LINHA");
            this.linha_num = this.bundle.getString("LINHA_NUM");
            this.url = this.bundle.getString("URL");
            this.ENDPOINT = this.linha;

            this.valorDoado = this.sharedPreferences.getFloat("valorDoado", 0);
            this.saldoDoado = this.sharedPreferences.getFloat("saldoDoado", 0);
            this.saldoPremio = this.sharedPreferences.getFloat("saldoPremio", 0);
            this.pincode = this.sharedPreferences.getString("pincode", "");
            this.validacao = this.sharedPreferences.getString("validacao", "");
        }

        TextView valorDoadoTxt = (TextView) getView().findViewById(R.id.valorDoado);
        TextView saldoDoadoTxt = (TextView) getView().findViewById(R.id.saldoDoado);
        TextView saldoPremioTxt = (TextView) getView().findViewById(R.id.saldoPremio);
        TextView tituloPagamento = (TextView) getView().findViewById(R.id.tituloPagamento);

        valorDoadoTxt.setText(Utils.formatMoneyPTBR(Double.valueOf(valorDoado)));
        saldoDoadoTxt.setText(Utils.formatMoneyPTBR(Double.valueOf(saldoDoado)));
        saldoPremioTxt.setText(Utils.formatMoneyPTBR(Double.valueOf(saldoPremio)));

        // The title is "CONSULTA " followed by the stored pin, for example "CONSULTA 1234".
        tituloPagamento.setText("CONSULTA " + this.pincode);

        final Button btnConfirmar = (Button) getView().findViewById(R.id.btnConfirmar);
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

        // This is an exact float comparison: a missing key, which defaults to 0, disables the
        // button. Any other value, such as 0.01f, leaves it enabled.
        if ( this.saldoPremio == 0) {
            btnConfirmar.setEnabled(false); //disables the button
            btnConfirmar.setAlpha(.4f);
        }

        Button btnVoltar = (Button) view.findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous back-stack entry straight away. With an empty back stack
                // nothing happens.
                getFragmentManager().popBackStackImmediate();
            }
        });

    }

    /**
     * The bundle is forwarded unchanged. The next screen takes the token and address from it but
     * reads the amounts and pin from preferences again.
     */
    private void pagarCredito() throws IOException {

        PagamentoConfirmarConfirmacaoFragment pagamentoFragment = new PagamentoConfirmarConfirmacaoFragment();
        pagamentoFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, pagamentoFragment);

        // This back-stack entry is what lets Voltar on the next screen return here.
        fragmentTransaction.addToBackStack("confirmarConfirmacaoFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.confirmar_pagamento_tela, container, false);
    }
}
