/*
 * Shows the start screen of the download section and fetches the index of packages that can be
 * downloaded. A button click picks the index address from string resources. Watek_asynchroniczny
 * then locks the orientation and shows a progress dialog. In the background it runs pobierz_liste,
 * which saves the index to a file, and then OtworzPlikListyMap on c_Opcje.pobierz_Opcje_trasa,
 * which parses it. On success this screen closes and c_act_pobierz_lista_map opens; on failure it
 * stays. onCreate can also open the playback screen, or hand over to the progress screen when
 * pobieranie_trwa reports a running download.
 */
package dalvenor.kamap.pobieranie_tras;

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
import android.widget.TextView;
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

	/**
	 * Error text set by pobierz_liste when the download throws. onPostExecute shows it only when
	 * it is not null, so an index shorter than 10 bytes, which sets no text, closes the dialog
	 * silently unless an earlier failure left a message here.
	 */
	String wynik;
	/**
	 * Index URL chosen in the click handler just before the task starts. pobierz_liste reads it on
	 * the background thread, so it must be set before execute.
	 */
	String adres_listy = "";

	public ProgressDialog progressDialog;

	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {

		/**
		 * Outcome of both background steps, read by onPostExecute on the UI thread. doInBackground
		 * returns null, so the result travels only through this field.
		 */
		boolean rezultat = false;
		

		@Override
		protected String doInBackground(String... params) {
			
			rezultat = c_act_pobierz_start.this.pobierz_liste();
				
			// The parse runs only when the file was saved, and it opens the plik_listy path that
			// pobierz_liste has just stored in the shared options.
			if(rezultat)
				rezultat = c_Opcje.pobierz_Opcje_trasa.OtworzPlikListyMap();
				
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The orientation is fixed before the dialog appears, so a rotation cannot recreate
			// the activity while the task still refers to it and to progressDialog.
			stopOrientation();
			progressDialog = ProgressDialog.show(c_act_pobierz_start.this, "", "Pobieram informacje z Internetu. Proszę czekać...");
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Releases the lock taken in onPreExecute and lets the system choose the orientation
			// again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			if(rezultat){
				// This screen is finished before the package list opens, so going back from the
				// list does not return here.
				finish();
				startActivity(new Intent(getApplicationContext(),c_act_pobierz_lista_map.class));
			} else 
				if(wynik != null)
					Toast.makeText(getApplicationContext(), wynik, 2000).show();
		}

	}	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pobierz_start);

   	   	new c_Opcje(getApplicationContext());

   	   	// czy mamy odtwarzać trasę
        if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
        	// odpalamy okno odtwarzania
			startActivity(new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class));
        }

        TextView label_opis = (TextView) findViewById(R.id.label_opis);
        // pobieraj_pliki decides both the description shown here and, in the click handler, the
        // index address: true selects kamap_lista_tras and false selects kamap_lista_punkty.
        if(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa)
        	label_opis.setText(R.string.pobierz_start_info_trasa1);
        else 
        	label_opis.setText(R.string.pobierz_start_info_trasa2);
		Button button_pobierz_liste = (Button) findViewById(R.id.button_pobierz_liste);
		button_pobierz_liste.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
            	try{
            		if(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa)
            			adres_listy = getString(R.string.kamap_lista_tras);
            		else 
            			adres_listy = getString(R.string.kamap_lista_punkty);
            		// An AsyncTask can be executed only once, so each click creates a new task;
            		// the "" argument is not read by doInBackground.
            		new Watek_asynchroniczny().execute("");
            	}catch(Throwable tr){
	            	Toast.makeText(c_act_pobierz_start.this.getApplicationContext(), R.string.pobierz_blad_pobrania_indeksu, Toast.LENGTH_LONG).show();                	            		
            	}
            }
		});
        

        // czy mamy kontynuować pobieranie
        if(c_Opcje.pobierz_Opcje_trasa.pobieranie_trwa){
        	// A download that is already running takes precedence: this screen closes at once and
        	// the progress screen opens instead.
        	finish();
        	startActivity(new Intent(getApplicationContext(),c_act_pobierz_stan_pobierania.class));
        }
        
	}	
	
	
	// blokuje obecna orientacje ekranu
	private void  stopOrientation() {
        // Combines the configuration orientation with the display rotation to pick one of four
        // fixed orientations. A portrait configuration at ROTATION_0 or ROTATION_270 gives
        // PORTRAIT, and any other rotation gives REVERSE_PORTRAIT. Any non-portrait configuration
        // at ROTATION_90 or ROTATION_0 gives LANDSCAPE, and otherwise REVERSE_LANDSCAPE.
        int currentOrientation=getResources().getConfiguration().orientation;
        int currentDisplayOrientation;
        currentDisplayOrientation=getWindowManager().getDefaultDisplay().getOrientation();
        if (currentOrientation==Configuration.ORIENTATION_PORTRAIT) {
            if (currentDisplayOrientation==Surface.ROTATION_0 || currentDisplayOrientation==Surface.ROTATION_270){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        } else {
            if (currentDisplayOrientation==Surface.ROTATION_90 || currentDisplayOrientation==Surface.ROTATION_0){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// GPS runs temporarily only while this screen is in the foreground; onPause stops it
		// again.
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	
	// reakcja na kliknięcie klawisza
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first stores the "wyjdz" = "nie" result and finishes, and the key event is
			// still passed on to the superclass afterwards.
			wyjdz_cofnij();
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	// zamkniecie okna z wynikiem "wyjdz" = "tak"
	void wyjdz(){
		// Both exit methods return RESULT_FIRST_USER with "funkcja" = "nic"; they differ only in
		// the "wyjdz" value the caller reads.
		Intent data = new Intent();
        data.putExtra("wyjdz", "tak");
        data.putExtra("funkcja", "nic");
		setResult(RESULT_FIRST_USER,data);
        finish();
	}

	// anulowanie i zamkniecie okna
	void wyjdz_cofnij(){
		Intent data = new Intent();
        data.putExtra("wyjdz", "nie");
        data.putExtra("funkcja", "nic");
		setResult(RESULT_FIRST_USER, data);
        finish();
    }

	
	// pobieranie listy do pliku w katalogu pobierania
    boolean pobierz_liste() {
        HttpURLConnection c = null;
        FileOutputStream f = null;
        try {
			String path = adres_listy;
			// The download directory and index path are stored in the shared options because
			// OtworzPlikListyMap opens plik_listy from there. The file name depends on
			// pobieraj_trasa.
			c_Opcje.pobierz_Opcje_trasa.katalog_pobieranie = Environment.getExternalStorageDirectory()+"/Mazury/download";
			if(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa)
				c_Opcje.pobierz_Opcje_trasa.plik_listy = c_Opcje.pobierz_Opcje_trasa.katalog_pobieranie+"/trasa_list.xml";
			else
				c_Opcje.pobierz_Opcje_trasa.plik_listy = c_Opcje.pobierz_Opcje_trasa.katalog_pobieranie+"/punkty_list.xml";
			File plik = new File(c_Opcje.pobierz_Opcje_trasa.katalog_pobieranie+"/");
			// czy ten folder istnieje ?
			if (plik.isDirectory() == false) {
			    // mkdir creates only the last level of the path, so the parent Mazury directory
			    // must already exist. Otherwise opening the output file throws, and the method
			    // fails with wynik set.
			    plik.mkdir();
			}

	        URL u = new URL(path);
	        c = (HttpURLConnection)u.openConnection();
	        c.setRequestMethod("GET");
	        c.setDoOutput(false);
	        // With both timeouts at 10 s, a stalled server ends in the catch block instead of
	        // blocking the task.
	        c.setConnectTimeout(10000);
	        c.setReadTimeout(10000);
	        c.connect();
	
	        f = new FileOutputStream(new File(c_Opcje.pobierz_Opcje_trasa.plik_listy));
	
	        InputStream in = c.getInputStream();
	
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end of
	        // the stream.
	        while ( (len1 = in.read(buffer)) > 0 ) {
	        	f.write(buffer, 0, len1);
	        }
	        f.close();
	        
	        // czy odpowiedz nie jest pusta
	        File plik_listy = new File(c_Opcje.pobierz_Opcje_trasa.plik_listy);
	        // A body under 10 bytes counts as an empty answer. For example, a 0-byte reply returns
	        // false without setting wynik.
	        if(plik_listy.length() < 10)
	        	return false;
	        
        } catch (Throwable e1) {
  			wynik = getString(R.string.pobierz_blad_pobrania_indeksu);
			return false;
        } finally {
        	// The file and the connection are closed on every path, also after an exception.
        	try {
        		if(f != null) f.close();
        	} catch (Throwable e1) {
        	}
        	if(c != null) c.disconnect();
        }
        
		return true;
    }	

    
    
}
