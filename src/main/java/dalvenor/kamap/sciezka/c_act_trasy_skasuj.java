/*
 * Deletes one route file from the road/ folder. It reuses the sciezka_otworz layout, relabels the
 * open button as delete and hides the temporary-file button. pokaz_pliki fills pliki and the
 * spinner for the checked type, and the delete button opens a confirmation dialog whose positive
 * button calls skasuj. skasuj removes the file at the selected position with File.delete, shows a
 * toast with the outcome and closes with "wyjdz" = "nie".
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Kasowanie pliku trasy (GPX lub KML) z folderu road/. Uzytkownik wybiera plik, potwierdza
 * pytaniem i ekran sie zamyka z wynikiem "wyjdz" = "nie".
 */
public class c_act_trasy_skasuj extends Activity {

    Spinner spinner;
    /**
     * Full paths from wyszukaj_sciezki in the same order as the spinner labels; skasuj indexes
     * this array with the spinner position.
     */
    String[] pliki;
    c_sciezka sc;
    RadioButton kml, gpx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sciezka_otworz);
        // The title is set here because the layout is shared with the open screen.
        setTitle(R.string.trasa_skasuj_polecenie);

        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        kml = (RadioButton) findViewById(R.id.kml);
        gpx = (RadioButton) findViewById(R.id.gpx);
        // GPX is checked first to match the pokaz_pliki("gpx") call below.
        gpx.setChecked(true);
        kml.setOnClickListener(myOptionOnClickListener);
        gpx.setOnClickListener(myOptionOnClickListener);

        // obiekt trasy sluzy tylko do wyszukania plikow w folderze road/
        if (c_Opcje.gpsOpcje.trasa != null) {
            sc = c_Opcje.gpsOpcje.trasa;
        } else {
            sc = new c_sciezka("road/", "droga1", this.getApplicationContext());
        }

        spinner = (Spinner) findViewById(R.id.spinner);
        // The spinner must be found before pokaz_pliki runs, because pokaz_pliki sets its adapter.
        pokaz_pliki("gpx");

        // plik tymczasowy nie jest tu kasowany
        Button button_tmp = (Button) findViewById(R.id.button_otworz_tmp);
        button_tmp.setVisibility(View.GONE);

        // The layout's open button serves as the delete button here.
        Button button_usun = (Button) findViewById(R.id.otworz);
        button_usun.setText(R.string.usun_plik);
        button_usun.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog_skasuj();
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
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    /**
     * Wypelnia liste plikami danego typu. Etykiety to nazwy bez folderu i rozszerzenia
     * ("road/droga1.gpx" daje "droga1"), w kolejnosci pliki, wiec pozycja indeksuje pliki.
     */
    void pokaz_pliki(String typ) {
        // pliki is replaced together with the adapter, so positions and paths stay aligned after
        // each type switch.
        pliki = sc.wyszukaj_sciezki(typ);

        String[] dane = pliki.clone();
        int i = 0;
        for (String t1 : pliki) {
            int s1 = t1.lastIndexOf("/");
            int e1 = t1.lastIndexOf(".");
            dane[i] = t1.substring(s1 + 1, e1);
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, dane);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Both radio buttons share this listener. It reads which one is checked rather than which view
     * was clicked.
     */
    View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gpx.isChecked()) {
                pokaz_pliki("gpx");
            } else {
                pokaz_pliki("kml");
            }
        }
    };

    // pytanie przed skasowaniem wybranego pliku
    private void dialog_skasuj() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) stops back presses and outside taps from dismissing the question,
        // so only the two buttons close it.
        builder.setMessage(R.string.trasa_skasuj_pytanie).setCancelable(false).setPositiveButton(R.string.usun, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                skasuj();
            }
        });
        builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes only the dialog, and the screen stays open for another choice.
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // kasowanie wybranego pliku i wyjscie
    void skasuj() {
        boolean wynik = false;
        try {
            // pozycja w spinnerze indeksuje pliki; przy pustej liscie jest -1 i wyjatek daje
            // niepowodzenie
            wynik = new File(pliki[spinner.getSelectedItemPosition()]).delete();
        } catch (Throwable t) {
            wynik = false;
        }
        if (wynik)
            Toast.makeText(getApplicationContext(), R.string.trasa_skasuj_powodzenie, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getApplicationContext(), R.string.trasa_skasuj_niepowodzenie, Toast.LENGTH_SHORT).show();
        // The screen closes after both outcomes, so each visit deletes at most one file.
        wyjdz_cofnij();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            wyjdz_cofnij();
        }
        return super.onKeyDown(keyCode, event);
    }

    // anulowanie i zamkniecie okna
    void wyjdz_cofnij() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);
        finish();
    }
}
