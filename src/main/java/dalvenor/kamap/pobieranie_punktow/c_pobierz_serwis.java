package dalvenor.kamap.pobieranie_punktow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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

public class c_pobierz_serwis extends Service 
{
    public final static String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
    public final static String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
	
    public final static String ACTION_NEW_DATA = "org.me.mapa.action_new_data";

    private static final int NTF_ID = 764874;
    private String TAG = "ooo";
    
    public static boolean isRunning = false;
    private boolean isSetUp;
    
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager mNotificationManager;	
    
	
    
	Thread pobierzTread = new Thread() 
    { 
        public void run() 
        {
            try 
            {
            	pobieraj_pliki();
            } 
            catch (Throwable e) 
            {
            }
        }
    };


    @Override
    public void onStart(Intent intent, int startId) 
    {
        super.onStart(intent, startId);

        // onStart runs for every startService call, and a Thread can be started only once. isSetUp
        // keeps it to one start per service instance.
        if(!isSetUp)
        {
        	pobierzTread.start();
        	isSetUp = true;
        }
    }
   
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.v(TAG,"onCreate()");

        new c_Opcje(getApplicationContext());
        // stopSelf does not end onCreate. The wake lock and notification below are still created,
        // and onDestroy releases them.
        if(c_Opcje.odtwarzanie_odtwarzaj == true)
        {
            stopSelf();
        }

        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It must be released in
        // onDestroy.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        
        
     // Get the notification manager service.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    Notification ntf = new Notification(R.drawable.ikona_download, "Pobieram map\u0119.", System.currentTimeMillis());
	    // The user cannot dismiss the notification while the service runs. Tapping it reopens the
	    // progress screen; NEW_TASK is required when starting an activity from a service context.
	    ntf.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

	    Intent intent = new Intent(this, c_act_pobierz_stan_pobierania.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		ntf.setLatestEventInfo(this, "Mazury", "Pobieram mapy.", PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	    mNotificationManager.notify(NTF_ID, ntf);
        
	    isRunning = true;
    }

    public void onDestroy()
    {
        Log.v(TAG,"onDestroy()");

        czysc();
        //Określam, że nie działa już pobieranie
        c_Opcje.pobierz_Opcje.serwis_dziala = false;

        czysc();
        
		isSetUp = false;
        isRunning = false;
		mNotificationManager.cancel(NTF_ID);	// Cancel the notification
        mWakeLock.release();
        super.onDestroy();
    }

	/* Service Lifecycle Methods */

	@Override
	public IBinder onBind(Intent intent) 
	{
		return(null);
	}

	/**
	 * Deletes the package's folder under Mazury/download, but only if it lies in or equals that
	 * folder. If no package is set, the exception is swallowed and nothing is deleted.
	 */
	private void czysc()
	{
		try
		{
        	String katalog = Environment.getExternalStorageDirectory() + "/Mazury/download" + c_Opcje.pobierz_Opcje.pakiet_do_pobrania.PackagePath;
        	
        	if(lezy_w_katalogu(Environment.getExternalStorageDirectory() + "/Mazury/download", katalog, true))
        	{
        		DeleteRecursive(new File(katalog));
        	}
		}
		catch(Throwable e)
		{
			
		}		
	}
	
	/**
	 * Children are deleted first because delete() fails on a non-empty directory.
	 */
	void DeleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}	
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first. The separator is appended so
	 * that ".../download" does not match ".../downloadX". With moze_byc_rowna false, the path must
	 * lie strictly below katalog. An IOException counts as outside.
	 */
	private boolean lezy_w_katalogu(String katalog, String sciezka, boolean moze_byc_rowna)
	{
		try
		{
			String baza = new File(katalog).getCanonicalPath();
			String docelowa = new File(sciezka).getCanonicalPath();
			if(moze_byc_rowna && docelowa.equals(baza)) return(true);
			return(docelowa.startsWith(baza.endsWith(File.separator) ? baza : baza + File.separator));
		}
		catch(IOException e)
		{
			return(false);
		}
	}
	
    
	
	void pobieraj_pliki()
	{
		try
		{
			//Resetuję stan pobierania mapy
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = false;
			c_Opcje.pobierz_Opcje.pobieranie_zakonczone = false;
			c_Opcje.pobierz_Opcje.pobieranie_trwa = true; 

			dalvenor.kamap.pobieranie_map.c_pobierz_Opcje.c_pakiet pakiet = c_Opcje.pobierz_Opcje.pakiet_do_pobrania;

			//Ma się pobrać do katalogu karta/Mazury/download/PackagePath
			String katalog_karty = Environment.getExternalStorageDirectory() + "/Mazury/download";
			String katalog_mapy = katalog_karty + pakiet.PackagePath;
			
			//Sprawdzamy czy istnieje katalog mapy
			File plik_katalog_mapy = new File(katalog_mapy);
			// A PackagePath that resolves outside the download folder aborts before any network
			// access.
			if(lezy_w_katalogu(katalog_karty, katalog_mapy, true) == false)
			{
				c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
			}
			else if(plik_katalog_mapy.isDirectory() == false)
			{
				//Jeśli nie ma, to robimy
				plik_katalog_mapy.mkdir();
			}

			c_Opcje.pobierz_Opcje.wielkosc_pobrana = 0;
			c_Opcje.pobierz_Opcje.start_czasu_pobierania = System.currentTimeMillis();

			int liczba_plikow = pakiet.pliki.size();
			int skopiowanych = 0;
			//Dla każdego pliku, najpierw go pobieramy
			if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false)
			{
				//Pobieram pliki
				for(dalvenor.kamap.pobieranie_map.c_pobierz_Opcje.c_file plik : pakiet.pliki)
				{
					// Every file must resolve strictly inside the package folder, otherwise the
					// whole download stops.
					if(lezy_w_katalogu(katalog_mapy, katalog_mapy + plik.FileName, false) == false)
					{
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}
					// The URL and target path are plain concatenations, so any separators must
					// come from PackagePath and FileName themselves.
					boolean wynik = pobierz_plik(c_Opcje.pobierz_Opcje.adres_serwisu_z_mapami + pakiet.PackagePath + plik.FileName, katalog_mapy + plik.FileName, plik.Size);
					if(wynik == false)
					{
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}
					skopiowanych++;
				}
			}
			
			//Sprawdzamy, czy ew. istnieją pliki o rozmiarach, które nie zgadzają się z pierwotnymi
			if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false)
			{
				//Sprawdzamy rozmiar każdego pliku
				for(dalvenor.kamap.pobieranie_map.c_pobierz_Opcje.c_file plik : pakiet.pliki)
				{
					//Dla każdego pliku sprawdzamy jego rozmiar i rozmiar wcześniej już pobranego
					File dysk_plik = new File(katalog_mapy + plik.FileName);
					//Jeśli są rozmiary identyczne, to jest ok
					if(dysk_plik.length() != plik.Size)
					{
						//Jeśli nie są rozmiary identyczne, to przestajemy.
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}
				}
			}
			
			//Mamy skopiować katalog PackagePath do głównego katalogu map
			if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false && skopiowanych == liczba_plikow)
			{
				Log.d("Pobieranie","Wszedlem w kopiowanie!!!!");
				
				
				File plik_katalog_mapy_docelowy = new File(Environment.getExternalStorageDirectory() + "/Mazury/maps");
				//Sprawdzamy czy istnieje karta/Mazury/maps
				if(plik_katalog_mapy_docelowy.isDirectory() == false || plik_katalog_mapy_docelowy.exists() == false  || plik_katalog_mapy_docelowy.canWrite() == false)
				{
					//Jeśli nie ma, to robimy
					plik_katalog_mapy_docelowy.mkdir();
				}

				boolean ok = przesun_katalog(Environment.getExternalStorageDirectory() + "/Mazury/download", pakiet.PackagePath, Environment.getExternalStorageDirectory() + "/Mazury/maps");
				
				//Jeśli coś poszło nie tak
				if(ok == false)
				{
					c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
				}
			}

			//Jeśli przerwano pobieranie, to kończymy
			else
			{
				// On the success path, pobieranie_trwa is cleared by wylacz_pobieranie below.
				c_Opcje.pobierz_Opcje.pobieranie_trwa = false;
			}
			
			//Określam, że pobieranie się zakończyło
			c_Opcje.pobierz_Opcje.pobieranie_zakonczone = true;
			
			//Wczytuję ponownie listę map
			c_Opcje opcje = new c_Opcje();
			// Map list is reloaded so that a moved package becomes visible.
			opcje.ReadMaps();

	        //Zawsze zatrzymaj usługę
			c_Opcje.pobierz_Opcje.wylacz_pobieranie();
		}
        catch(Throwable e)
        {
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
			c_Opcje.pobierz_Opcje.pobieranie_trwa = false;
	        //Zawsze zatrzymaj usługę
			c_Opcje.pobierz_Opcje.wylacz_pobieranie();
        }
    }
	
	/**
	 * Returns false when aborted, on any exception, or when the byte count differs from wielkosc.
	 * A broadcast goes out per chunk of up to 1024 bytes, so a 1 MiB file sends 1024 of them.
	 */
	boolean pobierz_plik(String adres_zrodlowy, String adres_docelowy, Long wielkosc)
	{
		boolean ok;
		HttpURLConnection c = null;
		FileOutputStream f = null;
		try
		{		
		    String path = adres_zrodlowy;
		    		    
			c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment.getExternalStorageDirectory() + "/Mazury/download" + c_Opcje.pobierz_Opcje.pakiet_do_pobrania.PackagePath;
			
			//Sprawdzamy, czy jest katalog na karcie
	        File plik = new File(c_Opcje.pobierz_Opcje.katalog_pobieranie + "/");
	        ///Jeśli nie ma, to go tworzymy
	        if(!plik.isDirectory() || plik.exists() == false || plik.canWrite() == false) plik.mkdir();

	        //Otwieram połączenie
		    URL u = new URL(path);
		    c = (HttpURLConnection) u.openConnection();
		    c.setRequestMethod("GET");
		    c.setDoOutput(false);
		    // A stalled server fails the file after 10 s instead of holding the thread.
		    c.setConnectTimeout(1000 * 10);
		    c.setReadTimeout(1000 * 10);
		    c.connect();
	
		    //Otwieram plik lokalny
			f = new FileOutputStream(new File(adres_docelowy));

			//Otwieram strumień na plik z sieci
		    InputStream in = c.getInputStream();
		
		    byte[] buffer = new byte[1024];
		    int len1 = 0;
		    int suma_len = 0;
		    
		    //Mamy kopiować cały plik
	    	if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false)
		    {
			    while ( (len1 = in.read(buffer)) > 0 )
			    {
			        f.write(buffer,0,len1);
			        
			        suma_len += len1;
		    		// Running total across all files of the package; it is reset in
		    		// pobieraj_pliki.
		    		c_Opcje.pobierz_Opcje.wielkosc_pobrana += len1;
		    		
					Intent intent = new Intent(ACTION_NEW_DATA);
		            sendBroadcast(intent);
		            
			        //Jeśli wciśnięto stop, to wychodzimy z kopiowania
			        if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == true)
			        {
					    f.close();

						return(false);
			        }
			    }
		    }
		    else
		    {
			    f.close();

			    return(false);
		    }
		    f.close();
		    if(suma_len != wielkosc) 
		    {
		    	c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
		    	return false;    	
		    }
		    return(true);
		}
        catch(Throwable e)
        {
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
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
	
	/**
	 * Both paths must stay within their base folders. Only top-level entries are moved, and the
	 * source folder is then deleted with whatever remains in it. Returns false when an entry
	 * cannot be moved.
	 */
	boolean przesun_katalog(String zrodlo, String katalog, String cel)
	{
		File cel_katalog = new File(cel + katalog);

		if(lezy_w_katalogu(cel, cel + katalog, true) == false || lezy_w_katalogu(zrodlo, zrodlo + katalog, true) == false)
		{
			return(false);
		}

		//Sprawdzamy czy istnieje katalog docelowy
		if(cel_katalog.isDirectory() == false || cel_katalog.exists() == false || cel_katalog.canWrite() == false)
		{
			//Jeśli nie ma, to robimy
			cel_katalog.mkdir();
		}

		File katalog_zrodlowy = new File(zrodlo + katalog);
		boolean ok = true;
		//Przenoszę pliki z jednego do drugiego
		for (File child : katalog_zrodlowy.listFiles())
		{	            
			String nazwa = child.getName();

			//Przenoszę plik
			if(child.renameTo(new File(cel_katalog + "/" + nazwa)) == false) ok = false;
		}
		
		//Usuwam katalog tymczasowy
		DeleteRecursive(katalog_zrodlowy);

		return(ok);
	}	
	
}
