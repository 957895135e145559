/*
 * End-to-end tests for the route menu c_act_menuTrasy, opened the way the main menu opens it. They
 * cover downloading a route from the HTTP server, opening GPX, KML and the temporary file, the
 * route computer, deleting route files, and ending the route display. Helpers move simulated time
 * on the main looper, take started Intents off the Robolectric queues and build the screens from
 * them, and press buttons in the latest dialog. Routes are built in c_Opcje.gpsOpcje.trasa, and
 * files go to Mazury/road on external storage. Native graphics mode lets the map screen draw real
 * pixels for the colour check.
 */
package dalvenor.kamap.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.NumberPicker;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_lista_map;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_stan_pobierania;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_start;
import dalvenor.kamap.pobieranie_tras.c_pobierz_serwis;
import dalvenor.kamap.sciezka.c_act_trasy_komputer;
import dalvenor.kamap.sciezka.c_act_trasy_otworz;
import dalvenor.kamap.sciezka.c_act_trasy_skasuj;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.mazur.R;
import dalvenor.mazur.c_act_kamap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class c_act_menuTrasyTest {

	LocationManager lm;
	/**
	 * Route files are saved to and read from Mazury/road on external storage.
	 */
	File road = new File(Environment.getExternalStorageDirectory(), "Mazury/road");

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// menu otwiera sie z ekranu mapy, ktory juz wczytal kalibracje
		new c_Opcje(RuntimeEnvironment.getApplication());
		c_Opcje.zaladuj_dane_kalibracji();
	}

	/**
	 * Moves only simulated looper time. Background threads need real sleeps as well.
	 */
	static void czekaj(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void czekajNaKoniec(Activity a) throws Exception {
		// Up to 200 rounds of 100 ms simulated and 20 ms real time. A last idle runs work posted
		// just before the screen finished.
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			czekaj(100);
			Thread.sleep(20);
		}
		czekaj(100);
		assertTrue(a.isFinishing());
	}

	c_act_menuGlowne glowne;
	c_act_menuTrasy menu;
	Intent menuIntent;

	/** Menu tras otwarte tak, jak otwiera je menu glowne, i klikniecie jego wiersza. */
	void kliknij(int wiersz) {
		glowne = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
		shadowOf((ListView) glowne.findViewById(R.id.listMenuGlowne)).performItemClick(2);
		menuIntent = uruchomiony(glowne);
		menu = Robolectric.buildActivity(c_act_menuTrasy.class, menuIntent).setup().get();
		shadowOf(menu.getListView()).performItemClick(wiersz);
		czekaj(10);
	}

	/** Ekran uruchomiony z kodem 1111 (zdjety z obu list uruchomionych aktywnosci). */
	static Intent uruchomiony(Activity a) {
		// The start must use request code 1111. Robolectric keeps started activities and
		// started-for-result activities in separate queues, so both are popped to keep them in
		// step.
		assertEquals(1111, shadowOf(a).getNextStartedActivityForResult().requestCode);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Ekran uruchomiony przez wiersz menu tras. */
	<T extends Activity> T wybierz(int wiersz, Class<T> ekran) {
		kliknij(wiersz);
		Intent i = uruchomiony(menu);
		assertEquals(ekran.getName(), i.getComponent().getClassName());
		T t = Robolectric.buildActivity(ekran, i).setup().get();
		czekaj(10);
		return t;
	}

	/** Trasa wzdluz poludnika 21.5: punkty co 0.01 stopnia od 53.80. */
	static void poludnik(int ile) {
		for (int i = 0; i < ile; i++) {
			c_Opcje.gpsOpcje.trasa.Dodaj(21.5, 53.80 + 0.01 * i, 120, 0, 0, 1700000000000.0 + 60000 * i);
		}
	}

	static double[] szerokosci() {
		double[] w = new double[c_Opcje.gpsOpcje.trasa.sciezka.size()];
		for (int i = 0; i < w.length; i++) {
			w[i] = c_Opcje.gpsOpcje.trasa.sciezka.get(i).szerokosc;
		}
		return w;
	}

	static double km(Activity a, int id) {
		// Some locales use a comma as the decimal separator, so it is changed to a dot before
		// parsing.
		return Double.parseDouble(tekst(a, id).replace(',', '.'));
	}

	static String tekst(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void potwierdz(int przycisk) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Presses a button of the latest dialog, then runs what it posts. The dialog must still be
		// showing.
		d.getButton(przycisk).performClick();
		czekaj(10);
	}

	@Test
	public void pobrana_trasa_otwiera_sie_rysuje_na_mapie_a_komputer_podaje_dlugosc() throws Exception {
		// The route list and the GPX file are downloaded from the local server on port 80.
		Pomocnik.uruchomSerwer();
		c_act_pobierz_start start = wybierz(0, c_act_pobierz_start.class);
		// Row 0 of the route menu starts the same download screen class used for maps, in route
		// mode.
		assertTrue(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa);
		start.findViewById(R.id.button_pobierz_liste).performClick();
		Intent i = Pomocnik.czekajNaAktywnosc(start);
		assertEquals(c_act_pobierz_lista_map.class.getName(), i.getComponent().getClassName());
		c_act_pobierz_lista_map lista = Robolectric.buildActivity(c_act_pobierz_lista_map.class, i).setup().get();
		assertEquals(2, lista.getListAdapter().getCount());
		// bez wolnego miejsca na karcie nic sie nie pobiera
		shadowOf(lista.getListView()).performItemClick(0);
		assertEquals(lista.getString(R.string.pobierz_malo_miejsca), ShadowToast.getTextOfLatestToast());
		assertFalse(lista.isFinishing());
		// 1000 free blocks on external storage are enough to let the download start.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		shadowOf(lista.getListView()).performItemClick(0);
		assertTrue(lista.isFinishing());
		// The service is started by hand from the Intent the list queued, because Robolectric does
		// not run started services on its own.
		Robolectric.buildService(c_pobierz_serwis.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		Activity stan = Robolectric.buildActivity(c_act_pobierz_stan_pobierania.class,
				shadowOf(lista).getNextStartedActivity()).setup().get();
		czekajNaKoniec(stan);
		assertEquals(stan.getString(R.string.pobierz_pobieranie_zakonczone), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(road, "szlak_krutyni.gpx").exists());

		c_act_trasy_otworz otworz = wybierz(1, c_act_trasy_otworz.class);
		assertEquals("szlak_krutyni", ((Spinner) otworz.findViewById(R.id.spinner)).getSelectedItem());
		otworz.findViewById(R.id.otworz).performClick();
		czekajNaKoniec(otworz);
		assertEquals(otworz.getString(R.string.plik_wczytany_prawidlowo), ShadowToast.getTextOfLatestToast());
		List<c_sciezka.punkt_sciezki> punkty = c_Opcje.gpsOpcje.trasa.sciezka;
		// 53.6833 is the first latitude in the downloaded GPX.
		assertEquals(53.6833, punkty.get(0).szerokosc, 0);

		// mapa wysrodkowana na poczatku trasy rysuje ja kolorem trasy (zielona linia)
		c_Opcje.mapaSzerokosc = 53.69;
		c_Opcje.mapaDlugosc = 21.45;
		c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
		czekaj(100);
		Bitmap zrzut = Pomocnik.zrzutEkranu(mapa, new File("target/trasa.png"));
		int[] piksele = new int[zrzut.getWidth() * zrzut.getHeight()];
		zrzut.getPixels(piksele, 0, zrzut.getWidth(), 0, 0, zrzut.getWidth(), zrzut.getHeight());
		int zielone = 0;
		for (int p : piksele) {
			// This counts pixels close to pure green, the route colour. More than 20 means the
			// route line was drawn.
			if (Color.red(p) < 30 && Color.green(p) > 200 && Color.blue(p) < 60) {
				zielone++;
			}
		}
		assertTrue(zielone > 20);

		double dlugosc = 0;
		// The length is the sum of the ellipsoidal distances between neighbouring points. The
		// route computer has to show it in km with three decimals.
		for (int k = 1; k < punkty.size(); k++) {
			float[] d = new float[1];
			Location.distanceBetween(punkty.get(k - 1).szerokosc, punkty.get(k - 1).dlugosc, punkty.get(k).szerokosc,
					punkty.get(k).dlugosc, d);
			dlugosc += d[0];
		}
		Activity komputer = wybierz(2, c_act_trasy_komputer.class);
		assertEquals(String.format("%.3f", dlugosc / 1000), tekst(komputer, R.id.text_dl_trasy));
	}

	@Test
	public void trasa_zapisana_przez_program_otwiera_sie_z_gpx_kml_i_pliku_tymczasowego_w_tej_samej_kolejnosci() throws Exception {
		poludnik(3);
		// Both formats are saved under the same name, and the reopened order of latitudes is then
		// compared with zapisane.
		assertTrue(c_Opcje.gpsOpcje.trasa.ZapiszJakoGPX("poludnik"));
		assertTrue(c_Opcje.gpsOpcje.trasa.ZapiszJakoKML("poludnik"));
		double[] zapisane = szerokosci();

		c_act_trasy_otworz otworz = wybierz(1, c_act_trasy_otworz.class);
		otworz.findViewById(R.id.otworz).performClick();
		czekajNaKoniec(otworz);
		assertArrayEquals(zapisane, szerokosci(), 0);
		// The first time stamp must survive the GPX round trip.
		assertEquals(1700000000000.0, c_Opcje.gpsOpcje.trasa.sciezka.get(0).czas_rejestracji, 0);

		otworz = wybierz(1, c_act_trasy_otworz.class);
		// Switching to KML refills the spinner with KML files, and it is expected to select
		// poludnik.
		otworz.findViewById(R.id.kml).performClick();
		czekaj(100);
		assertEquals("poludnik", ((Spinner) otworz.findViewById(R.id.spinner)).getSelectedItem());
		otworz.findViewById(R.id.otworz).performClick();
		czekajNaKoniec(otworz);
		assertEquals(otworz.getString(R.string.plik_wczytany_prawidlowo), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(zapisane, szerokosci(), 0);

		// wczytana trasa zostawia plik tymczasowy, ktory mozna otworzyc ponownie
		otworz = wybierz(1, c_act_trasy_otworz.class);
		assertTrue(otworz.findViewById(R.id.button_otworz_tmp).isShown());
		otworz.findViewById(R.id.button_otworz_tmp).performClick();
		czekajNaKoniec(otworz);
		assertArrayEquals(zapisane, szerokosci(), 0);
		// Opening the temporary file keeps it, so brakPlikuTemp stays false.
		assertFalse(c_Opcje.gpsOpcje.trasa.brakPlikuTemp);
	}

	@Test
	public void komputer_podaje_dlugosc_pozostala_droge_od_gps_i_czasy() throws Exception {
		// Four points give 3 steps of 0.01 degree, which is about 3.336 km. The GPS fix at 53.81
		// is the second point, which leaves 2 steps, about 2.224 km.
		poludnik(4);
		c_Opcje.gpsOpcje.wlaczGPS();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(53.81);
		l.setLongitude(21.5);
		l.setSpeed(5);
		shadowOf(lm).simulateLocation(l);
		czekaj(10);

		Activity komputer = wybierz(2, c_act_trasy_komputer.class);
		// 0.01 stopnia szerokosci to okolo 1.112 km
		assertEquals(3 * 1.112, km(komputer, R.id.text_dl_trasy), 0.01);
		assertEquals(2 * 1.112, km(komputer, R.id.text_poz_odleglosc), 0.01);
		// srednia predkosc z GPS: 18 km/h
		assertEquals(String.format("%.1f", 18.0), tekst(komputer, R.id.text_pr_srednia2));
		// 3.336 km at 18 km/h is 0.185 h, about 11.1 min, shown as 0:11. The remaining 2.224 km
		// takes about 7.4 min, shown as 0:07.
		assertEquals("0:11", tekst(komputer, R.id.text_czas_trasy));
		assertEquals("0:07", tekst(komputer, R.id.text_poz_czas));

		komputer.findViewById(R.id.odwroc_trase).performClick();
		assertTrue(c_Opcje.gpsOpcje.odwrocona_trasa);
		// Reversed, the remaining route runs from 53.81 back to 53.80, which is 1 step, about
		// 1.112 km.
		assertEquals(1.112, km(komputer, R.id.text_poz_odleglosc), 0.01);

		// predkosc zadana: 1 km/h, potem "+" daje 2 km/h
		komputer.findViewById(R.id.radio_zadana).performClick();
		NumberPicker picker = (NumberPicker) komputer.findViewById(R.id.SpinRate);
		assertTrue(picker.isShown());
		// 3.336 km at 1 km/h is 3.336 h, shown as 3:20 after 0.336 × 60 = 20.2 min.
		assertEquals("3:20", tekst(komputer, R.id.text_czas_trasy));
		// Child 2 of the picker is its "+" button, which raises the set speed to 2 km/h.
		picker.getChildAt(2).performClick();
		assertEquals("1:40", tekst(komputer, R.id.text_czas_trasy));
		// 3.336 km at 2 km/h is 1.668 h, shown as 1:40. The remaining 1.112 km after reversing is
		// 0.556 h, shown as 0:33.
		assertEquals("0:33", tekst(komputer, R.id.text_poz_czas));
	}

	@Test
	public void kasowanie_trasy_po_potwierdzeniu_i_bez_pliku() throws Exception {
		road.mkdirs();
		File a = new File(road, "a.gpx");
		File b = new File(road, "b.gpx");
		a.createNewFile();
		b.createNewFile();
		// pliki szuka sie tez obok map z karty: kazdy jest na liscie raz
		Pomocnik.zainstalujMape("warmia");
		// ReadMaps also adds the map folder on the card to the places searched for route files.
		// The spinner must still list a.gpx and b.gpx only once each.
		new c_Opcje().ReadMaps();
		Activity skasuj = wybierz(3, c_act_trasy_skasuj.class);
		Spinner spinner = (Spinner) skasuj.findViewById(R.id.spinner);
		assertEquals(2, spinner.getCount());
		// "b" comes first, so index 1 selects a.gpx.
		assertEquals("b", spinner.getItemAtPosition(0));
		spinner.setSelection(1);
		skasuj.findViewById(R.id.otworz).performClick();
		assertEquals(skasuj.getString(R.string.trasa_skasuj_pytanie), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Cancelling keeps the file and leaves the delete screen open.
		potwierdz(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.exists());
		assertFalse(skasuj.isFinishing());
		skasuj.findViewById(R.id.otworz).performClick();
		// Confirming deletes only the selected file, shows the success toast and closes the
		// screen.
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertEquals(skasuj.getString(R.string.trasa_skasuj_powodzenie), ShadowToast.getTextOfLatestToast());
		assertTrue(skasuj.isFinishing());

		// bez plikow KML nie ma czego skasowac
		skasuj = wybierz(3, c_act_trasy_skasuj.class);
		// There are no KML files, so a confirmed delete ends with the failure toast and deletes
		// nothing.
		skasuj.findViewById(R.id.kml).performClick();
		skasuj.findViewById(R.id.otworz).performClick();
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		assertEquals(skasuj.getString(R.string.trasa_skasuj_niepowodzenie), ShadowToast.getTextOfLatestToast());
		assertTrue(b.exists());
	}

	@Test
	public void zakonczenie_wyswietlania_czysci_trase_a_anulowanie_zamyka_menu() throws Exception {
		// DodajZapisz also writes each point to the temporary file, so the file exists before the
		// display is ended.
		c_Opcje.gpsOpcje.trasa.DodajZapisz(21.5, 53.8, 0, 0, 0, 1);
		c_Opcje.gpsOpcje.trasa.DodajZapisz(21.5, 53.9, 0, 0, 0, 2);
		c_Opcje.gpsOpcje.odwrocona_trasa = true;
		assertTrue(c_Opcje.gpsOpcje.trasa.zobaczCzyJestPlikTemp());
		kliknij(4);
		// Confirming clears the points, the temporary file and the reversed flag, and the route
		// menu stays open.
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, c_Opcje.gpsOpcje.trasa.sciezka.size());
		assertFalse(c_Opcje.gpsOpcje.trasa.zobaczCzyJestPlikTemp());
		assertFalse(c_Opcje.gpsOpcje.odwrocona_trasa);
		assertFalse(menu.isFinishing());

		// anulowanie zamyka menu tras i menu glowne (wyjdz = tak) az do mapy
		c_Opcje.gpsOpcje.trasa.Dodaj(21.5, 53.8, 0, 0, 0, 1);
		kliknij(4);
		potwierdz(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(menu.isFinishing());
		assertEquals(1, c_Opcje.gpsOpcje.trasa.sciezka.size());
		// The route menu's result tells the main menu to close as well, with wyjdz set to tak, so
		// control goes back to the map.
		shadowOf(glowne).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertTrue(glowne.isFinishing());
		assertEquals("tak", shadowOf(glowne).getResultIntent().getStringExtra("wyjdz"));
	}
}
