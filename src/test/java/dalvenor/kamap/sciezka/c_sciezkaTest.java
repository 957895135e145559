/*
 * Checks c_sciezka for time zone handling, KML parsing and where files are saved. Each test starts
 * from a fresh state through Pomocnik and a new c_Opcje, then reads the static gpsOpcje, so these
 * calls must come first.
 */
package dalvenor.kamap.sciezka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;

@RunWith(RobolectricTestRunner.class)
public class c_sciezkaTest {

	/**
	 * Captured when the test object is built and restored after each test, since the first test
	 * changes the JVM-wide default zone.
	 */
	TimeZone strefa = TimeZone.getDefault();

	@After
	public void przywroc() {
		TimeZone.setDefault(strefa);
	}

	@Test
	public void czas_gpx_z_litera_Z_jest_czasem_UTC_w_kazdej_strefie() {
		Pomocnik.nowyProces();
		new c_Opcje(RuntimeEnvironment.getApplication());
		// The zone is switched after c_Opcje is built, and 0 ms must still format as midnight UTC
		// and 01:00Z parse back to 3600000 ms, so no local offset may creep in.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
		c_sciezka s = c_Opcje.gpsOpcje.sciezka;
		assertEquals("1970-01-01T00:00:00Z", s.gpx_miliseconds_to_str(0));
		assertEquals(3600000, s.gpx_str_to_miliseconds("1970-01-01T01:00:00Z"), 0);
	}

	@Test
	public void kml_z_wysokosciami_dziesietnymi_wczytuje_sie_caly() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		new c_Opcje(RuntimeEnvironment.getApplication());
		c_Opcje.zaladuj_dane_kalibracji();
		File plik = new File(RuntimeEnvironment.getApplication().getFilesDir(), "szlak.kml");
		Files.writeString(plik.toPath(), "<kml><Placemark><LineString><coordinates>"
				+ "21.5,53.8,120.5 21.5,53.81,121.25</coordinates></LineString></Placemark></kml>");
		c_sciezka s = c_Opcje.gpsOpcje.trasa;
		assertTrue(s.OtworzIstniejacyPlikKML(plik.getPath()));
		assertEquals(2, s.sciezka.size());
		// Both decimal altitudes parse; 120.5 arrives as 121, so the value is rounded, not cut
		// off.
		assertEquals(121, s.sciezka.get(0).wysokosc);
	}

	@Test
	public void slad_i_punkty_przy_mapie_z_karty_zapisuja_sie_w_katalogu_Mazury() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		Pomocnik.zainstalujMape("warmia");
		new c_Opcje(RuntimeEnvironment.getApplication());
		// Index 1 selects the map installed on the card after the base map; the track and the
		// waypoints must then save under Mazury on external storage.
		c_Opcje.zaladujMape(1);
		c_sciezka s = new c_sciezka("paths/", "sciezka1", RuntimeEnvironment.getApplication());
		s.Dodaj(21.5, 53.8, 120, 0, 0, 0);
		assertTrue(s.ZapiszJakoGPX("rejs"));
		assertTrue(new c_punkty("waypoints/", "punkty", RuntimeEnvironment.getApplication()).ZapiszJakoGPX("port"));
		File mazury = new File(Environment.getExternalStorageDirectory(), "Mazury");
		assertTrue(new File(mazury, "paths/rejs.gpx").exists());
		assertTrue(new File(mazury, "waypoints/port.gpx").exists());
	}
}
