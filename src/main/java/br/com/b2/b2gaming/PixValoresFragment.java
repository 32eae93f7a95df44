/*
 * Shows the user's wallet balance before a PIX purchase. onViewCreated reads the token, the LINHA
 * endpoint and the phone number from the arguments, shows the app version, and keeps the buy
 * button disabled. loadData then asks the server for the balance. On success the balance is
 * displayed and the button enabled; on failure a warning dialog appears and the button stays
 * disabled. The buy button passes the same arguments bundle, with TELEFONE set, to
 * PixComprarFragment.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.OnEventListener;
import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.retorno.DadoPartidas;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.dantsu.escposprinter.EscPosPrinter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PixValoresFragment extends Fragment {
    private String linha;
    private String token;
    private String url;
    private String textoLegal;
    private static String ENDPOINT = "";

    private boolean isEspanhol;

    Bundle bundle;

    Thread t;
    private AlertDialog alerta;
    private Button btnVoltar;
    private String impressora;
    private String impressoraNumChar;
    private ContentLoadingProgressBar loading;

    private int position;
    private String linha_num;
    private View btnConfirmarModal;
    private JSONObject jsonDataSorteio;

    double valorCartela;
    private Object value;

    long idSorteio = 1;
    int quantidade = 0;
    final List<String> arrayCartelas = new ArrayList<String>();
    final Gson gson = new GsonBuilder().setLenient().create();
    List<DadoPartidas> _periodos;
    long idCartela;
    Spinner spinner;
    Spinner boxQtde;
    TextView vlrTotal;
    EscPosPrinter printer;
    Button mais;
    Button menos;
    Button qtdeCartelasSeletor;
    Button btnComprar;
    LinearLayout boxDoacao;
    Button btnConfirmar;
    EditText telefone;
    Button btnDoar1;
    Button btnDoar2;
    Button btnDoar3;
    Button btnDoar4;
    Button btnDoar5;
    String num_celular;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bundle = this.getArguments();

        if (bundle != null) {

            token = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            // TEXTOLEGAL must be present, since getString returns null for an absent key before
            // replace is called.
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n","").replace("      ","");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            num_celular = bundle.getString("TELEFONE");

            // loadData builds its request URL from ENDPOINT, so this assignment has to happen
            // before loadData runs.
            ENDPOINT = linha;
        }

        TextView versao = (TextView) getView().findViewById(R.id.versao);

        ApplicationInfo app = null;
        try {
            app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        value = app.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        btnComprar = (Button) getView().findViewById(R.id.btnComprar);
        // Stays disabled and dimmed until loadData reports a balance, so a purchase cannot start
        // before the balance is shown.
        btnComprar.setEnabled(false);
        btnComprar.setAlpha(.4f);
        btnComprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            PixComprarFragment pixComprarFragment = new PixComprarFragment();
            // Writes into the same bundle object this fragment received as arguments, so the put
            // is also visible through this fragment's own arguments.
            bundle.putString("TELEFONE", num_celular);
            pixComprarFragment.setArguments(bundle);
            final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, pixComprarFragment);
            ft.addToBackStack("PixFragment");
            ft.commitAllowingStateLoss();
            }
        });

        loadData();
    }

    /**
     * Posts to ENDPOINT + "/wallet/consultar-saldo", passing the token both as a separate argument
     * and inside the body. Both callbacks first check for a view or activity, so nothing touches
     * widgets once they are gone.
     */
    private void loadData() {

        try {
            CallAPI callAPI = new CallAPI(getView().getContext(), new OnEventListener() {

                @Override
                public void onSuccess(Object object) {
                    if (getView() == null) return;
                    try {
                        JSONObject jsonRetorno = new JSONObject(object.toString());
                        ((TextView) getView().findViewById(R.id.saldoDoado)).setText(Utils.formatMoneyPTBR(Double.valueOf(jsonRetorno.getDouble("dados"))));
                        btnComprar.setEnabled(true);
                        btnComprar.setAlpha(1f);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), "Ocorreu um erro, verifique os dados e tente novamente", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (getActivity() == null) return;
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    androidx.appcompat.app.AlertDialog alerta = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                    alerta.setTitle("Aviso");
                    alerta.setMessage("Houve uma falha na comunicação com o servidor");
                    alerta.setButton(AlertDialog.BUTTON_POSITIVE, "Tentar novamente", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alerta.show();
                }
            }, ENDPOINT + "/wallet/consultar-saldo", token, "{\"token\":\"" + token + "\",\"id_usuario\":" + this.num_celular + "}");

            callAPI.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view to the container.
        View view = inflater.inflate(R.layout.pix_valores, container, false);
        return view;
    }
}
