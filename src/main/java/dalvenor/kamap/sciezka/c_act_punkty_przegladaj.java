/*
 * Browses the waypoints in c_Opcje.gpsOpcje.punkty and passes commands back to the map through
 * shared c_Opcje fields and the result intent. wypelnij_liste fills the spinner with point names
 * in list order, so wybrany_punkt returns an index into punkty.punkty. Each action reads that
 * index and then either edits the list and refills the spinner, or sets c_Opcje fields and calls
 * wyjdz with a funkcja name. Every exit uses result code 1.
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Przegladanie punktow z c_Opcje.gpsOpcje.punkty: wybor punktu w liscie, pokazanie go na mapie,
 * prowadzenie do niego (panel odleglosci i linia na mapie), koniec prowadzenia i usuwanie.
 */
public class c_act_punkty_przegladaj extends Activity {

    Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punkty_przegladaj);

        // Created before the static c_Opcje fields are read; the instance is not kept.
        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        spinner = (Spinner) findViewById(R.id.spinner);
        // The list is filled before the empty check, so with no points the spinner is empty and a
        // toast explains why.
        wypelnij_liste();

        if (c_Opcje.gpsOpcje.punkty.punkty.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.punkt_brak_punktow, 2000).show();
        }

        Button button_usun = (Button) findViewById(R.id.usun);
        button_usun.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The index is read before Usun because the list changes afterwards. For example,
                // with guidance on point 3, deleting point 1 moves the target to 2, deleting point
                // 5 leaves it at 3, and deleting point 3 ends guidance.
                int nr = wybrany_punkt();
                if (nr < 0) return;
                // Usun kasuje pierwszy punkt o tej nazwie i zapisuje pozostale na nowo do pliku
                // tymczasowego; lista punkty jest potem nowym obiektem
                if (c_Opcje.gpsOpcje.punkty.Usun(c_Opcje.gpsOpcje.punkty.punkty.get(nr).nazwa)) {
                    // prowadzenie zostaje przy swoim punkcie: po usunieciu wczesniejszego jego
                    // numer maleje, a usuniecie samego celu konczy prowadzenie
                    if (nr < c_Opcje.numer_punktu_idz_do) c_Opcje.numer_punktu_idz_do--;
                    else if (nr == c_Opcje.numer_punktu_idz_do) c_Opcje.wyswietlaj_idz_do = false;
                    Toast.makeText(getApplicationContext(), R.string.punkt_usunieto, 2000).show();
                }
                // The spinner is refilled whether or not Usun succeeded, because a successful Usun
                // leaves punkty.punkty as a new list.
                wypelnij_liste();
            }
        });

        Button button_prowadz = (Button) findViewById(R.id.prowadz);
        button_prowadz.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                prowadz();
            }
        });

        // "Idz do" robi to samo co "Prowadz" - ustawia numer_punktu_idz_do
        Button button_idz_do = (Button) findViewById(R.id.idzDo);
        button_idz_do.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                prowadz();
            }
        });

        Button button_pokaz = (Button) findViewById(R.id.pokaz);
        button_pokaz.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                int nr = wybrany_punkt();
                if (nr < 0) return;
                // mapa po powrocie centruje sie na mapaSzerokosc / mapaDlugosc (funkcja pokaz_punkt)
                c_punkty.waypoint punkt = c_Opcje.gpsOpcje.punkty.punkty.get(nr);
                c_Opcje.mapaSzerokosc = punkt.szerokosc;
                c_Opcje.mapaDlugosc = punkt.dlugosc;
                // The map acts on funkcja "pokaz_punkt" using the coordinates just stored in
                // c_Opcje.
                wyjdz("pokaz_punkt");
            }
        });

        Button button_koniec = (Button) findViewById(R.id.koniecProwadz);
        button_koniec.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // onStart mapy chowa panel "idz do", a linia nie jest juz rysowana
                c_Opcje.wyswietlaj_idz_do = false;
                wyjdz("nic");
            }
        });

        Button button_zamknij = (Button) findViewById(R.id.zamknij);
        button_zamknij.setOnClickListener(new Button.OnClickListener() {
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

    // nazwy punktow w kolejnosci listy, wiec pozycja w spinnerze to indeks punktu
    void wypelnij_liste() {
        // The array is sized from the current list, so an empty list gives an empty adapter and a
        // selected position of -1.
        String[] dane = new String[c_Opcje.gpsOpcje.punkty.punkty.size()];
        int i = 0;
        for (c_punkty.waypoint w : c_Opcje.gpsOpcje.punkty.punkty) {
            dane[i] = w.nazwa;
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, dane);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    // indeks wybranego punktu, -1 (z komunikatem) gdy nie ma punktow
    int wybrany_punkt() {
        // A Spinner with no items reports -1, which is the only negative value handled here.
        int nr = spinner.getSelectedItemPosition();
        if (nr < 0) {
            Toast.makeText(getApplicationContext(), R.string.punkt_brak_punktow, 2000).show();
            return -1;
        }
        return nr;
    }

    // prowadzenie do punktu: onStart mapy pokazuje panel odleglosci, a mapa rysuje linie do punktu
    void prowadz() {
        int nr = wybrany_punkt();
        if (nr < 0) return;
        c_Opcje.numer_punktu_idz_do = nr;
        c_Opcje.wyswietlaj_idz_do = true;
        // funkcja stays "nic" because the map picks up guidance from the c_Opcje fields, not from
        // the intent.
        wyjdz("nic");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            wyjdz_cofnij();
        }
        return super.onKeyDown(keyCode, event);
    }

    // powrot do mapy - menu przekazuja "wyjdz" = "tak" w gore razem z funkcja
    void wyjdz(String funkcja) {

        // Result code 1 with "wyjdz" = "tak", and funkcja names the map action; wyjdz_cofnij sends
        // "nie" and "nic" instead.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "tak");
        returnIntent.putExtra("funkcja", funkcja);
        setResult(1, returnIntent);


        c_act_punkty_przegladaj.this.finish();

    }

    void wyjdz_cofnij() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);


        c_act_punkty_przegladaj.this.finish();

    }

}
