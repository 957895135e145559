/*
 * Runs the map registration screen under Robolectric and checks its form checks in order. The test
 * loads map 1 after the Pomocnik setup calls, then presses the register button again and again,
 * fixing one field each time. Each press must show the toast for the next field still missing or
 * wrong. Once every field passes, the server's reply must produce the activation error, and
 * activation must stay off.
 */
package dalvenor.mazur.rejestracja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.mazur.R;

@RunWith(RobolectricTestRunner.class)
public class c_rejestracjaMapTest {

	c_rejestracjaMap ekran;

	void wpisz(int id, String tekst) {
		((EditText) ekran.findViewById(id)).setText(tekst);
	}

	/**
	 * Clears the toast record first, so a toast from an earlier press is never returned. Each
	 * round sleeps 50 ms of wall time and then runs main-looper tasks due within 50 ms. After 100
	 * rounds, about 5 s, it returns null if no toast appeared.
	 */
	String wyslij() throws Exception {
		ShadowToast.reset();
		ekran.findViewById(R.id.button_rejestruj).performClick();
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void formularz_sprawdza_pola_a_serwer_odmawia_aktywacji() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.uruchomSerwer();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		Pomocnik.zainstalujMape("warmia");
		new c_Opcje(RuntimeEnvironment.getApplication());
		c_Opcje.zaladujMape(1);
		ekran = Robolectric.buildActivity(c_rejestracjaMap.class).setup().get();
		// Confirms that map 1 is the one named Warmia before the form is tested.
		assertEquals("Warmia", ((TextView) ekran.findViewById(R.id.text_nazwa_mapy)).getText().toString());

		// All fields are empty here, so the first name is the first check to fail. Each later step
		// fixes one field, so the order of assertions follows the order of the form's checks.
		assertEquals(ekran.getString(R.string.text_poprawne_imie), wyslij());
		wpisz(R.id.edit_imie, "Jan");
		assertEquals(ekran.getString(R.string.text_poprawne_nazwisko), wyslij());
		wpisz(R.id.edit_nazwisko, "Kowalski");
		wpisz(R.id.edit_email, "jan.kowalski");
		assertEquals(ekran.getString(R.string.text_poprawny_email), wyslij());
		wpisz(R.id.edit_email, "jan@poczta.pl");
		((RadioButton) ekran.findViewById(R.id.radio2)).setChecked(true);
		assertEquals(ekran.getString(R.string.text_poprawny_ns), wyslij());
		wpisz(R.id.edit_ns, "12345");
		assertEquals(ekran.getString(R.string.text_poprawny_akceptacja), wyslij());
		((CheckBox) ekran.findViewById(R.id.check_acceptace)).setChecked(true);
		// Every local check now passes, so this toast comes after the registration request, and
		// the screen must not close.
		assertEquals(ekran.getString(R.string.text_blad_aktywacji), wyslij());
		assertFalse(ekran.isFinishing());
		// A new c_szyfruj on the same screen must still report no activation.
		assertFalse(new c_szyfruj(ekran).KR_szyfr.aktywacja());
	}
}
