/*
 * Lets the logged-in user set a new password. onViewCreated reads TOKEN and LINHA (the API base)
 * from the arguments, shows the app version and wires the button. On a tap the keyboard is hidden,
 * and only if both fields hold the same text does alterarSenha post a JSON body to ENDPOINT +
 * "/alterar-senha" through CallAPI. The reply's status flag decides which toast appears, and the
 * fields are cleared only on success.
 */
package br.com.b2.b2gaming;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.b2.b2gaming.business.OnEventListener;

import java.io.IOException;

import org.json.JSONObject;

public class SenhaFragment extends Fragment {

    private static String ENDPOINT = "";

    private String token;
    private String linha;
    private EditText novaSenha;
    private EditText repetirNovaSenha;

    /**
     * The root view is cached so the click handler can take its window token to close the
     * keyboard.
     */
    View _view;

    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        Bundle bundle = getArguments();

        if(bundle != null){
            token  = bundle.getString("TOKEN");
            linha= bundle.getString("LINHA");
            ENDPOINT = linha;
        }

        _view = getView();

        final TextView versao = _view.findViewById(R.id.versao);
        ApplicationInfo appInfo = null;
        try {
            appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Object value = appInfo.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        Button alteraSenhar = (Button)_view.findViewById(R.id.btnAlterarSenha);

        novaSenha = (EditText) _view.findViewById(R.id.txtNovaSenha);
        repetirNovaSenha = (EditText) _view.findViewById(R.id.txtRepetirSenha);


        alteraSenhar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_view.getWindowToken(),0);

                // An exact text comparison: case and spaces count, and two empty fields are equal,
                // so a request is still sent for them.
                if(novaSenha.getText().toString().equals(repetirNovaSenha.getText().toString())) {
                    try {
                        alterarSenha();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast toast = Toast.makeText(getView().getContext(), "Nova Senha e Confirmar Nova Senha estão diferentes", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });
    }

    private void alterarSenha() throws IOException {
        // The body is built by string concatenation when the button is tapped. Both password
        // values go through JSONObject.quote, which escapes quotes and backslashes, e.g. a"b
        // becomes "a\"b". The token is placed between quotes as it is.
        CallAPI callAPI = new CallAPI(getView().getContext(), new OnEventListener() {

            @Override
            public void onSuccess(Object result) {
                // The reply can come after the view is gone, and the toasts below need
                // getView().getContext().
                if (getView() == null) return;
                try {

                    JSONObject jObject = new JSONObject(result.toString());

                    // The reply must be a JSON object with a boolean "status"; when it is false,
                    // its "msg" text is shown to the user. Unparsable JSON or a missing key falls
                    // through to the generic error toast in the catch below.
                    if (!jObject.getBoolean("status")) {
                        Toast toast = Toast.makeText(getView().getContext(), jObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }else {
                        Toast toast = Toast.makeText(getView().getContext(), "Senha alterada com sucesso", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        novaSenha.setText("");
                        repetirNovaSenha.setText("");
                    }
                }catch (Exception e){
                    Toast toast = Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (getView() == null) return;
                // Transport failures only show the exception's message; the fields are left as
                // typed so the user can retry.
                Toast.makeText(getView().getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }, ENDPOINT + "/alterar-senha", "", "{\"nova_senha\": " + JSONObject.quote(novaSenha.getText().toString()) + ",\"confirma_senha\": " + JSONObject.quote(repetirNovaSenha.getText().toString()) + ", \"token\":\"" + token + "\"}");


        callAPI.execute();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.alterar_senha , container, false);
    }
}
