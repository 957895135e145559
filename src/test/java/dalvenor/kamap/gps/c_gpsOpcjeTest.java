/*
 * Tests GPS handling in c_Opcje.gpsOpcje against simulated fixes from the Robolectric
 * LocationManager shadow. Setup resets the static state, enables the GPS provider and loads the
 * calibration. The polozenie helper sends one fix at a time and runs the main looper so the
 * listener handles it before the next assert. One test records a track, simulates a restart and
 * checks that the playback screen restores it. The other checks pause, switch-off and the expiry
 * of a stale fix.
 */
package dalvenor.kamap.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;

@RunWith(RobolectricTestRunner.class)
public class c_gpsOpcjeTest {

	Context ctx;
	LocationManager lm;

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		ctx = RuntimeEnvironment.getApplication();
		Pomocnik.zainstalujMapeBazowa(ctx);
		lm = ctx.getSystemService(LocationManager.class);
		// The provider must be enabled before wlaczGPS, otherwise simulated fixes would not be
		// delivered.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		new c_Opcje(ctx);
		c_Opcje.zaladuj_dane_kalibracji();
	}

	/**
	 * Heading, altitude and the time stamp are fixed, so only position and speed (m/s) differ
	 * between calls.
	 */
	void polozenie(double sz, double dl, float predkosc) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(sz);
		l.setLongitude(dl);
		l.setAltitude(120);
		l.setSpeed(predkosc);
		l.setBearing(90);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void slad_nagrany_w_jednym_procesie_wraca_w_nastepnym() {
		c_Opcje.gpsOpcje.wlaczGPS();
		c_Opcje.gpsOpcje.rejestruj_sciezke();
		polozenie(53.80, 21.50, 10);
		polozenie(53.81, 21.52, 20);
		polozenie(53.82, 21.54, 30);
		// rejestruj_sciezke was on, so each of the three fixes adds one track point.
		assertEquals(3, c_Opcje.gpsOpcje.sciezka.sciezka.size());
		assertTrue(c_Opcje.gpsOpcje.gpsUstalonePolozenie());
		assertEquals(53.82, c_Opcje.gpsOpcje.sz_gpsOpcje, 0);
		// The last speed is 30 m/s, and 30 × 3.6 = 108 km/h.
		assertEquals(108, c_Opcje.gpsOpcje.kat_predkosc.z_predkosc, 1e-3);
		// The mean of 10, 20 and 30 m/s is 20 m/s, and 20 × 3.6 = 72 km/h.
		assertEquals(72, c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc(), 1e-3);

		// program pada bez okna wyjscia; nastepny proces odtwarza slad
		Pomocnik.nowyProces();
		new c_Opcje(ctx);
		assertEquals(0, c_Opcje.gpsOpcje.sciezka.sciezka.size());
		// The first check reports a track waiting to be played back. The second reports none, so
		// playback is offered only once.
		assertTrue(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac());
		assertFalse(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac());
		ActivityController<c_act_odtwarzanie_widok> ekran = Robolectric.buildActivity(c_act_odtwarzanie_widok.class).setup();
		// 600 ms of looper time lets the playback screen load the track and close itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(ekran.get().isFinishing());
		assertEquals(3, c_Opcje.trwa_odtwarzanie);
		assertFalse(c_Opcje.odtwarzanie_odtwarzaj);
		assertEquals(3, c_Opcje.gpsOpcje.sciezka.sciezka.size());
		assertEquals(53.80, c_Opcje.gpsOpcje.sciezka.sciezka.get(0).szerokosc, 1e-9);
		assertEquals(53.82, c_Opcje.gpsOpcje.sciezka.sciezka.get(2).szerokosc, 1e-9);
	}

	@Test
	public void wstrzymany_i_wylaczony_gps_nie_przyjmuje_polozen_a_stare_wygasa() {
		c_Opcje.gpsOpcje.wlaczGPS();
		// While paused, fixes are ignored, so there is still no established position.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
		polozenie(53.80, 21.50, 10);
		assertFalse(c_Opcje.gpsOpcje.gpsUstalonePolozenie());
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		polozenie(53.80, 21.50, 10);
		assertTrue(c_Opcje.gpsOpcje.gpsUstalonePolozenie());
		// Recording was not switched on in this test, so accepted fixes add no track points.
		assertEquals(0, c_Opcje.gpsOpcje.sciezka.sciezka.size());
		c_Opcje.gpsOpcje.wylaczGPS();
		// After wylaczGPS, startGPSTymczasowo does not resume reception, so the fix at 53.90 is
		// ignored and the old latitude stays.
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		polozenie(53.90, 21.50, 10);
		assertEquals(53.80, c_Opcje.gpsOpcje.sz_gpsOpcje, 0);
		// polozenie sprzed 10 s nie jest juz ustalone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(c_Opcje.gpsOpcje.gpsUstalonePolozenie());
	}
}
