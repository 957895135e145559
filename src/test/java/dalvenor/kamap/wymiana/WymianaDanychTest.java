/*
 * Sends and receives files through the exchange server. The send screen uploads a chosen file and
 * shows a code, and the receive screen fetches by that code and saves under a name. Helpers open
 * screens from the intents that menus queue, pick options, and poll the main looper while the
 * network work runs in the background. przygotuj starts the server before every test, and files
 * from stubs/dane are copied into the Mazury folders first.
 */
package dalvenor.kamap.wymiana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.menu.c_act_menuWymiana;
import dalvenor.kamap.sciezka.c_act_trasy_otworz;
import dalvenor.mazur.R;

@RunWith(RobolectricTestRunner.class)
public class WymianaDanychTest {

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		Pomocnik.uruchomSerwer();
	}

	private static File mazury(String sciezka) {
		return new File(Environment.getExternalStorageDirectory(), "Mazury/" + sciezka);
	}

	/**
	 * Up to 200 rounds, each advancing looper time by 100 ms and sleeping 20 ms of real time; the
	 * final assert fails the test if the condition never came true.
	 */
	private static void czekaj(BooleanSupplier warunek) throws Exception {
		for (int i = 0; i < 200 && !warunek.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(warunek.getAsBoolean());
	}

	private static File plik(String folder, String zrodlo) throws Exception {
		File cel = mazury(folder + new File(zrodlo).getName());
		cel.getParentFile().mkdirs();
		// Files.copy throws if the target exists, so each source can be placed only once per test.
		Files.copy(new File("stubs/dane/" + zrodlo).toPath(), cel.toPath());
		return cel;
	}

	private static Intent wiersz(Activity menu, ListView lista, int pozycja) {
		// Clicks the row by position and returns the intent started for a result; callers use it
		// both to open the screen and to hand its result back.
		lista.performItemClick(null, pozycja, pozycja);
		return shadowOf(menu).getNextStartedActivityForResult().intent;
	}

	/** Ekran wysylania z wybranym rodzajem, formatem i plikiem; po Wyslij czeka na odpowiedz. */
	private static c_act_wymiana_wyslij wyslij(Intent i, int rodzaj, int format, String nazwa) throws Exception {
		c_act_wymiana_wyslij ekran = Robolectric.buildActivity(c_act_wymiana_wyslij.class, i).setup().get();
		ekran.findViewById(rodzaj).performClick();
		ekran.findViewById(format).performClick();
		Spinner spinner = (Spinner) ekran.findViewById(R.id.spinner);
		for (int p = 0; p < spinner.getCount(); p++) {
			// Picks the row whose text equals nazwa; if none matches, the check below fails.
			if (spinner.getItemAtPosition(p).equals(nazwa)) {
				spinner.setSelection(p);
			}
		}
		// Idling lets the spinner's selection listener run before the selection is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(nazwa, spinner.getSelectedItem());
		ekran.findViewById(R.id.Button_wyslij).performClick();
		// Waiting for progressDialog to close means the server has answered.
		czekaj(() -> !ekran.progressDialog.isShowing());
		return ekran;
	}

	/** Kod z okna, ktore pokazuje ekran wysylania. */
	private static String kod(c_act_wymiana_wyslij ekran) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The code is the second paragraph of the dialog's message, after the first blank line.
		String kod = shadowOf(d).getMessage().toString().split("\n\n")[1];
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ekran.isFinishing());
		return kod;
	}

	private static c_act_wymiana_pobierz odbierz(Intent i, String kod) throws Exception {
		c_act_wymiana_pobierz ekran = Robolectric.buildActivity(c_act_wymiana_pobierz.class, i).setup().get();
		((EditText) ekran.findViewById(R.id.edit_kod)).setText(kod);
		ekran.findViewById(R.id.button_pobierz).performClick();
		// progressDialog stays null when the code is refused before any request, so there is
		// nothing to wait for.
		if (ekran.progressDialog != null) {
			czekaj(() -> !ekran.progressDialog.isShowing());
		}
		return ekran;
	}

	private static void zapisz(c_act_wymiana_pobierz ekran, String nazwa) {
		((EditText) ekran.findViewById(R.id.edit_nazwa_pliku)).setText(nazwa);
		// The same button that fetched now saves under the name just entered.
		ekran.findViewById(R.id.button_pobierz).performClick();
	}

	@Test
	public void trasa_wyslana_z_menu_wymiany_wraca_po_kodzie_do_folderu_tras() throws Exception {
		File trasa = plik("road/", "trasy/szlak_krutyni/szlak_krutyni.gpx");
		c_act_menuGlowne glowne = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
		// Main menu row 4 opens the exchange menu, whose row 0 sends and row 1 receives.
		Intent i = wiersz(glowne, (ListView) glowne.findViewById(R.id.listMenuGlowne), 4);
		c_act_menuWymiana menu = Robolectric.buildActivity(c_act_menuWymiana.class, i).setup().get();

		Intent iw = wiersz(menu, menu.getListView(), 0);
		c_act_wymiana_wyslij wysylanie = wyslij(iw, R.id.rbtrasy, R.id.gpx, "szlak_krutyni");
		String kod = kod(wysylanie);
		// Codes from the server are four characters long.
		assertEquals(4, kod.length());
		shadowOf(menu).receiveResult(iw, shadowOf(wysylanie).getResultCode(), shadowOf(wysylanie).getResultIntent());
		assertFalse(menu.isFinishing());

		c_act_wymiana_pobierz odbior = odbierz(wiersz(menu, menu.getListView(), 1), kod);
		// The name field is filled with the sent file's name; saving under another name must write
		// a byte-identical copy into road/.
		assertEquals("szlak_krutyni", ((EditText) odbior.findViewById(R.id.edit_nazwa_pliku)).getText().toString());
		zapisz(odbior, "od_kolegi");
		assertEquals(odbior.getString(R.string.odbieranie_powodzenie_zapisu), ShadowToast.getTextOfLatestToast());
		assertTrue(odbior.isFinishing());
		File odebrana = mazury("road/od_kolegi.gpx");
		assertArrayEquals(Files.readAllBytes(trasa.toPath()), Files.readAllBytes(odebrana.toPath()));

		// odebrana trasa jest na liscie do otwarcia
		c_act_trasy_otworz otworz = Robolectric
				.buildActivity(c_act_trasy_otworz.class, new Intent(RuntimeEnvironment.getApplication(), c_act_trasy_otworz.class))
				.setup().get();
		Spinner spinner = (Spinner) otworz.findViewById(R.id.spinner);
		// The route list now shows the original first and the received file second.
		assertEquals("szlak_krutyni", spinner.getItemAtPosition(0));
		assertEquals("od_kolegi", spinner.getItemAtPosition(1));
	}

	@Test
	public void ponowny_odbior_pod_ta_sama_nazwa_nie_dopisuje_do_pliku() throws Exception {
		File punkty = plik("waypoints/", "punkty/warmia_zamki/warmia_zamki.kml");
		Intent iw = new Intent(RuntimeEnvironment.getApplication(), c_act_wymiana_wyslij.class);
		String kod = kod(wyslij(iw, R.id.rbpunkty, R.id.kml, "warmia_zamki"));
		Intent io = new Intent(RuntimeEnvironment.getApplication(), c_act_wymiana_pobierz.class);
		// The second save under zamki must be refused with the name-exists message, and the file
		// must still match the source byte for byte rather than hold a second copy.
		for (int raz = 0; raz < 2; raz++) {
			zapisz(odbierz(io, kod), "zamki");
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.odbieranie_blad_nazwa_istnieje),
				ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(punkty.toPath()),
				Files.readAllBytes(mazury("waypoints/zamki.kml").toPath()));
	}

	@Test
	public void krotki_i_nieznany_kod_daja_swoje_komunikaty() throws Exception {
		Intent io = new Intent(RuntimeEnvironment.getApplication(), c_act_wymiana_pobierz.class);
		// AB C is refused on the screen before any request, so no progress dialog is ever made.
		c_act_wymiana_pobierz ekran = odbierz(io, "AB C");
		assertEquals(ekran.getString(R.string.odbieranie_popraw_kod), ShadowToast.getTextOfLatestToast());
		assertNull(ekran.progressDialog);

		// 0 i 1 nie wystepuja w kodach serwera
		ekran = odbierz(io, "0101");
		// A well-formed but unknown code reaches the server, shows the fetch error, and leaves the
		// code entry area visible and the screen open.
		assertEquals(ekran.getString(R.string.odbieranie_blad_pobierania_kod), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, ekran.findViewById(R.id.linearLayout_gora).getVisibility());
		assertFalse(ekran.isFinishing());
	}

	@Test
	public void serwer_odrzuca_zla_sume_a_ekran_wysylania_nie_pokazuje_kodu() throws Exception {
		// serwer (jak PHP) odcina z nazwy pliku wszystko do ukosnika wstecznego, wiec suma
		// policzona przez aplikacje z calej nazwy sie nie zgadza
		plik("road/", "trasy/szlak_krutyni/szlak_krutyni.gpx")
				.renameTo(mazury("road/stary\\szlak.gpx"));
		Intent iw = new Intent(RuntimeEnvironment.getApplication(), c_act_wymiana_wyslij.class);
		c_act_wymiana_wyslij ekran = wyslij(iw, R.id.rbtrasy, R.id.gpx, "stary\\szlak");
		// wynik_pobrania holds the raw reply, here starting with 401;, and the screen shows the
		// send error, shows no code dialog and stays open.
		assertTrue(ekran.Httpwyslij.wynik_pobrania.startsWith("401;"));
		assertEquals(ekran.getString(R.string.wysylanie_blad), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(ekran.isFinishing());
	}

	@Test
	public void rodzaj_bez_plikow_nie_wysyla_pliku_wybranego_wczesniej() throws Exception {
		plik("road/", "trasy/szlak_krutyni/szlak_krutyni.gpx");
		c_act_wymiana_wyslij ekran = Robolectric.buildActivity(c_act_wymiana_wyslij.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// wybrana jest trasa; sladow nie ma, wiec po zmianie rodzaju nie ma czego wyslac
		ekran.findViewById(R.id.rbsciezki).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no tracks to choose from, Wyslij must end in the send error rather than send the
		// route chosen before.
		ekran.findViewById(R.id.Button_wyslij).performClick();
		czekaj(() -> !ekran.progressDialog.isShowing());
		assertEquals(ekran.getString(R.string.wysylanie_blad), ShadowToast.getTextOfLatestToast());
	}
}
