/*
 * Runs a splash screen that copies three bundled asset files into the app's private files folder.
 * Each file is copied only when the file already there differs from its expected byte length. The
 * background task copies them in order, creates c_Opcje, holds the splash for at least one second,
 * and then opens c_act_kamap, or shows an error and closes. The przerwij flag, set on pause or key
 * press, stops the work between files and between 1 KB chunks. Each onResume starts a fresh task,
 * which skips files already at full size.
 */
package dalvenor.mazur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import dalvenor.kamap.c_Opcje;

public class c_act_intro extends Activity {

     protected boolean _active = true; 
     protected long _splashTime = 200; 
     
     c_Opcje opcje;
     Context context;
     c_act_intro to;
     	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        
		context=getApplicationContext();
		to = this;
		c_Opcje.zamknij = false;
	}
	
	// przerwac funkcje
	boolean przerwij = false;
	
   @Override 
   protected void onResume() { 
	   super.onResume();
       // A new task starts on every resume, so work cut short by a pause starts again here; files
       // that were completed pass the size check without copying.
       przerwij = false;
	
		new Watek_asynchroniczny(  ).execute( new String[] { "" } );
   } 
	

    @Override 
    protected void onPause() { 
    	super.onPause();
    	
    	// Seen by the running task between files and after each 1 KB chunk, so the copy stops soon
    	// after the screen leaves.
    	przerwij = true;
    } 	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   	przerwij = true;
    	finish();

	  return super.onKeyDown(keyCode, event);
	}

	/**
	 * Written on the background thread and read in onPostExecute to pick between launching the
	 * main screen and the error toast.
	 */
	boolean wynik_kopiowania = true;
	
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
	            stopOrientation();	
		}

		protected String doInBackground(String... params) {
			try {

				final long startTime = System.currentTimeMillis();

				{
					// Each number is the byte length the copied file must have. The first failure
					// or interruption stops the sequence, so later files are not touched.
					wynik_kopiowania = copyFileOrDir("pl_mala.kmp.mp3", 4989663);
					if (wynik_kopiowania==false || przerwij==true) {
						return null;
					}

					wynik_kopiowania = copyFileOrDir("pl_mala.klb", 1280);
					if (wynik_kopiowania==false || przerwij==true) {
						return null;
					}

					wynik_kopiowania = copyFileOrDir("pl_mala.kmd", 575);
					if (wynik_kopiowania==false || przerwij==true) {
						return null;
					}

					// Created only after all three files are in place, followed by the first-run
					// cleanup call.
					opcje = new c_Opcje(getApplicationContext());
					c_Opcje.kasowanie_pierwsze_uruchomienie();

					// ekran startowy widoczny co najmniej sekunde
					final long ACTUAL_DELAY = 1000;
					long endTime = System.currentTimeMillis();
					// Example: if copying took 300 ms, difference is 700 and the thread sleeps 700
					// ms; if it took 1500 ms, difference is -500 and there is no sleep.
					long difference = ACTUAL_DELAY - (endTime - startTime);
					if (difference > 0) SystemClock.sleep(difference);
				}

			} catch (Throwable th) {
				wynik_kopiowania = false;
			}		
			return null;
		}

		protected void onProgressUpdate(Void... values) {
		}

		protected void onPostExecute( String result ) {
			try {
	            stopOrientation();	
	            
	            // When interrupted nothing happens here; the next onResume starts a new task.
	            if (przerwij == false) {
		            if (wynik_kopiowania == true) {
		            	to.finish();
		           		startActivity(new Intent(getApplicationContext(), c_act_kamap.class));
		            } else {
		            	Toast.makeText(getApplicationContext(), getString(R.string.blad_inicjalizacji), 2000).show();			// komunikat
				        finish();
		            }
	            }
			} 
			catch (Throwable th) {
				Toast.makeText(getApplicationContext(), getString(R.string.blad_inicjalizacji), 2000).show();			// komunikat
				finish();
			}
			
		}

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
	
	String TARGET_BASE_PATH = "";
	
	/**
	 * Kopiuje plik z zasobow, jesli na miejscu nie ma go w rozmiarze wielkosc_pliku
	 */
	private boolean copyFileOrDir(String assetPath, long wielkosc_pliku) {
		
		boolean wynik = false;
		try {
			String plik = assetPath;
			// Assets ending in ".mp3" are stored without that suffix, for example
			// "pl_mala.kmp.mp3" becomes "pl_mala.kmp".
			if (assetPath.endsWith(".mp3")) {
				plik = assetPath.substring(0, assetPath.length() - 4);
			}
			
			File plik_docelowy = context.getFileStreamPath(plik);
		    // copyFile builds its target path from this field, so it must run only after this
		    // method has set it.
		    TARGET_BASE_PATH = plik_docelowy.getParent() + "/";

		    // A missing file has length 0, so it differs from the expected size and gets copied.
		    if (plik_docelowy.length() != wielkosc_pliku) {
		    	wynik = copyFile(assetPath);
		        if (wynik==false) {		                       	
		    		return false;
		        }
		    	// Checks the copy again afterwards, so a short or overlong result counts as a
		    	// failure even when the copy reported success.
		    	if (context.getFileStreamPath(plik).length() != wielkosc_pliku) {
			        return false;
		        }
		    } else {
		       	wynik = true;
			}
		} catch (Throwable ex) {
		    wynik = false;
		}
		return wynik;
	}

	/**
	 * Kopiuje plik
	 */
	private boolean copyFile(String filename) {
		boolean wynik = false;
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			Log.i("tag", "copyFile() "+filename);
			in = assetManager.open(filename);
			if (filename.endsWith(".mp3")) {
				newFileName = TARGET_BASE_PATH + filename.substring(0, filename.length() - 4);
			} else {
				newFileName = TARGET_BASE_PATH + filename;
			}
			// Opening the stream replaces any earlier contents, including a partial file left by
			// an interrupted run.
			out = new FileOutputStream(newFileName);

 			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) != -1){
			  out.write(buffer, 0, read);
			  // przerwane kopiowanie
			  if (przerwij) {
				  // Stopping here leaves a short file, which the size check in copyFileOrDir
				  // copies again next time; the finally block still closes both streams.
				  return false;
			  }
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			wynik = true;
		} catch (Throwable ex) {
		    wynik = false;
		} finally {
			// przerwane lub nieudane kopiowanie zamyka pliki
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Throwable ex) {
			}
		}

		return wynik;
	    }
	
}
