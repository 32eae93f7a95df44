// Part of the stand-in of the game operator's API (see ServidorApi): the daily and period movement reports.
package gamehost;

import com.google.gson.JsonObject;

class Relatorios {
    static Object responder(String caminho, JsonObject corpo) {
        switch (caminho) {
        }
        return null;
    }
}
