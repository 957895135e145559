/*
 * Lets the user add a named point at a chosen position and store it in the shared point
 * collection. onCreate fills the coordinate fields once; zapisz_punkt validates the name, parses
 * both coordinates, converts them to drawing coordinates through the calibration data and calls
 * DodajZapisz before returning. Cancel and back both go through wyjdz_cofnij, which returns
 * "funkcja" = "nic".
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Nowy punkt w pokazanym polozeniu: z GPS, gdy GPS jest wlaczony i ma ustalone polozenie, inaczej
 * srodek mapy. Nazwe i wspolrzedne mozna poprawic; punkt trafia do c_Opcje.gpsOpcje.punkty, a mapa
 * dostaje "funkcja" = "nowy_punkt".
 */
public class c_act_punkty_nowy extends Activity {

    EditText entry;
    EditText dlugosc;
    EditText szerokosc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punkty_nowy);

        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        entry = (EditText) findViewById(R.id.entry);
        dlugosc = (EditText) findViewById(R.id.dlugosc);
        szerokosc = (EditText) findViewById(R.id.szerokosc);

        // polozenie z GPS, a gdy go nie ma, srodek mapy
        double sz, dl;
        // The position is read only once here; later GPS updates do not change the fields.
        if (c_Opcje.gpsOpcje.gpsWlacz && c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
            sz = c_Opcje.gpsOpcje.sz_gpsOpcje;
            dl = c_Opcje.gpsOpcje.dl_gpsOpcje;
        } else {
            sz = c_Opcje.mapaSzerokosc;
            dl = c_Opcje.mapaDlugosc;
        }
        // Double.toString writes a dot decimal format that Double.parseDouble in zapisz_punkt
        // reads back.
        dlugosc.setText(Double.toString(dl));
        szerokosc.setText(Double.toString(sz));

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                zapisz_punkt();
            }
        });

        Button anuluj = (Button) findViewById(R.id.anuluj);
        anuluj.setOnClickListener(new Button.OnClickListener() {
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

    void zapisz_punkt() {
        // trim drops leading and trailing spaces before both validation and storage.
        String nazwa = entry.getText().toString().trim();
        if (!poprawna_nazwa(nazwa)) {
            Toast.makeText(getApplicationContext(), R.string.punkt_nieprawidlowa_nazwa, Toast.LENGTH_LONG).show();
            return;
        }

        double dl, sz;
        try {
            // Both fields are parsed before anything is stored, so one bad value leaves the point
            // collection unchanged.
            dl = Double.parseDouble(dlugosc.getText().toString().trim());
            sz = Double.parseDouble(szerokosc.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "Nieprawidłowe współrzędne.", Toast.LENGTH_LONG).show();
            return;
        }

        // polozenie punktu na rysunku mapy
        double x[] = new double[1];
        // One-element arrays act as output parameters that licz_polozenie_na_rysunku fills.
        double y[] = new double[1];
        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, sz, dl);

        // dl comes before sz here, while the calibration call above took sz before dl.
        c_Opcje.gpsOpcje.punkty.DodajZapisz(nazwa, "", dl, sz, x[0], y[0]);

        Toast.makeText(getApplicationContext(), R.string.punkt_zapisany, Toast.LENGTH_SHORT).show();

        Intent returnIntent = new Intent();
        // c_act_menuPunkty closes itself for "funkcja" = "nowy_punkt" even though "wyjdz" is
        // "nie".
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nowy_punkt");
        setResult(1, returnIntent);
        finish();
    }

    // nazwa niepusta, tylko litery, cyfry, spacja, _ i -
    static boolean poprawna_nazwa(String nazwa) {
        // Example: "Punkt_1 a-b" passes and "a.b" fails at the dot; Character.isLetterOrDigit also
        // admits non-ASCII letters such as "ł".
        if (nazwa.length() == 0) return false;
        for (int i = 0; i < nazwa.length(); i++) {
            char z = nazwa.charAt(i);
            if (!(Character.isLetterOrDigit(z) || z == ' ' || z == '_' || z == '-')) return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes with a result here and is then also passed to the superclass.
            wyjdz_cofnij();
        }
        return super.onKeyDown(keyCode, event);
    }

    void wyjdz_cofnij() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);
        finish();
    }

}
