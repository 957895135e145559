package dalvenor.kamap.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import dalvenor.Pomocnik;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.pobieranie_tras.c_pobierz_serwis;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.mazur.R;
import dalvenor.mazur.c_act_kamap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class c_act_menuTrasyTest {

	LocationManager lm;
	File road = new File(Environment.getExternalStorageDirectory(), "Mazury/road");

	@Before
	public void przygotuj() throws Exception {
		Pomocnik.nowyProces();
		Pomocnik.zainstalujMapeBazowa(RuntimeEnvironment.getApplication());
		lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// menu otwiera sie z ekranu mapy, ktory juz wczytal kalibracje
		new c_Opcje(RuntimeEnvironment.getApplication());
		c_Opcje.zaladuj_dane_kalibracji();
	}

	static void czekaj(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void czekajNaKoniec(Activity a) throws Exception {
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			czekaj(100);
			Thread.sleep(20);
		}
		czekaj(100);
		assertTrue(a.isFinishing());
	}

	/** Menu tras tak, jak otwiera je menu glowne, i ekran jego wiersza. */
	static <T extends Activity> T wybierz(int wiersz, Class<T> ekran) {
		c_act_menuGlowne glowne = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
		shadowOf((ListView) glowne.findViewById(R.id.listMenuGlowne)).performItemClick(2);
		c_act_menuTrasy menu = Robolectric.buildActivity(c_act_menuTrasy.class,
				shadowOf(glowne).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(menu.getListView()).performItemClick(wiersz);
		Intent i = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(ekran.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ekran, i).setup().get();
	}

	static void potwierdz(int przycisk) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(przycisk).performClick();
		czekaj(10);
	}

	@Test
	public void pobrana_trasa_otwiera_sie_rysuje_na_mapie_a_komputer_podaje_dlugosc() throws Exception {
		Pomocnik.uruchomSerwer();
		dalvenor.kamap.pobieranie_tras.c_act_pobierz_start start = wybierz(0, dalvenor.kamap.pobieranie_tras.c_act_pobierz_start.class);
		assertTrue(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa);
		start.findViewById(R.id.button_pobierz_liste).performClick();
		Intent i = Pomocnik.czekajNaAktywnosc(start);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		dalvenor.kamap.pobieranie_tras.c_act_pobierz_lista_map lista = Robolectric
				.buildActivity(dalvenor.kamap.pobieranie_tras.c_act_pobierz_lista_map.class, i).setup().get();
		assertEquals(2, lista.getListAdapter().getCount());
		shadowOf(lista.getListView()).performItemClick(0);
		assertTrue(lista.isFinishing());
		Robolectric.buildService(c_pobierz_serwis.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		Activity stan = Robolectric.buildActivity(dalvenor.kamap.pobieranie_tras.c_act_pobierz_stan_pobierania.class,
				shadowOf(lista).getNextStartedActivity()).setup().get();
		czekajNaKoniec(stan);
		assertEquals(stan.getString(R.string.pobierz_pobieranie_zakonczone), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(road, "szlak_krutyni.gpx").exists());

		dalvenor.kamap.sciezka.c_act_trasy_otworz otworz = wybierz(1, dalvenor.kamap.sciezka.c_act_trasy_otworz.class);
		czekaj(10);
		assertEquals("szlak_krutyni", ((Spinner) otworz.findViewById(R.id.spinner)).getSelectedItem());
		otworz.findViewById(R.id.otworz).performClick();
		czekajNaKoniec(otworz);
		assertEquals(otworz.getString(R.string.plik_wczytany_prawidlowo), ShadowToast.getTextOfLatestToast());
		java.util.List<c_sciezka.punkt_sciezki> punkty = c_Opcje.gpsOpcje.trasa.sciezka;
		assertEquals(53.6833, punkty.get(0).szerokosc, 0);

		// mapa wysrodkowana na poczatku trasy rysuje ja kolorem trasy (zielona linia)
		c_Opcje.mapaSzerokosc = 53.69;
		c_Opcje.mapaDlugosc = 21.45;
		c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
		czekaj(100);
		Bitmap zrzut = Pomocnik.zrzutEkranu(mapa, new File("target/trasa.png"));
		int zielone = 0;
		for (int x = 0; x < zrzut.getWidth(); x++) {
			for (int y = 0; y < zrzut.getHeight(); y++) {
				int p = zrzut.getPixel(x, y);
				if (Color.red(p) < 30 && Color.green(p) > 200 && Color.blue(p) < 60) {
					zielone++;
				}
			}
		}
		assertTrue(zielone > 20);

		double dlugosc = 0;
		for (int k = 1; k < punkty.size(); k++) {
			float[] d = new float[1];
			Location.distanceBetween(punkty.get(k - 1).szerokosc, punkty.get(k - 1).dlugosc, punkty.get(k).szerokosc,
					punkty.get(k).dlugosc, d);
			dlugosc += d[0];
		}
		Activity komputer = wybierz(2, dalvenor.kamap.sciezka.c_act_trasy_komputer.class);
		assertEquals(String.format("%.3f", dlugosc / 1000), ((TextView) komputer.findViewById(R.id.text_dl_trasy)).getText().toString());
	}
}
