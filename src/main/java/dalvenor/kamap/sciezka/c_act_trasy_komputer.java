/*
 * Shows the total and remaining length of a route and estimated times for both, using either the
 * GPS average speed or a speed chosen on a picker from 1 to 200. onCreate copies the points of the
 * shared route c_Opcje.gpsOpcje.trasa into a private c_sciezka and hands it to a c_komputer that
 * measures the distances. The reverse checkbox stores its state in
 * c_Opcje.gpsOpcje.odwrocona_trasa and reverses the private copy. Every picker, radio or checkbox
 * change calls uzupelnij_dane, which syncs the radio state and then recomputes the display through
 * wypelnij_dane. Temporary GPS is started in onResume and stopped in onPause.
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dalvenor.kamap.NumberPicker;
import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

public class c_act_trasy_komputer extends Activity implements RadioGroup.OnCheckedChangeListener {

    public c_komputer komputer = null;

    RadioGroup rg;
    PreferenceManager pm;
    CheckBox cb;
    NumberPicker picker;

    private RadioButton radio_srednia;
    private RadioButton radio_zadana;
    TextView text_dl_trasy, text_czas_trasy, text_poz_odleglosc, text_poz_czas,text_pr_srednia2;


    TextView text_srednia;

    double predkosc_srednia;
    c_sciezka trasa_komp;

    Button zamknij;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trasa_komputer);


        new c_Opcje(getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }


        // The private route is filled with the shared route's points in their current order, so
        // the reversals below act on this list rather than on the shared c_sciezka.
        trasa_komp = new c_sciezka("road/", "eee", getApplicationContext());
        for (dalvenor.kamap.sciezka.c_sciezka.punkt_sciezki t : c_Opcje.gpsOpcje.trasa.sciezka) {
            trasa_komp.sciezka.add(t);
        }

        trasa_komp.odwroc_sciezke();

        // The calculator is built on trasa_komp after the first reversal, and each wypelnij_dane
        // call asks it to measure again through licz_dlugosc.
        komputer = new c_komputer(this.getApplicationContext(), trasa_komp);
        predkosc_srednia = 0;

        picker = (NumberPicker) findViewById(R.id.SpinRate);
        // The picker allows 1 to 200, starts at 1 and stays hidden until the set-speed radio is
        // chosen.
        picker.setMaxValue(200);
        picker.setMinValue(1);
        picker.setSelected(false);
        picker.setValue(1);
        picker.setOnValueChangeListener(new NumberPicker.ValueChangeListener() {
            public void onNumberPickerValueChange(NumberPicker nPicker, int value) {
                uzupelnij_dane();
            }
        });

        radio_srednia = (RadioButton) findViewById(R.id.radio_srednia);
        radio_zadana = (RadioButton) findViewById(R.id.radio_zadana);

        rg = (RadioGroup) findViewById(R.id.radioGroup2);
        rg.setOnCheckedChangeListener(this);
        cb = (CheckBox) findViewById(R.id.odwroc_trase);
        cb.setChecked(c_Opcje.gpsOpcje.odwrocona_trasa);
        if (c_Opcje.gpsOpcje.odwrocona_trasa == true) {
            trasa_komp.odwroc_sciezke();
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Both branches call odwroc_sciezke exactly once, so each toggle flips the copy's
            // order and the stored flag together; any error is swallowed, but the display is still
            // refreshed.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        c_Opcje.gpsOpcje.odwrocona_trasa = true;
                        trasa_komp.odwroc_sciezke();
                    } else {
                        c_Opcje.gpsOpcje.odwrocona_trasa = false;
                        trasa_komp.odwroc_sciezke();
                    }
                } catch (Throwable rt) {
                }

                uzupelnij_dane();
            }
        });

        text_srednia = (TextView) findViewById(R.id.text_pr_srednia2);
        picker.setVisibility(View.INVISIBLE);
        text_dl_trasy = (TextView) findViewById(R.id.text_dl_trasy);
        text_poz_odleglosc = (TextView) findViewById(R.id.text_poz_odleglosc);
        text_czas_trasy = (TextView) findViewById(R.id.text_czas_trasy);
        text_poz_czas = (TextView) findViewById(R.id.text_poz_czas);
        text_pr_srednia2 = (TextView) findViewById(R.id.text_pr_srednia2);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // With GPS off, the average option cannot be chosen and the set speed is forced on; with
        // GPS on, the average speed is selected by default each time the activity starts.
        if (c_Opcje.gpsOpcje.gpsWlacz == false) {
            radio_srednia.setEnabled(false);
             radio_zadana.setChecked(true);
        } else {
            radio_srednia.setEnabled(true);
            radio_srednia.setChecked(true);
            radio_zadana.setChecked(false);
        }

        uzupelnij_dane();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This is paired with stopGPSTymczasowo in onPause, so GPS stays on only while the screen
        // is in the foreground.
        c_Opcje.gpsOpcje.startGPSTymczasowo();
        uzupelnij_dane();
    }


    /**
     * For the SpinRate picker, a value below 1 is pushed back to 1 before the display is
     * refreshed.
     */
    public void onNumberPickerValueChange(NumberPicker numberPicker, int value) {
        if (numberPicker.getId() == R.id.SpinRate) {
            if (value < 1) {
                numberPicker.setValue(1);
            }
        }
        uzupelnij_dane();
    }

    /**
     * Exactly one of the average-speed text and the picker is visible, depending on the radio that
     * is now checked.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_srednia) {
            text_srednia.setVisibility(View.VISIBLE);
            picker.setVisibility(View.INVISIBLE);
        } else {
            text_srednia.setVisibility(View.INVISIBLE);
            picker.setVisibility(View.VISIBLE);

        }
        uzupelnij_dane();

    }

    @Override
    public void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
        // Activity-private preferences keep the two radio states and the reverse checkbox under
        // the keys r1_checked, r2_checked and cb_checked.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("r1_checked", radio_srednia.isChecked());
        editor.putBoolean("r2_checked", radio_zadana.isChecked());
        editor.putBoolean("cb_checked", cb.isChecked());

        editor.commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        wyjdz();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns result code 1 with the extras "wyjdz"="tak" and "funkcja"="nic", then finishes.
     */
    void wyjdz() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "tak");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);


        c_act_trasy_komputer.this.finish();

    }

    /**
     * Zero-pads to at least the given number of digits, using a pattern made of that many zeros;
     * for example, with digits 2, 5 gives "05" and 123 gives "123".
     */
    static String intToString(int num, int digits) {
        assert digits > 0 : "Invalid number of digits";

        // create variable length array of zeros
        char[] zeros = new char[digits];
        java.util.Arrays.fill(zeros, '0');
        // format number as String
        java.text.DecimalFormat df = new java.text.DecimalFormat(String.valueOf(zeros));

        return df.format(num);
    }


    /**
     * With GPS off, this forces the set-speed radio again, so a GPS loss during use moves the
     * calculation to the picker value.
     */
    void uzupelnij_dane() {
        if (c_Opcje.gpsOpcje.gpsWlacz == false) {
            radio_srednia.setEnabled(false);
            radio_zadana.setChecked(true);
        } else {
            radio_srednia.setEnabled(true);
        }

        if (radio_srednia.isChecked() == true) {
            text_srednia.setVisibility(View.VISIBLE);
            picker.setVisibility(View.INVISIBLE);
            // The average is shown with one decimal in the default locale; for example, 12.345 is
            // shown as "12.3".
            text_srednia.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc()));
        } else {
            text_srednia.setVisibility(View.INVISIBLE);
            picker.setVisibility(View.VISIBLE);
        }
        wypelnij_dane();
    }


    void wypelnij_dane() {
        komputer.licz_dlugosc();
        // Both distances are divided by 1000 and shown with three decimals; the time estimates
        // below use these divided values.
        double odleglosc = komputer.cala_odleglosc / 1000;
        text_dl_trasy.setText(String.format("%.3f", (odleglosc)));

        double pozostala_odleglosc = komputer.pozostala_odleglosc / 1000;
        text_poz_odleglosc.setText(String.format("%.3f", (pozostala_odleglosc)));

        if (radio_srednia.isChecked()) {
            predkosc_srednia = c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc();
        } else {
            predkosc_srednia = picker.getValue();
        }
        // A speed below 0.001, such as an average of 0 before any GPS movement, becomes 0.01, so
        // the division below never divides by zero.
        if (predkosc_srednia < 0.001) {
            predkosc_srednia = 0.01;
        }
        double czas_calej_trasy = odleglosc / predkosc_srednia;
        // A time above 9999 (the distance divided by the speed) is shown as 0:00 instead of a huge
        // value.
        if (czas_calej_trasy > 9999) {
            czas_calej_trasy = 0;
        }
        double czas_pozostaly = pozostala_odleglosc / predkosc_srednia;
        if (czas_pozostaly > 9999) {
            czas_pozostaly = 0;
        }
        // Hours are converted to whole seconds and split into hours and minutes; for example, 12.5
        // / 10 = 1.25, giving 4500 s, so 1 hour with 900 s left, or 15 minutes, shown as "1:15".
        int pon_czas_sciezki = (int) (czas_calej_trasy * 3600);
        int godzin = pon_czas_sciezki / 3600;
        if (godzin > 0) {
            pon_czas_sciezki = pon_czas_sciezki - (godzin * 3600);
        }
        int minut = pon_czas_sciezki / 60;
        if (minut > 0) {
            int sekund = pon_czas_sciezki - (minut * 60);
        }

        String czas_wyswietl = Integer.toString(godzin)+":"+ intToString(minut, 2);

        text_czas_trasy.setText(czas_wyswietl);
        // The same split is applied to the remaining time for text_poz_czas.
        pon_czas_sciezki = (int) (czas_pozostaly * 3600);
        godzin = pon_czas_sciezki / 3600;
        if (godzin > 0) {
            pon_czas_sciezki = pon_czas_sciezki - (godzin * 3600);
        }
        minut = pon_czas_sciezki / 60;
        if (minut > 0) {
            int sekund = pon_czas_sciezki - (minut * 60);
        }
        czas_wyswietl = Integer.toString(godzin)+":"+ intToString(minut, 2);
        text_poz_czas.setText(czas_wyswietl);

    }

}
