/*
 * Reuses the save screen of c_act_sciezka_zapisz for waypoints. The instance initializer swaps the
 * layout, button and message before onCreate reads them, and zapisz_plik calls ZapiszJakoGPX or
 * ZapiszJako on c_Opcje.gpsOpcje.punkty.
 */
package dalvenor.kamap.sciezka;

import dalvenor.kamap.c_Opcje;
import dalvenor.mazur.R;

/**
 * Zapis punktow c_Opcje.gpsOpcje.punkty do pliku GPX albo KML w ich katalogu pod <ext>/Mazury/.
 */
public class c_act_punkty_zapisz extends c_act_sciezka_zapisz {

    {
        uklad = R.layout.punkty_zapisz;
        przycisk_zapisz = R.id.ok;
        zapisano = R.string.punkty_zapisano;
    }

    @Override
    boolean zapisz_plik(String nazwa, boolean jako_gpx) {
        return jako_gpx ? c_Opcje.gpsOpcje.punkty.ZapiszJakoGPX(nazwa) : c_Opcje.gpsOpcje.punkty.ZapiszJako(nazwa);
    }
}
