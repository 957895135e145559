/*
 * Shows a two-step splash and then opens c_act_kamap. onResume schedules zamknijRunnable after
 * splashTime (1000 ms). The first run swaps the compass layout for the galileos layout and
 * schedules itself again after 600 ms. The second run finishes this screen and starts the main
 * one. onPause removes the pending run, so nothing is launched once the screen has left.
 */
package dalvenor.mazur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;

public class c_act_intro_reklama extends Activity {
	Context context;
	c_act_intro_reklama to;
	
     LinearLayout linearLayout_compass;
     LinearLayout linearLayout_galileos;
     
     protected boolean _active = true; 
     protected long splashTime = 1000;
     
     String TARGET_BASE_PATH = "";
     boolean wynik_kopiowania = true;
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_reklama);
        
		context=getApplicationContext();
		to = this;

	       linearLayout_compass = (LinearLayout)findViewById(R.id.linearLayout_compass);
	       linearLayout_galileos = (LinearLayout)findViewById(R.id.linearLayout_galileos);

	       linearLayout_compass.setVisibility(View.VISIBLE);
	       // The first phase starts with only the compass layout visible.
	       linearLayout_galileos.setVisibility(View.GONE);
	}
	
	// przerwac funkcje
	boolean przerwij = false;
	
   @Override 
   protected void onResume() { 
	   super.onResume();
       przerwij = false;
       
		mHandler.postDelayed(zamknijRunnable, splashTime);
		// Called after scheduling, so the orientation is fixed for the rest of the splash.
		stopOrientation();
   } 

    @Override 
    protected void onPause() { 
    	super.onPause();
    	
    	przerwij = true;
    	
		// tura is not reset here, so if the screen is paused after the first phase, the run
		// scheduled on the next resume goes straight to launching c_act_kamap.
		mHandler.removeCallbacks(zamknijRunnable);
    } 	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   	przerwij = true;
    	finish();

	  return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ustawia orientację 
	 */
	private void stopOrientation() {
	    int orientation = getResources().getConfiguration().orientation;
	    int rotation=getWindowManager().getDefaultDisplay().getOrientation();
	    if (orientation==Configuration.ORIENTATION_PORTRAIT) {
		    if ((rotation==Surface.ROTATION_0)||(rotation==Surface.ROTATION_270)) {
	    		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    } else {
	    		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		    }
	    } else {
		    if ((rotation==Surface.ROTATION_90)||(rotation==Surface.ROTATION_0)) {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
			}
	    }
	}	
		
	/**
	 * 0 before the layout swap, 1 after it; zamknijRunnable uses it to choose its step.
	 */
	int tura = 0;
	
    private Handler mHandler = new Handler(); 
    
	private Runnable zamknijRunnable = new Runnable() {
		public void run() {
			if (tura==0) {

			    linearLayout_compass.setVisibility(View.GONE);
			    linearLayout_galileos.setVisibility(View.VISIBLE);
			    mHandler.postDelayed(zamknijRunnable, 600);
			    tura=1;
			} else {
				stopOrientation();

				// Finishing before startActivity keeps this splash out of the back stack of the
				// screen being opened.
				to.finish();
		   		startActivity(new Intent(getApplicationContext(), c_act_kamap.class));
			}
		}
	};

    
	
}
