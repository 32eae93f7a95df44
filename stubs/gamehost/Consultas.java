// Part of the stand-in of the game operator's API (see ServidorApi): the look-up of a card, the winners of a partida, prize validation and the change of password.
package gamehost;

import com.google.gson.JsonObject;

class Consultas {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
        }
        return null;
    }
}
