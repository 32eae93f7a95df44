// Part of the stand-in of the game operator's API (see ServidorApi): raffle and credit sales.
package gamehost;

import com.google.gson.JsonObject;

class RifasCreditos {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
        }
        return null;
    }
}
