/*
 * Entry screen for downloading maps. On creation it may open the playback view, and if a download
 * is already running it jumps straight to the progress screen. The button starts a background task
 * that saves the index XML from a string-resource address to a file on external storage. The task
 * then parses that file through the shared c_Opcje.pobierz_Opcje object, and on success replaces
 * this screen with the map list; otherwise it shows a toast. The screen orientation is locked
 * while the task runs, so a rotation cannot restart the activity under the progress dialog.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

public class c_act_pobierz_start extends Activity {

	public ProgressDialog progressDialog;
	String wynik;
	String adres_listy = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pobierz_start);

		// The new instance is not kept; every later call goes through static members of c_Opcje.
		new c_Opcje(getApplicationContext());
		// When playback should continue, the playback view is started on top, and this screen
		// still finishes its own setup below.
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() == true) {
			Intent intencja = new Intent(getApplicationContext(),
					c_act_odtwarzanie_widok.class);
			startActivity(intencja);

		}

		Button button_pobierz_liste = (Button) findViewById(R.id.button_pobierz_liste);

		button_pobierz_liste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg1) {
				try {
					// The address is read on each click, so pobierz_liste always uses the current
					// resource value.
					adres_listy = getString(R.string.kamap_lista_map);
					new Watek_asynchroniczny().execute("");
				} catch (Throwable tr) {
					Toast.makeText(getApplicationContext(),
							R.string.pobierz_blad_pobrania_indeksu,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// skocz do pobierania
		if (c_Opcje.pobierz_Opcje.pobieranie_trwa == true) {
			// A running download takes precedence: this screen closes and the user is sent to the
			// progress screen instead.
			finish();
			Intent i = new Intent(getApplicationContext(),
					c_act_pobierz_stan_pobierania.class);
			startActivity(i);

		}
	}

	/**
	 * Fixes the requested orientation to the one currently shown, choosing the normal or reverse
	 * variant from the display rotation; onPostExecute releases it with UNSPECIFIED.
	 */
	private void stopOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		// simple portrait
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else { // simple landscape
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	// Start/StopGPS
	@Override
	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	// przechwytuje klawisze
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before the default handling, which also finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) // klawisz cofnij
		{
			wyjdz_cofnij();
		}

		return (super.onKeyDown(keyCode, event));
	}

	// procedury zamykania ekranu
	void wyjdz() {

		// wyjdz and wyjdz_cofnij differ only in the "wyjdz" extra ("tak" versus "nie"), which the
		// caller reads from the RESULT_FIRST_USER result.
		Intent data = new Intent();
		data.putExtra("wyjdz", "tak");
		data.putExtra("funkcja", "nic");
		setResult(Activity.RESULT_FIRST_USER, data);
		finish();
	}

	void wyjdz_cofnij() {

		Intent data = new Intent();
		data.putExtra("wyjdz", "nie");
		data.putExtra("funkcja", "nic");
		setResult(Activity.RESULT_FIRST_USER, data);
		finish();
	}

	// pobiera liste map
	boolean pobierz_liste() {
		boolean rozpoczeto_ok;
		HttpURLConnection c = null;
		FileOutputStream f = null;

		try {
			rozpoczeto_ok = true;

			String path = adres_listy;

			// Kept in shared state because OtworzPlikListyMap later parses the file named by
			// plik_listy.
			c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment
					.getExternalStorageDirectory() + "/Mazury/download";
			c_Opcje.pobierz_Opcje.plik_listy = c_Opcje.pobierz_Opcje.katalog_pobieranie
					+ "/map_list.xml";

			File plik;

			plik = new File(c_Opcje.pobierz_Opcje.katalog_pobieranie + "/");
			if (!plik.isDirectory()) {
				// mkdir creates only the last level and its result is not checked; a missing
				// folder makes the FileOutputStream below throw, which lands in the catch.
				plik.mkdir();
			}

			URL u = new URL(path);

			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);

			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.connect();
			// otwiera plik docelowy
			f = new FileOutputStream(new File(
					c_Opcje.pobierz_Opcje.plik_listy));

			InputStream in = c.getInputStream();

			// zdejmuje kolejne bloki danych
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			// Closed here so the length check below sees every byte on disk; the close in finally
			// then has no further effect.
			f.close();

			plik = new File(c_Opcje.pobierz_Opcje.plik_listy);

			if (plik.length() < 10) {
				rozpoczeto_ok = false;
			}

		} catch (Throwable tr) {
			rozpoczeto_ok = false;
			wynik = getString(R.string.pobierz_blad_pobrania_indeksu);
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

	// wykonanie w tle
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String>
	{
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work ends.
		 */
		boolean rezultat = false;

		@Override
		protected String doInBackground(String... params) {
			rezultat = pobierz_liste();
			if (rezultat == true) {
				// Parsing also runs off the UI thread and fills pobierz_Opcje.pakiety before the
				// list screen opens.
				rezultat = c_Opcje.pobierz_Opcje.OtworzPlikListyMap();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Locks the orientation before the dialog is shown, so the dialog stays attached to
			// this activity.
			stopOrientation();
			progressDialog = ProgressDialog
					.show(c_act_pobierz_start.this, "",
							"Pobieram informacje o mapie. Proszę czekać...");
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();

			if (rezultat == true) {
				// This screen is finished first, so Back from the list does not return here.
				finish();
				Intent i = new Intent(getApplicationContext(),
						c_act_pobierz_lista_map.class);
				startActivity(i);
			} else {
				if (wynik != null) {
					Toast.makeText(getApplicationContext(), wynik, 2000).show();
				}

			}
		}
	}

}
