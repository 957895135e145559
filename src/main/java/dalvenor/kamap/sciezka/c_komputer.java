/*
 * Computes the route length and the distance still to go, in metres, for the c_sciezka given to
 * the constructor, with each leg measured by Location.distanceBetween. licz_dlugosc fills
 * cala_odleglosc and pozostala_odleglosc and has to be called again to refresh them after the
 * position or the route changes.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.location.Location;

import dalvenor.kamap.c_Opcje;

/**
 * Komputer trasy: dlugosc calej trasy i odleglosc, ktora zostala od biezacego polozenia GPS do
 * konca trasy (w metrach). Koncem jest pierwszy punkt podanej listy (c_act_trasy_komputer podaje
 * trase odwrocona).
 */
public class c_komputer {

	public double cala_odleglosc = 0;
	public double pozostala_odleglosc = 0;

	Context context;
	c_sciezka trasa;

	public c_komputer(Context con, c_sciezka trasa) {
		context = con;
		this.trasa = trasa;
	}

	public void licz_dlugosc() {
		// lista jest czytana za kazdym razem, bo odwroc_sciezke ja podmienia
		java.util.List<c_sciezka.punkt_sciezki> punkty = trasa.sciezka;
		// ekran komputera podaje trase odwrocona (jak zostawia ja wczytanie pliku), wiec jej koniec
		// to punkt 0: odcinki[i] to droga od punktu i do punktu 0
		double[] odcinki = new double[Math.max(punkty.size(), 1)];
		// Running sum of the legs: 100 m from point 0 to point 1 and 50 m from point 1 to point 2
		// give odcinki {0, 100, 150}.
		for (int i = 1; i < punkty.size(); i++) {
			odcinki[i] = odcinki[i - 1] + odleglosc(punkty.get(i - 1).szerokosc, punkty.get(i - 1).dlugosc,
					punkty.get(i).szerokosc, punkty.get(i).dlugosc);
		}
		// The last running sum is the whole length. The Math.max above keeps one zero element, so
		// an empty route gives 0 instead of an index error.
		cala_odleglosc = odcinki[odcinki.length - 1];
		pozostala_odleglosc = cala_odleglosc;
		// Without GPS on and a fixed position, the remaining distance stays equal to the whole
		// length.
		if (punkty.size() > 0 && c_Opcje.gpsOpcje.gpsWlacz && c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
			// od polozenia do najblizszego punktu trasy, potem trasa do konca
			double sz = c_Opcje.gpsOpcje.sz_gpsOpcje;
			double dl = c_Opcje.gpsOpcje.dl_gpsOpcje;
			double najmniejsza = Double.MAX_VALUE;
			// Only the nearest point counts. With the sums above, being 30 m from point 2 gives 30
			// + 150 = 180 m remaining.
			for (int i = 0; i < punkty.size(); i++) {
				double d = odleglosc(sz, dl, punkty.get(i).szerokosc, punkty.get(i).dlugosc);
				if (d < najmniejsza) {
					najmniejsza = d;
					pozostala_odleglosc = d + odcinki[i];
				}
			}
		}
	}

	/**
	 * Returns the straight-line distance in metres from the first element of distanceBetween's
	 * result, widened from float.
	 */
	static double odleglosc(double sz1, double dl1, double sz2, double dl2) {
		float[] wynik = new float[1];
		Location.distanceBetween(sz1, dl1, sz2, dl2, wynik);
		return wynik[0];
	}
}
