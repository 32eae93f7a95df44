// Part of the stand-in of the game operator's API (see ServidorApi): bingo cards: /listar-partidas, /vender-cartela, the partidas of the list of draws.
package gamehost;

import com.google.gson.JsonObject;

class Cartelas {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
        }
        return null;
    }
}
