/*
 * Tests the main menu, opened from the map screen c_act_kamap, and the screens it starts.
 * Robolectric does not route activity results by itself. Each test therefore takes the Intent that
 * was started, builds that screen, and hands its result back with receiveResult, so the chain runs
 * map list, then main menu, then map screen. The remaining tests check the preference screen,
 * which writes straight into c_Opcje, and the version shown on the info screen.
 */
package dalvenor.kamap.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.mazur.R;
import dalvenor.mazur.c_act_info;
import dalvenor.mazur.c_act_kamap;

@RunWith(RobolectricTestRunner.class)
public class c_act_menuGlowneTest {

	c_act_kamap mapa;

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		// The Warmia map on external storage gives the map list a second row to pick.
		Pomocnik.zainstalujMape("warmia");
		mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
	}

	c_act_menuGlowne otworzMenu() {
		mapa.findViewById(R.id.button_menu).performClick();
		// The button only starts the menu. The menu activity is then built from the Intent taken
		// off the started-activity queue.
		return Robolectric.buildActivity(c_act_menuGlowne.class, shadowOf(mapa).getNextStartedActivity()).setup().get();
	}

	static Intent kliknijWiersz(Activity ekran, ListView lista, int pozycja) {
		// The row view comes from the adapter, because the list is not laid out in the test.
		// Idling runs any work the click posts. The method returns the next started activity, or
		// null if there is none.
		lista.performItemClick(lista.getAdapter().getView(pozycja, null, lista), pozycja, pozycja);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ekran).getNextStartedActivity();
	}

	@Test
	public void mapa_wybrana_w_spisie_laduje_sie_na_ekranie_mapy() {
		c_act_menuGlowne menu = otworzMenu();
		ListView lista = (ListView) menu.findViewById(R.id.listMenuGlowne);
		// Row 0 opens the map list.
		Intent spis = kliknijWiersz(menu, lista, 0);
		c_act_spisMap spisMap = Robolectric.buildActivity(c_act_spisMap.class, spis).setup().get();
		// Row 1 of the map list is the Warmia map, second in Mapy after the base map.
		kliknijWiersz(spisMap, spisMap.getListView(), 1);
		assertTrue(spisMap.isFinishing());
		// The map list's result is handed back to the menu by hand. The menu then closes with the
		// funkcja extra set to zaladuj_mape.
		shadowOf(menu).receiveResult(spis, shadowOf(spisMap).getResultCode(), shadowOf(spisMap).getResultIntent());
		assertTrue(menu.isFinishing());
		assertEquals("zaladuj_mape", shadowOf(menu).getResultIntent().getStringExtra("funkcja"));
		// The menu's result reaches the map screen, which is expected to load the map and show its
		// name on the button.
		shadowOf(mapa).receiveResult(new Intent(mapa, c_act_menuGlowne.class), shadowOf(menu).getResultCode(),
				shadowOf(menu).getResultIntent());
		assertEquals("Warmia", ((Button) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());
	}

	@Test
	public void pozycje_menu_otwieraja_swoje_ekrany_a_koniec_pyta_o_wyjscie() {
		// Rows 0 to 6 must start these screens in this order.
		Class<?>[] ekrany = { c_act_spisMap.class, dalvenor.kamap.pobieranie_map.c_act_pobierz_start.class,
				c_act_menuTrasy.class, c_act_menuPunkty.class, c_act_menuWymiana.class, c_act_preferencje.class,
				c_act_info.class };
		c_act_menuGlowne menu = otworzMenu();
		ListView lista = (ListView) menu.findViewById(R.id.listMenuGlowne);
		for (int i = 0; i < ekrany.length; i++) {
			assertEquals(ekrany[i].getName(), kliknijWiersz(menu, lista, i).getComponent().getClassName());
		}
		// Row 7 starts no screen and only closes the menu. Once the map screen gets that result,
		// it shows the exit question.
		kliknijWiersz(menu, lista, 7);
		assertTrue(menu.isFinishing());
		shadowOf(mapa).receiveResult(new Intent(mapa, c_act_menuGlowne.class), shadowOf(menu).getResultCode(),
				shadowOf(menu).getResultIntent());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ustawienia_z_ekranu_opcji_docieraja_do_programu() {
		c_act_preferencje opcje = Robolectric.buildActivity(c_act_preferencje.class).setup().get();
		String[] listy = { "kolor_sciezki", "kolor_trasy", "kolor_wskaznika", "wielkosc_wskaznika", "format_wspolrzednych" };
		for (String klucz : listy) {
			ListPreference p = (ListPreference) opcje.findPreference(klucz);
			// Each list preference needs one stored value for every label it shows.
			assertEquals(p.getEntries().length, p.getEntryValues().length);
		}
		((ListPreference) opcje.findPreference("kolor_trasy")).setValue("4");
		assertEquals(4, c_Opcje.kolor_trasy);
		((CheckBoxPreference) opcje.findPreference("wyswietlaj_panele_informacyjne")).setChecked(false);
		assertEquals(false, c_Opcje.wyswietlaj_panele_informacyjne);
		for (String klucz : new String[] { "rysuj_skale", "rysuj_sciezke", "rysuj_punkty", "wyswietlaj_panel_predkosc",
				"wyswietlaj_panel_wysokosc", "wyswietlaj_panel_polozenie", "wyberaj_najdokladniejsze_mapy" }) {
			assertTrue(klucz, opcje.findPreference(klucz) instanceof CheckBoxPreference);
		}
	}

	@Test
	public void o_programie_pokazuje_wersje_z_manifestu() {
		c_act_info info = Robolectric.buildActivity(c_act_info.class).setup().get();
		// The version name and version code are read from the manifest and shown as text.
		assertEquals("1.0", ((android.widget.TextView) info.findViewById(R.id.text_wersja)).getText().toString());
		assertEquals("1", ((android.widget.TextView) info.findViewById(R.id.text_kompilaca)).getText().toString());
	}
}
