/*
 * Keeps the program-wide settings and map state in static fields that every screen shares. The
 * Context constructor does the startup once per process. It loads the preferences and keeps them
 * current through a listener, restores the saved map centre and reopen-lock data, scans the map
 * descriptions and reselects the saved map. It then creates the GPS and download option objects
 * and decides whether crash recovery is needed. Later calls choose maps, check the reopen lock and
 * load calibration, and zapiszOpcje writes the state back to the same private preferences file.
 */
package dalvenor.kamap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap.pobieranie_map.c_pobierz_Opcje;

/**
 * Stan programu wspolny dla wszystkich ekranow. Tworzony raz na proces przez new c_Opcje(Context);
 * kolejne wywolania (i new c_Opcje()) niczego nie zeruja.
 */
public class c_Opcje {

	/**
	 * Set only by the first Context constructor. Once it is non-null, every later construction
	 * returns at once.
	 */
	public static Context context;

	// ustawienia z ekranu preferencji
	public static int kolor_sciezki = 2;
	public static int kolor_trasy = 1;
	public static int kolor_wskaznika = 0;
	public static int wielkosc_wskaznika = 1;
	public static int format_wspolrzednych = 1;
	public static boolean rysuj_skale = true;
	public static boolean rysuj_sciezke = true;
	public static boolean rysuj_punkty = true;
	public static boolean wyswietlaj_panele_informacyjne = true;
	public static boolean wyswietlaj_panel_predkosc = true;
	public static boolean wyswietlaj_panel_wysokosc = true;
	public static boolean wyswietlaj_panel_polozenie = true;
	public static boolean wyberaj_najdokladniejsze_mapy = false;

	// mapy
	public static ArrayList<Mapa> Mapy = new ArrayList<Mapa>();
	public static Mapa wybranaMapa;
	public static Mapa bazowaMapa;
	public static boolean zmianaMapy = false;
	public static boolean jestWybranaMapa = false;
	public static String plik_mapy_tmp = "";
	public static c_gps.c_kalibracja dane_kalibracji;
	/**
	 * Map centre, stored in the private file as the raw bit pattern of the double.
	 */
	public static double mapaSzerokosc = 52.0;
	public static double mapaDlugosc = 19.0;

	// rejestracja: mapa zamknieta po zbyt wielu otwarciach bez aktywacji czeka na ponowne otwarcie
	public static int mapa_otwierana_blokowana_max_liczba = 3;
	/**
	 * Seconds; sprawdz_czy_mozesz_zaladowac compares it with System.currentTimeMillis() / 1000.
	 */
	public static long mapa_otwierana_blokowana_czas = 10 * 60;
	public static String rejestracja_nazwa_zamknietej_mapy = "";
	public static long rejestracja_czas_ostatniego_zamkniecia = 0;

	// idz do punktu
	public static int numer_punktu_idz_do = 0;
	public static boolean wyswietlaj_idz_do = false;

	public static boolean zamknij = false;

	// odtwarzanie po upadku: 0 brak, 1 zlecone, 2 trwa (ekran mapy czeka), 3 zakonczone
	public static boolean odtwarzanie_odtwarzaj = false;
	public static int trwa_odtwarzanie = 0;

	public static c_gpsOpcje gpsOpcje;
	public static c_pobierz_Opcje pobierz_Opcje;
	public static dalvenor.kamap.pobieranie_tras.c_pobierz_Opcje pobierz_Opcje_trasa;

	/**
	 * Private preferences file that holds the map centre, the lock data, the per-map open counters
	 * and the clean-exit and first-run flags.
	 */
	static final String PLIK_OPCJI = "opcje";
	/**
	 * Kept in a static field because SharedPreferences holds its change listeners only weakly; a
	 * listener held nowhere else could be collected and stop updating the settings.
	 */
	static SharedPreferences.OnSharedPreferenceChangeListener sluchacz;

	/**
	 * One map as parsed from a .kmd description. sciezka ends with a slash, so sciezka + plik_mapy
	 * is both the map's file path and the key under which the selection and the open counter are
	 * saved.
	 */
	public static class Mapa {
		public String nazwa = "";
		public String sciezka = "";
		public String plik_mapy = "";
		public String plik_kalibracji = "";
		public String plik_opisu = "";
		public double szerokosc_minimalna;
		public double szerokosc_maksymalna;
		public double dlugosc_minimalna;
		public double dlugosc_maksymalna;
		public int liczba_otwarc = 0;
	}

	public c_Opcje() {
	}

	public c_Opcje(Context con) {
		// Only the first call does the startup, so creating the object again on every screen is
		// harmless.
		if (context != null) {
			return;
		}
		// The application context is stored so that the static field does not keep an Activity
		// alive.
		context = con.getApplicationContext();
		SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(context);
		// Read once now; after that the listener rereads every setting whenever any key changes.
		czytajUstawienia(ustawienia);
		sluchacz = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sp, String klucz) {
				czytajUstawienia(sp);
			}
		};
		ustawienia.registerOnSharedPreferenceChangeListener(sluchacz);

		SharedPreferences opcje = context.getSharedPreferences(PLIK_OPCJI, Context.MODE_PRIVATE);
		// The default is the bit pattern of the current field, so with no saved value the centre
		// stays 52.0 / 19.0.
		mapaSzerokosc = Double.longBitsToDouble(opcje.getLong("mapaSzerokosc", Double.doubleToLongBits(mapaSzerokosc)));
		mapaDlugosc = Double.longBitsToDouble(opcje.getLong("mapaDlugosc", Double.doubleToLongBits(mapaDlugosc)));
		rejestracja_nazwa_zamknietej_mapy = opcje.getString("rejestracja_nazwa_zamknietej_mapy", "");
		rejestracja_czas_ostatniego_zamkniecia = opcje.getLong("rejestracja_czas_ostatniego_zamkniecia", 0);

		// Must come after context is set, because czytajOpis reads the open counters through it.
		ReadMaps();
		// Falls back to the base map, then takes the scanned map whose path plus file name equals
		// the saved key. An empty or unknown key leaves the base map, and with no maps at all both
		// stay null.
		wybranaMapa = bazowaMapa;
		String zapisana = opcje.getString("wybranaMapa", "");
		for (Mapa m : Mapy) {
			if ((m.sciezka + m.plik_mapy).equals(zapisana)) {
				wybranaMapa = m;
			}
		}
		// Marked as changed so that the selected map is loaded even though the user picked
		// nothing.
		zmianaMapy = true;
		jestWybranaMapa = wybranaMapa != null;

		// Created before the recovery check below, because that check asks these objects for
		// leftover temporary files.
		gpsOpcje = new c_gpsOpcje(context);
		pobierz_Opcje = new c_pobierz_Opcje();
		pobierz_Opcje_trasa = new dalvenor.kamap.pobieranie_tras.c_pobierz_Opcje();

		// poprzednie uruchomienie nie skonczylo sie przez okno wyjscia i zostawilo pliki tymczasowe
		odtwarzanie_odtwarzaj = !opcje.getBoolean("zamkniety_poprawnie", true)
				&& (gpsOpcje.sciezka.zobaczCzyJestPlikTemp() || gpsOpcje.trasa.zobaczCzyJestPlikTemp()
						|| gpsOpcje.punkty.zobaczCzyJestPlikTemp());
		// The clean-exit flag is cleared at once and only zapiszOpcje(true) sets it again. A run
		// that ends any other way therefore leaves false, and the next start looks for temporary
		// files to recover. On a fresh install the default true means no recovery.
		opcje.edit().putBoolean("zamkniety_poprawnie", false).commit();
	}

	/**
	 * The preference screen stores the numeric choices as strings, hence parseInt; a non-numeric
	 * string makes parseInt throw NumberFormatException.
	 */
	static void czytajUstawienia(SharedPreferences sp) {
		kolor_sciezki = Integer.parseInt(sp.getString("kolor_sciezki", "2"));
		kolor_trasy = Integer.parseInt(sp.getString("kolor_trasy", "1"));
		kolor_wskaznika = Integer.parseInt(sp.getString("kolor_wskaznika", "0"));
		wielkosc_wskaznika = Integer.parseInt(sp.getString("wielkosc_wskaznika", "1"));
		format_wspolrzednych = Integer.parseInt(sp.getString("format_wspolrzednych", "1"));
		rysuj_skale = sp.getBoolean("rysuj_skale", true);
		rysuj_sciezke = sp.getBoolean("rysuj_sciezke", true);
		rysuj_punkty = sp.getBoolean("rysuj_punkty", true);
		wyswietlaj_panele_informacyjne = sp.getBoolean("wyswietlaj_panele_informacyjne", true);
		wyswietlaj_panel_predkosc = sp.getBoolean("wyswietlaj_panel_predkosc", true);
		wyswietlaj_panel_wysokosc = sp.getBoolean("wyswietlaj_panel_wysokosc", true);
		wyswietlaj_panel_polozenie = sp.getBoolean("wyswietlaj_panel_polozenie", true);
		wyberaj_najdokladniejsze_mapy = sp.getBoolean("wyberaj_najdokladniejsze_mapy", false);
	}

	/**
	 * Szuka map: indeks 0 to mapa bazowa w katalogu plikow programu, dalej kazdy opis .kmd spod
	 * <ext>/Mazury/maps/. Zwraca 1, -1 brak pamieci zewnetrznej, -2 nie da sie czytac, -3 brak map.
	 */
	public int ReadMaps() {
		// Remembers the selection by its path key, because the Mapa objects are rebuilt and only
		// the key can match a new entry.
		String poprzednia = wybranaMapa == null ? "" : wybranaMapa.sciezka + wybranaMapa.plik_mapy;
		ArrayList<Mapa> mapy = new ArrayList<Mapa>();
		// The base description is in the app's private files directory, so it is read whether or
		// not external storage is mounted.
		Mapa bazowa = czytajOpis(new File(context.getFilesDir(), "pl_mala.kmd"));
		if (bazowa != null) {
			mapy.add(bazowa);
		}
		int wynik = 1;
		// Without mounted external storage only the base map can be listed and the result is -1.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			wynik = -1;
		} else {
			File katalog = new File(Environment.getExternalStorageDirectory(), "Mazury/maps");
			// Creates the folder tree on first use. Its result is not checked; canRead decides.
			katalog.mkdirs();
			if (!katalog.canRead()) {
				wynik = -2;
			} else {
				FilenameFilter[] filtr = { new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".kmd");
					}
				} };
				// Limit -1 means no depth limit, so .kmd files in any subfolder count.
				// Descriptions that fail to parse or are incomplete come back null and are
				// dropped.
				for (File opis : new FileUtils().listFilesAsArray(katalog, filtr, -1)) {
					Mapa m = czytajOpis(opis);
					if (m != null) {
						mapy.add(m);
					}
				}
			}
		}
		// -3 replaces -1 and -2 when not even the base map loaded.
		if (mapy.isEmpty()) {
			wynik = -3;
		}
		// The new list is built separately and put in place by one assignment.
		Mapy = mapy;
		bazowaMapa = mapy.isEmpty() ? null : mapy.get(0);
		// Moves wybranaMapa to the rebuilt entry with the same key. If no entry matches, the
		// previous reference stays.
		for (Mapa m : mapy) {
			if ((m.sciezka + m.plik_mapy).equals(poprzednia)) {
				wybranaMapa = m;
			}
		}
		return wynik;
	}

	static Mapa czytajOpis(File opis) {
		try {
			Mapa m = new Mapa();
			BufferedReader czytnik = new BufferedReader(new FileReader(opis));
			// Each line must be one whole element whose closing tag repeats the opening name. For
			// example, <nazwa>Mapa A</nazwa> gives key nazwa and value Mapa A. Any other line is
			// skipped.
			Pattern znacznik = Pattern.compile("<(\\w+)>(.*)</\\1>");
			String linia;
			while ((linia = czytnik.readLine()) != null) {
				Matcher dopasowanie = znacznik.matcher(linia.trim());
				if (!dopasowanie.matches()) {
					continue;
				}
				String klucz = dopasowanie.group(1);
				String wartosc = dopasowanie.group(2).trim();
				// Unknown keys are ignored. A malformed number makes parseDouble throw, and the
				// catch below turns that into null, so the map is left out.
				if (klucz.equals("nazwa")) m.nazwa = wartosc;
				else if (klucz.equals("plik_mapy")) m.plik_mapy = wartosc;
				else if (klucz.equals("plik_kalibracji")) m.plik_kalibracji = wartosc;
				else if (klucz.equals("szerokosc_minimalna")) m.szerokosc_minimalna = Double.parseDouble(wartosc);
				else if (klucz.equals("szerokosc_maksymalna")) m.szerokosc_maksymalna = Double.parseDouble(wartosc);
				else if (klucz.equals("dlugosc_minimalna")) m.dlugosc_minimalna = Double.parseDouble(wartosc);
				else if (klucz.equals("dlugosc_maksymalna")) m.dlugosc_maksymalna = Double.parseDouble(wartosc);
			}
			czytnik.close();
			// The map and calibration names are taken relative to the description's own folder.
			m.sciezka = opis.getParent() + "/";
			m.plik_opisu = opis.getName();
			// Every map that is kept has both its image file and its calibration file present.
			if (!new File(m.sciezka + m.plik_mapy).exists() || !new File(m.sciezka + m.plik_kalibracji).exists()) {
				return null;
			}
			// Same key that zapiszOpcje writes, so the counter survives restarts.
			m.liczba_otwarc = context.getSharedPreferences(PLIK_OPCJI, Context.MODE_PRIVATE)
					.getInt("liczba_otwarc_" + m.sciezka + m.plik_mapy, 0);
			return m;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The names are in list order, so a position in a list built from this array is the number to
	 * pass to zaladujMape.
	 */
	public String[] CzytajDane() {
		String[] nazwy = new String[Mapy.size()];
		for (int i = 0; i < nazwy.length; i++) {
			nazwy[i] = Mapy.get(i).nazwa;
		}
		return nazwy;
	}

	/**
	 * numer must be a valid index into Mapy. Calibration is not loaded here;
	 * zaladuj_dane_kalibracji does that for wybranaMapa.
	 */
	public static void zaladujMape(int numer) {
		wybranaMapa = Mapy.get(numer);
		zmianaMapy = true;
		jestWybranaMapa = true;
	}

	/**
	 * Mapa zamknieta regula aktywacji nie moze byc otwarta ponownie przed uplywem
	 * mapa_otwierana_blokowana_czas sekund.
	 */
	public static boolean sprawdz_czy_mozesz_zaladowac(int numer) {
		Mapa m = Mapy.get(numer);
		// Example with the 600-second limit: a map closed at 1000 s is refused up to 1599 s and
		// allowed from 1600 s. Only the map whose file name matches is ever refused.
		long teraz = System.currentTimeMillis() / 1000;
		return !(m.plik_mapy.equals(rejestracja_nazwa_zamknietej_mapy)
				&& teraz - rejestracja_czas_ostatniego_zamkniecia < mapa_otwierana_blokowana_czas);
	}

	public static void zaladuj_dane_kalibracji() {
		// The calibration type is an inner class of c_gps, so a c_gps instance is created just to
		// own it.
		dane_kalibracji = new c_gps().new c_kalibracja();
		dane_kalibracji.czytaj_punkty_kalibracji(wybranaMapa.sciezka + wybranaMapa.plik_kalibracji);
		// licz_wsp_st is skipped when fewer than two calibration points were read.
		if (dane_kalibracji.liczba_punktow >= 2) {
			dane_kalibracji.licz_wsp_st();
		}
	}

	/**
	 * Wybiera najdokladniejsza (najmniejsza) mape obejmujaca punkt. Zwraca true, gdy wybrano inna
	 * mape niz obecna.
	 */
	public boolean wyszukajMapeNajdokladniejsza(double dlugosc, double szerokosc) {
		// The area is the latitude span times the longitude span. For example, a 0.5 by 1.0 map
		// (0.5) beats a 2 by 3 map (6). The strict comparison keeps the earlier index on a tie,
		// and maps under the reopen lock are skipped.
		int najlepsza = -1;
		double pole = Double.MAX_VALUE;
		for (int i = 0; i < Mapy.size(); i++) {
			Mapa m = Mapy.get(i);
			double p = (m.szerokosc_maksymalna - m.szerokosc_minimalna) * (m.dlugosc_maksymalna - m.dlugosc_minimalna);
			if (szerokosc >= m.szerokosc_minimalna && szerokosc <= m.szerokosc_maksymalna && dlugosc >= m.dlugosc_minimalna
					&& dlugosc <= m.dlugosc_maksymalna && p < pole && sprawdz_czy_mozesz_zaladowac(i)) {
				pole = p;
				najlepsza = i;
			}
		}
		// No switch happens when no map covers the point or the best one is already selected.
		if (najlepsza < 0 || Mapy.get(najlepsza) == wybranaMapa) {
			return false;
		}
		zaladujMape(najlepsza);
		return true;
	}

	public static String zwroc_polozenie_string(double wsp) {
		// Format 0, or no calibration loaded yet, gives decimal degrees with five places in the
		// default locale, for example 52.123456 becomes 52.12346. Format 1 and every other value
		// use the calibration formatters.
		if (format_wspolrzednych == 0 || dane_kalibracji == null) {
			return String.format("%.5f", wsp);
		} else if (format_wspolrzednych == 1) {
			return dane_kalibracji.licz_polozenie_s_m(wsp);
		}
		return dane_kalibracji.licz_polozenie_s_m_s(wsp);
	}

	/**
	 * Zapisuje wybrana mape, srodek mapy i liczniki; wyjscie przez okno wyjscia zapamietuje, ze
	 * program zamknieto poprawnie.
	 */
	public static void zapiszOpcje(boolean wyjscie) {
		// Writes to the same private file the constructor reads; commit writes synchronously.
		SharedPreferences.Editor e = context.getSharedPreferences(PLIK_OPCJI, Context.MODE_PRIVATE).edit();
		// With no map selected, the previously saved key stays untouched.
		if (wybranaMapa != null) {
			e.putString("wybranaMapa", wybranaMapa.sciezka + wybranaMapa.plik_mapy);
		}
		e.putLong("mapaSzerokosc", Double.doubleToLongBits(mapaSzerokosc));
		e.putLong("mapaDlugosc", Double.doubleToLongBits(mapaDlugosc));
		e.putString("rejestracja_nazwa_zamknietej_mapy", rejestracja_nazwa_zamknietej_mapy);
		e.putLong("rejestracja_czas_ostatniego_zamkniecia", rejestracja_czas_ostatniego_zamkniecia);
		for (Mapa m : Mapy) {
			e.putInt("liczba_otwarc_" + m.sciezka + m.plik_mapy, m.liczba_otwarc);
		}
		// true records a clean exit. Any other save keeps the flag false, so recovery stays armed
		// for the next start.
		e.putBoolean("zamkniety_poprawnie", wyjscie);
		e.commit();
	}

	/**
	 * Przy pierwszym uruchomieniu po instalacji kasuje pozostalosci (pliki tymczasowe) i
	 * zapamietuje, ze pierwsze uruchomienie minelo.
	 */
	public static void kasowanie_pierwsze_uruchomienie() {
		SharedPreferences opcje = context.getSharedPreferences(PLIK_OPCJI, Context.MODE_PRIVATE);
		// The default is true, so only the first start after installation takes this branch;
		// afterwards the flag is stored as false.
		if (opcje.getBoolean("pierwsze_uruchomienie", true)) {
			gpsOpcje.sciezka.skasujTemp();
			gpsOpcje.trasa.skasujTemp();
			gpsOpcje.punkty.usun_przesun_tmp();
			// The leftovers were just deleted, so the recovery decided in the constructor is
			// cancelled; that only holds if this runs after the constructor.
			odtwarzanie_odtwarzaj = false;
			opcje.edit().putBoolean("pierwsze_uruchomienie", false).commit();
		}
	}

	/**
	 * Prawda tylko raz: gdy trzeba odtworzyc dane po upadku, a odtwarzanie jeszcze nie ruszylo.
	 */
	public static boolean odtwazanie_sprawdz_czy_odtwarzac() {
		// Moves the state from 0 to 1, so later calls return false even though
		// odtwarzanie_odtwarzaj stays true.
		if (odtwarzanie_odtwarzaj && trwa_odtwarzanie == 0) {
			trwa_odtwarzanie = 1;
			return true;
		}
		return false;
	}
}
