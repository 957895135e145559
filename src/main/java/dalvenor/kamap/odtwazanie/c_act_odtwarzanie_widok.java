/*
 * Restores the track, route and points from their temporary files, then closes itself. onCreate
 * initializes the shared options and schedules the work 500 ms later on a Handler, so the layout
 * is shown first. Any error is swallowed, and the playback flags in c_Opcje are reset either way.
 */
package dalvenor.kamap.odtwazanie;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import dalvenor.kamap.c_Opcje;
import dalvenor.mazur.R;

/**
 * Odtwarza po upadku programu sciezke, trase i punkty z plikow tymczasowych, potem sie zamyka.
 */
public class c_act_odtwarzanie_widok extends Activity {

	/**
	 * Created during construction on the main thread, so the posted runnable runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.odtwarzanie_widok);
		new c_Opcje(getApplicationContext());
		mHandler.postDelayed(odtworzRunnable, 500);
	}

	private Runnable odtworzRunnable = new Runnable() {
		public void run() {
			try {
				if (c_Opcje.dane_kalibracji == null) {
					c_Opcje.zaladuj_dane_kalibracji();
				}
				// && skips loading when no temp file exists; odwroc_sciezke runs and brakPlikuTemp
				// is cleared only when the file both exists and loads.
				if (c_Opcje.gpsOpcje.sciezka.zobaczCzyJestPlikTemp() && c_Opcje.gpsOpcje.sciezka.wczytajTempDoPamieci()) {
					c_Opcje.gpsOpcje.sciezka.odwroc_sciezke();
					c_Opcje.gpsOpcje.sciezka.brakPlikuTemp = false;
				}
				if (c_Opcje.gpsOpcje.trasa.zobaczCzyJestPlikTemp() && c_Opcje.gpsOpcje.trasa.wczytajTempDoPamieci()) {
					c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
					c_Opcje.gpsOpcje.trasa.brakPlikuTemp = false;
				}
				if (c_Opcje.gpsOpcje.punkty.zobaczCzyJestPlikTemp()) {
					c_Opcje.gpsOpcje.punkty.OtworzIstniejacyPlikKML(c_Opcje.gpsOpcje.punkty.zwrocNazweTMP());
				}
			} catch (Throwable t) {
			}
			// These run after the catch as well, so a failed restore still clears
			// odtwarzanie_odtwarzaj and sets trwa_odtwarzanie to 3.
			c_Opcje.odtwarzanie_odtwarzaj = false;
			c_Opcje.trwa_odtwarzanie = 3;
			finish();
		}
	};
}
