package dalvenor;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowEnvironment;

import dalvenor.kamap.c_Opcje;

/**
 * Wspolne kroki testow: c_Opcje trzyma stan statyczny na caly proces, wiec kazdy test zaczyna jak
 * nowy proces; mapa bazowa trafia tam, gdzie kopiuje ja c_act_intro.
 */
public class Pomocnik {

	static Object serwer;

	/** Nowy proces: stan statyczny c_Opcje od zera (pliki i ustawienia zostaja). */
	public static void nowyProces() {
		// urzadzenie z zamontowana pamiecia zewnetrzna
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		c_Opcje.context = null;
		c_Opcje.wybranaMapa = null;
		c_Opcje.dane_kalibracji = null;
		c_Opcje.plik_mapy_tmp = "";
		c_Opcje.zamknij = false;
		c_Opcje.trwa_odtwarzanie = 0;
		c_Opcje.odtwarzanie_odtwarzaj = false;
		c_Opcje.numer_punktu_idz_do = 0;
		c_Opcje.wyswietlaj_idz_do = false;
	}

	public static void zainstalujMapeBazowa(Context ctx) throws Exception {
		for (String plik : new String[] { "pl_mala.kmp.mp3", "pl_mala.klb", "pl_mala.kmd" }) {
			InputStream in = ctx.getAssets().open(plik);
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
			serwer = Class.forName("Serwer").getMethod("start", int.class, File.class).invoke(null, 80,
					new File("stubs/dane"));
		}
	}
}
