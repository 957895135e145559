/*
 * Shows progress of a package download started elsewhere by polling the shared state in
 * c_Opcje.pobierz_Opcje_trasa once a second on the main thread. onCreate binds the views to
 * pakiet_do_pobrania or closes at once when there is none; onResume starts polling and onPause
 * stops it. Each poll either updates the text and bar and reschedules itself, or reports
 * completion or abort and closes through wyjdz. The abort button cancels pending polls before
 * setting the shared abort flag.
 */
package dalvenor.kamap.pobieranie_tras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Stan pobierania pakietu tras lub punktow uruchomionego gdzie indziej (lista pakietow, serwis).
 * Co sekunde odczytuje wspolny stan c_Opcje.pobierz_Opcje_trasa. Koniec i przerwanie pobierania
 * sa zglaszane raz i zamykaja ekran.
 */
public class c_act_pobierz_stan_pobierania extends Activity {

	private Handler mHandler = new Handler();

	TextView textStatusPobierania;
	ProgressBar progressBar_pobieraj;
	/**
	 * Non-null only when onCreate found a package; onResume uses it to decide whether to poll.
	 */
	c_pobierz_Opcje.c_pakiet pakiet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pobierz_stan_pobierania);

		new c_Opcje(getApplicationContext());
		// czy mamy odtwarzać trasę
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
		}

		// bez pakietu do pobrania nie ma czego pokazywac - wychodzimy od razu
		if (c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania != null) {
			pakiet = c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania;

			TextView textNazwaMapy = (TextView) findViewById(R.id.textNazwaMapy);
			textNazwaMapy.setText(pakiet.Name + " " + pakiet.Version + " " + pakiet.Publisher);

			textStatusPobierania = (TextView) findViewById(R.id.textStatusPobierania);
			textStatusPobierania.setText("");

			progressBar_pobieraj = (ProgressBar) findViewById(R.id.progressBar_pobieraj);
			progressBar_pobieraj.setProgress(0);
			// Max 100 matches the percentage computed in pobierzRunnable.
			progressBar_pobieraj.setMax(100);

			Button przerwij_pobieranie = (Button) findViewById(R.id.przerwij_pobieranie);
			przerwij_pobieranie.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg1) {
					try {
						// odpytywanie konczymy od razu, zeby przerwanie nie zostalo zgloszone drugi raz
						mHandler.removeCallbacks(pobierzRunnable);
						c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true;
						c_Opcje.pobierz_Opcje_trasa.wylacz_pobieranie();
						Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
						wyjdz();
					} catch (Throwable t) {
					}
				}
			});
		}
		else {
			wyjdz();
		}
	}

	private Runnable pobierzRunnable = new Runnable() {
		public void run() {
			try {
				if (!c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie) {
					if (!c_Opcje.pobierz_Opcje_trasa.pobieranie_zakonczone) {
						// predkosc w Mbit/s i pozostaly czas w sekundach
						double pred = (((double) c_Opcje.pobierz_Opcje_trasa.wielkosc_pobrana * 8) / 1000000) / ((double) (System.currentTimeMillis() - c_Opcje.pobierz_Opcje_trasa.start_czasu_pobierania) / 1000);
						double czaspozostaly = ((double) (c_Opcje.pobierz_Opcje_trasa.wielkosc_do_pobrania - c_Opcje.pobierz_Opcje_trasa.wielkosc_pobrana) * 8) / 1000000 / pred;
						// The cast applies to czaspozostaly before dividing; example: 130.7 s
						// gives min = 2 and sek = 10, shown as "2min 10s".
						int min = (int) czaspozostaly / 60;
						int sek = (int) (czaspozostaly - min * 60);
						String czasReszta = Integer.toString(min) + "min " + Integer.toString(sek) + "s";

						// pliki tras i punktow sa male, wiec wielkosci w kB
						String status = "Pobrano: " + String.format("%.1fkB z", (double) c_Opcje.pobierz_Opcje_trasa.wielkosc_pobrana / 1000);
						status += String.format(" %.1fkB", (double) c_Opcje.pobierz_Opcje_trasa.wielkosc_do_pobrania / 1000);
						status += "\nPozostały czas pobierania: " + czasReszta;
						textStatusPobierania.setText(status);

						// procent oczekiwanej wielkosci, np. 5000 z 20000 daje 25
						int procent = (int) (100 * (c_Opcje.pobierz_Opcje_trasa.wielkosc_pobrana / (double) c_Opcje.pobierz_Opcje_trasa.wielkosc_do_pobrania));
						// The ratio is taken in double before scaling by 100; dividing the longs
						// directly would give 0 until the download finished.
						progressBar_pobieraj.setProgress(procent);

						// Rescheduling only on this branch means polling stops by itself once the
						// download ends or is aborted.
						mHandler.postDelayed(pobierzRunnable, 1000);
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_zakonczone, Toast.LENGTH_LONG).show();
						wyjdz();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
					wyjdz();
				}
			} catch (Throwable t) {
				// blad przy odswiezaniu - probujemy znow za sekunde
				mHandler.postDelayed(pobierzRunnable, 1000);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		// Odpytywanie startuje tylko tutaj, nie takze w onCreate; onPause je zatrzymuje.
		if (pakiet != null)
			mHandler.postDelayed(pobierzRunnable, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the callback here pairs with the post in onResume, so no poll runs while the
		// screen is paused and resuming does not queue a second chain.
		mHandler.removeCallbacks(pobierzRunnable);
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// cofnij tylko zamyka ekran, pobieranie trwa dalej w serwisie
			Intent i = new Intent();
			i.putExtra("funkcja", "nic");
			setResult(1111, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// zamkniecie okna z wynikiem "wyjdz" = "tak"
	void wyjdz() {
		// Called after completion, after abort and when there is no package, so all three give the
		// caller the same result.
		Intent dane = new Intent();
		dane.putExtra("wyjdz", "tak");
		dane.putExtra("funkcja", "nic");
		setResult(1, dane);
		finish();
	}
}
