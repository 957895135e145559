/*
 * Lets the user pick a GPX or KML route file, or reload a saved temporary track, and loads it into
 * the shared c_Opcje.gpsOpcje.trasa on a background thread. The radio buttons choose the format,
 * and sc.wyszukaj_sciezki lists the matching files, whose bare names fill the spinner. The
 * selected full path is kept in wybrany_plik by position. Before loading, the screen orientation
 * is locked and a progress dialog is shown. Each worker thread sets wynik, dismisses the dialog,
 * posts a toast through mHandler and finishes the activity with "wyjdz"="nie".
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

public class c_act_trasy_otworz extends Activity {

    Spinner spinner;
    String[] pliki;
    String wybrany_plik;
    c_sciezka sc;
    public ProgressDialog progressDialog;
    RadioButton kml, gpx;
    Handler mHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sciezka_otworz);

        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        kml = (RadioButton) findViewById(R.id.kml);
        gpx = (RadioButton) findViewById(R.id.gpx);
        gpx.setChecked(true);
        kml.setOnClickListener(myOptionOnClickListener);
        gpx.setOnClickListener(myOptionOnClickListener);

        // The existing shared route is reused for searching when there is one; otherwise a new
        // c_sciezka is created just to list files.
        if (c_Opcje.gpsOpcje.trasa != null) {
            sc = c_Opcje.gpsOpcje.trasa;
        } else {
            sc = new c_sciezka("road/", "droga1", this.getApplicationContext());

        }
        // The first listing is GPX, matching the gpx radio checked above.
        pliki = sc.wyszukaj_sciezki("gpx");

        String[] dane = pliki.clone();
        int i = 0;
        // Each entry keeps only the text between the last "/" and the last "."; for example,
        // "a/b/trasa.gpx" becomes "trasa". The names stay index-aligned with pliki, so a spinner
        // position maps back to a full path.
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

        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());


        Button button_otworz_tmp = (Button) findViewById(R.id.button_otworz_tmp);

        // The temporary-load button is removed from the layout when the shared route reports no
        // temporary file.
        if (c_Opcje.gpsOpcje.trasa.zobaczCzyJestPlikTemp() == false) {
            button_otworz_tmp.setVisibility(View.GONE);
        }

        button_otworz_tmp.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                stopOrientation();
                progressDialog = ProgressDialog.show(c_act_trasy_otworz.this, "", "Wczytuję ślad. Proszę czekać...");
                tempTread.start();
            }
        });
        Button button_otworz = (Button) findViewById(R.id.otworz);


        // Opening a file deletes the temporary track and marks brakPlikuTemp before the new route
        // is loaded.
        button_otworz.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                stopOrientation();
                c_Opcje.gpsOpcje.trasa.skasujTemp();
                c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
                progressDialog = ProgressDialog.show(c_act_trasy_otworz.this, "", "Wszytuję ścieżkę. Proszę czekać...");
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
    protected void onStart() {
        super.onStart();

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

    /**
     * wynik is written by a worker thread and read by mUpdateResults on the main thread; a null
     * value shows no toast.
     */
    String wynik = null;
    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            if (wynik != null) {
                Toast toast = Toast.makeText(c_act_trasy_otworz.this.getApplicationContext(), wynik, 2000);
                toast.show();
            }
        }
    };


    /**
     * Runs the file load off the main thread; the finally block always dismisses the dialog, posts
     * the result toast and finishes the activity, whether the load succeeded or failed.
     */
    Thread plikTread = new Thread() {
        @Override
        public void run() {
            try {
                // The shared route is replaced before reading, so after a failed open it holds
                // this new object instead of the previous route.
                c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", c_act_trasy_otworz.this.getApplicationContext());

                if (gpx.isChecked()) {
                    if (!c_Opcje.gpsOpcje.trasa.OtworzIstniejacyPlikGPX(wybrany_plik)) {
                        wynik = getString(R.string.blad_otwarcia_pliku);
                    } else {
                        // After a successful read, the route is reversed once, in the same way for
                        // both GPX and KML.
                        c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
                        wynik = getString(R.string.plik_wczytany_prawidlowo);
                    }
                } else {
                    if (!c_Opcje.gpsOpcje.trasa.OtworzIstniejacyPlikKML(wybrany_plik)) {
                        wynik = getString(R.string.blad_otwarcia_pliku);
                    } else {
                        c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
                        wynik = getString(R.string.plik_wczytany_prawidlowo);
                    }
                }
                // The reverse flag is cleared because the freshly loaded route starts in its
                // loaded order; the route computer screen reads this flag.
                c_Opcje.gpsOpcje.odwrocona_trasa = false;
            } catch (Throwable ex) {
                wynik = getString(R.string.blad_otwarcia_pliku);
            } finally {
                stopOrientation();
                progressDialog.dismiss();
                mHandler.post(mUpdateResults);
                wyjdz_cofnij();
            }
        }
    };

    /**
     * Loads the temporary track into the existing shared route instead of creating a new one; on
     * success it reverses the route and clears brakPlikuTemp.
     */
    Thread tempTread = new Thread() {
        @Override
        public void run() {
            try {
                if (!c_Opcje.gpsOpcje.trasa.wczytajTempDoPamieci()) {
                    wynik = getString(R.string.blad_otwarcia_pliku);
                } else {
                    c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
                    wynik = getString(R.string.plik_wczytany_prawidlowo);
                    c_Opcje.gpsOpcje.trasa.brakPlikuTemp = false;
                }

                c_Opcje.gpsOpcje.odwrocona_trasa = false;
            } catch (Throwable ex) {
                wynik = getString(R.string.blad_otwarcia_pliku);
            } finally {
                stopOrientation();
                progressDialog.dismiss();
                mHandler.post(mUpdateResults);
                wyjdz_cofnij();
            }
        }
    };

    /**
     * Switching the format lists the files again with the other extension and rebuilds the
     * spinner, using the same name trimming as onCreate.
     */
    View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gpx.isChecked()) {
                pliki = sc.wyszukaj_sciezki("gpx");
            } else {
                pliki = sc.wyszukaj_sciezki("kml");
            }
            String[] dane = pliki.clone();
            int i = 0;
            for (String t1 : pliki) {
                int s1 = t1.lastIndexOf("/");
                int e1 = t1.lastIndexOf(".");
                dane[i] = t1.substring(s1 + 1, e1);
                i++;
            }

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(c_act_trasy_otworz.this.getApplicationContext(),
                    android.R.layout.simple_list_item_1, dane);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        }
    };

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            // pliki is replaced by the radio listener, so this position always refers to the list
            // behind the current adapter.
            wybrany_plik = pliki[pos];

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        wyjdz_cofnij();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * It differs from wyjdz_cofnij only in the "wyjdz" extra, which is "tak" here and "nie" there;
     * both use result code 1.
     */
    void wyjdz() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "tak");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);


        c_act_trasy_otworz.this.finish();

    }

    void wyjdz_cofnij() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);


        c_act_trasy_otworz.this.finish();

    }

    /**
     * Locks the current orientation, so a rotation does not recreate the activity while the dialog
     * and the worker thread are running. In portrait, rotation 0 or 270 maps to portrait and any
     * other rotation to reverse portrait. Otherwise, rotation 90 or 0 maps to landscape and any
     * other rotation to reverse landscape.
     */
    private void stopOrientation() {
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
