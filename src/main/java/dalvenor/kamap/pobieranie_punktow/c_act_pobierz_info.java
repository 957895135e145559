package dalvenor.kamap.pobieranie_punktow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Download info screen. While it is visible, GPS runs through c_Opcje.gpsOpcje; it is started in
 * onResume and stopped in onPause.
 */
public class c_act_pobierz_info  extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 
		 setContentView(R.layout.pobierz_info);
		 
		
		//sprawdzenie czy ustawione opcje
		 
			new c_Opcje(getApplicationContext());
			 // If c_Opcje says playback should run, the playback view is opened on top of this
			 // screen.
			 if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() )
			 {
					Intent o = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
					startActivity(o);
			 }
		 
	
		
	}
	@Override
	protected void onResume() {
	
		super.onResume();

		//uruchomienie GPS
		c_Opcje.gpsOpcje.startGPSTymczasowo();

	}
	
	@Override
	protected void onPause() {
		
		 super.onPause();
		 //wylaczenie GPS
		 c_Opcje.gpsOpcje.stopGPSTymczasowo();
			
	}
	@Override
 	  public boolean onKeyDown(int keyCode, KeyEvent event) {
 	
 	    //sprawdz czy nacisnieto przycisk cofnij
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	   
 	  	 // Back returns result code 1 with "wyjdz"="nie", so the parent stays open. The key event
 	  	 // is still passed on to super.
 	  	 wyjdz_cofnij();	
 	    }
 	    	return super.onKeyDown(keyCode, event);
 	  }
	

	/**
	 * Gives exactly the same result as wyjdz_cofnij.
	 */
	void wyjdz()
	{
		//wyjscie z wynikiem
		 Intent intent = new Intent();
	     intent.putExtra("wyjdz", "nie");
	     //przekazanie funkcji ktora ma zostac wykonana w macierzystej aktywnosci
		 intent.putExtra("funkcja", "nic");
	    
	     
	     setResult(1,intent);
	     finish();
	}
	

		void wyjdz_cofnij()
		{
			//wyjscie z wynikiem - ktora to aktywnosc ma cofnac
			 Intent intent = new Intent();
		     intent.putExtra("wyjdz", "nie");
		     //przekazanie funkcji ktora ma zostac wykonana w macierzystej aktywnosci
			 intent.putExtra("funkcja", "nic");
		    
		     
		     setResult(1,intent);
		     finish();
		}
	
	
}
