/*
 * Shows the settings screen built from R.xml.preferencje, after setting up the shared options and,
 * when needed, opening the playback screen over it. GPS is switched on temporarily while the
 * screen is visible and switched off again on pause.
 */
package dalvenor.kamap.menu;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Ustawienia programu z R.xml.preferencje. Zmiany zapisuja sie w domyslnych preferencjach, a
 * c_Opcje sam nasluchuje ich zmian.
 */
public class c_act_preferencje extends PreferenceActivity
{

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // inicjalizuj opcje
      new c_Opcje(getApplicationContext());

      // The constructed c_Opcje is not kept; this line and the ones below read static members of
      // c_Opcje.
      if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
      {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      addPreferencesFromResource(R.xml.preferencje);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // wlacz GPS tymczasowo
      c_Opcje.gpsOpcje.startGPSTymczasowo();

   }// onResume

   @Override
   protected void onPause()
   {
      super.onPause();

      // wylacz GPS tymczasowo
      c_Opcje.gpsOpcje.stopGPSTymczasowo();

   }// onPause

}
