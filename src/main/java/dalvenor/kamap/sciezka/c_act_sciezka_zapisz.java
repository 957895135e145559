/*
 * Asks for a file name and saves a path as GPX or KML, then closes with the cancel result.
 * onCreate reads uklad, przycisk_zapisz and zapisano, which subclasses overwrite in instance
 * initializers that run before onCreate. zapisz checks the trimmed name with
 * c_act_punkty_nowy.poprawna_nazwa and hands it to zapisz_plik, which subclasses either override
 * or redirect through zapisywana.
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Zapis sladu c_Opcje.gpsOpcje.sciezka do pliku GPX albo KML w jego katalogu pod <ext>/Mazury/.
 * Zapis trasy i punktow dziedziczy ten ekran i podmienia uklad, przycisk, komunikat i sam zapis.
 */
public class c_act_sciezka_zapisz extends Activity {

    EditText entry;
    RadioButton gpx;
    /**
     * These three ids are fields rather than constants so that subclass initializer blocks can
     * replace them before onCreate calls setContentView and findViewById.
     */
    int uklad = R.layout.sciezka_zapisz;
    int przycisk_zapisz = R.id.zapisz_sciezka;
    int zapisano = R.string.sciezka_zapisano;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(uklad);

        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        entry = (EditText) findViewById(R.id.entry);
        gpx = (RadioButton) findViewById(R.id.gpx);
        // GPX is preselected; zapisz passes gpx.isChecked(), so KML is used only when the other
        // option is chosen.
        gpx.setChecked(true);

        Button button_zapisz = (Button) findViewById(przycisk_zapisz);
        button_zapisz.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                zapisz();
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

    void zapisz() {
        // The name is trimmed, so " trasa " is checked and saved as "trasa".
        String nazwa = entry.getText().toString().trim();
        if (!c_act_punkty_nowy.poprawna_nazwa(nazwa)) {
            Toast.makeText(getApplicationContext(), R.string.sciezka_nieprawidlowa_nazwa_pliku, Toast.LENGTH_LONG).show();
            return;
        }

        if (zapisz_plik(nazwa, gpx.isChecked())) {
            Toast.makeText(getApplicationContext(), zapisano, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.blad_zapisu_pliku, Toast.LENGTH_LONG).show();
        }
        // The screen closes with "wyjdz" = "nie" whether or not the save worked; the toast is the
        // only report of the outcome.
        wyjdz_cofnij();
    }

    /**
     * This is the default for the track. c_act_trasy_zapisz changes only zapisywana, while
     * c_act_punkty_zapisz replaces this whole method.
     */
    boolean zapisz_plik(String nazwa, boolean jako_gpx) {
        c_sciezka sc = zapisywana();
        return jako_gpx ? sc.ZapiszJakoGPX(nazwa) : sc.ZapiszJakoKML(nazwa);
    }

    c_sciezka zapisywana() {
        return c_Opcje.gpsOpcje.sciezka;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
