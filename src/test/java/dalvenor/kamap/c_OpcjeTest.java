/*
 * Tests for the static options in c_Opcje: converting map calibration between degrees and image
 * coordinates, finding maps, formatting coordinates from preferences, blocking reopening of a map,
 * and saving state across a simulated restart. Each test first resets the static state with
 * Pomocnik.nowyProces and installs the base map in the files directory. c_Opcje is then built with
 * a context, and the calibration is loaded before any conversion. Expected values are worked out
 * from c_gps.MercatorProjection.
 */
package dalvenor.kamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvenor.Pomocnik;

@RunWith(RobolectricTestRunner.class)
public class c_OpcjeTest {

	Context ctx;

	@Before
	public void przygotuj() throws Exception {
		// The reset has to come before the map is installed and before new c_Opcje, or static
		// fields left by an earlier test would leak into this one.
		Pomocnik.nowyProces();
		ctx = RuntimeEnvironment.getApplication();
		Pomocnik.zainstalujMapeBazowa(ctx);
	}

	@Test
	public void kalibracja_umieszcza_punkt_na_mapie_i_z_powrotem() {
		// The constructor sets the static context that zaladuj_dane_kalibracji uses, so it must
		// run first.
		new c_Opcje(ctx);
		c_Opcje.zaladuj_dane_kalibracji();
		assertEquals(40, c_Opcje.dane_kalibracji.liczba_punktow);
		double[] x = new double[1];
		double[] y = new double[1];
		// Warszawa: obraz jest liniowy w metrach Merkatora, x i y dzielone przez szerokosc obrazu
		c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, 52.23, 21.01);
		// Both axes are divided by the Mercator width of the image, from 14.1 E to 24.2 E. One
		// unit is therefore the full image width, and y counts from 49.0 N.
		double mx = c_gps.MercatorProjection.lonToX(21.01) - c_gps.MercatorProjection.lonToX(14.1);
		double szer = c_gps.MercatorProjection.lonToX(24.2) - c_gps.MercatorProjection.lonToX(14.1);
		double my = c_gps.MercatorProjection.latToY(52.23) - c_gps.MercatorProjection.latToY(49.0);
		assertEquals(mx / szer, x[0], 1e-3);
		assertEquals(my / szer, y[0], 1e-3);
		double[] sz = new double[1];
		double[] dl = new double[1];
		// Converting back from image coordinates must return the starting point to within 1e-5
		// degree.
		c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(x[0], y[0], sz, dl);
		assertEquals(52.23, sz[0], 1e-5);
		assertEquals(21.01, dl[0], 1e-5);
	}

	@Test
	public void kalibracja_z_naroznikow_liczy_srodek_mapy_i_blad_z_pominieciem_punktu() throws Exception {
		// mapa 20-22 E, 53-54 N skalibrowana czterema naroznikami; srodek jest rowno odlegly od nich
		double w = c_gps.MercatorProjection.lonToX(22) - c_gps.MercatorProjection.lonToX(20);
		// Each row is {latitude, longitude} of one corner: (53,20), (53,22), (54,20), (54,22).
		double[][] rogi = { { 53, 20 }, { 53, 22 }, { 54, 20 }, { 54, 22 } };
		// 128 bytes hold 4 points of 4 little-endian doubles (image x, image y, latitude,
		// longitude), 32 bytes per point, and this is the layout czytaj_punkty_kalibracji reads.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (double[] r : rogi) {
			b.putDouble((c_gps.MercatorProjection.lonToX(r[1]) - c_gps.MercatorProjection.lonToX(20)) / w);
			b.putDouble((c_gps.MercatorProjection.latToY(r[0]) - c_gps.MercatorProjection.latToY(53)) / w);
			b.putDouble(r[0]).putDouble(r[1]);
		}
		java.io.File plik = new java.io.File(ctx.getFilesDir(), "rogi.klb");
		java.nio.file.Files.write(plik.toPath(), b.array());
		// c_kalibracja is an inner class, so it needs an outer c_gps instance.
		c_gps.c_kalibracja k = new c_gps().new c_kalibracja();
		k.czytaj_punkty_kalibracji(plik.getPath());
		// The coefficients are computed after the points are read and before any conversion call.
		k.licz_wsp_st();
		double[] x = new double[1], y = new double[1], sz = new double[1], dl = new double[1];
		k.licz_polozenie_na_rysunku(x, y, 53.5, 21.0);
		// Mercator x is linear in longitude, so 21 E sits halfway between 20 and 22 and gives x =
		// 0.5 exactly.
		assertEquals(0.5, x[0], 1e-9);
		assertEquals((c_gps.MercatorProjection.latToY(53.5) - c_gps.MercatorProjection.latToY(53)) / w, y[0], 1e-9);
		k.licz_polozenie_w_stopniach(0.5, y[0], sz, dl);
		assertEquals(53.5, sz[0], 1e-9);
		assertEquals(21.0, dl[0], 1e-9);
		// dwa punkty (przeciwlegle narozniki) i srodek miedzy nimi
		k.punkty_kalibracji[1] = k.punkty_kalibracji[3];
		k.liczba_punktow = 2;
		k.licz_polozenie_w_stopniach(0.5, (k.punkty_kalibracji[0][1] + k.punkty_kalibracji[1][1]) / 2, sz, dl);
		assertEquals(21.0, dl[0], 1e-9);

		// kalibracja liniowa w Merkatorze: pominiety punkt wypada tam, gdzie go zmierzono
		new c_Opcje(ctx);
		c_Opcje.zaladuj_dane_kalibracji();
		// With the base map's 40 points, the error from leaving out a point must stay within 5 of
		// zero.
		assertEquals(0, c_Opcje.dane_kalibracji.licz_blad__wsp_st(), 5);
	}

	@Test
	public void ReadMaps_znajduje_mape_bazowa_i_mape_z_pamieci_zewnetrznej() throws Exception {
		Pomocnik.zainstalujMape("warmia");
		c_Opcje opcje = new c_Opcje(ctx);
		// ReadMaps is expected to return 1 while Mapy holds two entries, with the base map from
		// the files directory first and the Warmia map from external storage second.
		assertEquals(1, opcje.ReadMaps());
		assertEquals(2, c_Opcje.Mapy.size());
		assertEquals("Polska", c_Opcje.Mapy.get(0).nazwa);
		assertEquals(ctx.getFilesDir() + "/", c_Opcje.bazowaMapa.sciezka);
		// The second entry of CzytajDane is expected to be the name of the external map.
		assertEquals("Warmia", opcje.CzytajDane()[1]);
		assertTrue(c_Opcje.Mapy.get(1).sciezka.endsWith("/Mazury/maps/warmia/"));
		assertEquals(53.6, c_Opcje.Mapy.get(1).szerokosc_minimalna, 0);
		// najdokladniejsza mapa dla punktu w Warmii to Warmia, poza nia tylko mapa bazowa
		assertTrue(opcje.wyszukajMapeNajdokladniejsza(20.5, 54.0));
		assertEquals("Warmia", c_Opcje.wybranaMapa.nazwa);
		assertFalse(opcje.wyszukajMapeNajdokladniejsza(20.5, 54.0));
		// 16 E, 51 N lies outside Warmia, so only the base map covers it and the selection changes
		// back to it.
		assertTrue(opcje.wyszukajMapeNajdokladniejsza(16.0, 51.0));
		assertEquals(c_Opcje.bazowaMapa, c_Opcje.wybranaMapa);
	}

	@Test
	public void zmiana_w_preferencjach_dociera_do_opcji() {
		new c_Opcje(ctx);
		c_Opcje.zaladuj_dane_kalibracji();
		// 52.5 gives 52 degrees and 0.5 × 60 = 30 minutes, shown with four decimals. Commas are
		// replaced so the check does not depend on the locale.
		assertEquals("52 30.0000", c_Opcje.zwroc_polozenie_string(52.5).replace(',', '.'));
		// minuty i sekundy, ktore zaokraglaja sie do 60, przechodza na wyzsza jednostke
		assertEquals("19 0.0000", c_Opcje.zwroc_polozenie_string(18.99999978).replace(',', '.'));
		// commit() writes at once, and the test expects the change listener to refresh the static
		// fields before the next assert. Format "2" is degrees, minutes and seconds.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("format_wspolrzednych", "2")
				.putBoolean("wyswietlaj_panel_predkosc", false).commit();
		// 0.5125 × 60 = 30.75 minutes, which is 30 minutes and 0.75 × 60 = 45 seconds.
		assertEquals("52 30 45.00", c_Opcje.zwroc_polozenie_string(52.5125).replace(',', '.'));
		// 0.999999 × 3600 = 3599.9964 s, which is 59 min 59.9964 s. The seconds round to 60.00 and
		// carry twice, giving 19 00 0.00.
		assertEquals("19 00 0.00", c_Opcje.zwroc_polozenie_string(18.999999).replace(',', '.'));
		// 0.9833332 × 60 = 58.999992 min, which is 58 min and 59.99952 s. The seconds round to
		// 60.00 and carry into the minutes, giving 18 59 0.00.
		assertEquals("18 59 0.00", c_Opcje.zwroc_polozenie_string(18.9833332).replace(',', '.'));
		assertFalse(c_Opcje.wyswietlaj_panel_predkosc);
	}

	@Test
	public void mapa_zamknieta_przez_rejestracje_czeka_na_ponowne_otwarcie() {
		new c_Opcje(ctx);
		c_Opcje.rejestracja_nazwa_zamknietej_mapy = c_Opcje.Mapy.get(0).plik_mapy;
		// The time of the last close is kept in seconds, so the current time in milliseconds is
		// divided by 1000.
		c_Opcje.rejestracja_czas_ostatniego_zamkniecia = System.currentTimeMillis() / 1000;
		assertFalse(c_Opcje.sprawdz_czy_mozesz_zaladowac(0));
		// Moving the close time back by exactly mapa_otwierana_blokowana_czas ends the block, so
		// map 0 may load again.
		c_Opcje.rejestracja_czas_ostatniego_zamkniecia -= c_Opcje.mapa_otwierana_blokowana_czas;
		assertTrue(c_Opcje.sprawdz_czy_mozesz_zaladowac(0));
	}

	@Test
	public void wybrana_mapa_i_srodek_przetrwaja_nowy_proces() throws Exception {
		Pomocnik.zainstalujMape("warmia");
		new c_Opcje(ctx);
		c_Opcje.zaladujMape(1);
		c_Opcje.mapaSzerokosc = 54.1;
		// Saves the map choice and the centre 54.1 to persistent storage, which nowyProces does
		// not clear.
		c_Opcje.zapiszOpcje(true);
		Pomocnik.nowyProces();
		new c_Opcje(ctx);
		assertEquals("Warmia", c_Opcje.wybranaMapa.nazwa);
		assertEquals(54.1, c_Opcje.mapaSzerokosc, 0);
		// No track was recorded, so the next process finds nothing to play back.
		assertFalse(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac());
	}
}
