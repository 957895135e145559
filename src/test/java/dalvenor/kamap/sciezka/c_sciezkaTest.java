package dalvenor.kamap.sciezka;

import static org.junit.Assert.assertEquals;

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

	TimeZone strefa = TimeZone.getDefault();

	@After
	public void przywroc() {
		TimeZone.setDefault(strefa);
	}

	@Test
	public void czas_gpx_z_litera_Z_jest_czasem_UTC_w_kazdej_strefie() {
		Pomocnik.nowyProces();
		new c_Opcje(RuntimeEnvironment.getApplication());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
		c_sciezka s = c_Opcje.gpsOpcje.sciezka;
		assertEquals("1970-01-01T00:00:00Z", s.gpx_miliseconds_to_str(0));
		assertEquals(3600000, s.gpx_str_to_miliseconds("1970-01-01T01:00:00Z"), 0);
	}
}
