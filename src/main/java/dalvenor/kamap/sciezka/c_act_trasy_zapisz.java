/*
 * Saves c_Opcje.gpsOpcje.trasa with the inherited save screen by overriding only zapisywana.
 */
package dalvenor.kamap.sciezka;

import dalvenor.kamap.c_Opcje;

/**
 * Zapis trasy c_Opcje.gpsOpcje.trasa do pliku GPX albo KML w jej katalogu pod <ext>/Mazury/.
 */
public class c_act_trasy_zapisz extends c_act_sciezka_zapisz {

    @Override
    c_sciezka zapisywana() {
        return c_Opcje.gpsOpcje.trasa;
    }
}
