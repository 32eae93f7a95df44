/*
 * Shows one raffle's details and lets the user choose how many numbers to buy before moving on to
 * the confirmation screen. onViewCreated reads the session values and the raffle's JSON
 * ("jsonRifa", put there by the list screen) from the arguments Bundle. It then fills the
 * description, number count, draw date, formatted price and banner, and wires the quantity field
 * and the choose button. A valid quantity is written into the same Bundle together with
 * PALPITEIRA=true and the raffle JSON, and RifaTelaConfirmacaoFragment then replaces this screen.
 */
package br.com.b2.b2gaming;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.b2.b2gaming.business.Utils;
import br.com.b2.b2gaming.util.DrawerLocker;

import com.bumptech.glide.Glide;
import com.dantsu.escposprinter.EscPosPrinter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RifaTelaFragment extends Fragment {

    /**
     * Static and separate from RifaFragment's copy; set from LINHA whenever a Bundle is given.
     */
    private static String ENDPOINT = "";
    private boolean isEspanhol;
    Bundle bundle;
    EscPosPrinter printer;
    long idSorteio = 1;
    private JSONObject jsonDataSorteio;
    private JSONObject jsonRifa;
    private Button btnVoltar;
    private int id_rifa;
    Button mais, menos;
    Button qtdeCartelasSeletor;
    private EditText qtdeEditText;
    double valorCartela;
    private Object value;
    private View btnConfirmarModal;
    private AlertDialog alerta;
    private androidx.appcompat.app.AlertDialog alertaNumeros;
    Thread t;
    private int position;
    private String token;
    private String linha;
    private String linha_num;
    private String textoLegal;
    private String url;
    private String impressora;
    private String impressoraNumChar;
    private ContentLoadingProgressBar loading;
    // qtde de cartelas comprada
    private int quantidade = 0;
    final List<String> arrayCartelas = new ArrayList<String>();

    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        ((DrawerLocker)getActivity()).setDrawerEnabled(false);

        bundle = getArguments();

        if(bundle != null){
            token  = bundle.getString("TOKEN");
            linha = bundle.getString("LINHA");
            impressora = bundle.getString("IMPRESSORA");
            impressoraNumChar = bundle.getString("IMPRESSORANUMCHAR");
            textoLegal = bundle.getString("TEXTOLEGAL").replace("\r\n","").replace("      ","");
            linha_num = bundle.getString("LINHA_NUM");
            url = bundle.getString("URL");
            // getInt returns 0 when ID_RIFA is absent.
            id_rifa = bundle.getInt("ID_RIFA");
            try {
                // The raffle JSON is parsed once here and used both to fill the views below and to
                // pass forward when the user confirms.
                jsonRifa = new JSONObject(bundle.getString("jsonRifa"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ENDPOINT = linha;
        }

        // The printer instance is taken from MainActivity's static field rather than created here.
        printer = MainActivity.printerMain;

        final TextView versao = getView().findViewById(R.id.versao);
        ApplicationInfo appInfo = null;
        try {
            appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        value = appInfo.metaData.get("versao");
        versao.setText(getResources().getString(R.string.desc_versao) + " " + value.toString());

        ((DrawerLocker)getActivity()).setDrawerEnabled(true);

        final TextView descricao = (TextView) getView().findViewById(R.id.descricao);
        final TextView descricaoDetalhada = (TextView) getView().findViewById(R.id.descricaoDetalhada);
        final TextView extracaoData = (TextView) getView().findViewById(R.id.extracaoData);
        final TextView valorRifa = (TextView) getView().findViewById(R.id.valorRifa);
        final TextView qtdeNumerosRifa = (TextView) getView().findViewById(R.id.qtdeNumerosRifa);

        try {
            descricao.setText(jsonRifa.getString("descricao"));
            qtdeNumerosRifa.setText(jsonRifa.getString("qtde_numeros") + " números");
            extracaoData.setText(jsonRifa.getString("extracao_data_f"));
            // The price is read as a double and formatted for display by Utils.formatMoneyPTBR.
            valorRifa.setText(Utils.formatMoneyPTBR(jsonRifa.getDouble("valor")));

            final ImageView bannerRifa = (ImageView) getView().findViewById(R.id.bannerRifa);

            // Glide fetches the banner_celular URL asynchronously and sets it on the ImageView
            // when it is ready.
            Glide.with(getContext()).load(jsonRifa.getString("banner_celular")).into(bannerRifa);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button btnEscolher = (Button) getView().findViewById(R.id.btnEscolher);
        final EditText qtdeNumerosEdit = (EditText) getView().findViewById(R.id.qtdeNumerosEscolhidos);

        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        // Touching the quantity field starts a one-shot 250 ms timer that scrolls to the bottom
        // when it finishes, so the field stays in view once the keyboard opens. Returning false
        // lets the touch still focus the field.
        qtdeNumerosEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public  boolean  onTouch(View v, MotionEvent event){

                CountDownTimer count = new CountDownTimer(250,250){
                    @Override
                    public void onTick(long millisUntilFinished)
                    {

                    }

                    @Override
                    public void onFinish()
                    {
                        scrollView.fullScroll(scrollView.FOCUS_DOWN);
                    }
                };
                count.start();
                return false;
            }
        });

        btnEscolher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or all-zero input ("", "0", "000") matches 0* and is rejected. Otherwise
                // leading zeros are stripped, and more than three digits or a value over 200 is
                // rejected. For example, "0150" becomes "150", which has three digits and is at
                // most 200, so it passes. "201" fails, and "99999999999" fails on length before
                // parseInt ever runs.
                if(qtdeNumerosEdit.getText().toString().matches("0*")){
                    Toast.makeText(getContext(), "Informe a quantidade de numeros", Toast.LENGTH_LONG).show();
                }else if(qtdeNumerosEdit.getText().toString().replaceFirst("^0+", "").length() > 3 || Integer.parseInt(qtdeNumerosEdit.getText().toString()) > 200){
                    Toast.makeText(getContext(), "Quantidade superior a permitida", Toast.LENGTH_LONG).show();
                } else {
                    bundle.putBoolean("PALPITEIRA", true);
                    bundle.putString("jsonRifa", jsonRifa.toString());
                    // Leading zeros parse as decimal, so "007" is stored as 7.
                    bundle.putInt("qtdeNumerosEscolhido", Integer.valueOf(qtdeNumerosEdit.getText().toString()));
                    // The field is cleared before navigating, so it is empty when Back returns to
                    // this screen.
                    qtdeNumerosEdit.setText("");
                    final RifaTelaConfirmacaoFragment rifaCompra = new RifaTelaConfirmacaoFragment();
                    rifaCompra.setArguments(bundle);
                    final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, rifaCompra);
                    ft.addToBackStack("RifaTelaFragment");
                    ft.commitAllowingStateLoss();
                }
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.rifa_tela , container, false);
    }
}
