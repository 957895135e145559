/*
 * Lets the user pick a GPX or KML waypoint file, or the temporary file, and loads it on a
 * background thread into c_Opcje.gpsOpcje.punkty, then returns to the map. onCreate lists the
 * files that pt.wyszukaj_punkty finds for the checked radio button, and the spinner listener keeps
 * wybrany_plik in step with the array pliki. The open buttons lock the screen orientation, show
 * progressDialog and start plikTread or tempTread. Each thread sets wynik, and in its finally
 * block it dismisses the dialog, posts mUpdateResults through mHandler so the toast runs on the UI
 * thread, and calls wyjdz.
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Wybor pliku GPX lub KML z punktami (albo pliku tymczasowego), wczytanie go w watku do
 * c_Opcje.gpsOpcje.punkty i powrot do mapy.
 */
public class c_act_punkty_otworz extends Activity {

    Spinner spinner;
    /**
     * Full paths of the found files, in the same order as the spinner labels, so pliki[pos] is the
     * file for spinner position pos.
     */
    String[] pliki;
    /**
     * Set by MyOnItemSelectedListener and read by plikTread when it opens the file.
     */
    String wybrany_plik;
    c_punkty pt;
    /**
     * Shown by the button handlers on the UI thread and dismissed in the finally block of
     * whichever loader thread was started.
     */
    public ProgressDialog progressDialog;
    RadioButton kml, gpx;
    // tworzony w watku UI, wiec runnable z watkow wczytujacych ida na watek UI
    Handler mHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punkty_otworz);

        // Created before the static c_Opcje fields below are read; the instance itself is not
        // kept.
        new c_Opcje(this.getApplicationContext());

        // When c_Opcje reports that playback should run, the playback view is started on top, and
        // this screen still finishes building underneath it.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        kml = (RadioButton) findViewById(R.id.kml);
        gpx = (RadioButton) findViewById(R.id.gpx);
        // GPX is checked first to match the initial wyszukaj_punkty("gpx") call below.
        gpx.setChecked(true);
        kml.setOnClickListener(myOptionOnClickListener);
        gpx.setOnClickListener(myOptionOnClickListener);

        // obecne punkty sluza tylko do wyszukania plikow, watek wczytujacy je zastepuje
        if (c_Opcje.gpsOpcje.punkty != null) {
            pt = c_Opcje.gpsOpcje.punkty;
        } else {
            pt = new c_punkty("waypoints/", "punkty", this.getApplicationContext());

        }
        pliki = pt.wyszukaj_punkty("gpx");

        // w spinnerze nazwy bez katalogu i rozszerzenia, w kolejnosci pliki
        String[] dane = pliki.clone();
        // Labels are cut between the last slash and the last dot, so a path ending in /jezioro.gpx
        // shows as "jezioro".
        int i = 0;
        for (String t1 : pliki) {
            int s1 = t1.lastIndexOf("/");
            int e1 = t1.lastIndexOf(".");
            dane[i] = t1.substring(s1 + 1, e1);
            i++;
        }
        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, dane);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Android also reports the first item when the adapter is laid out, so wybrany_plik is set
        // without the user touching the spinner.
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());


        Button button_otworz_tmp = (Button) findViewById(R.id.button_otworz_tmp);

        // przycisk pliku tymczasowego tylko gdy ten plik jest
        if (c_Opcje.gpsOpcje.punkty.zobaczCzyJestPlikTemp() == false) {
            button_otworz_tmp.setVisibility(View.GONE);
        }

        button_otworz_tmp.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // blokada obrotu - inaczej okno powstaloby od nowa w czasie pracy watku
                stopOrientation();
                progressDialog = ProgressDialog.show(c_act_punkty_otworz.this, "", "Wczytuję punkty. Proszę czekać...");
                // The thread does its own cleanup and finishes the activity, so nothing follows
                // the start here.
                tempTread.start();
            }
        });
        Button button_otworz = (Button) findViewById(R.id.otworz);


        button_otworz.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                stopOrientation();
                progressDialog = ProgressDialog.show(c_act_punkty_otworz.this, "", "Wczytuję punkty. Proszę czekać...");
                // plikTread reads wybrany_plik and the state of the gpx radio button at the moment
                // it runs.
                plikTread.start();
            }
        });
        Button button_anuluj = (Button) findViewById(R.id.anuluj);


        button_anuluj.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                wyjdz_cofnij();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // GPS runs only while this screen is in front; onPause stops it again, so the two calls
        // pair up.
        c_Opcje.gpsOpcje.startGPSTymczasowo();

    }


    @Override
    protected void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();

    }

    /**
     * Message text set by a loader thread before it posts mUpdateResults; when it is null, no
     * toast is shown.
     */
    String wynik = null;
    // komunikat pokazywany z watku UI
    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            if (wynik != null) {
                Toast toast = Toast.makeText(c_act_punkty_otworz.this.getApplicationContext(), wynik, 2000);
                toast.show();
            }
        }
    };


    /**
     * Replaces c_Opcje.gpsOpcje.punkty with a fresh c_punkty and then opens wybrany_plik as GPX or
     * KML, following the radio button. A thrown Throwable gives the same failure message as a
     * false return.
     */
    Thread plikTread = new Thread() {
        @Override
        public void run() {
            try {
                // nowe punkty zastepuja obecne jeszcze przed wczytaniem
                c_Opcje.gpsOpcje.punkty = new c_punkty("waypoints/", "punkty", c_act_punkty_otworz.this.getApplicationContext());

                if (gpx.isChecked()) {
                    if (!c_Opcje.gpsOpcje.punkty.OtworzIstniejacyPlikGPX(wybrany_plik)) {
                        wynik = getString(R.string.blad_otwarcia_pliku);
                    } else {
                        wynik = getString(R.string.punkty_otworzono);
                    }
                } else {
                    if (!c_Opcje.gpsOpcje.punkty.OtworzIstniejacyPlikKML(wybrany_plik)) {
                        wynik = getString(R.string.blad_otwarcia_pliku);
                    } else {
                        wynik = getString(R.string.punkty_otworzono);
                    }
                }
            } catch (Throwable ex) {
                wynik = getString(R.string.blad_otwarcia_pliku);
            } finally {
                // zawsze: zamkniecie okna postepu, komunikat i powrot do mapy
                stopOrientation();
                progressDialog.dismiss();
                // wynik is already final here, so the posted runnable shows the outcome of this
                // load.
                mHandler.post(mUpdateResults);
                // The map is asked to close its menus ("wyjdz" = "tak") after both success and
                // failure.
                wyjdz();
            }
        }
    };

    /**
     * Unlike plikTread, this thread keeps the existing punkty object and loads into it, because
     * the temporary file name comes from zwrocNazweTMP on that same object.
     */
    Thread tempTread = new Thread() {
        @Override
        public void run() {
            try {
                // plik tymczasowy to KML; OtworzIstniejacyPlikKML czyta go z kopii
                if (!c_Opcje.gpsOpcje.punkty.OtworzIstniejacyPlikKML(c_Opcje.gpsOpcje.punkty.zwrocNazweTMP())) {
                    wynik = getString(R.string.blad_otwarcia_pliku);
                } else {
                    wynik = getString(R.string.punkty_otworzono);
                }
            } catch (Throwable ex) {
                wynik = getString(R.string.blad_otwarcia_pliku);
            } finally {
                stopOrientation();
                progressDialog.dismiss();
                mHandler.post(mUpdateResults);
                wyjdz();
            }
        }
    };

    /**
     * Both radio buttons share this listener. It reads which button is checked, not which view was
     * clicked, and it re-attaches the item listener so wybrany_plik follows the new pliki.
     */
    View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // zmiana typu - nowa lista plikow przed nowym adapterem
            if (gpx.isChecked()) {
                pliki = pt.wyszukaj_punkty("gpx");
            } else {
                pliki = pt.wyszukaj_punkty("kml");
            }
            String[] dane = pliki.clone();
            int i = 0;
            for (String t1 : pliki) {
                int s1 = t1.lastIndexOf("/");
                int e1 = t1.lastIndexOf(".");
                dane[i] = t1.substring(s1 + 1, e1);
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(c_act_punkty_otworz.this.getApplicationContext(),
                    android.R.layout.simple_list_item_1, dane);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        }
    };

    /**
     * Maps a spinner position straight into pliki, which relies on the labels having been built in
     * the same order.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            wybrany_plik = pliki[pos];

        }

        public void onNothingSelected(AdapterView parent) {
            // nic
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through the cancel path first, and the default key handling still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            wyjdz_cofnij();
        }
        return super.onKeyDown(keyCode, event);
    }

    // powrot do mapy, zeby pokazala wczytane punkty
    void wyjdz() {

        // Result code 1 is used for both exits, and only the "wyjdz" extra tells them apart: "tak"
        // here, "nie" in wyjdz_cofnij.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "tak");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);


        c_act_punkty_otworz.this.finish();

    }

    void wyjdz_cofnij() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);


        c_act_punkty_otworz.this.finish();

    }

    // blokuje obecna orientacje ekranu
    private void stopOrientation() {
        // The lock is chosen from the configuration orientation together with the display
        // rotation. For example, portrait with ROTATION_180 locks REVERSE_PORTRAIT, and landscape
        // with ROTATION_270 locks REVERSE_LANDSCAPE.
        int orientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

}
