/*
 * Robolectric tests that reach the points menu the way a user does and drive its screens. The map
 * opens the main menu, the main menu opens the points menu, and each menu row opens its own
 * screen. Helpers build each next screen from the Intent its parent queued, click views, and hand
 * a finishing child's result back to its parent. Results therefore climb screen by screen up to
 * the map. Tests fill the shared list c_Opcje.gpsOpcje.punkty directly, then save, browse or guide
 * through the screens and check the map's guidance panel through panel().
 */
package dalvenor.mazur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.menu.c_act_menuPunkty;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_lista_map;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_start;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_stan_pobierania;
import dalvenor.kamap.pobieranie_tras.c_pobierz_serwis;
import dalvenor.kamap.sciezka.c_act_punkty_nowy;
import dalvenor.kamap.sciezka.c_act_punkty_otworz;
import dalvenor.kamap.sciezka.c_act_punkty_przegladaj;
import dalvenor.kamap.sciezka.c_act_punkty_zapisz;
import dalvenor.kamap.sciezka.c_punkty;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PunktyTest {

	/**
	 * Controller of the map activity, kept so that panel() can restart and resume the same map
	 * after menuZMapy paused and stopped it.
	 */
	ActivityController<c_act_kamap> kontroler;
	c_act_kamap mapa;
	/**
	 * Main menu that sits between the map and the points menu; prowadzIPokaz passes the points
	 * menu's result through it on the way to mapa.
	 */
	c_act_menuGlowne glowne;

	@Before
	public void przygotuj() throws Exception {
		// Runs before every test, so each test opens the map with only the base map installed.
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
	}

	/** Srodek mapy nowego procesu; Pomocnik.nowyProces go nie zeruje, a pokaz_punkt go zmienia. */
	static void czekaj(long ms) {
		// Advances the paused main looper by ms of virtual time and runs every message due in that
		// span, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void czekajAz(BooleanSupplier warunek) throws Exception {
		// Polls for at most 200 rounds. Each round runs 50 ms of looper time and also sleeps 50 ms
		// of real time, so work on other threads can move forward too. The wait therefore ends
		// after about 10 s of real time, and the final assert fails if the condition is still
		// false.
		for (int i = 0; i < 200 && !warunek.getAsBoolean(); i++) {
			czekaj(50);
			Thread.sleep(50);
		}
		assertTrue(warunek.getAsBoolean());
	}

	/** Ekran, ktory uruchomil rodzic, zbudowany z jego Intentu. */
	static <T extends Activity> T ekran(Activity rodzic, Class<T> klasa) {
		// getNextStartedActivity removes the Intent from the parent's queue, so each call consumes
		// one started screen. Building from that same Intent keeps its extras.
		Intent i = shadowOf(rodzic).getNextStartedActivity();
		assertEquals(klasa.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(klasa, i).setup().get();
		czekaj(10);
		return a;
	}

	static void wiersz(ListView lista, int nr) {
		// Clicks row nr without a row view; both position and id are passed as nr.
		lista.performItemClick(null, nr, nr);
		czekaj(10);
	}

	/** Wynik dziecka trafia do rodzica, jak przy powrocie. */
	static void oddaj(Activity rodzic, Activity dziecko) {
		// The child must already be finishing. Its own Intent stands for the request, and its
		// result code and result Intent go to the parent, as on a return.
		assertTrue(dziecko.isFinishing());
		shadowOf(rodzic).receiveResult(dziecko.getIntent(), shadowOf(dziecko).getResultCode(), shadowOf(dziecko).getResultIntent());
		czekaj(10);
	}

	static void kliknij(Activity a, int id) {
		a.findViewById(id).performClick();
		czekaj(10);
	}

	static c_act_punkty_przegladaj przegladaj(c_act_menuPunkty menu, int punkt) {
		// Row 1 of the points menu opens the browse screen. The spinner index picks which stored
		// point the next button click acts on.
		wiersz(menu.getListView(), 1);
		c_act_punkty_przegladaj p = ekran(menu, c_act_punkty_przegladaj.class);
		((Spinner) p.findViewById(R.id.spinner)).setSelection(punkt);
		return p;
	}

	/** Prowadzenie do jednego punktu, potem pokazanie drugiego: wynik idzie przez oba menu do mapy. */
	void prowadzIPokaz(c_act_menuPunkty menu, int cel, int srodek) {
		// The browse screen used for guiding gets no result handed back; only the second screen's
		// result travels up to the map.
		kliknij(przegladaj(menu, cel), R.id.prowadz);
		c_act_punkty_przegladaj pokaz = przegladaj(menu, srodek);
		kliknij(pokaz, R.id.pokaz);
		// The result is handed up in order: browse screen to points menu, points menu to main
		// menu, main menu to map. Each parent must receive its result before it finishes and
		// passes its own result on.
		oddaj(menu, pokaz);
		oddaj(glowne, menu);
		oddaj(mapa, glowne);
	}

	c_act_menuPunkty menuZMapy() {
		// Builds the map and opens the main menu from it. Row 3 of the main menu then opens the
		// points menu, which is returned.
		kontroler = Robolectric.buildActivity(c_act_kamap.class).setup();
		mapa = kontroler.get();
		czekaj(10);
		kliknij(mapa, R.id.button_menu);
		// The map is paused and stopped, as when a menu covers it; panel() later brings it back
		// with restart and resume.
		kontroler.pause().stop();
		glowne = ekran(mapa, c_act_menuGlowne.class);
		wiersz((ListView) glowne.findViewById(R.id.listMenuGlowne), 3);
		return ekran(glowne, c_act_menuPunkty.class);
	}

	/** Panel "idz do" mapy po jej powrocie na wierzch (null, gdy ukryty). */
	String panel() {
		kontroler.restart().resume();
		czekaj(10);
		// Returns null when the panel is hidden. Otherwise it returns the label and the value
		// joined by one space, for example the kafelek_idzdo_m text followed by " 1113".
		if (mapa.findViewById(R.id.linearLayout_idzdo).getVisibility() != View.VISIBLE) return null;
		return ((TextView) mapa.findViewById(R.id.text_idzdo)).getText() + " "
				+ ((TextView) mapa.findViewById(R.id.text_idzdo_wartosc)).getText();
	}

	@Test
	public void menu_punktow_otwiera_swoje_ekrany_a_nowy_punkt_idzie_do_mapy() {
		c_act_menuPunkty menu = menuZMapy();
		ListView lista = menu.getListView();
		// Rows 2 and 1 always start their screens. Row 3 (save) with an empty list starts nothing
		// and only shows the punkt_brak_punktow toast.
		wiersz(lista, 2);
		ekran(menu, c_act_punkty_otworz.class);
		wiersz(lista, 1);
		ekran(menu, c_act_punkty_przegladaj.class);
		wiersz(lista, 3);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(menu.getString(R.string.punkt_brak_punktow), ShadowToast.getTextOfLatestToast());
		wiersz(lista, 4);
		assertFalse(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa);
		// Row 4 opens the route download start screen, and pobieraj_trasa is still false before
		// that screen is opened.
		ekran(menu, c_act_pobierz_start.class);

		// anulowany nowy punkt zostawia menu, zapisany idzie w gore do mapy
		wiersz(lista, 0);
		// peek leaves the Intent in the queue for ekran to consume, while keeping a copy so that a
		// second new-point screen can be built from the same request.
		Intent i = shadowOf(menu).peekNextStartedActivity();
		c_act_punkty_nowy nowy = ekran(menu, c_act_punkty_nowy.class);
		kliknij(nowy, R.id.anuluj);
		oddaj(menu, nowy);
		// A cancelled new point must not close the points menu.
		assertFalse(menu.isFinishing());
		nowy = Robolectric.buildActivity(c_act_punkty_nowy.class, i).setup().get();
		((EditText) nowy.findViewById(R.id.entry)).setText("Przystan");
		kliknij(nowy, R.id.ok);
		oddaj(menu, nowy);
		// A saved point makes the points menu finish with funkcja "nowy_punkt", so the map can act
		// on it.
		assertEquals("nowy_punkt", shadowOf(menu).getResultIntent().getStringExtra("funkcja"));
		// With one point now stored, row 3 opens the save screen instead of showing the empty-list
		// toast.
		wiersz(lista, 3);
		ekran(menu, c_act_punkty_zapisz.class);
	}

	/** Zapis punktow ekranem z menu punktow, jako GPX albo KML. */
	static void zapisz(c_act_menuPunkty menu, String nazwa, boolean gpx) {
		// Row 3 of the points menu opens the save screen. The radio button chooses GPX or KML, and
		// ok must end with the punkty_zapisano toast.
		wiersz(menu.getListView(), 3);
		c_act_punkty_zapisz zapis = ekran(menu, c_act_punkty_zapisz.class);
		((EditText) zapis.findViewById(R.id.entry)).setText(nazwa);
		((android.widget.RadioButton) zapis.findViewById(gpx ? R.id.gpx : R.id.kml)).setChecked(true);
		kliknij(zapis, R.id.ok);
		assertEquals(zapis.getString(R.string.punkty_zapisano), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void punkty_zapisane_jako_gpx_i_kml_wracaja_z_nazwami_i_opisami() {
		c_act_menuPunkty menu = menuZMapy();
		c_punkty p = c_Opcje.gpsOpcje.punkty;
		// The names and descriptions hold '&', angle brackets, Polish letters and an empty
		// description, so the reread must return the same text in both formats.
		p.DodajZapisz("Port & przystań", "keja <A>", 21.572, 53.8025, 0, 0);
		p.DodajZapisz("Zamek", "krzyżacki", 21.544, 53.938, 0, 0);
		p.DodajZapisz("Plaza", "", 21.6, 53.85, 0, 0);
		// kazdy zapis, takze KML po GPX i po kolejnym punkcie, ma wszystkie punkty z mapy
		zapisz(menu, "g", true);
		// The second file is written right after the first from the same menu. The third is
		// written after a fourth point is added, so it must hold four points, not three.
		zapisz(menu, "k", false);
		p.DodajZapisz("Wieza", "", 21.7, 53.9, 0, 0);
		zapisz(menu, "k2", false);
		String katalog = Environment.getExternalStorageDirectory() + "/Mazury/waypoints/";
		for (String plik : new String[] { "g.gpx", "k.kml", "k2.kml" }) {
			// Each file is read back into a fresh c_punkty. Points must come back in stored order
			// with equal name, description and an exactly equal szerokosc (delta 0).
			c_punkty o = new c_punkty("waypoints/", "punkty", RuntimeEnvironment.getApplication());
			assertTrue(plik.endsWith("kml") ? o.OtworzIstniejacyPlikKML(katalog + plik) : o.OtworzIstniejacyPlikGPX(katalog + plik));
			assertEquals(plik.equals("k2.kml") ? 4 : 3, o.punkty.size());
			for (int j = 0; j < o.punkty.size(); j++) {
				assertEquals(p.punkty.get(j).nazwa, o.punkty.get(j).nazwa);
				assertEquals(p.punkty.get(j).opis, o.punkty.get(j).opis);
				assertEquals(p.punkty.get(j).szerokosc, o.punkty.get(j).szerokosc, 0);
			}
		}
	}

	@Test
	public void prowadzenie_pokazuje_metry_i_zostaje_przy_punkcie_po_usunieciu_innego() {
		c_act_menuPunkty menu = menuZMapy();
		c_punkty p = c_Opcje.gpsOpcje.punkty;
		// A, B and C lie due north of the map centre, 0.5, 0.01 and 0.02 degrees of latitude away.
		p.DodajZapisz("A", "", c_Opcje.mapaDlugosc, c_Opcje.mapaSzerokosc + 0.5, 0, 0);
		p.DodajZapisz("B", "", c_Opcje.mapaDlugosc, c_Opcje.mapaSzerokosc + 0.01, 0, 0);
		p.DodajZapisz("C", "", c_Opcje.mapaDlugosc, c_Opcje.mapaSzerokosc + 0.02, 0, 0);
		kliknij(przegladaj(menu, 1), R.id.prowadz);
		// Guiding to index 1 (B) must show metres: 0.01 degree of latitude is about 1.1 km, which
		// the panel shows as 1113 with the %.0f format.
		assertEquals(menu.getString(R.string.kafelek_idzdo_m) + " " + String.format("%.0f", 1113.0), panel());

		kontroler.pause().stop();
		// Deleting A moves B to index 0, and guidance must stay on B at the same 1113 m.
		kliknij(przegladaj(menu, 0), R.id.usun);
		assertEquals(menu.getString(R.string.kafelek_idzdo_m) + " " + String.format("%.0f", 1113.0), panel());
		kontroler.pause().stop();
		// Deleting index 0 again removes B, the guided point itself. The panel must then hide, and
		// C must be left first in the list.
		kliknij(przegladaj(menu, 0), R.id.usun);
		assertNull(panel());
		assertEquals("C", c_Opcje.gpsOpcje.punkty.punkty.get(0).nazwa);

		kontroler.pause().stop();
		kliknij(przegladaj(menu, 0), R.id.prowadz);
		// Ending the guidance from the browse screen must hide the panel again.
		kliknij(przegladaj(menu, 0), R.id.koniecProwadz);
		assertNull(panel());
	}

	@Test
	public void odleglosc_do_celu_zgadza_sie_z_rzeczywista() {
		c_act_menuPunkty menu = menuZMapy();
		c_Opcje.gpsOpcje.punkty.DodajZapisz("Gizycko", "", 21.765, 54.038, 0, 0);
		c_Opcje.gpsOpcje.punkty.DodajZapisz("Mikolajki", "", 21.569, 53.802, 0, 0);
		// Guides to Gizycko (index 0) and shows Mikolajki (index 1), so the map centre moves to
		// Mikolajki and the panel gives the distance between the two.
		prowadzIPokaz(menu, 0, 1);
		// odleglosc po kole wielkim: 29.2 km
		double f1 = Math.toRadians(53.802), f2 = Math.toRadians(54.038), dl = Math.toRadians(21.765 - 21.569);
		// Haversine on a sphere of radius 6371 km; with these coordinates the distance comes to
		// about 29.2 km.
		double h = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
		double km = 2 * 6371.0 * Math.asin(Math.sqrt(h));
		// The km label is stripped and a decimal comma becomes a dot before parsing. The value
		// must then match the haversine distance to within 1%.
		String wartosc = panel().replace(mapa.getString(R.string.kafelek_idzdo_km) + " ", "").replace(',', '.');
		assertEquals(km, Double.parseDouble(wartosc), km * 0.01);
	}

	@Test
	public void pobrane_punkty_otwieraja_sie_pokazuja_na_mapie_i_prowadza() throws Exception {
		Pomocnik.uruchomSerwer();
		// Storage reports 1000 blocks in total, 1000 free and 1000 available, so the download is
		// not refused for lack of space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		c_act_menuPunkty menu = menuZMapy();
		wiersz(menu.getListView(), 4);
		c_act_pobierz_start start = ekran(menu, c_act_pobierz_start.class);
		kliknij(start, R.id.button_pobierz_liste);
		Intent i = Pomocnik.czekajNaAktywnosc(start);
		c_act_pobierz_lista_map lista = Robolectric.buildActivity(c_act_pobierz_lista_map.class, i).setup().get();
		wiersz(lista.getListView(), 1);
		// The download service is built from the Intent that was started last and runs one start
		// command. The test then polls for pobieranie_zakonczone, because the download does not
		// finish on the main looper.
		Robolectric.buildService(c_pobierz_serwis.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		czekajAz(() -> c_Opcje.pobierz_Opcje_trasa.pobieranie_zakonczone);
		c_act_pobierz_stan_pobierania stan = ekran(lista, c_act_pobierz_stan_pobierania.class);
		// After 1.1 s of looper time the status screen must show the pobieranie_zakonczone toast
		// and close itself.
		czekaj(1100);
		assertEquals(stan.getString(R.string.pobierz_pobieranie_zakonczone), ShadowToast.getTextOfLatestToast());
		assertTrue(stan.isFinishing());

		wiersz(menu.getListView(), 2);
		c_act_punkty_otworz otworz = ekran(menu, c_act_punkty_otworz.class);
		kliknij(otworz, R.id.kml);
		// Choosing KML selects the downloaded set warmia_zamki in the spinner. Opening it runs
		// asynchronously, so the test polls for the screen to finish, and the set must then hold
		// six points.
		assertEquals("warmia_zamki", ((Spinner) otworz.findViewById(R.id.spinner)).getSelectedItem());
		kliknij(otworz, R.id.otworz);
		czekajAz(otworz::isFinishing);
		czekaj(10);
		assertEquals(otworz.getString(R.string.punkty_otworzono), ShadowToast.getTextOfLatestToast());
		assertEquals(6, c_Opcje.gpsOpcje.punkty.punkty.size());

		// prowadzenie do Lidzbarka, potem pokazanie Olsztyna przez oba menu
		prowadzIPokaz(menu, 1, 0);
		double[] x = new double[1], y = new double[1];
		// The map's drawing position must equal the calibrated drawing coordinates of the shown
		// point (53.778, 20.476), within 1e-9.
		c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, 53.778, 20.476);
		assertEquals(x[0], mapa.pozycja_m_x, 1e-9);
		assertEquals(y[0], mapa.pozycja_m_y, 1e-9);
		// The panel must show the guided point's distance from the map centre in km with one
		// decimal, computed by the same licz_odleglosc_metry and divided by 1000.
		double m = c_Opcje.dane_kalibracji.licz_odleglosc_metry(54.126, 20.581, c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
		assertEquals(mapa.getString(R.string.kafelek_idzdo_km) + " " + String.format("%.1f", m / 1000), panel());
	}
}
