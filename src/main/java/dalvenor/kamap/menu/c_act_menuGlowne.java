/*
 * Main menu screen. On creation it builds the shared c_Opcje, may open the crash-recovery screen,
 * and shows eight rows whose position chooses the action. Most actions start a child screen with
 * request code 1111. When a child returns "wyjdz" = "tak", the menu passes that and the child's
 * "funkcja" on to its own caller and closes. The back key and the end item also close the menu
 * with a result, and GPS listening follows the menu's visibility through onResume and onPause.
 */
package dalvenor.kamap.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_start;
import dalvenor.mazur.R;
import dalvenor.mazur.c_act_info;

/**
 * Menu glowne: lista z ikona, tytulem i opisem. Pozycja wiersza wybiera akcje w onItemClick, wiec
 * kolejnosc tablic title, detail i ikony musi sie zgadzac z przypadkami w switch.
 */
public class c_act_menuGlowne extends Activity
{
   /**
    * Parallel arrays: title[i], detail[i] and ikony[i] together make row i.
    */
   String[] title;
   String[] detail;
   int[] ikony;

   private LayoutInflater mInflater;
   private Vector<RowData> data;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Must come before the findViewById call below, which looks inside this layout.
      this.setContentView(R.layout.menu_glowne);

      // inicjalizuj opcje
      new c_Opcje(getApplicationContext());

      // jesli trzeba to pokaz odtwarzanie, menu i tak jest budowane pod spodem
      if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
      {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      title = new String[]
        { getString(R.string.menu_mapy), getString(R.string.mapa_pobierz_mape), getString(R.string.menu_trasy), getString(R.string.menu_punkty),
          getString(R.string.menu_wymiana_danych), getString(R.string.menu_opcje), getString(R.string.menu_o_programie), getString(R.string.menu_koniec) };

      detail = new String[]
        { getString(R.string.menu_obejrzyj_i_pobierz_mape), getString(R.string.mapa_z_internetu), getString(R.string.menu_zarzadzaj_danymi_narysowanych_tras),
          getString(R.string.menu_zarzadzaj_danymi_punktow_uzytkownika), getString(R.string.menu_wymieniaj_dane), getString(R.string.menu_wlacz_opcje),
          getString(R.string.menu_informacje_o_wersji), getString(R.string.menu_wyjdz_z_programu) };

      ikony = new int[]
        { R.drawable.mapy, R.drawable.ikona_download, R.drawable.trasa, R.drawable.punkty, R.drawable.wymiana, R.drawable.opcje, R.drawable.o_programie,
          R.drawable.koniec };

      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      data = new Vector<RowData>();

      for (int i = 0; i < title.length; i++)
      {
         // All three arrays need at least title.length entries, or this loop throws.
         data.add(new RowData(title[i], detail[i], ikony[i]));
      }

      ListView listMenuGlowne = (ListView) findViewById(R.id.listMenuGlowne);
      // The text view id only satisfies ArrayAdapter's constructor; getView below fills the whole
      // row itself.
      CustomAdapter adapter = new CustomAdapter(this, R.layout.list_menutxt, R.id.title, data);
      listMenuGlowne.setAdapter(adapter);

      listMenuGlowne.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> parent, View v, int position, long id)
         {
            wybierz(position);
         }
      });

   }

   /**
    * GPS wlaczony tylko gdy menu jest na wierzchu; onPause go wylacza, wiec oba wywolania musza
    * zostac w parze.
    */
   protected void onResume()
   {
      super.onResume();

      // wlacz GPS tymczasowo
      c_Opcje.gpsOpcje.startGPSTymczasowo();

   }// onResume

   protected void onPause()
   {
      super.onPause();

      // wylacz GPS tymczasowo
      c_Opcje.gpsOpcje.stopGPSTymczasowo();

   }// onPause

   public boolean onKeyDown(int keyCode, KeyEvent event)
   {

      // cofnij: tylko "funkcja" = "nic", bez "wyjdz", wiec mapa zostaje otwarta
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {

         Intent dane = new Intent();
         dane.putExtra("funkcja", "nic");
         this.setResult(1111, dane);
         this.finish();

      }// if

      // The key still goes to the default handling after finish was requested; for other keys that
      // default handling is all that happens.
      return super.onKeyDown(keyCode, event);

   }// on key down

   // wybrana pozycja menu, w kolejnosci tablicy title
   void wybierz(int position)
   {
      // Positions outside 0..7 do nothing.
      switch (position)
      {
      case 0:
         mapy();
         break;

      case 1:
         pobierz_mape();
         break;

      case 2:
         trasy();
         break;

      case 3:
         punkty();
         break;

      case 4:
         wymiana();
         break;

      case 5:
         opcje();
         break;

      case 6:
         o_programie();
         break;

      case 7:
         koniec();
         break;

      default:
         break;
      }// switch

   }// wybierz

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      try
      {
         // Tylko wyniki ekranow uruchomionych z kodem 1111. Gdy dziecko prosi o wyjscie
         // ("wyjdz" = "tak"), menu przekazuje to dalej z jego "funkcja" (albo "nic") i sie zamyka.
         if (requestCode == 1111)
         {
            String wyn = data.getStringExtra("wyjdz");
            if ((wyn != null) && (wyn.compareTo("tak") == 0))
            {
               Intent dane = new Intent();
               dane.putExtra("wyjdz", "tak");
               // A missing "funkcja" becomes "nic", so the caller always finds the key.
               String funkcja = data.getStringExtra("funkcja");
               if (funkcja != null)
               {
                  dane.putExtra("funkcja", funkcja);
               }
               else
               {
                  dane.putExtra("funkcja", "nic");
               }

               // Exits passed on from a child use result code 1, while the back key and the end
               // item use 1111.
               this.setResult(1, dane);
               this.finish();
            }// if

         }// if

      }
      catch (Throwable e)
      {
         // Gdy nie da sie odczytac wyniku (np. dziecko nie ustawilo wyniku i data jest null),
         // menu i tak sie zamyka z "funkcja" = "nic".
         Intent dane = new Intent();
         dane.putExtra("wyjdz", "tak");
         dane.putExtra("funkcja", "nic");
         this.setResult(1, dane);
         this.finish();
      }

   }// act result

   // ---------------------------- akcje menu --------------------

   // spis map
   public void mapy()
   {
      // Only screens started with 1111 can close the menu through onActivityResult. The download
      // and settings screens use startActivity and never report back.
      Intent intent = new Intent(getApplicationContext(), c_act_spisMap.class);
      startActivityForResult(intent, 1111);
   }

   // pobieranie map z internetu
   public void pobierz_mape()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_pobierz_start.class);
      startActivity(intent);
   }

   // menu tras
   public void trasy()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_menuTrasy.class);
      startActivityForResult(intent, 1111);
   }

   // menu punktow
   public void punkty()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_menuPunkty.class);
      startActivityForResult(intent, 1111);
   }

   // menu wymiany danych
   public void wymiana()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_menuWymiana.class);
      startActivityForResult(intent, 1111);
   }

   // ustawienia programu
   public void opcje()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_preferencje.class);
      startActivity(intent);
   }

   // informacje o programie
   public void o_programie()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_info.class);
      startActivityForResult(intent, 1111);
   }

   // koniec programu: mapa po "zakoncz_program" pyta o wyjscie
   public void koniec()
   {
      // Only asks the caller to end the program; the menu itself just finishes.
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "tak");
      dane.putExtra("funkcja", "zakoncz_program");
      this.setResult(1111, dane);
      this.finish();
   }

   private class CustomAdapter extends ArrayAdapter<RowData>
   {
      public CustomAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects)
      {
         super(context, resource, textViewResourceId, objects);
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         RowData rowData = getItem(position);
         // A row is inflated only when no recycled view is given; a recycled row already carries
         // its ViewHolder in the tag.
         if (convertView == null)
         {
            // Inflated without a parent, so the layout parameters of the row's root element are
            // not applied.
            convertView = mInflater.inflate(R.layout.list_menutxt, null);
            // Znajdz widoki wiersza i zapamietaj je w wierszu.
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
         }

         ViewHolder holder = (ViewHolder) convertView.getTag();
         holder.gettitle().setText(rowData.mTitle);
         holder.getdetail().setText(rowData.mDetail);

         // ikona jest w list_menutxt domyslnie ukryta, pokazuje ja tylko menu glowne
         ImageView img = holder.getimg();
         img.setImageResource(rowData.mIkona);
         img.setVisibility(View.VISIBLE);

         return convertView;
      }

      /**
       * Zapamietuje widoki wiersza po pierwszym wyszukaniu, wiec uzyte ponownie wiersze pomijaja
       * findViewById.
       */
      private class ViewHolder
      {
         private View mRow;
         private TextView title = null;
         private TextView detail = null;
         private ImageView img = null;

         public ViewHolder(View row)
         {
            mRow = row;
         }

         public TextView gettitle()
         {
            if (null == title)
            {
               title = (TextView) mRow.findViewById(R.id.title);
            }
            return title;
         }

         public TextView getdetail()
         {
            if (null == detail)
            {
               detail = (TextView) mRow.findViewById(R.id.detail);
            }
            return detail;
         }

         public ImageView getimg()
         {
            if (null == img)
            {
               img = (ImageView) mRow.findViewById(R.id.img);
            }
            return img;
         }
      }

   }

   /**
    * Jeden wiersz menu: tytul, opis i ikona.
    */
   private class RowData
   {
      protected String mTitle;
      protected String mDetail;
      protected int mIkona;

      RowData(String title, String detail, int ikona)
      {
         mTitle = title;
         mDetail = detail;
         mIkona = ikona;
      }

      @Override
      public String toString()
      {
         // ArrayAdapter's own text binding and filtering use this string; the custom getView above
         // sets the texts directly.
         return mTitle + " " + mDetail;
      }
   }

}
