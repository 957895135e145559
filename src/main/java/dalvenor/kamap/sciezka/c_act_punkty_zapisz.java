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
 * Zapis punktow c_Opcje.gpsOpcje.punkty do pliku GPX albo KML w ich katalogu pod <ext>/Mazury/.
 */
public class c_act_punkty_zapisz extends Activity {

    EditText entry;
    RadioButton kml, gpx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punkty_zapisz);

        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        entry = (EditText) findViewById(R.id.entry);
        kml = (RadioButton) findViewById(R.id.kml);
        gpx = (RadioButton) findViewById(R.id.gpx);
        gpx.setChecked(true);

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                zapisz();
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

    void zapisz() {
        String nazwa = entry.getText().toString().trim();
        if (!c_act_punkty_nowy.poprawna_nazwa(nazwa)) {
            Toast.makeText(getApplicationContext(), R.string.sciezka_nieprawidlowa_nazwa_pliku, Toast.LENGTH_LONG).show();
            return;
        }

        boolean wynik;
        if (gpx.isChecked()) {
            wynik = c_Opcje.gpsOpcje.punkty.ZapiszJakoGPX(nazwa);
        } else {
            wynik = c_Opcje.gpsOpcje.punkty.ZapiszJako(nazwa);
        }

        if (wynik) {
            Toast.makeText(getApplicationContext(), R.string.punkty_zapisano, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.blad_zapisu_pliku, Toast.LENGTH_LONG).show();
        }
        wyjdz_cofnij();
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
