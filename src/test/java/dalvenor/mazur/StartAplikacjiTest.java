/*
 * Robolectric tests of application start-up. They launch the activity named by the package's
 * launch Intent and follow the screen it starts next. Pomocnik.czekajNaAktywnosc returns the next
 * screen's Intent, and the map activity is then built from it. One test also makes the map copy
 * fail on purpose. Another checks the timed panels of c_act_intro_reklama.
 */
package dalvenor.mazur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;

/**
 * Start programu tak, jak uruchamia go uzytkownik: aktywnosc startowa z manifestu kopiuje mape
 * bazowa i otwiera ekran mapy; zrzut ekranu mapy trafia do target/mapa.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAplikacjiTest {

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.uruchomSerwer();
	}

	@Test
	public void intro_kopiuje_mape_bazowa_i_pokazuje_ja_na_ekranie_mapy() throws Exception {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("dalvenor.mazur");
		// The launch Intent for the package must point at c_act_intro.
		assertEquals(c_act_intro.class.getName(), start.getComponent().getClassName());
		c_act_intro intro = Robolectric.buildActivity(c_act_intro.class, start).setup().get();
		Intent nastepna = Pomocnik.czekajNaAktywnosc(intro);
		assertEquals(c_act_kamap.class.getName(), nastepna.getComponent().getClassName());
		// The copied pl_mala.kmp must have exactly the expected byte length, so a partial copy
		// fails the test.
		assertEquals(4989663, new File(intro.getFilesDir(), "pl_mala.kmp").length());

		c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class, nastepna).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Polska", ((Button) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());

		Bitmap zrzut = Pomocnik.zrzutEkranu(mapa, new File("target/mapa.png"));
		View widok = mapa.findViewById(R.id.WidokMapa);
		int[] xy = new int[2];
		widok.getLocationInWindow(xy);
		// Samples the map view at a quarter of its width and half its height. The pixel must be
		// fully opaque (alpha 0xff) and not plain white, so the map image was really drawn there.
		int srodek = zrzut.getPixel(xy[0] + widok.getWidth() / 4, xy[1] + widok.getHeight() / 2);
		assertNotEquals(0xffffffff, srodek);
		assertEquals(0xff, srodek >>> 24);
	}

	@Test
	public void po_wyjsciu_ponowny_start_z_launchera_otwiera_mape() throws Exception {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dalvenor.mazur");
		// Runs two rounds, so the second launch starts after the first map was closed through the
		// exit dialog.
		for (int i = 0; i < 2; i++) {
			c_act_intro intro = Robolectric.buildActivity(c_act_intro.class, start).setup().get();
			c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class, Pomocnik.czekajNaAktywnosc(intro)).setup().get();
			assertFalse(mapa.isFinishing());
			// Back opens a confirmation dialog, and the map only starts finishing after its
			// positive button is clicked.
			mapa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(mapa.isFinishing());
		}
	}

	@Test
	public void nieudane_kopiowanie_mapy_pokazuje_blad_inicjalizacji() {
		// w miejscu pliku mapy stoi katalog, wiec kopia sie nie udaje
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "pl_mala.kmp").mkdirs();
		c_act_intro intro = Robolectric.buildActivity(c_act_intro.class).setup().get();
		// Polls up to 100 rounds of 100 ms looper time, about 10 s at most, until some toast
		// appears.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(intro.getString(R.string.blad_inicjalizacji), ShadowToast.getTextOfLatestToast());
		assertTrue(intro.isFinishing());
		// After a failed copy the intro shows blad_inicjalizacji, closes itself, and starts no
		// further screen.
		assertEquals(null, shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void reklama_pokazuje_oba_panele_po_kolei_i_otwiera_mape() throws Exception {
		c_act_intro_reklama reklama = Robolectric.buildActivity(c_act_intro_reklama.class).setup().get();
		assertEquals(View.VISIBLE, reklama.findViewById(R.id.linearLayout_compass).getVisibility());
		assertEquals(View.GONE, reklama.findViewById(R.id.linearLayout_galileos).getVisibility());
		// One second later the first panel must be gone and the second shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, reklama.findViewById(R.id.linearLayout_compass).getVisibility());
		assertEquals(View.VISIBLE, reklama.findViewById(R.id.linearLayout_galileos).getVisibility());
		// 600 ms after that, the map screen must be started and the ad screen must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(c_act_kamap.class.getName(), shadowOf(reklama).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reklama.isFinishing());
	}
}
