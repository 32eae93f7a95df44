package br.com.b2.b2gaming;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The paired printer: each connection gets a new socket (the plain shadow hands out one, which can't reopen), drained on a thread, and what was written is kept. */
@Implements(BluetoothDevice.class)
public class ImpressoraBluetooth extends ShadowBluetoothDevice {
    /**
     * Shared by every socket and every test. Reader threads write under this monitor while
     * impresso() reads and resets it.
     */
    static final ByteArrayOutputStream recebido = new ByteArrayOutputStream();

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        InputStream saida = shadowOf(socket).getOutputStreamSink();
        // One reader per socket. It stops at end of stream or on an IOException.
        Thread leitor = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = saida.read(buffer)) != -1; ) {
                    synchronized (recebido) {
                        recebido.write(buffer, 0, n);
                    }
                }
            } catch (IOException fim) {
            }
        });
        // A daemon thread, so a socket that is never closed does not keep the JVM alive.
        leitor.setDaemon(true);
        leitor.start();
        return socket;
    }

    /** What reached the printer since the last call, as ISO-8859-1 text (ESC/POS commands included). */
    static String impresso() throws InterruptedException {
        // A fixed pause gives the readers time to copy what was just written. Bytes that arrive
        // later land in the next call.
        Thread.sleep(200);
        synchronized (recebido) {
            String texto = new String(recebido.toByteArray(), StandardCharsets.ISO_8859_1);
            recebido.reset();
            return texto;
        }
    }
}
