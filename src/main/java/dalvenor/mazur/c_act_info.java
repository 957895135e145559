/*
 * Shows the installed version name and version code of this package on an info screen. Like the
 * other screens, it may first start the playback view, and it starts temporary GPS in onResume and
 * stops it in onPause. Back closes it with wyjdz=tak.
 */
package dalvenor.mazur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;

public class c_act_info extends Activity {

	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.info);
	        
	        new c_Opcje(getApplicationContext());
			// The c_Opcje instance is built only for its construction, before the static playback
			// check, which may start the playback view over this screen.
			if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
				Intent in = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
				startActivity(in);
			}
			
	        TextView text_wersja = (TextView)findViewById(R.id.text_wersja);	
	        TextView text_kompilaca = (TextView)findViewById(R.id.text_kompilaca);	
	
	// pobierz wersje programu
	        try {
	            // Any failure reading the package info is swallowed, leaving both text views as
	            // the layout defines them.
	            String wersja = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
	            int kompilacja = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;			 
			 
	            text_wersja.setText(wersja);
	            text_kompilaca.setText(Integer.toString(kompilacja));
			 
	        } catch (Throwable th) {
	        }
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
	    // Unlike the upload screen, back here reports wyjdz=tak through wyjdz.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	      	wyjdz();
	    }		  
	  return super.onKeyDown(keyCode, event);
	}

	// wyjdz z programu
	void wyjdz()
	{
		Intent data = new Intent();
   		data.putExtra("wyjdz", "tak");
   		data.putExtra("funkcja", "nic");
   		setResult(RESULT_FIRST_USER, data);
   		finish();
	}	
}
