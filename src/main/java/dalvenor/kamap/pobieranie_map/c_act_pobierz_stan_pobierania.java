/*
 * Shows progress of the package download started by the list screen, reading the shared counters
 * in c_Opcje.pobierz_Opcje once a second. onCreate fills the name line and a 0–100 progress bar
 * from pakiet_do_pobrania, or finishes at once when no package is set. onResume posts
 * pobierzRunnable and onPause removes it, so polling happens only while the screen is visible. The
 * runnable reschedules itself until the download is flagged finished or aborted, then toasts and
 * finishes with wyjdz "tak"; the abort button sets the abort flag and switches the download off.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

public class c_act_pobierz_stan_pobierania extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pobierz_stan_pobierania);

		new c_Opcje(getApplicationContext());
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
		}

		// Without a chosen package there is nothing to show, so the screen exits through wyjdz.
		if (c_Opcje.pobierz_Opcje.pakiet_do_pobrania != null)
		{
			Log.d("c_Opcje", "stan_pobieranie TRUE pakiet do pobrania ");
			pakiet = c_Opcje.pobierz_Opcje.pakiet_do_pobrania;
			
		      TextView textNazwaMapy = (TextView) findViewById(R.id.textNazwaMapy);
		      textNazwaMapy.setText(pakiet.Name + " " + pakiet.Version + " " + pakiet.Publisher);
		      
		      textStatusPobierania = (TextView) findViewById(R.id.textStatusPobierania);
		      textStatusPobierania.setText("");

		      progressBar_pobieraj = (ProgressBar) findViewById(R.id.progressBar_pobieraj);

		      progressBar_pobieraj.setProgress(0);
			progressBar_pobieraj.setMax(100);
			

			Button przerwij_pobieranie = (Button) findViewById(R.id.przerwij_pobieranie);
		    przerwij_pobieranie.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View arg1) {
		        	// Any Throwable from these steps is swallowed, leaving the screen open.
		        	try {
		        		c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
		        		c_Opcje.pobierz_Opcje.wylacz_pobieranie();
		        		Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
		        		wyjdz();
		        	} catch (Throwable t) {
		        	}
		        }
		    });

		}
		else
		{
			Log.d("c_Opcje", "stan_pobieranie FALSE pakiet do pobrania ");
			wyjdz();
		}
		
		
	}
	
	private Handler mHandler = new Handler();
	public ProgressDialog progressDialog;
	
	TextView textStatusPobierania;
	
	c_pobierz_Opcje.c_pakiet pakiet;
	c_Opcje opcje;
	String wynik;
	ProgressBar progressBar_pobieraj;
	
	/**
	 * The runnable refers to its own field when rescheduling; this works because the field is read
	 * when run() executes, after initialization.
	 */
	private Runnable pobierzRunnable = new Runnable() { 
	    public void run() { 
	    	try {
	    		if (!c_Opcje.pobierz_Opcje.przerwij_pobieranie)
	    		{
	    			if (!c_Opcje.pobierz_Opcje.pobieranie_zakonczone)
	    			{
	    				// speed in Mbit/s and remaining time in seconds
	    				double pred = (((double)c_Opcje.pobierz_Opcje.wielkosc_pobrana*8)/1000000) / ((double)(System.currentTimeMillis() - c_Opcje.pobierz_Opcje.start_czasu_pobierania)/1000);
	    				double czaspozostaly = ((double)(c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc-c_Opcje.pobierz_Opcje.wielkosc_pobrana)*8)/1000000 / pred;
	    				int min = (int)czaspozostaly/60;
	    				int sek = (int)(czaspozostaly-min*60);
	    				String czasReszta = Integer.toString(min) + "min " + Integer.toString(sek) + "s";

	    				String status = "Pobrano: " + String.format("%.1fMB z", (double)c_Opcje.pobierz_Opcje.wielkosc_pobrana/1000000);
	    				status += String.format(" %.1fMB",  (double)c_Opcje.pobierz_Opcje.wielkosc_do_pobrania/1000000);

	    				status += "\nPozostały czas pobierania: " + czasReszta;
	    				textStatusPobierania.setText(status);

	    				// Same example: 5,000,000 / 20,000,000 is 0.25, so the bar is set to 25 of
	    				// its maximum 100.
	    				int procent = (int)(100*(c_Opcje.pobierz_Opcje.wielkosc_pobrana/(double)c_Opcje.pobierz_Opcje.wielkosc_do_pobrania));
	    				progressBar_pobieraj.setProgress(procent);
	        				
	    				mHandler.postDelayed(pobierzRunnable, 1000); 
	    			}
	    			else
	    			{
	    				Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_zakonczone, Toast.LENGTH_LONG).show();
	    				
	    				wyjdz();
	    			}
	    		}
	    		else
	    		{
	    			Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
	    			wyjdz();
	    		}
	    	} catch (Throwable t) {
	    		// Any failure still schedules the next poll after 1000 ms, so polling continues
	    		// until onPause removes it.
	    		mHandler.postDelayed(pobierzRunnable, 1000);
    		}
	    }
	};
	   
	@Override
	protected void onResume() {
		super.onResume();
	    c_Opcje.gpsOpcje.startGPSTymczasowo();
		mHandler.postDelayed(pobierzRunnable, 1000);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mHandler.removeCallbacks(pobierzRunnable);
 		
	    c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}


	/**
	 * Back finishes with result code 1111 and only funkcja "nic", with no wyjdz extra; the
	 * download itself is not stopped here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       if (keyCode == KeyEvent.KEYCODE_BACK) {
          Intent i = new Intent();
          i.putExtra("funkcja", "nic");
          setResult(1111,i);
          finish();
       }

       return super.onKeyDown(keyCode, event);
    }
	
	void wyjdz() {
	      Intent dane = new Intent();
	      dane.putExtra("wyjdz", "tak");
	      dane.putExtra("funkcja", "nic");
	      setResult(1, dane);
	      finish();
	}
}
