/*
 * Registers the selected map. rejestruj checks the form, gathers the device key and the map key
 * from c_szyfruj.KR_szyfr, and starts Watek_asynchroniczny. That task locks the orientation, posts
 * the URL-encoded form through wyslij_formularz off the UI thread, and hands the trimmed reply to
 * analizuj_odpowiedz on the UI thread. A "1;key" reply is written into the map description file by
 * zapisz_klucz, and the screen closes with RESULT_OK only when KR_szyfr.aktywacja() then succeeds.
 * Any other reply, or a failed write, leaves the form open with a toast.
 */
package dalvenor.mazur.rejestracja;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Rejestracja wybranej mapy: formularz wysylany z kluczem urzadzenia i kluczem mapy na serwer
 * rejestracji. Odpowiedz "1;KLUCZ" zapisuje klucz w pliku opisu mapy (.kmd), "0;..." to odmowa.
 * Czy mapa jest aktywna, rozstrzyga zawsze c_szyfruj.KR_szyfr.aktywacja().
 */
public class c_rejestracjaMap extends Activity {

	EditText edit_imie;
	EditText edit_nazwisko;
	EditText edit_email;
	EditText edit_ns;
	/**
	 * When radio2 is checked, the serial number field is required and sent; otherwise ns is sent
	 * empty.
	 */
	RadioButton radio2;
	CheckBox check_acceptace;

	public ProgressDialog progressDialog;
	/**
	 * Created in onCreate and used for both keys and for the activation check after a key is
	 * saved.
	 */
	c_szyfruj szyfruj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rejestracja);

		new c_Opcje(getApplicationContext());
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent in = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(in);
		}

		szyfruj = new c_szyfruj(getApplicationContext());

		TextView text_nazwa_mapy = (TextView) findViewById(R.id.text_nazwa_mapy);
		// c_Opcje.wybranaMapa has to be set before this screen opens. Its name, path and file
		// names are read here, in rejestruj and in zapisz_klucz.
		text_nazwa_mapy.setText(c_Opcje.wybranaMapa.nazwa);

		edit_imie = (EditText) findViewById(R.id.edit_imie);
		edit_nazwisko = (EditText) findViewById(R.id.edit_nazwisko);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_ns = (EditText) findViewById(R.id.edit_ns);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		check_acceptace = (CheckBox) findViewById(R.id.check_acceptace);

		Button button_rejestruj = (Button) findViewById(R.id.button_rejestruj);
		button_rejestruj.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				rejestruj();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// uruchom gps do potrzeb tymczasowych
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// zatrzymaj gps z potrzeb tymczasowych
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	// obsluga cofania
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			wyjdz();
		}
		return super.onKeyDown(keyCode, event);
	}

	// powrot do mapy, ktora sama sprawdza aktywacje
	void wyjdz() {
		// RESULT_CANCELED is returned on back even if a key was written earlier on this screen.
		setResult(RESULT_CANCELED);
		finish();
	}

	// sprawdz pola i wyslij
	void rejestruj() {
		String imie = edit_imie.getText().toString().trim();
		String nazwisko = edit_nazwisko.getText().toString().trim();
		String email = edit_email.getText().toString().trim();
		String ns = edit_ns.getText().toString().trim();

		if (imie.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.text_poprawne_imie, Toast.LENGTH_LONG).show();
			return;
		}
		if (nazwisko.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.text_poprawne_nazwisko, Toast.LENGTH_LONG).show();
			return;
		}
		if (email.indexOf("@") < 1 || email.lastIndexOf(".") < email.indexOf("@") || email.contains(" ")) {
			Toast.makeText(getApplicationContext(), R.string.text_poprawny_email, Toast.LENGTH_LONG).show();
			return;
		}
		// numer seryjny potrzebny tylko przy zakupie w innym sklepie
		if (radio2.isChecked() && ns.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.text_poprawny_ns, Toast.LENGTH_LONG).show();
			return;
		}
		if (!check_acceptace.isChecked()) {
			Toast.makeText(getApplicationContext(), R.string.text_poprawny_akceptacja, Toast.LENGTH_LONG).show();
			return;
		}
		// A serial number typed before switching away from radio2 is cleared, so ns is sent only
		// with radio2 checked.
		if (!radio2.isChecked()) {
			ns = "";
		}

		String adres = getString(R.string.kamap_instrukcja_rejestracji);
		String klucz_urzadzenia = szyfruj.KR_szyfr.pobierz_klucz_uzadzenia_oficjalny(1);
		String klucz_mapy = szyfruj.KR_szyfr.pobierz_klucz_mapy(c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy);

		// The order matters: doInBackground reads params[0] as the address and params[1] to
		// params[6] as the form fields in exactly this order.
		new Watek_asynchroniczny().execute(adres, imie, nazwisko, email, ns, klucz_urzadzenia, klucz_mapy);
	}

	// watek wysylajacy formularz
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {

		/**
		 * Runs on the UI thread before doInBackground, so the orientation is locked before the
		 * dialog appears and a rotation cannot recreate the activity during the request.
		 */
		protected void onPreExecute() {
			stopOrientation();
			progressDialog = ProgressDialog.show(c_rejestracjaMap.this, "", getString(R.string.text_czekanie_aktywacja));
		}

		/**
		 * Runs off the UI thread. Any Throwable, whether from encoding or from the network,
		 * becomes null, and analizuj_odpowiedz reports null as a communication problem.
		 */
		protected String doInBackground(String... params) {
			try {
				String formularz = "imie=" + URLEncoder.encode(params[1], "UTF-8")
						+ "&nazwisko=" + URLEncoder.encode(params[2], "UTF-8")
						+ "&email=" + URLEncoder.encode(params[3], "UTF-8")
						+ "&ns=" + URLEncoder.encode(params[4], "UTF-8")
						+ "&klucz_urzadzenia=" + URLEncoder.encode(params[5], "UTF-8")
						+ "&klucz_mapy=" + URLEncoder.encode(params[6], "UTF-8");
				return wyslij_formularz(params[0], formularz);
			} catch (Throwable t) {
				// brak polaczenia
				return null;
			}
		}

		/**
		 * Back on the UI thread, the dialog is dismissed and the orientation unlocked before the
		 * reply is handled, so the form is usable again if registration fails.
		 */
		protected void onPostExecute(String odpowiedz) {
			progressDialog.dismiss();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			analizuj_odpowiedz(odpowiedz);
		}
	}

	// POST z parametrami w postaci application/x-www-form-urlencoded, zwraca tresc odpowiedzi
	String wyslij_formularz(String adres, String formularz) throws Exception {
		// An error status makes getInputStream throw, and doInBackground turns that into null.
		HttpURLConnection polaczenie = (HttpURLConnection) new URL(adres).openConnection();
		polaczenie.setDoOutput(true);
		polaczenie.setRequestMethod("POST");
		polaczenie.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream wyjscie = polaczenie.getOutputStream();
		wyjscie.write(formularz.getBytes("UTF-8"));
		wyjscie.close();

		InputStream wejscie = polaczenie.getInputStream();
		ByteArrayOutputStream tresc = new ByteArrayOutputStream();
		byte[] bufor = new byte[1024];
		int n;
		while ((n = wejscie.read(bufor)) != -1) {
			tresc.write(bufor, 0, n);
		}
		wejscie.close();
		polaczenie.disconnect();
		// Trimmed so that a trailing newline from the server does not reach the split or the saved
		// key.
		return tresc.toString("UTF-8").trim();
	}

	// "1;KLUCZ" - klucz do pliku opisu mapy, "0;..." - odmowa, null - brak polaczenia
	void analizuj_odpowiedz(String odpowiedz) {
		if (odpowiedz == null) {
			Toast.makeText(getApplicationContext(), R.string.text_problemy_komunikacyjne, Toast.LENGTH_LONG).show();
			return;
		}

		// "1;ABC" splits into {"1","ABC"} and saves "ABC". "0;..." fails the prefix check, and
		// "1;" splits into just {"1"} because trailing empty parts are dropped, so it fails the
		// length check.
		String[] czesci = odpowiedz.split(";");
		if (czesci.length == 2 && czesci[0].equals("1")) {
			if (!zapisz_klucz(czesci[1].trim())) {
				Toast.makeText(getApplicationContext(), R.string.text_blad_zapisu_klucza_aktywacyjnego, Toast.LENGTH_LONG).show();
				return;
			}
			// Saving the key does not decide success; only a true aktywacja() afterwards closes
			// the screen with RESULT_OK.
			if (szyfruj.KR_szyfr.aktywacja()) {
				Toast.makeText(getApplicationContext(), R.string.text_mapa_aktywowana, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
				return;
			}
		}
		// Reached for refusals, malformed replies and keys that aktywacja() rejects; the screen
		// stays open for another attempt.
		Toast.makeText(getApplicationContext(), R.string.text_blad_aktywacji, Toast.LENGTH_LONG).show();
	}

	// wpisuje klucz w linie <klucz_aktywacyjny> pliku opisu mapy (czyta ja c_szyfruj.czytajKluczMapy)
	boolean zapisz_klucz(String klucz) {
		try {
			String plik_opisu = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_opisu;
			String linia_klucza = "<klucz_aktywacyjny>" + klucz + "</klucz_aktywacyjny>";

			ArrayList<String> linie = new ArrayList<String>();
			// Only the first line containing klucz_aktywacyjny is replaced and later ones are kept
			// as they are. When no such line exists, the tag is appended as the last line.
			boolean jest = false;
			BufferedReader czytnik = new BufferedReader(new FileReader(plik_opisu));
			String linia;
			while ((linia = czytnik.readLine()) != null) {
				if (!jest && linia.contains("klucz_aktywacyjny")) {
					linia = linia_klucza;
					jest = true;
				}
				linie.add(linia);
			}
			czytnik.close();
			if (!jest) {
				linie.add(linia_klucza);
			}

			// The whole file is rewritten with "\n" after every line, since readLine stripped the
			// original line endings.
			FileWriter pisz = new FileWriter(plik_opisu);
			for (String l : linie) {
				pisz.write(l + "\n");
			}
			pisz.close();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	// zablokuj aktualna orientacje ekranu na czas wysylania
	private void stopOrientation() {
		// The lock is chosen from the configuration orientation together with the display
		// rotation. For example, landscape with ROTATION_270 locks REVERSE_LANDSCAPE, and
		// onPostExecute lifts the lock with SCREEN_ORIENTATION_UNSPECIFIED.
		int orientation = getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		} else {
			if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_0)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

}
