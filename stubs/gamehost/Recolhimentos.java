// Part of the stand-in of the game operator's API (see ServidorApi): the collection (recolhe): statement, collection and the last receipt.
package gamehost;

import com.google.gson.JsonObject;

class Recolhimentos {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
        }
        return null;
    }
}
