/*
 * Lets the user fetch the map list, then opens the map list screen once the list has been
 * downloaded and parsed. A button click starts Watek_asynchroniczny: its background step runs
 * pobierz_liste, which saves the list over HTTP into the download folder, and then
 * c_Opcje.pobierz_Opcje.OtworzPlikListyMap, which parses that saved file. Screen rotation is
 * locked while the task runs and unlocked when it finishes. On start the activity may also open
 * the playback screen, or jump straight to the download status screen when a download is already
 * running.
 */
package dalvenor.kamap.pobieranie_punktow;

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
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pobierz_start);
        
        // Built with the application context before any c_Opcje members are read below.
        new c_Opcje(getApplicationContext());
        
        if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() == true)
        {
		    startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));        	
        }        
        
        Button button_pobierz_liste = (Button) findViewById(R.id.button_pobierz_liste);
        button_pobierz_liste.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{	
					// The list URL comes from a string resource and is read by pobierz_liste on
					// the background thread through this field.
					adres_listy = getString(R.string.kamap_lista_map);
					Watek_asynchroniczny watek_asynchroniczny = new Watek_asynchroniczny();
					watek_asynchroniczny.execute("");

				}
		        catch(Throwable e)
		        {
					Toast.makeText(getApplicationContext(), R.string.pobierz_blad_pobrania_indeksu, Toast.LENGTH_LONG).show();		    		   
		        }
			}
		});
        
        
        
        // When a download is already in progress, this screen closes and the status screen is
        // shown instead.
        if(c_Opcje.pobierz_Opcje.pobieranie_trwa == true)
        {
		    finish();
		    startActivity(new Intent(getApplicationContext(), c_act_pobierz_stan_pobierania.class));        	
        }
    }
    
	/**
	 * Pins the current orientation so a rotation cannot recreate the activity while the progress
	 * dialog is shown. For example, portrait with ROTATION_180 gives reverse portrait, and
	 * landscape with ROTATION_270 gives reverse landscape.
	 */
	private void stopOrientation() {
		int rotation = 0; 
		int orientation = getResources().getConfiguration().orientation;
		
		rotation = getWindowManager().getDefaultDisplay().getOrientation();
		
 		if(orientation == Configuration.ORIENTATION_PORTRAIT)
 		{ 
 			if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180) )
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); 
 			else
	 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
 		else
 		{		
 			if ((rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270) )
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
 			else
 				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
 		 }    		
 	}
    
    @Override
    //Po wznowieniu aktywności
    protected void onResume() {
    	super.onResume();	

    	// Paired with stopGPSTymczasowo in onPause, so GPS runs only while this screen is in
    	// front.
    	c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
    
	@Override
	//Po wstrzymaniu aktywności
	protected void onPause() {
		super.onPause();

		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}  

	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			wyjdz_cofnij();
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Returns result code 1 with "wyjdz" set to "tak". wyjdz_cofnij sends the same result with
	 * "nie".
	 */
	void wyjdz()
	{
		Intent dane = new Intent();
		dane.putExtra("wyjdz", "tak");
		dane.putExtra("funkcja", "nic");
		setResult(1, dane);
		finish();
	}
	
	void wyjdz_cofnij()
	{
		Intent dane = new Intent();
		dane.putExtra("wyjdz", "nie");
		dane.putExtra("funkcja", "nic");
		setResult(1, dane);
		finish();
	}
	
	/**
	 * Runs on the background thread. It sets the shared download folder and list path, which
	 * OtworzPlikListyMap later reads, so it must run first. It returns true only when the saved
	 * file holds at least 10 bytes.
	 */
	boolean pobierz_liste() {
		boolean ok = false;
		HttpURLConnection c = null;
		FileOutputStream f = null;
		
		try
		{		
		    String path = adres_listy;
		    		    
			c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment.getExternalStorageDirectory() + "/Mazury/download";
		    c_Opcje.pobierz_Opcje.plik_listy = c_Opcje.pobierz_Opcje.katalog_pobieranie + "/map_list.xml";
	
			
			//Sprawdzamy, czy jest katalog na karcie
	        File plik = new File(c_Opcje.pobierz_Opcje.katalog_pobieranie + "/");
	        ///Jeśli nie ma, to go tworzymy
	        if(!plik.isDirectory()) plik.mkdir();

		    URL u = new URL(path);
		    c = (HttpURLConnection) u.openConnection();
		    c.setRequestMethod("GET");
		    c.setDoOutput(false);
		    // Connect and read each give up after 10 s. This ends up in the catch block and
		    // returns false.
		    c.setConnectTimeout(1000 * 10);
		    c.setReadTimeout(1000 * 10);		    
		    c.connect();
	
			f = new FileOutputStream(new File(c_Opcje.pobierz_Opcje.plik_listy));
		
		
		    InputStream in = c.getInputStream();
		
		    byte[] buffer = new byte[1024];
		    int len1 = 0;
		    while ( (len1 = in.read(buffer)) > 0 ) 
		    {
		        f.write(buffer,0,len1);
		    }
		    f.close();

		    File plik_listy = new File(c_Opcje.pobierz_Opcje.plik_listy);
		    
		    //Plik listy mniejszy niż 10 bajtów traktujemy jako błąd
		    if(plik_listy.length() < 10) return(false);
		    
			return(true);
		}
        catch(Throwable e)
        {
        	// The message is stored for onPostExecute, because a Toast cannot be shown from this
        	// worker thread.
        	wynik = getString(R.string.pobierz_blad_pobrania_indeksu);
		    ok = false;
        }
        finally
        {
        	// The file and the connection are closed on every path, also after an exception.
        	try
        	{
        		if(f != null) f.close();
        	}
        	catch(Throwable e)
        	{
        	}
        	if(c != null) c.disconnect();
        }
		return(ok);
	}

	
	
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread.
		 */
		boolean rezultat = false;
		
		@Override
		protected String doInBackground(String... params) 
		{				
			rezultat = pobierz_liste();
			
			//Jeśli udało się pobrać listę, to wczytujemy pakiety z pliku
			if(rezultat == true)
			{
				// Parsing runs only after a successful download. Its result replaces rezultat, so
				// a parse failure also keeps the user on this screen.
				rezultat = c_Opcje.pobierz_Opcje.OtworzPlikListyMap();
			}
			
		    return(null);
		}

		@Override
		protected void onPreExecute() 
		{
			stopOrientation();
			progressDialog = ProgressDialog.show(c_act_pobierz_start.this, "","Pobieram informacje o mapie. Prosz\u0119 czeka\u0107...");
		}
		
		@Override
		protected void onProgressUpdate(Void... values) 
		{

		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Releases the orientation lock set by stopOrientation in onPreExecute.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			
			if(rezultat == true)
			{
				// This screen closes and is replaced by the map list, which shows the packages
				// just parsed.
				finish();
		    	startActivity(new Intent(getApplicationContext(), c_act_pobierz_lista_map.class));
			}
			else
			{
				if(wynik != null)
				{
					Toast.makeText(getApplicationContext(), wynik, 2000).show();
				}
			}
		}
	}
}
