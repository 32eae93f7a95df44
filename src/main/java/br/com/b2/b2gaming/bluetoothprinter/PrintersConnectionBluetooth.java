package br.com.b2.b2gaming.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.util.Set;

public class PrintersConnectionBluetooth {

    /**
     * Conexao aberta com o primeiro dispositivo pareado, ou null se nao houver
     * bluetooth, dispositivo pareado ou se a conexao falhar.
     */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> pareados = adapter.getBondedDevices();
        if (pareados == null || pareados.isEmpty()) {
            return null;
        }
        try {
            return new BluetoothConnection(pareados.iterator().next()).connect();
        } catch (EscPosConnectionException e) {
            return null;
        }
    }
}
