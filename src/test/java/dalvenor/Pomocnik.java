/*
 * Shared setup steps for the Robolectric tests in this document. nowyProces puts the static fields
 * of c_Opcje back to fixed starting values so that each test behaves like a fresh process, while
 * files and preferences are kept. The install methods copy map data into the app's files directory
 * and into external storage. uruchomSerwer starts the HTTP server once per JVM. czekajNaAktywnosc
 * and zrzutEkranu let a test wait for work done in the background and check what a screen draws.
 */
package dalvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.shadows.ShadowEnvironment;

import dalvenor.kamap.c_Opcje;

/**
 * Wspolne kroki testow: c_Opcje trzyma stan statyczny na caly proces, wiec kazdy test zaczyna jak
 * nowy proces; mapa bazowa trafia tam, gdzie kopiuje ja c_act_intro.
 */
public class Pomocnik {

	/**
	 * Null until uruchomSerwer first runs; after that it holds the object returned by
	 * Serwer.start, or a marker string when port 80 was already taken, so later calls return at
	 * once.
	 */
	static Object serwer;

	/** Nowy proces: stan statyczny c_Opcje od zera (pliki i ustawienia zostaja). */
	public static void nowyProces() {
		// urzadzenie z zamontowana pamiecia zewnetrzna
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the context and the chosen map makes the next new c_Opcje(ctx) load everything
		// again, as it would at startup; the centre is reset to 52.0 N, 19.0 E.
		c_Opcje.context = null;
		c_Opcje.wybranaMapa = null;
		c_Opcje.mapaSzerokosc = 52.0;
		c_Opcje.mapaDlugosc = 19.0;
		c_Opcje.dane_kalibracji = null;
		c_Opcje.plik_mapy_tmp = "";
		c_Opcje.zamknij = false;
		c_Opcje.trwa_odtwarzanie = 0;
		c_Opcje.odtwarzanie_odtwarzaj = false;
		c_Opcje.numer_punktu_idz_do = 0;
		c_Opcje.wyswietlaj_idz_do = false;
	}

	public static void zainstalujMapeBazowa(Context ctx) throws Exception {
		// The map image is stored among the assets with an extra .mp3 suffix; the calibration
		// (.klb) and description (.kmd) files are copied next to it.
		for (String plik : new String[] { "pl_mala.kmp.mp3", "pl_mala.klb", "pl_mala.kmd" }) {
			InputStream in = ctx.getAssets().open(plik);
			// The target name drops ".mp3", so pl_mala.kmp.mp3 lands as pl_mala.kmp in
			// getFilesDir(), which is where the tests expect the base map.
			FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), plik.replace(".mp3", "")));
			in.transferTo(out);
			out.close();
			in.close();
		}
	}

	/** Kopiuje pakiet mapy serwera zastepczego do <ext>/Mazury/maps/. */
	public static File zainstalujMape(String pakiet) throws Exception {
		File cel = new File(Environment.getExternalStorageDirectory(), "Mazury/maps/" + pakiet);
		cel.mkdirs();
		// The package must exist under stubs/dane/mapy; every file in it except opis.txt is
		// copied, and REPLACE_EXISTING lets several tests install the same map.
		for (File f : new File("stubs/dane/mapy/" + pakiet).listFiles()) {
			if (!f.getName().equals("opis.txt")) {
				Files.copy(f.toPath(), new File(cel, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return cel;
	}

	/** Serwer zastepczy z stubs/ na porcie 80, raz na JVM. */
	public static synchronized void uruchomSerwer() throws Exception {
		if (serwer == null) {
			try {
				// Serwer is looked up by name on the test classpath and its static start(int,
				// File) is called through reflection to serve the stubs/dane directory on port 80.
				serwer = Class.forName("Serwer").getMethod("start", int.class, File.class).invoke(null, 80,
						new File("stubs/dane"));
			} catch (java.lang.reflect.InvocationTargetException e) {
				// port 80 zajety przez serwer zastepczy uruchomiony poza testami
				if (!(e.getCause() instanceof java.net.BindException)) {
					// Only a BindException is taken as "already running"; any other startup
					// failure fails the test.
					throw e;
				}
				serwer = "poza testami";
			}
		}
	}

	/** Czeka, az aktywnosc (po pracy w tle) uruchomi nastepna, i zwraca jej Intent. */
	public static Intent czekajNaAktywnosc(Activity aktywnosc) throws Exception {
		// Up to 200 rounds: each one advances the main looper by 100 ms of simulated time to
		// deliver posted results, then sleeps 50 ms of real time so background threads can
		// progress, which gives about 10 s of real time.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent nastepna = shadowOf(aktywnosc).getNextStartedActivity();
			if (nastepna != null) {
				return nastepna;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nie uruchomiono kolejnej aktywnosci");
	}

	/** Rysuje cale okno aktywnosci do bitmapy i zapisuje ja jako PNG. */
	public static Bitmap zrzutEkranu(Activity aktywnosc, File plik) throws Exception {
		View okno = aktywnosc.getWindow().getDecorView();
		// The decor view must already be laid out, because Bitmap.createBitmap rejects a width or
		// height of zero.
		Bitmap zrzut = Bitmap.createBitmap(okno.getWidth(), okno.getHeight(), Bitmap.Config.ARGB_8888);
		okno.draw(new Canvas(zrzut));
		// Parent directories are created so a path such as target/trasa.png works on a clean
		// build.
		plik.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(plik);
		zrzut.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return zrzut;
	}
}
