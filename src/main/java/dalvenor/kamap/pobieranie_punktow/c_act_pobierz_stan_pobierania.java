/*
 * Polls the download state kept in c_Opcje.pobierz_Opcje once per second while the screen is
 * visible. It shows the package name, megabytes done, an estimated time left and a 0–100 progress
 * bar. The poll starts in onResume and is removed in onPause; each run reschedules itself only
 * while the download is neither aborted nor finished, or after an exception. The cancel button
 * sets przerwij_pobieranie, calls wylacz_pobieranie and closes through wyjdz, as a finished or
 * aborted poll also does.
 */
package dalvenor.kamap.pobieranie_punktow;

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
import dalvenor.kamap.pobieranie_map.c_pobierz_Opcje;
import dalvenor.mazur.R;

public class c_act_pobierz_stan_pobierania  extends Activity {
	
	
	c_Opcje opcje;
	
	c_pobierz_Opcje.c_pakiet pakiet;
    
	 ProgressBar progressBar_pobieraj ;
		    
	    
	    String wynik ; 

	    
	    TextView textStatusPobierania ; 
	    
	    public  ProgressDialog progressDialog;
    	
	    /**
	     * Created with the activity on the main thread, so posted runnables run there and may
	     * update views.
	     */
	    private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 
		 setContentView(R.layout.pobierz_stan_pobierania);
		 
		 //sprawdzenie czy ustawione opcje
		 
			new c_Opcje(getApplicationContext());
			 if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() )
			 {
					Intent o = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
					startActivity(o);
			 }
		 
		 // Reached with no package chosen, the screen closes at once and sets up no views and no
		 // button.
		 if(c_Opcje.pobierz_Opcje.pakiet_do_pobrania == null)
		 {
			 Log.d("c_Opcje", "stan_pobieranie FALSE pakiet do pobrania ");
			 
		    	wyjdz();
		 }
		 else
		 {
		 Log.d("c_Opcje", "stan_pobieranie TRUE pakiet do pobrania ");
		 
		 pakiet = c_Opcje.pobierz_Opcje.pakiet_do_pobrania;
		
	       TextView textNazwaMapy = (TextView) findViewById(R.id.textNazwaMapy);
	       textNazwaMapy.  setText(pakiet.Name + " " + pakiet.Version + " " + pakiet.Publisher);
		        
		     
		       
		       textStatusPobierania =(TextView) findViewById(R.id.textStatusPobierania);
		       textStatusPobierania.setText("");
		       
		       progressBar_pobieraj = (ProgressBar) findViewById(R.id.progressBar_pobieraj);
		       progressBar_pobieraj.setProgress(0);
		       progressBar_pobieraj.setMax(100);
		       
		       // Monitor task
		        
		       
			
		   	
		    Button przerwij_pobieranie = (Button) findViewById(R.id.przerwij_pobieranie);
		    przerwij_pobieranie.setOnClickListener(new View.OnClickListener() 
		    {
		        public void onClick(View arg1) 
		        {
		        	//przerwij pobieranie
					try{
						
						// The flag is set first, so even if wylacz_pobieranie throws (the
						// exception is swallowed), the next poll reports the abort and closes the
						// screen.
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						//wylacz pobieranie
						c_Opcje.pobierz_Opcje.wylacz_pobieranie();
						
						
						
						 Toast toast1 = Toast.makeText(getApplicationContext(), 
						            R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG);
							toast1.show();
						
						wyjdz();
						
					}catch(Throwable e){}
		         
		        }
		    });	
		 
		 
		 }
	
	}
	@Override
	protected void onResume() {
	
		super.onResume();

		//uruchomienie GPS
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		

		// The first update comes after one second; onPause removes it, so nothing polls while the
		// screen is hidden.
		mHandler.postDelayed(pobierzRunnable, 1000);	

	}
	
	@Override
	protected void onPause() {
		
		 super.onPause();
		 mHandler.removeCallbacks(pobierzRunnable);
		 //wylaczenie GPS
		 c_Opcje.gpsOpcje.stopGPSTymczasowo();
			
	}

		
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
	   //sprawdz czy nacisnieto przycisk cofnij
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
		   
		//wyjscie z wynikiem 
			 Intent intent = new Intent();
		     intent.putExtra("funkcja", "nic");
		   
		     // Back returns result code 1111 with only "funkcja"; no "wyjdz" extra is set here.
		     setResult(1111,intent);
		     finish();
	   }
	   	return super.onKeyDown(keyCode, event);
	 }
	

	void wyjdz()
	{
		//wyjscie z wynikiem - do macierzystej aktywnosci
		 Intent intent = new Intent();
	     intent.putExtra("wyjdz", "tak");
	     //przekazanie funkcji ktora ma zostac wykonana w macierzystej aktywnosci
		 intent.putExtra("funkcja", "nic");
	    
	     
	     setResult(1,intent);
	     finish();
	}

	//odswiezanie stanu pobierania co sekunde
	private Runnable pobierzRunnable = new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	 try
		    	 {
		    		 if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false)
		    		 {
			    			 if(c_Opcje.pobierz_Opcje.pobieranie_zakonczone == false)
			    			 {
			    				 
			    				 // Average rate in megabits per second: downloaded bytes times 8,
			    				 // divided by 1e6, over the seconds elapsed since
			    				 // start_czasu_pobierania.
			    				 double pred_mbs = (c_Opcje.pobierz_Opcje.wielkosc_pobrana*8L /1E06) / ( (double)(System.currentTimeMillis()-c_Opcje.pobierz_Opcje.start_czasu_pobierania)/(double)1000 );
			    				 
			    				 // The remaining size comes from the package, while the displayed
			    				 // total uses wielkosc_do_pobrania; the list screen sets both from
			    				 // the same pak.wielkosc.
			    				 double pozostalo_mb = (((double)c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc-(double)c_Opcje.pobierz_Opcje.wielkosc_pobrana)*8)/(double)1000000;
			    				 
			    				 
			    				 // Example: 2,000,000 bytes after 10 s is 1.6 Mbit/s; with a
			    				 // 10,000,000-byte package, 64 Mbit remain, giving 40 s, shown as
			    				 // "0min 40s".
			    				 double czas_pozostaly_s = pozostalo_mb /pred_mbs;
			    				 
			    				 // The cast applies before the division, so 130.7 s becomes 130 /
			    				 // 60 = 2 minutes and (int)(130.7 - 120) = 10 seconds.
			    				 int czas_pozostaly_min = (int) czas_pozostaly_s/60;
			    				 int czas_pozostaly_sek = (int) (czas_pozostaly_s - czas_pozostaly_min*60);
			    				 
			    				 String czas_pozostaly_tekst = Integer.toString(czas_pozostaly_min) + "min " + Integer.toString(czas_pozostaly_sek) + "s";
			    				 
			    				 String status_pobierania_tekst ="Pobrano: " + String.format("%.1fMB z", (double)c_Opcje.pobierz_Opcje.wielkosc_pobrana / 1000000);
			    				 status_pobierania_tekst += String.format(" %.1fMB", (double)c_Opcje.pobierz_Opcje.wielkosc_do_pobrania / 1000000);
			    				 status_pobierania_tekst += "\nPozosta\u0142y czas pobierania: "+czas_pozostaly_tekst;
			    				 
			    				 textStatusPobierania.setText(status_pobierania_tekst);
				    				
				    				
			    				 //progres bar
				
				    					int procent = (int) (((double)c_Opcje.pobierz_Opcje.wielkosc_pobrana/(double)c_Opcje.pobierz_Opcje.wielkosc_do_pobrania*(double)100));
				    					
				    					
			    					// The percentage is truncated: 2,000,000 of 10,000,000 bytes
			    					// gives 20.
			    					progressBar_pobieraj.setProgress(procent);
			    					
			    					// Rescheduling only here keeps the poll alive while
			    					// downloading; the finished and aborted branches close the
			    					// screen instead.
			    					mHandler.postDelayed(pobierzRunnable, 1000);
			    			 }
				else
				{
	     					 Toast toast1 = Toast.makeText(
	     					getApplicationContext(), 
	     					R.string.pobierz_pobieranie_zakonczone
	     					,Toast.LENGTH_LONG
	     					);
					
	     					toast1.show();
	     					
	     					wyjdz();
				}
		    		 }
		    		 else
		    		 {
     					 Toast toast1 = Toast.makeText(
     					getApplicationContext(),
     					R.string.pobierz_pobieranie_przerwane
     					,Toast.LENGTH_LONG
     					);
				
     					toast1.show();
     					wyjdz();
		    		 }
		    	}catch(Throwable e){

		    		// Any exception retries a second later without updating the display.
		    		mHandler.postDelayed(pobierzRunnable, 1000);
		    	}	
				
		    }
		};

}
