/*
 * Lets the user pick a saved GPX or KML file of one kind (trasy, sciezki or punkty) and upload it
 * to the exchange server, then shows the code the server returns. The radio buttons and onStart
 * rebuild the file list through wyszukaj_pliki. That method fills pliki with full paths and the
 * spinner with bare names at the same positions, and the spinner listener copies the chosen path
 * into wybrany_plik. On send, przygotuj_argumenty builds the query for adres. Watek_asynchroniczny
 * then uploads on a background thread and checks the reply with analizuj_wyniki, and its results
 * are read back on the UI thread to show either a dialog or an error toast.
 */
package dalvenor.kamap.wymiana;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.mazur.R;
import dalvenor.mazur.rejestracja.c_szyfruj;

public class c_act_wymiana_wyslij extends Activity {

	/**
	 * Points at this activity so that inner listeners can use it as the context for the result
	 * dialog.
	 */
	c_act_wymiana_wyslij ja;
	
	Handler mHandler = new Handler();

	String wynik = null;
	
	/**
	 * Set on the UI thread by the send button before the task starts, and read by doInBackground,
	 * so it must be complete before execute is called.
	 */
	String adres = "";
	/**
	 * Replaced by a fresh instance in every doInBackground run, so no upload reuses the state of
	 * an earlier one.
	 */
	c_Httpwyslij Httpwyslij = new c_Httpwyslij();
	public ProgressDialog progressDialog;
	String wynik_pobrania;
	
	// lista plikow
	String pliki[];
	/**
	 * Shows names without folder or extension, while pliki keeps the full paths in the same order,
	 * so a spinner position indexes pliki directly.
	 */
	Spinner spinner;
	
	// ktory nacisniety
	String wybrany_plik;
	
	RadioButton kml;
	RadioButton gpx;
	RadioButton rbtrasy;
	RadioButton rbsciezki;
	RadioButton rbpunkty;
	
	/**
	 * Hold the source object used by the last listing: sc for trasy or sciezki, pt for punkty.
	 */
	c_sciezka sc;
	c_punkty pt;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wymiana_wyslij);
        
        ja = this;
        
        // jesli trzeba to zostaw sie w odtwazniu
        new c_Opcje(getApplicationContext());
		// The c_Opcje instance above is created only for the effect of its construction, before
		// the static calls. If playback should go on, the playback view is started on top, and
		// this screen still finishes its own setup below.
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
			Intent in = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(in);
		}
		
		kml = (RadioButton) findViewById(R.id.kml);
		gpx = (RadioButton) findViewById(R.id.gpx);
		rbtrasy = (RadioButton) findViewById(R.id.rbtrasy);
		rbsciezki = (RadioButton) findViewById(R.id.rbsciezki);
		rbpunkty = (RadioButton) findViewById(R.id.rbpunkty);
		
		// Defaults of GPX and trasy mean that both radio groups have a checked button when onStart
		// first calls wyszukaj_pliki.
		gpx.setChecked(true);
		
		kml.setOnClickListener(myOptionOnClickListener);
		gpx.setOnClickListener(myOptionOnClickListener);
		rbtrasy.setChecked(true);
		rbtrasy.setOnClickListener(myOptionOnClickListener);
		rbsciezki.setOnClickListener(myOptionOnClickListener);
		rbpunkty.setOnClickListener(myOptionOnClickListener);
		
		// The spinner starts empty and gets its real adapter from wyszukaj_pliki in onStart.
		String dane[] = {};
		spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, dane);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		// przycisk wyslij
		Button Button_wyslij = (Button)findViewById(R.id.Button_wyslij);
		Button_wyslij.setOnClickListener(new Button.OnClickListener() 
		{		
			public void onClick(View v) 
			{				
				// Locks the current orientation so that a rotation during the upload does not
				// recreate the activity while the task and its progress dialog are still tied to
				// this instance.
				stopOrientation();

				// Any throw while building the address or starting the task shows the same toast
				// as a failed upload, instead of ending the activity.
				try {
					adres = "http://exchange.example/wymiana.php" + przygotuj_argumenty();
					new Watek_asynchroniczny().execute( new String[] { "" } );
				}	catch (Throwable th) {
					blad_wysylania();
				}
			}				
		});
		
		// przycisk anuluj
		Button anuluj = (Button)findViewById(R.id.anuluj);
		anuluj.setOnClickListener(new Button.OnClickListener() 
		{		
			public void onClick(View v) 
			{				
				wyjdz_cofnij();
			}				
		});
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilt every time the screen becomes visible, so files saved while it was hidden appear
		// in the list.
		wyszukaj_pliki();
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
	    // Back reports wyjdz=nie through wyjdz_cofnij, so the caller only returns; the key event
	    // still goes on to the superclass afterwards.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	      	wyjdz_cofnij();
	    }		  
	  return super.onKeyDown(keyCode, event);
	}

	// wyjdz z programu
	void wyjdz()
	{
		// Both exit methods return RESULT_FIRST_USER with funkcja=nic and differ only in the wyjdz
		// extra: tak here, nie in wyjdz_cofnij.
		Intent data = new Intent();
   		data.putExtra("wyjdz", "tak");
   		data.putExtra("funkcja", "nic");
   		setResult(RESULT_FIRST_USER, data);
   		finish();
	}	
// wyjdz z programu
	void wyjdz_cofnij()
	{
		Intent data = new Intent();
   		data.putExtra("wyjdz", "nie");
   		data.putExtra("funkcja", "nic");
   		setResult(RESULT_FIRST_USER, data);
   		finish();
	}	
	
	// zablokuj aktualna orientacje ekranu
	private void stopOrientation() {
	    // Turns the current orientation plus display rotation into a fixed request. For example,
	    // portrait at ROTATION_0 or ROTATION_270 requests portrait and any other rotation requests
	    // reverse portrait; landscape at ROTATION_90 or ROTATION_0 requests landscape, otherwise
	    // reverse landscape.
	    int orientation = getResources().getConfiguration().orientation;
	    int rotation = getWindowManager().getDefaultDisplay().getOrientation();
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	if ((rotation==Surface.ROTATION_0) || (rotation==Surface.ROTATION_270)) {
	    		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	} else {
	    		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	    	}
	    } else {
	    	if ((rotation==Surface.ROTATION_90) || (rotation==Surface.ROTATION_0)) {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
	    }
	}	
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 public void onItemSelected(AdapterView<?> parent,
		     View view, int pos, long id) {
			 
			 // Valid only because the adapter was built from nazwy, which has the same length and
			 // order as pliki.
			 wybrany_plik = pliki[pos];
		 }

		 public void onNothingSelected(AdapterView parent) {
		 }
	}

	// watek do wysylania
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {
		
		/**
		 * Written in doInBackground and read in onPostExecute, which runs on the UI thread after
		 * the background work ends.
		 */
		boolean rezultat = false;
		String kod = "";
		
		protected void onPreExecute() {
			stopOrientation();	
			progressDialog = ProgressDialog.show(c_act_wymiana_wyslij.this, "", "Wysyłam dane na serwer. Proszę czekać...");
		}

		protected String doInBackground(String... params) {
			
			Httpwyslij = new c_Httpwyslij();
			// uploadFile runs to completion on this thread; its outcome is then read from the
			// wynik and wynik_pobrania fields.
			Httpwyslij.uploadFile(wybrany_plik, adres);
			rezultat = Httpwyslij.wynik;
			if (rezultat== true) {
				kod = analizuj_wyniki(Httpwyslij.wynik_pobrania);
				// analizuj_wyniki returns an empty string for any rejected reply, so this turns a
				// reply that was received but is invalid into a failure.
				if (kod.length() < 2) rezultat = false;
			}
			return null;
		}

		protected void onProgressUpdate( Void... values ) {
		}

		protected void onPostExecute( String result ) {
			stopOrientation();	
			// The progress dialog is closed before either outcome is shown, so it never covers the
			// result.
			progressDialog.dismiss();
			if (rezultat == true) {
				pokaz_dialog_wynik(getString(R.string.wysylanie_powodzenie1) + "\n\n" + kod + "\n\n" + getString(R.string.wysylanie_powodzenie2));
			} else {
				blad_wysylania();
			}
		}

	}	
	
void wyszukaj_pliki() {
		
	// The checked kind picks the source object and the checked format picks the extension passed
	// to it. If no kind button is checked, pliki keeps its previous contents.
	if(rbtrasy.isChecked() == true)	{
		sc = c_Opcje.gpsOpcje.trasa;
		if(gpx.isChecked() == true)	{pliki = sc.wyszukaj_sciezki("gpx"); }
		else {pliki = sc.wyszukaj_sciezki("kml"); }
	} else 	if(rbsciezki.isChecked() == true) 	{
		sc = c_Opcje.gpsOpcje.sciezka;
		if(gpx.isChecked() == true)	{pliki = sc.wyszukaj_sciezki("gpx"); }
		else {pliki = sc.wyszukaj_sciezki("kml"); }
	} else if(rbpunkty.isChecked() == true) 	{
		pt = c_Opcje.gpsOpcje.punkty;
		if(gpx.isChecked() == true)	{pliki = pt.wyszukaj_punkty("gpx"); }
		else {pliki = pt.wyszukaj_punkty("kml"); }
	}
	
	// skopiuj sumielnie do nowej tablicy i od razu uzupelnij
	String nazwy[] = pliki.clone();
	int i = 0;
	for (String sciezka : nazwy) {
		// Strips the folder and extension. For example, "/sd/trasy/las.gpx" has its last slash at
		// 9 and its last dot at 13, giving "las".
		int st = sciezka.lastIndexOf("/");
		int sk = sciezka.lastIndexOf(".");
		nazwy[i] = sciezka.substring(st+1, sk);
		i = i+1;
	}
	
	// wstaw do spinera; poprzedni wybor znika, nowy ustawia onItemSelected (pusta lista go nie ustawia)
	wybrany_plik = null;
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1, nazwy);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);
	}
	
// przygotuj argumenty
	private String przygotuj_argumenty()
	{
	String str_wyn = "";
	String typ = "";
	try{	
		// The one-letter type is sent in the query and is also part of the hashed string, so both
		// must agree.
		if(rbtrasy.isChecked() == true)	{ typ = "r"; } else if(rbsciezki.isChecked() == true) 	{ typ = "p"; } else if(rbpunkty.isChecked() == true) 	{ typ = "w"; }
		
		File file = new File(wybrany_plik);
		String plik = file.getName();
		
		// Example: "Trasa rowerowa nad jeziorem.gpx" keeps 20 base characters, "Trasa rowerowa nad
		// j", then becomes "trasarowerowanadj.gpx" after the extension is added back, the text is
		// lowercased and the spaces are removed.
		String podstawa = plik.substring(0, plik.lastIndexOf("."));
		if (podstawa.length() > 20) {
			podstawa = podstawa.substring(0, 20);
		}
		
		String nazwa = podstawa + plik.substring(plik.lastIndexOf("."));
		nazwa = nazwa.toLowerCase().replace(" ", "");
		
		c_szyfruj szyfr = new c_szyfruj(getApplicationContext());						
	
		String str_szyfr = "UPLOAD_SALT" + typ + nazwa;
		// The checksum covers the fixed prefix, the type letter and the normalised name, giving a
		// query such as "?Typ=r&Sum=" plus the digest string.
		String suma = szyfr.KR_szyfr.Md5Str(str_szyfr);
		
		str_wyn = "?Typ=" + typ + "&Sum=" + suma;
	} catch (Throwable th) {
	}
		return str_wyn;
	}
// analizuj rezultaty -> zwraca kod lub pusty ciag przy bledzie
	public String analizuj_wyniki(String dane)
	{
		// The reply must be exactly "status;code" with status 200 and a code longer than two
		// characters. "200;AB12" gives "AB12". "200;ab", "404;AB12", "200;a;b" and "200;" (whose
		// trailing empty field split drops) all give "". A null reply also gives "".
		Boolean wynik = true;
		String kod = "";
		
		try{
			if(dane == null) wynik = false;
			if(wynik == true) {
				String[] tab_wyn = dane.split(";");
				
				if(tab_wyn.length == 2) {
					if(tab_wyn[0].equals("200")) {
						if(tab_wyn[1].length() > 2) {
							kod = tab_wyn[1];
						} else {
							wynik = false;
						}
					} else {
						wynik = false;
					}
				} else {
					wynik = false;
				}
			}
			if(wynik == true) {
				return kod;
			} else {
				return "";
			}			
		} catch (Throwable th) {
			return "";
		}
	}
//	pokaz dialog z wynikiem wysylania
	void pokaz_dialog_wynik(String wiadomosc) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ja);
		builder.setMessage(wiadomosc)
      	       .setPositiveButton(R.string.text_dalej, new DialogInterface.OnClickListener() {
      	           // Confirming the success dialog also closes the screen and returns wyjdz=nie to
      	           // the caller.
      	           public void onClick(DialogInterface dialog, int id) {
      	                dialog.cancel();
      	                wyjdz_cofnij();
      	           }
      	       });
      	AlertDialog alert = builder.create();
		alert.show();
	}	
	
	void blad_wysylania()
	{
		// Shared by a failed start in the send button handler and by a failed task in
		// onPostExecute.
		Toast.makeText(getApplicationContext(), R.string.wysylanie_blad, Toast.LENGTH_LONG).show();	
	}
	
	/**
	 * One listener serves all five radio buttons, so changing either the format or the kind
	 * reloads the list and clears the current choice.
	 */
	View.OnClickListener myOptionOnClickListener = new View.OnClickListener(){

	 @Override
	 public void onClick(View v) {
		 wyszukaj_pliki();
	 }};
	    
}
