/*
 * Downloads every file of c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania as a background service,
 * then moves the finished set to its target directory. onCreate takes a partial wake lock and
 * posts an ongoing notification, and onStart starts the worker thread once. The worker runs
 * pobieraj_pliki, which checks the paths, fetches each file with pobierz_plik, verifies the sizes
 * on disk and then calls przesun_katalog. Progress goes through the shared options: pobierz_plik
 * adds every chunk to wielkosc_pobrana and broadcasts ACTION_NEW_DATA, and przerwij_pobieranie is
 * both read and set as the abort flag. When the work ends, the worker stops the service through
 * wylacz_pobieranie, and onDestroy deletes what is left of the package download and releases the
 * lock and the notification.
 */
package dalvenor.kamap.pobieranie_tras;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dalvenor.kamap.c_Opcje;
import dalvenor.mazur.R;

public class c_pobierz_serwis extends Service  {

    public static final String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
    public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";
    public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
    
    private String TAG = "ooo";
    private PowerManager.WakeLock mWakeLock;
    /**
     * The same id is used to post the notification and to cancel it in onDestroy.
     */
    private static final int NTF_ID = 764874;
    private NotificationManager mNotificationManager;
    private boolean isSetUp;
    /**
     * Static, so other classes can tell whether an instance is alive; it is true from onCreate
     * until onDestroy.
     */
    public static boolean isRunning;
    
    /**
     * A Thread can be started only once, so onStart guards the start with isSetUp. Any throwable
     * from the work is swallowed here.
     */
    Thread pobierzTread = new Thread() {
        @Override public void run() {
            try{
            	pobieraj_pliki();
                } catch(Throwable e){
            	}    	
            }
    };

    @Override
    public void onStart(Intent intent, int startId)
    {   
        super.onStart(intent, startId);

        // onStart runs for every startService call, but only the first one starts the worker.
        if(!isSetUp){
        	pobierzTread.start();
            isSetUp = true;
        }
    }
    
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate()");
        
		// jesli trwa odtwarzanie, zatrzymujemy serwis
		new c_Opcje(getApplicationContext());
		// stopSelf only requests the stop. The rest of onCreate still runs, and onDestroy releases
		// the wake lock and cancels the notification taken below.
		if(c_Opcje.odtwarzanie_odtwarzaj)
			this.stopSelf();

		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the screen is off, so the transfer
        // continues. It is held for the whole life of the service.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification ntf = new Notification(R.drawable.ikona_download, "Pobieram trasę.", System.currentTimeMillis());
        ntf.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Tapping the notification opens the progress screen. NEW_TASK is needed because the
        // intent is launched from outside any activity.
        Intent intent = new Intent(this, c_act_pobierz_stan_pobierania.class);
        //zeby okno bylo otwarte jeden raz (w jednej intencji)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ntf.setLatestEventInfo(this, "Mazury", "Pobieram trasę.", PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(NTF_ID, ntf);

        isRunning = true;
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
		// usuwamy to co przed chwila ściągnęliśmy
		this.czysc();
		
		
        // Clearing serwis_dziala lets wlacz_pobieranie start a new service later, also when this
        // one was stopped by stopSelf.
        c_Opcje.pobierz_Opcje_trasa.serwis_dziala = false;

        // usuwamy tymczasowe pliki
        czysc();
         
   	    isSetUp = false;
    	isRunning = false;

    	mNotificationManager.cancel(NTF_ID);
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }	
    
    // usuwamy to co przed chwila ściągnęliśmy
    private void czysc(){
		try {
			String katalog_pobierania = Environment.getExternalStorageDirectory()+"/Mazury/download";
			// The package directory is built by plain concatenation and deleted only if it
			// resolves inside the download directory. Because rowny is true, an empty PackagePath
			// resolves to the download directory itself, which is then removed whole. A null
			// pakiet_do_pobrania throws into the catch, and nothing is deleted.
			String katalog_mapy = katalog_pobierania+c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania.PackagePath;
			File plik_katalog_mapy = new File(katalog_mapy);
			if(jestWewnatrz(new File(katalog_pobierania), plik_katalog_mapy, true))
				this.DeleteRecursive(plik_katalog_mapy);
			
		} catch (Throwable e) {
		}
    }

    // ---------------------- !!!!!!!!!!! usuwanie zawartosci katalogu ---------------------- 
    // ---------------------- !!!!!!!!!!! poleceniem plik.delete(); -------------------
    // ---------------------- !!!!!!!!!!! nie wystarcza by usunac katalog
    void DeleteRecursive(File fileOrDirectory) {
        // Plain files are deleted directly, and the result of delete is not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
              fileOrDirectory.delete();
    }    

    // sprawdza czy sciezka lezy w katalogu bazowym
    private static boolean jestWewnatrz(File baza, File plik, boolean rowny) throws IOException {
        // Canonical paths resolve .. segments and symbolic links before the comparison, so a name
        // containing ../ is judged by where it really points. The separator is appended so that
        // /x/download2 does not count as inside /x/download. Equal paths pass only when rowny is
        // true.
        String sciezka_bazy = baza.getCanonicalPath();
        String sciezka_pliku = plik.getCanonicalPath();
        if(rowny && sciezka_pliku.equals(sciezka_bazy))
            return true;
        return sciezka_pliku.startsWith(sciezka_bazy.endsWith(File.separator) ? sciezka_bazy : sciezka_bazy + File.separator);
    }


    void pobieraj_pliki(){
						
		try {
			c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = false;
			c_Opcje.pobierz_Opcje_trasa.pobieranie_zakonczone = false;
			c_Opcje.pobierz_Opcje_trasa.pobieranie_trwa = true;
			c_pobierz_Opcje.c_pakiet	pakiet =  c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania;
	            // sciagamy pliki z folderow
	            String katalog_karty = Environment.getExternalStorageDirectory()+"/Mazury/download";
	            //sprawdzamy czy istnieje folder na karcie 
	            String katalog_mapy = katalog_karty + pakiet.PackagePath;
	            // PackagePath and FileName are appended without separators, so the values must
	            // carry them. With PackagePath /p1/ and FileName a.gpx, the file lands in
	            // .../Mazury/download/p1/a.gpx.
	            File plik_katalog_mapy = new File(katalog_mapy);
	            if(!jestWewnatrz(new File(katalog_karty), plik_katalog_mapy, true))
	            	throw new IOException(katalog_mapy);
	            for (c_pobierz_Opcje.c_file plik : pakiet.pliki) {
	            	// Every name is checked before anything is downloaded, so one bad name fails
	            	// the whole package. rowny false rejects a name that resolves to the package
	            	// directory itself, such as an empty one.
	            	if(!jestWewnatrz(plik_katalog_mapy, new File(katalog_mapy + plik.FileName), false))
	            		throw new IOException(plik.FileName);
	            }
	            if(plik_katalog_mapy.isDirectory() == false){
	            	// mkdir creates one level only, so a nested PackagePath needs its parents
	            	// already present. Otherwise writing the first file throws and the package
	            	// aborts.
	            	plik_katalog_mapy.mkdir();
	            }
	            	  
	    		// Progress restarts at zero, and the start time is stored for readers of these
	    		// shared fields.
	    		c_Opcje.pobierz_Opcje_trasa.wielkosc_pobrana = 0;
	    		c_Opcje.pobierz_Opcje_trasa.start_czasu_pobierania = ((double)System.currentTimeMillis());

				// SPRAWDZAMY ILE FILES
				int liczba_plikow = pakiet.pliki.size();
				int skopiowanych = 0;
				
				if(c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie == false)
					for (c_pobierz_Opcje.c_file plik : pakiet.pliki) {
						// The source URL is server address + PackagePath + FileName, and the
						// target is katalog_mapy + FileName. The first file that fails stops the
						// loop with the abort flag set.
						if(pobierz_plik(c_Opcje.pobierz_Opcje_trasa.adres_serwisu_z_mapami+pakiet.PackagePath+plik.FileName,
							katalog_mapy + plik.FileName,plik.Size) == true)		
								++ skopiowanych;
						else {
							c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true;
							break;
						}
					}
				
				// sprawdzenie czy pliki ściągnęły się poprawnie
				if(c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie == false)
				for (c_pobierz_Opcje.c_file plik : pakiet.pliki) {
					// bezpieczniki - sprawdzam czy plik ma dobre wielkosc
					File dysk_plik = new File(katalog_mapy + plik.FileName);
					// A second pass compares the length actually on disk with the size from the
					// index, for every file.
					if(dysk_plik.length() != plik.Size){
						c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true; 
						break;
					}
				}
					
				// Only a complete, verified set is moved. On any failure, pobieranie_trwa is
				// cleared and the files stay in the download directory until onDestroy deletes
				// them.
				if(c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie == false && skopiowanych == liczba_plikow){
					Log.d("Pobieranie","Wszedlem w kopiowanie!!!!");
					File plik_katalog_mapy_docelowy = new File(Environment.getExternalStorageDirectory()+"/Mazury/maps");
					if(plik_katalog_mapy_docelowy.isDirectory() == false || 
			                plik_katalog_mapy_docelowy.exists() == false ||
			                plik_katalog_mapy_docelowy.canWrite() == false
			                ){            			
		            	plik_katalog_mapy_docelowy.mkdir();
		            }	
					
					if(c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa){
						// A failed move sets the abort flag, but pobieranie_zakonczone is still
						// set below.
						if(przesun_katalog(Environment.getExternalStorageDirectory()+"/Mazury/download", pakiet.PackagePath, Environment.getExternalStorageDirectory()+"/Mazury/road") == false)
							c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true;
					} else
						if(przesun_katalog(Environment.getExternalStorageDirectory()+"/Mazury/download", pakiet.PackagePath, Environment.getExternalStorageDirectory()+"/Mazury/waypoints") == false)
							c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true;
				} else {
		            c_Opcje.pobierz_Opcje_trasa.pobieranie_trwa = false;
				}

	            c_Opcje.pobierz_Opcje_trasa.pobieranie_zakonczone = true;
	            c_Opcje opcje = new c_Opcje();
	            opcje.ReadMaps();
		            
	            // Stops this service. Its onDestroy then removes what remains of the package in
	            // the download directory. pobieranie_trwa is cleared there only while
	            // serwis_dziala is true.
	            c_Opcje.pobierz_Opcje_trasa.wylacz_pobieranie();
				
       		    
		} catch (Throwable e) {
			// Any throwable, including a failed path check above, aborts the download and stops
			// the service the same way.
			c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true; 
			c_Opcje.pobierz_Opcje_trasa.pobieranie_trwa = false;
	        c_Opcje.pobierz_Opcje_trasa.wylacz_pobieranie();
   		    return;
  		}
    }
    
    
    
    // pobieranie pojedynczego pliku (adres zrodlowy, plik docelowy, oczekiwana wielkosc)
   boolean pobierz_plik(String adres_zrodlowy,String adres_docelowy, Long wielkosc) {
       HttpURLConnection c = null;
       FileOutputStream f = null;
       try {
			String path = adres_zrodlowy;
			// Every call rewrites katalog_pobieranie to the package's download directory and
			// creates that directory if it is missing.
			c_Opcje.pobierz_Opcje_trasa.katalog_pobieranie = Environment.getExternalStorageDirectory()+"/Mazury/download"+c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania.PackagePath;
			File plik = new File(c_Opcje.pobierz_Opcje_trasa.katalog_pobieranie+"/");
			// czy ten folder istnieje ?
			if (plik.isDirectory() == false || 
	                plik.exists() == false ||
	                plik.canWrite() == false
	                ) {            			
			    plik.mkdir();
			}
	
	        URL u = new URL(path);
	        c = (HttpURLConnection)u.openConnection();
	        c.setRequestMethod("GET");
	        c.setDoOutput(false);
	        // A stalled server fails the file after 10 s instead of holding the thread.
	        c.setConnectTimeout(10000);
	        c.setReadTimeout(10000);
	        c.connect();
	
	        f = new FileOutputStream(new File(adres_docelowy));
	
	        InputStream in = c.getInputStream();
			// Counts the bytes of this file only, while wielkosc_pobrana totals the whole package.
			int suma_len = 0;
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        
            // If the abort flag is already set, the target file has been created but nothing is
            // written, and the method ends with false.
            if(c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie == false){
		        while ( (len1 = in.read(buffer)) > 0 ) {
		        	f.write(buffer, 0, len1);
		            
		            suma_len = suma_len + len1;
		            
            		c_Opcje.pobierz_Opcje_trasa.wielkosc_pobrana += len1;
            		
            		// One broadcast is sent per read, so a 10240-byte file causes at least 10 of
            		// them.
            		Intent intent = new Intent(ACTION_NEW_DATA);
            		sendBroadcast(intent);
            		
		            // The flag is checked after each chunk, so an abort set from another thread
		            // stops the transfer within one read. The partial file stays on disk.
		            if(c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie){
		            	f.close();	
		 	    		return false;
		            }		            
		        }
	    	    f.close();	
	    		
	 		    // sprawdziz czy pobrało cały plik
	 		    if(suma_len != wielkosc){
	 		    	// A body of the wrong length fails the file. For example, expecting 5000 bytes
	 		    	// and receiving 4096 returns false and aborts the package.
	 		    	c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true;
	 		    	return false;
	 		    }
	    		return true;
            } else {
    	       	f.close();	
    	    }	
        } catch (Throwable e1) {
		    // Connection, HTTP or write errors also set the abort flag, so pobieraj_pliki stops at
		    // this file.
		    c_Opcje.pobierz_Opcje_trasa.przerwij_pobieranie = true;
            return false;
     	} finally {
     		// The file and the connection are closed on every path, also after an exception.
     		try {
     			if(f != null) f.close();
     		} catch (Throwable e1) {
     		}
     		if(c != null) c.disconnect();
     	}
      	return false;
   }    	 	
   
   boolean przesun_katalog(String zrodlo, String katalog, String cel){
       
	   File cel_katalog = new File(cel);
       if(cel_katalog.isDirectory() == false || 
               cel_katalog.exists() == false ||
               cel_katalog.canWrite() == false
               ){            			
           // mkdir creates only the last level of cel.
           cel_katalog.mkdir();
       }
	   
	    // Each entry of zrodlo + katalog is moved directly into cel, not into a subdirectory, so
	    // download/p1/a.gpx becomes cel/a.gpx.
	    File katalog_zrodlowy = new File(zrodlo + katalog);
	    String nazwa;
	    boolean przeniesione = true;
		// Files are moved with renameTo. A file that cannot be moved makes this method return
		// false.
		for (File child : katalog_zrodlowy.listFiles()) {
		    nazwa = child.getName();
		    if(child.renameTo(new File(cel_katalog + "/" + nazwa)) == false)
		    	przeniesione = false;
		}

		// usuniecie
		this.DeleteRecursive(katalog_zrodlowy);
	   return przeniesione;
   }
   
   
}
