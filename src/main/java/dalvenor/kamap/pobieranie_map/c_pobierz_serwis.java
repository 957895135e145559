/*
 * Background service that downloads the files of the chosen package into a staging folder under
 * the download directory, checks their sizes and moves the folder into the maps directory.
 * onCreate loads the options, takes a partial wake lock and posts an ongoing notification that
 * opens the progress screen. onStart starts the worker thread, at most once per instance. The
 * worker runs pobieraj_pliki, which checks paths with w_katalogu, fetches the files one at a time
 * with pobierz_plik, broadcasting ACTION_NEW_DATA for every block, and ends by calling
 * wylacz_pobieranie to stop the service. onDestroy deletes the staging folder, cancels the
 * notification and releases the wake lock.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dalvenor.kamap.c_Opcje;
import dalvenor.mazur.R;

public class c_pobierz_serwis extends Service {

	private String TAG = "ooo";
	/**
	 * A Thread can be started only once, so this flag keeps a repeated onStart on the same
	 * instance from calling start again.
	 */
	private boolean isSetUp;
	private NotificationManager mNotificationManager;
	private PowerManager.WakeLock mWakeLock;

	private static final int NTF_ID = 764874;

	public static final String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
	public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";

	public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";

	/**
	 * Static, so other classes can read it; true from the end of onCreate until onDestroy.
	 */
	public static boolean isRunning;

	/**
	 * An exception escaping pobieraj_pliki is swallowed, so the thread simply ends.
	 */
	Thread pobierzTread = new Thread() {
		public void run() {
			try {
				pobieraj_pliki();
			} catch (Throwable tr) {
			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (!isSetUp) {
			pobierzTread.start();
			isSetUp = true;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.v(TAG, "onCreate()");

		// wczytaj opcje
		new c_Opcje(getApplicationContext());

		// wychodze z pobierania jesli trwa odtwarzanie
		if (c_Opcje.odtwarzanie_odtwarzaj == true) {
			// stopSelf only requests the stop; onCreate still runs to the end, so the wake lock
			// and notification below are set up and later undone in onDestroy.
			this.stopSelf();
		}

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off while the worker
		// downloads; it is released in onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		mWakeLock.acquire();

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Set the icon, scrolling text and timestamp
		Notification ntf = new Notification(R.drawable.ikona_download,
				"Pobieram mapę.", System.currentTimeMillis());

		// The notification cannot be cleared by the user and stays ongoing for the life of the
		// service.
		ntf.flags = ntf.FLAG_NO_CLEAR | ntf.FLAG_ONGOING_EVENT;

		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent intent = new Intent(this, c_act_pobierz_stan_pobierania.class);
		// NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the progress
		// screen when it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the info for the views that show in the notification panel.
		ntf.setLatestEventInfo(this, "Mazury", "Pobieram mapy.", contentIntent);

		mNotificationManager.notify(NTF_ID, ntf);

		isRunning = true;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");

		czysc();

		// Clearing the flag lets wlacz_pobieranie start a new service later, even when the stop
		// came from outside wylacz_pobieranie.
		c_Opcje.pobierz_Opcje.serwis_dziala = false;
		czysc(); // usuwanie niepoprawnie pobranych plików
		isSetUp = false;
		isRunning = false;
		mNotificationManager.cancel(NTF_ID);

		mWakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Deletes the package's staging folder only when it resolves inside the download base; any
	 * error, including a null pakiet_do_pobrania, is swallowed. After a successful move the folder
	 * no longer exists and nothing is deleted.
	 */
	private void czysc() {
		try {
			String katalog_bazowy = Environment.getExternalStorageDirectory()
					+ "/Mazury/download";
			String katalog = katalog_bazowy
					+ c_Opcje.pobierz_Opcje.pakiet_do_pobrania.PackagePath;
			if (!w_katalogu(katalog_bazowy, katalog)) {
				return;
			}
			File plik_katalog;
			plik_katalog = new File(katalog);
			DeleteRecursive(plik_katalog);
		} catch (Throwable tr) {
		}
	}

	/**
	 * Compares canonical paths, with .. and links resolved, and accepts the base itself or
	 * anything under the base plus a separator. Example: base /s/download with path
	 * /s/download/../maps resolves to /s/maps and is rejected; /s/downloadX is rejected too,
	 * because the prefix ends in the separator.
	 */
	private static boolean w_katalogu(String baza, String sciezka)
			throws IOException {
		String b = new File(baza).getCanonicalPath();
		String s = new File(sciezka).getCanonicalPath();
		String prefiks = b.endsWith(File.separator) ? b : b + File.separator;
		return s.equals(b) || s.startsWith(prefiks);
	}

	/**
	 * Children are removed first, since a directory can be deleted only when it is empty; the
	 * delete results are not checked.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();

	}

	// pobieram pliki
	void pobieraj_pliki() {

		try {
			// czysc flagi
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = false;
			c_Opcje.pobierz_Opcje.pobieranie_zakonczone = false;
			c_Opcje.pobierz_Opcje.pobieranie_trwa = true;

			c_pobierz_Opcje.c_pakiet pakiet = c_Opcje.pobierz_Opcje.pakiet_do_pobrania;
			String katalog_karty = Environment.getExternalStorageDirectory()
					+ "/Mazury/download";
			String katalog_mapy = katalog_karty + pakiet.PackagePath;

			// The package folder and every target file are checked before anything is written; a
			// PackagePath such as /../maps fails here, and the catch branch stops the service.
			if (!w_katalogu(katalog_karty, katalog_mapy)) {
				throw new IOException("Niepoprawna sciezka pakietu");
			}
			for (c_pobierz_Opcje.c_file plik : pakiet.pliki) {
				if (!w_katalogu(katalog_mapy, katalog_mapy + plik.FileName)) {
					throw new IOException("Niepoprawna nazwa pliku");
				}
			}

			File plik_katalog_mapy;

			plik_katalog_mapy = new File(katalog_mapy);

			if (!plik_katalog_mapy.isDirectory()) {
				plik_katalog_mapy.mkdir();
			}

			// Reset before the first file, so wielkosc_pobrana counts only this package.
			c_Opcje.pobierz_Opcje.wielkosc_pobrana = 0;
			c_Opcje.pobierz_Opcje.start_czasu_pobierania = System
					.currentTimeMillis();
			int udane_pobranie = 0;
			int liczba_plikow = pakiet.pliki.size();

			if (c_Opcje.pobierz_Opcje.przerwij_pobieranie == false) {
				// The first failed file ends the loop, leaving udane_pobranie below liczba_plikow.
				for (c_pobierz_Opcje.c_file plik : pakiet.pliki) {
					boolean pobrano = pobierz_plik(
							c_Opcje.pobierz_Opcje.adres_serwisu_z_mapami + pakiet.PackagePath + plik.FileName,
							katalog_mapy + plik.FileName, plik.Size);
					if (pobrano == true) {
						udane_pobranie++;
					} else {
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}
				}
			}

			// sprawdza czy pliki w katalogu maja oczekiwana wielkosc
			if (c_Opcje.pobierz_Opcje.przerwij_pobieranie == false) {
				// A second check, made on the closed files, compares their lengths on disk with
				// the expected sizes.
				for (c_pobierz_Opcje.c_file plik : pakiet.pliki) {
					File dysk_plik = new File(katalog_mapy + plik.FileName);
					if (dysk_plik.length() != plik.Size) {
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}

				}
			}

			// przenosi pobrane pliki do mapy
			if (c_Opcje.pobierz_Opcje.przerwij_pobieranie == false
					&& udane_pobranie == liczba_plikow) {
				// Example: with 3 files where the second fails, udane_pobranie is 1, so the move
				// is skipped and the else branch clears pobieranie_trwa.
				Log.d("Pobieranie", "Wszedlem w kopiowanie!!!!");
				// jesli pobralem wszytko to kopiuje na dysk
				File plik_katalog_mapy_docelowy = new File(
						Environment.getExternalStorageDirectory()
								+ "/Mazury/maps");

				if (plik_katalog_mapy_docelowy.isDirectory()
						&& plik_katalog_mapy_docelowy.exists()
						&& plik_katalog_mapy_docelowy.canWrite()) {
				} else {
					plik_katalog_mapy_docelowy.mkdir();
				}

				// przenosi mape;
				boolean przenisione = przesun_katalog(
						Environment.getExternalStorageDirectory()
								+ "/Mazury/download", pakiet.PackagePath,
						Environment.getExternalStorageDirectory()
								+ "/Mazury/maps");

				if (przenisione == false) {
					c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
				}
			} else {
				c_Opcje.pobierz_Opcje.pobieranie_trwa = false;
			}
			// Set on both success and failure; przerwij_pobieranie is what tells the two apart.
			c_Opcje.pobierz_Opcje.pobieranie_zakonczone = true;

			// przelicza dostępne mapy
			c_Opcje Opcje = new c_Opcje();
			// The maps are re-read so that a moved package becomes available.
			Opcje.ReadMaps();

			// Stops this service only while serwis_dziala is true; the stop leads to onDestroy and
			// czysc.
			c_Opcje.pobierz_Opcje.wylacz_pobieranie();
		} catch (Throwable tr) {
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
			c_Opcje.pobierz_Opcje.pobieranie_trwa = false;
			c_Opcje.pobierz_Opcje.wylacz_pobieranie();
		}
	}

	// pobiera pliki mapy
	boolean pobierz_plik(String adres_zrodlowy, String adres_docelowy,
			Long wielkosc) {
		boolean rozpoczeto_ok;
		HttpURLConnection c = null;
		FileOutputStream f = null;

		try {
			rozpoczeto_ok = true;

			String path = adres_zrodlowy;

			// Replaces the shared katalog_pobieranie with the package folder, overwriting the
			// value set by the list download.
			c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment
					.getExternalStorageDirectory()
					+ "/Mazury/download"
					+ c_Opcje.pobierz_Opcje.pakiet_do_pobrania.PackagePath;

			File plik = new File(c_Opcje.pobierz_Opcje.katalog_pobieranie + "/");
			if (!plik.isDirectory() || !plik.exists() || !plik.canWrite()) {
				plik.mkdir();
			}

			URL u = new URL(path);

			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			// A stalled server fails the file after 10 s instead of holding the thread.
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.connect();

			// otwiera plik docelowy
			f = new FileOutputStream(new File(adres_docelowy));

			InputStream in = c.getInputStream();

			// zdejmuje kolejne bloki danych
			byte[] buffer = new byte[1024];
			int len1 = 0;
			int suma_len = 0;
			if (c_Opcje.pobierz_Opcje.przerwij_pobieranie == false) {
				while ((len1 = in.read(buffer)) > 0) {
					f.write(buffer, 0, len1);
					suma_len += len1;

					c_Opcje.pobierz_Opcje.wielkosc_pobrana += len1;
					Intent i = new Intent(ACTION_NEW_DATA);
					sendBroadcast(i);
					// The flag is checked after every block, so an abort set on another thread
					// ends the file within one block, leaving a partial file for czysc.
					if (c_Opcje.pobierz_Opcje.przerwij_pobieranie == true) {
						rozpoczeto_ok = false;
						f.close();
						return rozpoczeto_ok;
					}

				}
				f.close();

				if (suma_len != wielkosc) {
					c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
					rozpoczeto_ok = false;
				}

			} else {
				rozpoczeto_ok = false;
				f.close();
			}

		} catch (Throwable tr) {
			// Any failure sets the shared abort flag, so pobieraj_pliki skips the later steps.
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
			rozpoczeto_ok = false;
		} finally {
			// The file and the connection are closed on every path, also after an exception.
			try {
				if (f != null) f.close();
			} catch (Throwable tr) {
			}
			if (c != null) c.disconnect();
		}
		return rozpoczeto_ok;
	}

	/**
	 * Moves the children of zrodlo+katalog into cel+katalog, then deletes the source. Returns
	 * false when a path falls outside its base or a child cannot be moved.
	 */
	boolean przesun_katalog(String zrodlo, String katalog, String cel) {
		boolean rezultat = true; // false - mapa niekompletna
		try {
			// Both ends are checked before any folder is created or any file is renamed.
			if (!w_katalogu(cel, cel + katalog)
					|| !w_katalogu(zrodlo, zrodlo + katalog)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		// katalog docelowy
		File plik_katalog_mapy_docelowy;

		plik_katalog_mapy_docelowy = new File(cel + katalog);

		if (plik_katalog_mapy_docelowy.isDirectory()
				&& plik_katalog_mapy_docelowy.exists()
				&& plik_katalog_mapy_docelowy.canWrite()) {
		} else {
			plik_katalog_mapy_docelowy.mkdir();
		}

		// katalog do przeniesienia
		File katalog_zrodlowy = new File(zrodlo + katalog);

		for (File child : katalog_zrodlowy.listFiles()) {
			String nazwa = child.getName();
			// A child that cannot be renamed marks the result false, but the loop still tries the
			// rest.
			if (!child.renameTo(new File(plik_katalog_mapy_docelowy + "/" + nazwa))) {
				rezultat = false;
			}
		}
		// The source folder is removed whatever rezultat is.
		DeleteRecursive(katalog_zrodlowy);
		return rezultat;
	}

}
