/*
 * Keeps the latest course and speed together with a running average of every speed passed to
 * dodaj_pomiar.
 */
package dalvenor.kamap.gps;

/**
 * Kurs (stopnie) i predkosc (km/h) z ostatniego polozenia oraz srednia predkosc od wlaczenia GPS.
 */
public class c_kat_predkosc {

	public double z_kat = 0;
	public double z_predkosc = 0;

	double suma_predkosci = 0;
	int liczba_pomiarow = 0;

	public void dodaj_pomiar(double kat, double predkosc) {
		z_kat = kat;
		z_predkosc = predkosc;
		suma_predkosci += predkosc;
		liczba_pomiarow++;
	}

	public double srednia_predkosc() {
		// Returns 0 before the first measurement instead of dividing by zero.
		if (liczba_pomiarow == 0) {
			return 0;
		}
		return suma_predkosci / liczba_pomiarow;
	}
}
