/*
 * Drives the map download flow in Robolectric against a local HTTP server. The start screen
 * fetches the server's package list. The list screen picks a package and starts the download
 * service and a status screen, and the service's thread moves the files into place. Helpers open
 * each screen from the intent its caller queued, so a test fails if a screen launches the wrong
 * target. Shared state lives in static options (c_Opcje.pobierz_Opcje, c_Opcje.Mapy), and calls
 * must follow the real order: list, then status screen and service, then dokoncz before files or
 * toasts are checked.
 */
package dalvenor.kamap.pobieranie_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.menu.c_act_spisMap;
import dalvenor.mazur.R;
import dalvenor.mazur.c_act_kamap;

/**
 * Pobieranie mapy z serwera zastepczego: start (lista z serwera), lista pakietow, serwis i ekran
 * stanu pobierania, uruchamiane tak, jak uruchamiaja je ich wywolujacy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PobieranieMapTest {

	/**
	 * Set afresh in przygotuj for every test; ext is the external storage root that holds the
	 * Mazury folders.
	 */
	Application app;
	File ext;
	NotificationManager powiadomienia;

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		app = RuntimeEnvironment.getApplication();
		Pomocnik.zainstalujMapeBazowa(app);
		Pomocnik.uruchomSerwer();
		ext = Environment.getExternalStorageDirectory();
		powiadomienia = app.getSystemService(NotificationManager.class);
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every task that falls due, so delayed
	 * posts fire without real waiting.
	 */
	static void czekaj(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Karta z wolnym miejscem (bloki po 4096 bajtow). */
	void miejsce(int bloki) {
		// Registers the same count as total, free and available blocks; 100000 blocks of 4096
		// bytes is about 410 MB, which the list screen accepts as enough room.
		ShadowStatFs.registerStats(ext, bloki, bloki, bloki);
	}

	static <T extends Activity> T otworz(Class<T> klasa, Intent intencja) {
		// Fails first if the intent targets another class; setup then runs the whole create, start
		// and resume sequence.
		jest(klasa, intencja);
		return Robolectric.buildActivity(klasa, intencja).setup().get();
	}

	static Intent pobierzListe(Activity start) throws Exception {
		// The click starts the list fetch, and the helper's result is the intent the list screen
		// is then opened with.
		start.findViewById(R.id.button_pobierz_liste).performClick();
		return Pomocnik.czekajNaAktywnosc(start);
	}

	/** Ekran stanu pobierania otwarty przez liste, ktora od razu bierze pierwszy pakiet. */
	ActivityController<c_act_pobierz_stan_pobierania> doStanuPobierania() throws Exception {
		// Free space is registered first, otherwise the list stops on its low-space message and
		// never opens the status screen.
		miejsce(100000);
		Intent doListy = pobierzListe(otworz(c_act_pobierz_start.class, new Intent(app, c_act_pobierz_start.class)));
		c_act_pobierz_lista_map lista = otworz(c_act_pobierz_lista_map.class, doListy);
		// Returns the controller rather than the activity so a caller can drive lifecycle steps
		// such as pause.
		return Robolectric.buildActivity(c_act_pobierz_stan_pobierania.class, shadowOf(lista).getNextStartedActivity()).setup();
	}

	static void jest(Class<?> klasa, Intent i) {
		// Compares the intent's component class name, so an intent without a component fails with
		// a NullPointerException rather than an assertion.
		assertEquals(klasa.getName(), i.getComponent().getClassName());
	}

	/** Serwis uruchomiony przez liste, prowadzony jak przez system: create i start. */
	ServiceController<c_pobierz_serwis> serwis() {
		// Takes the next service intent queued on the application, consuming it, so it must come
		// after the list has started the download.
		Intent i = shadowOf(app).getNextStartedService();
		jest(c_pobierz_serwis.class, i);
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		return Robolectric.buildService(c_pobierz_serwis.class, i).create().startCommand(0, 1);
	}

	void komunikat(int napis) {
		assertEquals(app.getString(napis), ShadowToast.getTextOfLatestToast());
	}

	/** Dokladnie jeden komunikat, ten. */
	void jedenKomunikat(int napis) {
		// Counts every toast shown in the test, so an extra or repeated message also fails.
		assertEquals(1, ShadowToast.shownToastCount());
		komunikat(napis);
	}

	/** Czeka na koniec watku pobierania i na odpytanie stanu przez ekran postepu. */
	static void dokoncz(ServiceController<c_pobierz_serwis> s) throws Exception {
		// The join does not fail on timeout after 10 s; the 3 s of looper time then let the status
		// screen notice the end and finish.
		s.get().pobierzTread.join(10000);
		czekaj(3000);
	}

	/**
	 * Full path from the map screen: its install proposal appears within 1.5 s of startup, and the
	 * installed map becomes selectable through the menu and is no longer proposed.
	 */
	@Test
	public void propozycja_na_mapie_pobiera_mazurskie_morze_ktore_laduje_sie_na_mapie() throws Exception {
		miejsce(100000);
		c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
		czekaj(1500);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_pobierz_mape).performClick();
		c_act_pobierz_start start = otworz(c_act_pobierz_start.class, shadowOf(mapa).getNextStartedActivity());

		// lista z serwera zapisana na karcie; lista bierze pierwszy pakiet, Mazurskie Morze
		c_act_pobierz_lista_map lista = otworz(c_act_pobierz_lista_map.class, pobierzListe(start));
		// The fetched list is kept on the card under Mazury/download, not just in memory.
		assertTrue(new File(ext, "Mazury/download/map_list.xml").length() > 10);
		assertTrue(lista.isFinishing());
		c_act_pobierz_stan_pobierania stan = otworz(c_act_pobierz_stan_pobierania.class,
				shadowOf(lista).getNextStartedActivity());
		assertEquals("Mazurskie Morze 1.0 Mazury", ((TextView) stan.findViewById(R.id.textNazwaMapy)).getText().toString());

		ServiceController<c_pobierz_serwis> s = serwis();
		// One notification while the service runs; destroy must remove it.
		assertEquals(1, shadowOf(powiadomienia).size());
		dokoncz(s);
		jedenKomunikat(R.string.pobierz_pobieranie_zakonczone);
		assertTrue(stan.isFinishing());
		s.destroy();
		assertEquals(0, shadowOf(powiadomienia).size());

		File pakiet = new File(ext, "Mazury/maps/mazurskie_morze");
		// Three files land in the package folder, the download copy is gone, and the map count
		// grows from the base map alone to two.
		assertEquals(3, pakiet.list().length);
		assertEquals(18663, new File(pakiet, "mazurskie_morze.kmp").length());
		assertFalse(new File(ext, "Mazury/download/mazurskie_morze").exists());
		assertEquals(2, c_Opcje.Mapy.size());

		// menu -> spis map -> nowa mapa wraca do ekranu mapy
		mapa.findViewById(R.id.button_menu).performClick();
		Intent doMenu = shadowOf(mapa).getNextStartedActivity();
		c_act_menuGlowne menu = otworz(c_act_menuGlowne.class, doMenu);
		// Menu row 0 opens the map list, where row 1 is the new map; results are handed back by
		// hand along the same intent chain to reach the map screen.
		shadowOf((ListView) menu.findViewById(R.id.listMenuGlowne)).performItemClick(0);
		Intent doSpisu = shadowOf(menu).getNextStartedActivity();
		c_act_spisMap spis = otworz(c_act_spisMap.class, doSpisu);
		assertEquals("Mazurskie Morze", spis.getListAdapter().getItem(1).toString().trim());
		shadowOf(spis.getListView()).performItemClick(1);
		shadowOf(menu).receiveResult(doSpisu, shadowOf(spis).getResultCode(), shadowOf(spis).getResultIntent());
		shadowOf(mapa).receiveResult(doMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertEquals("Mazurskie Morze", ((TextView) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());

		// nowy ekran mapy nie proponuje juz instalacji
		Dialog ostatni = ShadowDialog.getLatestDialog();
		// If this new map screen proposed the install again, its dialog would replace the
		// remembered one.
		Robolectric.buildActivity(c_act_kamap.class).setup();
		czekaj(1500);
		assertSame(ostatni, ShadowDialog.getLatestDialog());
	}

	/**
	 * Reached from main menu row 1; covers a failed list fetch, list parsing, the low-space and
	 * already-installed checks, search, and installing a second package.
	 */
	@Test
	public void z_menu_lista_serwera_z_wyszukiwaniem_i_sprawdzeniem_miejsca_i_instalacji() throws Exception {
		c_act_menuGlowne menu = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
		shadowOf((ListView) menu.findViewById(R.id.listMenuGlowne)).performItemClick(1);
		c_act_pobierz_start start = otworz(c_act_pobierz_start.class, shadowOf(menu).getNextStartedActivity());

		// serwer nieosiagalny: komunikat, ekran zostaje
		String[] proxy = { "http.proxyHost", "127.0.0.1", "http.proxyPort", "9", "http.nonProxyHosts", "" };
		for (int i = 0; i < 6; i += 2) System.setProperty(proxy[i], proxy[i + 1]);
		try {
			start.findViewById(R.id.button_pobierz_liste).performClick();
			// Polls up to 100 rounds, each 100 ms of looper time plus 20 ms of real sleep, until
			// the background fetch has shown a toast.
			for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
				czekaj(100);
				Thread.sleep(20);
			}
		} finally {
			// Cleared in finally so the next fetch in this test, and later tests in the same JVM,
			// connect directly.
			for (int i = 0; i < 6; i += 2) System.clearProperty(proxy[i]);
		}
		komunikat(R.string.pobierz_blad_pobrania_indeksu);
		assertFalse(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());

		// lista serwera rozebrana na pakiety
		Intent doListy = pobierzListe(start);
		// This fetch succeeds, and parsing has filled the shared options with the service address
		// and both packages.
		c_pobierz_Opcje o = c_Opcje.pobierz_Opcje;
		assertEquals("http://localhost/mapy", o.adres_serwisu_z_mapami);
		assertEquals(2, o.pakiety.size());
		c_pobierz_Opcje.c_pakiet warmia = o.pakiety.get(1);
		assertEquals("Warmia 1.0 Mazury /warmia 13262",
				warmia.Name + " " + warmia.Version + " " + warmia.Publisher + " " + warmia.PackagePath + " " + warmia.wielkosc);
		assertEquals("/warmia.kmp", warmia.pliki.get(2).FileName);
		assertEquals(12267, warmia.pliki.get(2).Size);

		// bez miejsca na karcie lista o tym mowi i zostaje
		c_act_pobierz_lista_map lista = otworz(c_act_pobierz_lista_map.class, doListy);
		// No free space is registered yet in this test, so the list reports too little room and
		// stays open.
		komunikat(R.string.pobierz_malo_miejsca);
		assertFalse(lista.isFinishing());
		// The expected text is built with String.format in the default locale, so the assertion
		// follows whatever decimal separator that locale uses.
		assertEquals("Warmia 1.0 Mazury Liczba map w pakiecie: 1, wielkość pakietu: " + String.format("%.1f", 0.0) + "MB",
				lista.getListAdapter().getItem(1).toString());

		// pierwszy pakiet juz zainstalowany: komunikat, lista zostaje
		Pomocnik.zainstalujMape("mazurskie_morze");
		// ReadMaps refreshes the installed maps, so the reopened list, now with space, finds the
		// first package installed and starts no service.
		new c_Opcje().ReadMaps();
		miejsce(100000);
		lista = otworz(c_act_pobierz_lista_map.class, doListy);
		komunikat(R.string.pobierz_mapa_juz_zainstalowana);
		assertFalse(lista.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		// szukanie po nazwie, wybor i instalacja innego pakietu
		((EditText) lista.findViewById(R.id.edit_szukaj)).setText("WARM");
		// Upper-case WARM still leaves Warmia as the only row, so the search ignores case.
		lista.findViewById(R.id.button_szukaj).performClick();
		assertEquals(1, lista.getListAdapter().getCount());
		shadowOf(lista.getListView()).performItemClick(0);
		assertSame(warmia, o.pakiet_do_pobrania);
		// wybrany_pakiet is 1, the index in the full package list, not the filtered row 0 that was
		// clicked.
		assertEquals(1, o.wybrany_pakiet);
		assertTrue(lista.isFinishing());
		ServiceController<c_pobierz_serwis> s = serwis();
		c_act_pobierz_stan_pobierania stan = otworz(c_act_pobierz_stan_pobierania.class, shadowOf(lista).getNextStartedActivity());
		dokoncz(s);
		assertTrue(stan.isFinishing());
		assertEquals(12267, new File(ext, "Mazury/maps/warmia/warmia.kmp").length());
		// Three maps: the base one plus both installed packages.
		assertEquals(3, c_Opcje.Mapy.size());

		// Only checks that the info screen sets up without throwing.
		Robolectric.buildActivity(c_act_pobierz_info.class).setup();
	}

	/** Serwer plikow, ktory oddaje poczatek pliku i czeka na dalej; serwis pobiera z niego. */
	static HttpServer wolnySerwer(int poczatek, CountDownLatch dalej) throws Exception {
		// Port 0 takes any free port; response length 0 makes HttpServer send a chunked body of
		// any length.
		HttpServer wolny = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		wolny.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			// Sends poczatek zero bytes, blocks the handler until dalej is counted down, then
			// sends 2000 more.
			out.write(new byte[poczatek]);
			out.flush();
			try {
				dalej.await();
			} catch (InterruptedException e) {
			}
			out.write(new byte[2000]);
			out.close();
		});
		wolny.start();
		// Overrides the address parsed from the list, so this must run after doStanuPobierania and
		// before the service starts.
		c_Opcje.pobierz_Opcje.adres_serwisu_z_mapami = "http://localhost:" + wolny.getAddress().getPort();
		return wolny;
	}

	/**
	 * The slow server holds the download mid-file; cancelling on the status screen must stop the
	 * service and leave neither the partial download nor an installed package.
	 */
	@Test
	public void przerwanie_na_ekranie_stanu_zatrzymuje_pobieranie_i_sprzata() throws Exception {
		CountDownLatch dalej = new CountDownLatch(1);
		ActivityController<c_act_pobierz_stan_pobierania> k = doStanuPobierania();
		c_act_pobierz_stan_pobierania stan = k.get();
		HttpServer wolny = wolnySerwer(2000, dalej);
		try {
			ServiceController<c_pobierz_serwis> s = serwis();
			// Waits up to 10 s of real time for the service to count the first 2000 bytes, then 1
			// s of looper time so the status screen shows the remaining time and progress 10.
			for (int i = 0; i < 500 && c_Opcje.pobierz_Opcje.wielkosc_pobrana < 2000; i++) {
				Thread.sleep(20);
			}
			czekaj(1000);
			assertTrue(((TextView) stan.findViewById(R.id.textStatusPobierania)).getText().toString()
					.contains("Pozostały czas pobierania: "));
			assertEquals(10, ((ProgressBar) stan.findViewById(R.id.progressBar_pobieraj)).getProgress());

			// start pobierania w trakcie pobierania przechodzi do ekranu stanu
			c_act_pobierz_start start = otworz(c_act_pobierz_start.class, new Intent(app, c_act_pobierz_start.class));
			// While a download runs, opening the start screen forwards straight to the status
			// screen and closes itself.
			assertTrue(start.isFinishing());
			jest(c_act_pobierz_stan_pobierania.class, shadowOf(start).getNextStartedActivity());

			stan.findViewById(R.id.przerwij_pobieranie).performClick();
			k.pause(); // system wstrzymuje zamykany ekran
			jest(c_pobierz_serwis.class, shadowOf(app).getNextStoppedService());
			// Releasing the server lets the held request complete so the download thread can end.
			dalej.countDown();
			dokoncz(s);
			assertTrue(stan.isFinishing());
			jedenKomunikat(R.string.pobierz_pobieranie_przerwane);
			s.destroy();
			assertFalse(new File(ext, "Mazury/download/mazurskie_morze").exists());
			assertFalse(new File(ext, "Mazury/maps/mazurskie_morze").exists());
		} finally {
			// Counted down again in finally so a failed assertion never leaves the handler thread
			// blocked.
			dalej.countDown();
			wolny.stop(0);
		}
	}

	@Test
	public void serwer_ktory_stanal_przerywa_pobieranie() throws Exception {
		CountDownLatch dalej = new CountDownLatch(1);
		c_act_pobierz_stan_pobierania stan = doStanuPobierania().get();
		// With poczatek 0 no data follows the headers until the latch, released only in finally,
		// so the service has to end the download by itself.
		HttpServer wolny = wolnySerwer(0, dalej);
		try {
			ServiceController<c_pobierz_serwis> s = serwis();
			// The thread must end within 20 s with no help from the test; isAlive then proves it
			// ended rather than the join timing out.
			s.get().pobierzTread.join(20000);
			assertFalse(s.get().pobierzTread.isAlive());
			czekaj(3000);
			assertTrue(stan.isFinishing());
			jedenKomunikat(R.string.pobierz_pobieranie_przerwane);
		} finally {
			dalej.countDown();
			wolny.stop(0);
		}
	}

	@Test
	public void plik_ktorego_nie_da_sie_przeniesc_przerywa_pobieranie() throws Exception {
		// w katalogu map stoi juz folder o nazwie pliku mapy
		assertTrue(new File(ext, "Mazury/maps/mazurskie_morze/mazurskie_morze.kmp").mkdirs());
		// With the target path taken by a directory, moving the downloaded file fails and the
		// download ends as interrupted.
		c_act_pobierz_stan_pobierania stan = doStanuPobierania().get();
		dokoncz(serwis());
		assertTrue(stan.isFinishing());
		jedenKomunikat(R.string.pobierz_pobieranie_przerwane);
	}

	@Test
	public void zla_wielkosc_pliku_przerywa_i_sprzata() throws Exception {
		c_act_pobierz_stan_pobierania stan = doStanuPobierania().get();
		// Declares 18000 bytes for file index 2 although the server delivers another size, so the
		// download ends as interrupted, both folders are removed, and Mapy keeps only the base
		// map.
		c_Opcje.pobierz_Opcje.pakiet_do_pobrania.pliki.get(2).Size = 18000;
		ServiceController<c_pobierz_serwis> s = serwis();
		dokoncz(s);
		assertTrue(stan.isFinishing());
		jedenKomunikat(R.string.pobierz_pobieranie_przerwane);
		s.destroy();
		assertFalse(new File(ext, "Mazury/download/mazurskie_morze").exists());
		assertFalse(new File(ext, "Mazury/maps/mazurskie_morze").exists());
		assertEquals(1, c_Opcje.Mapy.size());
	}

	@Test
	public void kopia_w_pobieranie_punktow_pobiera_tak_samo() throws Exception {
		// Same flow through the pobieranie_punktow screens; serwis() still asserts this package's
		// service class, so the copied list starts the same download service.
		miejsce(100000);
		Intent doListy = pobierzListe(otworz(dalvenor.kamap.pobieranie_punktow.c_act_pobierz_start.class,
				new Intent(app, dalvenor.kamap.pobieranie_punktow.c_act_pobierz_start.class)));
		Activity lista = otworz(dalvenor.kamap.pobieranie_punktow.c_act_pobierz_lista_map.class, doListy);
		Activity stan = otworz(dalvenor.kamap.pobieranie_punktow.c_act_pobierz_stan_pobierania.class,
				shadowOf(lista).getNextStartedActivity());
		dokoncz(serwis());
		assertTrue(stan.isFinishing());
		jedenKomunikat(R.string.pobierz_pobieranie_zakonczone);
		assertEquals(3, new File(ext, "Mazury/maps/mazurskie_morze").list().length);
		assertEquals(2, c_Opcje.Mapy.size());

		Robolectric.buildActivity(dalvenor.kamap.pobieranie_punktow.c_act_pobierz_info.class).setup();
	}
}
