// Part of the stand-in of the game operator's API (see ServidorApi): prize payment of credits and the PIX calls.
package gamehost;

import com.google.gson.JsonObject;

class Pagamentos {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
        }
        return null;
    }
}
