/*
 * Downloads a shared track, route or waypoint file by a short code and saves it into the matching
 * folder on external storage. The download button checks the code, builds a query from it, and
 * starts Watek_asynchroniczny, which fetches the reply in the background and parses it with
 * analizuj_wyniki into the fields typ_pliku, gpx, nazwa_pliku and zawartosc_pliku. On success
 * zaladuj_widok_2 swaps to the lower panel and sets plik_pobrany, so the same button then runs
 * zapisz_plik, which reads those fields. Every way out ends in wyjdz_cofnij.
 */
package dalvenor.kamap.wymiana;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.mazur.R;
import dalvenor.mazur.rejestracja.c_szyfruj;

public class c_act_wymiana_pobierz extends Activity {

	c_act_wymiana_pobierz ja;
	LinearLayout linearLayout_gora;
	LinearLayout linearLayout_dol;
	EditText edit_kod;
	EditText edit_nazwa_pliku;
	String wynik = null;
	String adres = "";
	String wybrany_plik;
	Button button_pobierz;
	TextView textView_typ;
	/**
	 * Replaced with a fresh instance at the start of every background download.
	 */
	c_Httpwyslij Httpwyslij = new c_Httpwyslij();
	String wynik_pobrania;
	String kod = "";
	String nazwa_pliku = "";
	String zawartosc_pliku;
	c_sciezka sc;
	c_punkty pt;
	/**
	 * 0, 1 or 2, set from the name prefix "p_", "r_" or "w_" in the reply; it chooses both the
	 * folder and the list of existing names.
	 */
	int typ_pliku;
	/**
	 * False until a download succeeds; it switches the download button into a save button.
	 */
	boolean plik_pobrany;
	/**
	 * True for a .gpx reply and false for .kml; it picks the extension that is searched for and
	 * appended on save.
	 */
	boolean gpx = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wymiana_pobierz);

		ja = this;

		// The new instance is discarded; everything below uses only the static members of c_Opcje.
		new c_Opcje(getApplicationContext());

		// If playback should resume, the playback screen is started on top, and this activity
		// still sets up its own views.
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent zamiana = new Intent(getApplicationContext(),
					c_act_odtwarzanie_widok.class);
			startActivity(zamiana);
		}
		
		edit_kod = (EditText) findViewById(R.id.edit_kod);
		edit_nazwa_pliku = (EditText) findViewById(R.id.edit_nazwa_pliku);
		textView_typ = (TextView) findViewById(R.id.textView_typ);
		linearLayout_gora = (LinearLayout) findViewById(R.id.linearLayout_gora);
		linearLayout_dol = (LinearLayout) findViewById(R.id.linearLayout_dol);
		button_pobierz = (Button) findViewById(R.id.button_pobierz);

		// ustaw widok
		linearLayout_gora.setVisibility(View.VISIBLE);
		linearLayout_dol.setVisibility(View.GONE);
		
		//guzik 1
		button_pobierz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click validates the code and starts the download; after a successful
				// download the click saves instead.
				if (!plik_pobrany) {
					try {
						if (sprawdz_kod()) {
							stopOrientation();	
							adres = "http://exchange.example/odbierz.php" + przygotuj_argumenty(); 
							new Watek_asynchroniczny().execute("");
						}
					} catch (Throwable e) {
						// Any exception while starting the request shows the general download
						// error.
						blad_pobierania(1);
					}
				} else {
					zapisz_plik();
				}

			}
		});

		Button anuluj = (Button) findViewById(R.id.anuluj);
		//anuluj
		anuluj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wyjdz_cofnij();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	protected void onResume() {
	    super.onResume();
	    // GPS runs only while this screen is in the foreground and is stopped again in onPause.
	    c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	protected void onPause() {
	    super.onPause();
	    c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}
	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets the same "nie" result as the cancel button before the default key handling
			// runs.
			wyjdz_cofnij();
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Differs from wyjdz_cofnij only in the "wyjdz" extra ("tak" instead of "nie"); both finish
	 * with RESULT_FIRST_USER.
	 */
	void wyjdz() {
		Intent dane = new Intent();
		dane.putExtra("wyjdz", "tak");
		dane.putExtra("funkcja", "nic");
		setResult(RESULT_FIRST_USER, dane);
		finish();
	}

	void wyjdz_cofnij() {
		Intent dane = new Intent();
		dane.putExtra("wyjdz", "nie");
		dane.putExtra("funkcja", "nic");
		setResult(RESULT_FIRST_USER, dane);
		finish();
	}
	
	// blokuje obecna orientacje ekranu
	private void stopOrientation() {
        // Locks the screen in the direction it currently faces, so it cannot rotate while the
        // request and progress dialog are active. In portrait, a rotation of 0 or 270 keeps normal
        // portrait and anything else gives reverse portrait. In landscape, a rotation of 0 or 90
        // gives normal landscape.
        int rotation;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }
	
	
	// sprawdza czy istnieje taki plik
	boolean sprawdz_istnienie_pliku() {
		// Compares the base name of each existing file of the same kind and extension with
		// nazwa_pliku, ignoring case. For example, ".../Trasa1.gpx" gives "Trasa1", which matches
		// "trasa1". Any exception reports the name as taken, so nothing is saved.
		boolean wynik = false;
		String pliki[] = {};
		try {
			if (typ_pliku == 1) {
				sc = c_Opcje.gpsOpcje.trasa;
				if (gpx) {
					pliki = sc.wyszukaj_sciezki("gpx");
				} else {
					pliki = sc.wyszukaj_sciezki("kml");
				}
			} else if (typ_pliku == 0) {
				sc = c_Opcje.gpsOpcje.sciezka;
				if (gpx) {
					pliki = sc.wyszukaj_sciezki("gpx");
				} else {
					pliki = sc.wyszukaj_sciezki("kml");
				}
			} else if (typ_pliku == 2) {
				pt = c_Opcje.gpsOpcje.punkty;
				if (gpx) {
					pliki = pt.wyszukaj_punkty("gpx");
				} else {
					pliki = pt.wyszukaj_punkty("kml");
				}
			}
			int i = 0;
			for (String plik: pliki) {
				String pom;
				int start;
				int stop;
				// The base name is the text between the last '/' and the last '.'.
				start = plik.lastIndexOf("/") +1;
				stop = plik.lastIndexOf(".");
				pom = plik.substring(start,stop);
			
				if (pom.equalsIgnoreCase(nazwa_pliku)) {
					return true;
				}
				i++;
			}
		} catch (Throwable e) {
			wynik = true;
		}
		return wynik;
	}

	// sprawdza czy kod jest ok
	private boolean sprawdz_kod() {
		boolean wynik = true;

		String str_kod = edit_kod.getText().toString();
		// Spaces are removed before the length check, so "12 34" is accepted as "1234". That value
		// is kept in kod for the query.
		str_kod = str_kod.replace(" ", "");
		if (str_kod.length() != 4) {
			wynik = false;
			Toast.makeText(getApplicationContext(),
					R.string.odbieranie_popraw_kod, Toast.LENGTH_LONG).show();
		} else {
			kod = str_kod;
		}
		return wynik;
	}

	private String przygotuj_argumenty() {

		String suma;
		c_szyfruj szyfruj = new c_szyfruj(getApplicationContext());
		String tmp = "dwwd566" + kod;
		// The checksum comes from szyfruj.KR_szyfr.Md5Str over a fixed prefix joined to the code,
		// and is sent next to the plain code.
		suma = szyfruj.KR_szyfr.Md5Str(tmp);

		return "?Kod=" + kod + "&Suma=" + suma;
	}
	
	/**
	 * Expects "status;prefixname.ext|content". Returns 0 on success, 2 for status 402, and 1 for
	 * anything else, including exceptions. It runs on the background thread and writes the
	 * activity fields. For example, "200;r_Trasa1.gpx|<content>" gives typ_pliku 1, gpx true and
	 * nazwa_pliku "Trasa1".
	 */
	public int analizuj_wyniki(String wynik) {
		int blad = 1;
		try {
			int poz = wynik.indexOf("|");
			// The header before '|' must be between 1 and 39 characters long.
			if (poz > 0 && poz < 40 ) {
				String sterowanie[] = wynik.substring(0, poz).split(";");
				if (sterowanie.length > 0) {
					// kod odpowiedzi serwera
					if (sterowanie[0].equals("200")) {
						blad = 0;
					} else if (sterowanie[0].equals("402")){
						blad = 2;
					} else {
						blad = 1;
					}
					
					if (blad == 0 && sterowanie.length != 1) {
						
						// typ pliku
						String s_typ = sterowanie[1].substring(0, 2);
						// The first two characters are the type prefix; the rest is the name with
						// its extension.
						nazwa_pliku = sterowanie[1].substring(2, sterowanie[1].length());
						if (s_typ.equals("p_")) {
							typ_pliku = 0;
						} else if (s_typ.equals("r_")) {
							typ_pliku = 1;
						} else if (s_typ.equals("w_")) {
							typ_pliku = 2;
						} else {
							blad = 1;
						}
						
						// typ podtypu pliku
						if (blad == 0) {
							String ext = nazwa_pliku.substring(nazwa_pliku.lastIndexOf("."));
							if (ext.equals(".gpx")) {
								gpx = true;
							} else if (ext.equals(".kml")){
								gpx = false;
							} else {
								blad = 1;
							}

							// pobierz nazwe pliku
							if (blad == 0) {
								nazwa_pliku = nazwa_pliku.substring(0,nazwa_pliku.lastIndexOf("."));

								// pobierz zawartosc pliku
								zawartosc_pliku = wynik.substring(poz + 1, wynik.length());

								// Content shorter than 20 characters counts as a failed download.
								if (zawartosc_pliku.length() < 20) {
									blad = 1;
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			blad = 1;
		}
		return blad;
	}

	// wyswietla komunikat dla diala
	void pokaz_dialog_wynik(String wiadomosc) {
		// The dialog's only button closes it and leaves the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(ja);
		builder.setMessage(wiadomosc)
				.setPositiveButton(R.string.text_dalej,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								wyjdz_cofnij();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// pokazuje blad pobierania
	void blad_pobierania(int blad) {
		if (blad == 2) {
			Toast.makeText(getApplicationContext(),
					R.string.odbieranie_blad_pobierania_kod, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.odbieranie_blad_pobierania_ogolny,
					Toast.LENGTH_LONG).show();
		}
	}

	// widok 2
	void zaladuj_widok_2() {
		String str_typ = "";
		// For example, typ_pliku 1 with gpx gives the label suffix " trasy typu gpx".
		if (typ_pliku == 0) {
			str_typ = " śladu typu ";
		} else if (typ_pliku  == 1) {
			str_typ = " trasy typu ";
		} else if (typ_pliku == 2) {
			str_typ = " punktów typu ";
		}

		if (gpx) {
			str_typ += "gpx";
		} else {
			str_typ += "kml";
		}
		
		plik_pobrany = true;
		textView_typ.setText(getString(R.string.odbieranie_pobrany_typ) + str_typ);
		button_pobierz.setText(getString(R.string.odbieranie_guzik_zapisz));
		// The name parsed from the reply is pre-filled for the user to edit before saving.
		edit_nazwa_pliku.setText(nazwa_pliku);
		linearLayout_gora.setVisibility(View.GONE);
		linearLayout_dol.setVisibility(View.VISIBLE);
	}
	
	 public boolean isFilenameValid(String file){
		    // Returns false only when getCanonicalPath throws for this path.
		    File f = new File(file);
		    try{
		        f.getCanonicalPath();
		        return true;
		    } catch(Throwable e){
		        return false;
		    }                
		}
	 
	// zapisuje pobrany plik
	void zapisz_plik() {
		try {
			// pobierz nazwe pliku
			String sciezka_pliku = Environment.getExternalStorageDirectory() + "/Mazury/";

			// The name is taken again from the edit field with spaces removed, so the user's edit
			// replaces the parsed name.
			nazwa_pliku = edit_nazwa_pliku.getText().toString();
			nazwa_pliku = nazwa_pliku.replace(" ", "");
			
			if (typ_pliku == 1) {
				sciezka_pliku += c_Opcje.gpsOpcje.trasa.folder;
			} else if (typ_pliku == 0) {
				sciezka_pliku += c_Opcje.gpsOpcje.sciezka.folder;
			} else if (typ_pliku == 2) {
				sciezka_pliku += c_Opcje.gpsOpcje.punkty.folder;
			}

			// czy istnieje plik o tej nazwie
			if (sprawdz_istnienie_pliku()) {
				Toast.makeText(getApplicationContext(), R.string.odbieranie_blad_nazwa_istnieje, Toast.LENGTH_LONG)
						.show();
			} else {

				sciezka_pliku += nazwa_pliku;
				// dopisz rozszerzenia
				if (gpx) {
					sciezka_pliku += ".gpx";
				} else {
					sciezka_pliku += ".kml";
				}
				// czy jest poprawna nazwa pliku
				if (!new File(nazwa_pliku).getName().equals(nazwa_pliku)
						|| isFilenameValid(sciezka_pliku) == false) {
					Toast.makeText(getApplicationContext(), R.string.odbieranie_blad_nazwa_nieprawidlowa, Toast.LENGTH_LONG)
							.show();
				} else {
					// zapisz plik
					OutputStreamWriter out = new OutputStreamWriter(
							new FileOutputStream(sciezka_pliku, true));
					// The writer is opened with the append flag, and close runs even if the write
					// fails.
					try {
						out.write(zawartosc_pliku);
					} finally {
						out.close();
					}
					Toast.makeText(getApplicationContext(), R.string.odbieranie_powodzenie_zapisu, Toast.LENGTH_LONG).show();
					wyjdz_cofnij();
				}
			}
		} catch (Throwable t) {
			Toast.makeText(getApplicationContext(),
					R.string.odbieranie_blad_blad_zapisu, Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Shown in onPreExecute and dismissed in onPostExecute.
	 */
	public ProgressDialog progressDialog;

	// watek pobierajacy dane z serwera
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {

		boolean rezultat = false;
		String kod = "";
		int blad = 1;

		@Override
		protected String doInBackground(String... params) {
			// Httpwyslij.wynik reports whether the transfer succeeded. The parser runs only on
			// success, and any nonzero code turns the result into a failure.
			Httpwyslij = new c_Httpwyslij();
			Httpwyslij.download_string(adres);
			rezultat = Httpwyslij.wynik;
			if (rezultat) {
				blad = analizuj_wyniki(Httpwyslij.wynik_pobrania);
				if (blad != 0) {
					rezultat = false;
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			stopOrientation();
			progressDialog = ProgressDialog.show(c_act_wymiana_pobierz.this,
					"", "Pobieram dane z serwera. Proszę czekać...");
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so the fields it wrote can be read here.
			// blad 2 selects the code-specific error message.
			stopOrientation();
			progressDialog.dismiss();
			if (rezultat) {
				zaladuj_widok_2();
			} else {
				blad_pobierania(blad);
			}
		}
	}
}
