/*
 * Wraps GPS listening through LocationManager and keeps the latest fix with its course, speed and
 * altitude, plus the track, route and points objects. wlaczGPS and wylaczGPS record the user's
 * choice. startGPSTymczasowo and stopGPSTymczasowo follow screen visibility and only listen while
 * that choice is on. Fixes arrive through the shared GpsOnline listener; while recording, each fix
 * is converted with the current map calibration and appended to the track.
 */
package dalvenor.kamap.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;

/**
 * GPS przez LocationManager: wlaczanie, wstrzymanie gdy zaden ekran nie jest na wierzchu, ostatnie
 * polozenie i rejestracja sciezki; trzyma tez sciezke, trase i punkty.
 */
public class c_gpsOpcje {

	/**
	 * A single static listener, so removeUpdates always gets the same object that was registered.
	 */
	public static GpsOnline gps = new GpsOnline();

	/**
	 * Polozenie starsze niz tyle milisekund nie jest juz ustalone.
	 */
	static final long WAZNOSC_POLOZENIA = 10000;

	/**
	 * The user's on/off choice; it survives the temporary stops.
	 */
	public boolean gpsWlacz = false;
	public Location location;
	public double sz_gpsOpcje;
	public double dl_gpsOpcje;
	public double wysokosc;
	public c_kat_predkosc kat_predkosc = new c_kat_predkosc();
	public boolean rejestruj_sciezke = false;
	public boolean odwrocona_trasa = false;

	public c_sciezka sciezka;
	public c_sciezka trasa;
	public c_punkty punkty;

	Context context;
	long czas_polozenia;
	/**
	 * Keeps the listener from being registered twice or removed when it was never added.
	 */
	boolean nasluchuje = false;

	public c_gpsOpcje(Context con) {
		context = con;
		sciezka = new c_sciezka("paths/", "sciezka1", con);
		trasa = new c_sciezka("road/", "droga1", con);
		punkty = new c_punkty("waypoints/", "punkty", con);
	}

	public void wlaczGPS() {
		gpsWlacz = true;
		nasluchuj();
	}

	public void wylaczGPS() {
		gpsWlacz = false;
		przestan();
	}

	public void startGPSTymczasowo() {
		if (gpsWlacz) {
			nasluchuj();
		}
	}

	public void stopGPSTymczasowo() {
		przestan();
	}

	public boolean gpsUstalonePolozenie() {
		// Both timestamps come from elapsedRealtime, so changes to the wall clock do not affect
		// the ten-second validity.
		return location != null && SystemClock.elapsedRealtime() - czas_polozenia < WAZNOSC_POLOZENIA;
	}

	/**
	 * Wlacza lub wylacza rejestracje sciezki; nowa rejestracja dopisuje do pliku tymczasowego.
	 */
	public void rejestruj_sciezke() {
		rejestruj_sciezke = !rejestruj_sciezke;
		if (rejestruj_sciezke) {
			sciezka.NowaSciezka();
		}
	}

	void ustaw_polozenie(Location l) {
		location = l;
		czas_polozenia = SystemClock.elapsedRealtime();
		sz_gpsOpcje = l.getLatitude();
		dl_gpsOpcje = l.getLongitude();
		wysokosc = l.getAltitude();
		// getSpeed is in metres per second, and times 3.6 gives km/h: 5 m/s becomes 18 km/h.
		kat_predkosc.dodaj_pomiar(l.getBearing(), l.getSpeed() * 3.6);
		// Points are recorded only while a calibration is loaded, because their drawing
		// coordinates come from it.
		if (rejestruj_sciezke && c_Opcje.dane_kalibracji != null) {
			double[] x = new double[1];
			double[] y = new double[1];
			c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, sz_gpsOpcje, dl_gpsOpcje);
			sciezka.DodajZapisz(dl_gpsOpcje, sz_gpsOpcje, (int) wysokosc, x[0], y[0], l.getTime());
		}
	}

	void nasluchuj() {
		if (!nasluchuje) {
			try {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// If the request throws, for example without location permission, the flag stays
				// false and the next call tries again.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps);
				nasluchuje = true;
			} catch (Throwable t) {
			}
		}
	}

	void przestan() {
		if (nasluchuje) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(gps);
			nasluchuje = false;
		}
	}
}
