/*
 * Shows the download info screen from the pobierz_info layout and, when
 * c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() returns true, starts c_act_odtwarzanie_widok on top
 * of it. Temporary GPS is started in onResume and stopped in onPause, and the back key finishes
 * with result code 1 carrying wyjdz "nie" and funkcja "nic".
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

public class c_act_pobierz_info extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pobierz_info);

		// The new instance is not kept; only static members of c_Opcje are used after it is
		// constructed.
		new c_Opcje(getApplicationContext());
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
		}
	}

   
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			wyjdz_cofnij();
		}

		return super.onKeyDown(keyCode, event);
	}
   
   void wyjdz() {
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "nie");
      dane.putExtra("funkcja", "nic");
      setResult(1, dane);
      finish();
   }
   
   void wyjdz_cofnij() {
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "nie");
      dane.putExtra("funkcja", "nic");
      setResult(1, dane);
      finish();
   }
}
