/*
 * Robolectric tests of the map activity c_act_kamap. They drive it through buttons, touches on the
 * overlay mapa.sterowanie, simulated GPS fixes, key events and results from child screens. Checks
 * are read from fields on the activity, from the static state in c_Opcje, from views, dialogs and
 * toasts, and from files written under external storage. Setup installs the base map and turns the
 * GPS provider on. Most tests then call otworz, act, and give the looper a set time so delayed
 * work on the map runs.
 */
package dalvenor.mazur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.menu.c_act_spisMap;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_start;
import dalvenor.kamap.sciezka.c_act_punkty_nowy;
import dalvenor.kamap.sciezka.c_act_punkty_zapisz;
import dalvenor.kamap.sciezka.c_act_sciezka_zapisz;
import dalvenor.kamap.sciezka.c_act_trasy_zapisz;
import dalvenor.mazur.rejestracja.c_rejestracjaMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class c_act_kamapTest {

	LocationManager lm;
	ActivityController<c_act_kamap> kontroler;
	c_act_kamap mapa;

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The GPS provider is on by default. The test that needs it off turns it off before
		// opening the map.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	void otworz() {
		// Builds and sets up the map activity and keeps its controller, so tests can later pause,
		// stop, recreate or resume it.
		kontroler = Robolectric.buildActivity(c_act_kamap.class).setup();
		mapa = kontroler.get();
		czekaj(10);
	}

	static void czekaj(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void kliknij(int id) {
		mapa.findViewById(id).performClick();
		czekaj(10);
	}

	void dotknij(int akcja, float x, float y) {
		// Down time and event time are equal, so each call is one separate event. It goes straight
		// to the overlay sterowanie, not through the window.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, akcja, x, y, 0);
		mapa.sterowanie.dispatchTouchEvent(e);
		e.recycle();
	}

	void polozenie(double sz, double dl) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(sz);
		l.setLongitude(dl);
		// A speed of 5 m/s makes the map show 18.0 km/h. The time field is set to now so the fix
		// has a current timestamp.
		l.setSpeed(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		czekaj(10);
	}

	static void potwierdz(int przycisk) {
		// The latest alert dialog must be showing. The chosen button is clicked, then the looper
		// runs 10 ms so the click's follow-up work happens.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(przycisk).performClick();
		czekaj(10);
	}

	Intent uruchomiona(Class<?> klasa) {
		// Consumes the next started Intent and checks that it targets the given screen, so that
		// screen can be built from it.
		Intent i = shadowOf(mapa).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(klasa.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void przyciski_i_gesty_przyblizaja_i_przesuwaja_mape() {
		otworz();
		// Minus steps nr_zoom from 0 to 1, and plus steps it back to 0. A further plus at level 0
		// must set mnoznik to 0.5.
		kliknij(R.id.button_minus);
		assertEquals(1, mapa.nr_zoom);
		kliknij(R.id.button_plus);
		assertEquals(0, mapa.nr_zoom);
		kliknij(R.id.button_plus);
		assertEquals(0.5, mapa.mnoznik, 0);

		// przeciagniecie w lewo przesuwa srodek na wschod
		double dl = c_Opcje.mapaDlugosc;
		// Dragging 100 px to the left moves the map centre east, which raises mapaDlugosc.
		dotknij(MotionEvent.ACTION_DOWN, 200, 200);
		dotknij(MotionEvent.ACTION_MOVE, 100, 200);
		dotknij(MotionEvent.ACTION_UP, 100, 200);
		czekaj(10);
		assertTrue(c_Opcje.mapaDlugosc > dl);

		// podwojne stukniecie: poslizg do punktu, potem jeden krok przyblizenia
		kliknij(R.id.button_minus);
		// Two down/up pairs at the same spot with no pause between them make a double tap. After 1
		// s the map has slid there and zoomed one step, from powiekszenie 100 to 120.
		assertEquals(100, mapa.powiekszenie);
		for (int i = 0; i < 2; i++) {
			dotknij(MotionEvent.ACTION_DOWN, 60, 60);
			dotknij(MotionEvent.ACTION_UP, 60, 60);
		}
		czekaj(1000);
		assertEquals(120, mapa.powiekszenie);
		// panel polozenia pokazuje nowy srodek, nie rog mapy
		double[] sz = new double[1], d = new double[1];
		// Converts the map's drawing position to degrees. The panel must show these values through
		// zwroc_polozenie_string, not the position of a map corner.
		c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(mapa.pozycja_m_x, mapa.pozycja_m_y, sz, d);
		assertEquals(c_Opcje.zwroc_polozenie_string(sz[0]),
				((TextView) mapa.findViewById(R.id.text_wysokosc_plozenie_szer)).getText().toString());
		assertEquals(c_Opcje.zwroc_polozenie_string(d[0]),
				((TextView) mapa.findViewById(R.id.text_wysokosc_plozenie_dl)).getText().toString());
	}

	@Test
	public void gps_bez_dostawcy_proponuje_ustawienia_a_z_polozeniem_prowadzi_mape() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		otworz();
		// With the provider off, the GPS button still turns gpsWlacz on and shows "GPS STOP". It
		// also offers a dialog whose positive button opens the system location settings.
		kliknij(R.id.button_gps);
		assertTrue(c_Opcje.gpsOpcje.gpsWlacz);
		assertEquals("GPS STOP", ((Button) mapa.findViewById(R.id.button_gps)).getText().toString());
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mapa).getNextStartedActivity().getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		polozenie(53.8, 21.6);
		// 2.1 s after the fix the map centre equals the fix, and the speed panel shows 18.0.
		czekaj(2100);
		assertEquals(53.8, c_Opcje.mapaSzerokosc, 0);
		assertEquals(21.6, c_Opcje.mapaDlugosc, 0);
		assertEquals(String.format("%.1f", 18.0), ((TextView) mapa.findViewById(R.id.text_predkosc_wartosc)).getText());

		// punkt pokazany z menu zostaje na srodku przy nastepnym odczycie GPS
		c_Opcje.mapaSzerokosc = 54.0;
		c_Opcje.mapaDlugosc = 20.5;
		// The centre is set by hand, then a pokaz_punkt result arrives on request 1111. After the
		// next 2.1 s the latitude must still be 54.0, not moved back to the fix at 53.8.
		mapa.onActivityResult(1111, android.app.Activity.RESULT_OK, new Intent().putExtra("funkcja", "pokaz_punkt"));
		czekaj(2100);
		assertEquals(54.0, c_Opcje.mapaSzerokosc, 0);
	}

	@Test
	public void rejestrowany_slad_zapisuje_sie_po_zatrzymaniu() throws Exception {
		otworz();
		kliknij(R.id.button_gps);
		// The slider button appears once GPS is on, and it reveals the track recording button.
		assertTrue(mapa.findViewById(R.id.button_pokaz_slider).isShown());
		kliknij(R.id.button_pokaz_slider);
		assertTrue(mapa.findViewById(R.id.button_zapis_sladu).isShown());
		kliknij(R.id.button_zapis_sladu);
		assertTrue(c_Opcje.gpsOpcje.rejestruj_sciezke);
		polozenie(53.80, 21.50);
		polozenie(53.81, 21.52);
		// Both fixes recorded while recording is on are stored as track points.
		assertEquals(2, c_Opcje.gpsOpcje.sciezka.sciezka.size());
		kliknij(R.id.button_zapis_sladu);
		assertFalse(c_Opcje.gpsOpcje.rejestruj_sciezke);
		// Stopping the recording asks whether to save. The positive button starts the save screen,
		// which writes the track to Mazury/paths/wycieczka.gpx, and the file must contain the
		// second fix's latitude.
		potwierdz(DialogInterface.BUTTON_POSITIVE);

		c_act_sciezka_zapisz zapis = Robolectric.buildActivity(c_act_sciezka_zapisz.class, uruchomiona(c_act_sciezka_zapisz.class))
				.setup().get();
		((EditText) zapis.findViewById(R.id.entry)).setText("wycieczka");
		zapis.findViewById(R.id.zapisz_sciezka).performClick();
		File plik = new File(Environment.getExternalStorageDirectory(), "Mazury/paths/wycieczka.gpx");
		assertTrue(plik.exists());
		assertTrue(new String(java.nio.file.Files.readAllBytes(plik.toPath())).contains("53.81"));
	}

	@Test
	public void nowy_punkt_na_srodku_mapy_i_zapis_punktow() throws Exception {
		otworz();
		kliknij(R.id.button_pokaz_slider);
		kliknij(R.id.button_nowy_pukt);
		Intent i = uruchomiona(c_act_punkty_nowy.class);
		c_act_punkty_nowy nowy = Robolectric.buildActivity(c_act_punkty_nowy.class, i).setup().get();
		// The new point screen is pre-filled with the current map centre latitude.
		assertEquals(Double.toString(c_Opcje.mapaSzerokosc), ((EditText) nowy.findViewById(R.id.szerokosc)).getText().toString());
		((EditText) nowy.findViewById(R.id.entry)).setText("a/b");
		nowy.findViewById(R.id.ok).performClick();
		// A name containing '/' is refused with a toast. A valid name then adds exactly one point.
		assertEquals(nowy.getString(R.string.punkt_nieprawidlowa_nazwa), ShadowToast.getTextOfLatestToast());
		((EditText) nowy.findViewById(R.id.entry)).setText("Przystan");
		nowy.findViewById(R.id.ok).performClick();
		assertEquals(1, c_Opcje.gpsOpcje.punkty.punkty.size());

		// The map gets the new point screen's result. After 1.1 s it must show a dialog whose
		// positive button opens the waypoint save screen, which writes
		// Mazury/waypoints/przystanie.gpx.
		shadowOf(mapa).receiveResult(i, shadowOf(nowy).getResultCode(), shadowOf(nowy).getResultIntent());
		czekaj(1100);
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		c_act_punkty_zapisz zapis = Robolectric.buildActivity(c_act_punkty_zapisz.class, uruchomiona(c_act_punkty_zapisz.class))
				.setup().get();
		((EditText) zapis.findViewById(R.id.entry)).setText("przystanie");
		zapis.findViewById(R.id.ok).performClick();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Mazury/waypoints/przystanie.gpx").exists());
	}

	@Test
	public void edycja_trasy_olowkiem_i_gumka_konczy_sie_zapisem() {
		otworz();
		kliknij(R.id.button_edycja_trasy);
		assertEquals(View.VISIBLE, mapa.findViewById(R.id.button_olowek).getVisibility());
		// bez olowka stukniecie nie dodaje punktu
		dotknij(MotionEvent.ACTION_DOWN, 100, 100);
		dotknij(MotionEvent.ACTION_UP, 100, 100);
		// In edit mode, taps add nothing until the pencil is on.
		assertEquals(0, c_Opcje.gpsOpcje.trasa.sciezka.size());
		kliknij(R.id.button_olowek);
		dotknij(MotionEvent.ACTION_DOWN, 100, 100);
		dotknij(MotionEvent.ACTION_UP, 100, 100);
		// The taps are 300 ms apart, unlike the back-to-back double tap in the zoom test. After
		// these two taps the route must hold three points.
		czekaj(300);
		dotknij(MotionEvent.ACTION_DOWN, 200, 300);
		dotknij(MotionEvent.ACTION_UP, 200, 300);
		assertEquals(3, c_Opcje.gpsOpcje.trasa.sciezka.size());
		kliknij(R.id.button_gumka);
		// The eraser removes one point, the last one in count, leaving two.
		assertEquals(2, c_Opcje.gpsOpcje.trasa.sciezka.size());
		kliknij(R.id.button_komiec);
		assertEquals(View.GONE, mapa.findViewById(R.id.button_olowek).getVisibility());
		// Ending the edit hides the pencil and asks whether to save. The route is then saved as
		// KML to Mazury/road/objazd.kml.
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		c_act_trasy_zapisz zapis = Robolectric.buildActivity(c_act_trasy_zapisz.class, uruchomiona(c_act_trasy_zapisz.class))
				.setup().get();
		((EditText) zapis.findViewById(R.id.entry)).setText("objazd");
		((android.widget.RadioButton) zapis.findViewById(R.id.kml)).setChecked(true);
		zapis.findViewById(R.id.zapisz_sciezka).performClick();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Mazury/road/objazd.kml").exists());
	}

	@Test
	public void obrot_ekranu_zachowuje_przyblizenie_edycje_i_srodek() {
		otworz();
		kliknij(R.id.button_minus);
		kliknij(R.id.button_edycja_trasy);
		double sz = c_Opcje.mapaSzerokosc;
		// After a recreate the new activity instance must still have zoom level 1, edit mode on
		// and the same centre latitude within 1e-6.
		kontroler.recreate();
		mapa = kontroler.get();
		czekaj(10);
		assertEquals(1, mapa.nr_zoom);
		assertTrue(mapa.wlaczona_edycja_trasy);
		assertEquals(sz, c_Opcje.mapaSzerokosc, 1e-6);
	}

	@Test
	public void menu_i_wyjscie_z_zapisem_opcji() {
		otworz();
		kliknij(R.id.button_menu);
		// The menu button starts the main menu for a result with request code 1111, and the menu
		// key opens it as well.
		assertEquals(1111, shadowOf(mapa).getNextStartedActivityForResult().requestCode);
		mapa.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		uruchomiona(c_act_menuGlowne.class);
		// Back needs both the down and the up event. It only opens an exit dialog; the map
		// finishes after the positive answer, sets c_Opcje.zamknij and stores zamkniety_poprawnie
		// in the "opcje" preferences.
		mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(mapa.isFinishing());
		potwierdz(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mapa.isFinishing());
		assertTrue(c_Opcje.zamknij);
		assertTrue(mapa.getSharedPreferences("opcje", 0).getBoolean("zamkniety_poprawnie", false));
	}

	@Test
	public void sama_mapa_bazowa_proponuje_pobranie_mazurskiego_morza() throws Exception {
		otworz();
		// With only the base map installed, a dialog naming Mazurskie Morze appears within 1.5 s.
		// Its download button opens the map download start screen.
		czekaj(1500);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.TextView_wiadomosc)).getText().toString().contains("Mazurskie Morze"));
		d.findViewById(R.id.button_pobierz_mape).performClick();
		uruchomiona(c_act_pobierz_start.class);

		Pomocnik.zainstalujMape("warmia");
		Pomocnik.nowyProces();
		otworz();
		czekaj(1500);
		// Once another map is installed, a new map session shows no such dialog, and dialog_mapa
		// stays null.
		assertEquals(null, mapa.dialog_mapa);
	}

	@Test
	public void nieaktywowana_mapa_otwiera_rejestracje_a_powroty_zamykaja_mape() throws Exception {
		Pomocnik.zainstalujMape("warmia");
		otworz();
		// zmiana mapy z listy map, ktora menu glowne oddaje mapie
		kliknij(R.id.button_menu);
		Intent menu = shadowOf(mapa).getNextStartedActivityForResult().intent;
		// A map list screen is built on its own, and its row-1 result goes to the map as if it
		// came back through the main menu request. The map label then shows Warmia.
		c_act_spisMap spis = Robolectric.buildActivity(c_act_spisMap.class).setup().get();
		spis.getListView().performItemClick(null, 1, 1);
		shadowOf(mapa).receiveResult(menu, shadowOf(spis).getResultCode(), shadowOf(spis).getResultIntent());
		assertEquals("Warmia", ((Button) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());
		czekaj(6000);
		// After 6 s the map starts map registration for a result exactly once, and no second
		// request is queued.
		Intent rejestracja = shadowOf(mapa).getNextStartedActivityForResult().intent;
		assertEquals(c_rejestracjaMap.class.getName(), rejestracja.getComponent().getClassName());
		assertEquals(null, shadowOf(mapa).getNextStartedActivityForResult());
		// Cancelling registration mapa_otwierana_blokowana_max_liczba times returns the map to the
		// base map. It also records warmia.kmp as the closed map, and map 1 may no longer be
		// loaded.
		for (int i = 0; i < c_Opcje.mapa_otwierana_blokowana_max_liczba; i++) {
			shadowOf(mapa).receiveResult(rejestracja, android.app.Activity.RESULT_CANCELED, null);
		}
		assertEquals(c_Opcje.bazowaMapa, c_Opcje.wybranaMapa);
		assertEquals("Polska", ((Button) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());
		assertEquals("warmia.kmp", c_Opcje.rejestracja_nazwa_zamknietej_mapy);
		assertFalse(c_Opcje.sprawdz_czy_mozesz_zaladowac(1));
	}

	@Test
	public void odtwarzanie_po_upadku_czeka_z_oknem_postepu() throws Exception {
		// Before the map opens, two route points are written through a separate c_Opcje with its
		// calibration loaded. This leaves data for the map to replay.
		new c_Opcje(RuntimeEnvironment.getApplication());
		c_Opcje.zaladuj_dane_kalibracji();
		c_Opcje.gpsOpcje.trasa.DodajZapisz(21.5, 53.8, 0, 0, 0, 1);
		c_Opcje.gpsOpcje.trasa.DodajZapisz(21.6, 53.9, 0, 0, 0, 2);
		Pomocnik.nowyProces();
		otworz();
		// Opening the map then shows a progress dialog and starts the playback screen. The map is
		// paused while the playback screen runs and closes within 600 ms.
		assertTrue(mapa.progressDialog.isShowing());
		Intent odtwarzanie = uruchomiona(c_act_odtwarzanie_widok.class);
		kontroler.pause();
		ActivityController<c_act_odtwarzanie_widok> ekran = Robolectric.buildActivity(c_act_odtwarzanie_widok.class, odtwarzanie).setup();
		czekaj(600);
		assertTrue(ekran.get().isFinishing());
		kontroler.resume();
		czekaj(400);
		// Once resumed, within 400 ms the progress dialog must be gone. The route must hold two
		// points whose polozenie_X has been computed, that is, it is nonzero.
		assertFalse(mapa.progressDialog.isShowing());
		assertEquals(2, c_Opcje.gpsOpcje.trasa.sciezka.size());
		assertNotEquals(0, c_Opcje.gpsOpcje.trasa.sciezka.get(0).polozenie_X, 0);
	}

	@Test
	public void panele_sa_widoczne_tak_jak_mowia_ustawienia() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("wyswietlaj_panel_wysokosc", false).commit();
		otworz();
		// The speed panel shows by default, the height panel follows its false preference, and the
		// guidance panel stays hidden with no guidance.
		assertEquals(View.VISIBLE, mapa.findViewById(R.id.linearLayout_predkosc).getVisibility());
		assertEquals(View.GONE, mapa.findViewById(R.id.linearLayout_wysokosc).getVisibility());
		assertEquals(View.GONE, mapa.findViewById(R.id.linearLayout_idzdo).getVisibility());
		android.preference.PreferenceManager.getDefaultSharedPreferences(mapa).edit()
				.putBoolean("wyswietlaj_panele_informacyjne", false).commit();
		// After wyswietlaj_panele_informacyjne is set to false, a full stop-and-start cycle of the
		// map must hide the speed panel too.
		kontroler.pause().stop().restart().start().resume();
		assertEquals(View.GONE, mapa.findViewById(R.id.linearLayout_predkosc).getVisibility());
	}

	@Test
	public void skala_i_celownik_na_kazdej_mapie() throws Exception {
		Pomocnik.zainstalujMape("warmia");
		Pomocnik.zainstalujMape("mazurskie_morze");
		// Repeats the check on maps 0, 1 and 2, each in a new process. The name of the loaded map
		// is used as the assert message.
		for (int nr = 0; nr < 3; nr++) {
			Pomocnik.nowyProces();
			new c_Opcje(RuntimeEnvironment.getApplication());
			c_Opcje.zaladujMape(nr);
			String pakiet = c_Opcje.wybranaMapa.nazwa;
			otworz();
			View nakladka = mapa.sterowanie;
			android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(nakladka.getWidth(), nakladka.getHeight(),
					android.graphics.Bitmap.Config.ARGB_8888);
			nakladka.draw(new android.graphics.Canvas(b));
			// Scale bar check: 10 px right of centre, at a tenth of the shorter side from the top,
			// the pixel must be opaque black.
			int sr_x = b.getWidth() / 2, wys_y = Math.min(b.getWidth(), b.getHeight()) / 10;
			// pasek skali biegnie w prawo od srodka, ramie celownika w lewo
			assertEquals(pakiet, 0xff000000, b.getPixel(sr_x + 10, wys_y));
			// Crosshair check: left of centre by a thirtieth of the shorter side, at mid height,
			// the pixel's colour must be pure red. Alpha is masked off.
			assertEquals(pakiet, 0xff0000, 0xffffff & b.getPixel(sr_x - Math.min(b.getWidth(), b.getHeight()) / 30, b.getHeight() / 2));
			kontroler.pause().stop().destroy();
		}
	}

	@Test
	public void mapa_z_mniejsza_liczba_poziomow_przejmuje_oddalenie() throws Exception {
		Pomocnik.zainstalujMape("warmia");
		otworz();
		for (int i = 0; i < 3; i++) {
			kliknij(R.id.button_minus);
		}
		// Three minus clicks reach zoom level 3. Loading map 1 and calling zaladuj_mape must lower
		// nr_zoom to 2, and drawing the view afterwards must not throw.
		assertEquals(3, mapa.nr_zoom);
		c_Opcje.zaladujMape(1);
		mapa.zaladuj_mape();
		assertEquals(2, mapa.nr_zoom);
		mapa.widok.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(mapa.widok.getWidth(),
				mapa.widok.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void gps_przelacza_na_najdokladniejsza_mape_gdy_ustawienie_wlaczone() throws Exception {
		Pomocnik.zainstalujMape("warmia");
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("wyberaj_najdokladniejsze_mapy", true).commit();
		otworz();
		kliknij(R.id.button_gps);
		// mapy szuka co najwyzej raz na 30 s
		mapa.czas_wyszukania_najlepszej_mapy -= 31000;
		polozenie(54.0, 20.5);
		czekaj(2100);
		// With wyberaj_najdokladniejsze_mapy on, a fix at 54.0, 20.5 switches the map to Warmia
		// within 2.1 s.
		assertEquals("Warmia", ((Button) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());
	}
}
