/*
 * Shows a two-line list of point actions and opens a child screen for the chosen row, always with
 * request code 1111. onCreate fills parallel title and detail arrays, wraps each pair in a RowData
 * and hands the Vector to CustomAdapter, which inflates rows and fills them through a ViewHolder.
 * Every child's result comes back to onActivityResult, which may close this menu too and pass the
 * child's "funkcja" up to its own caller. GPS is switched on temporarily while the menu is in
 * front and off again when it pauses.
 */
package dalvenor.kamap.menu;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_tras.c_act_pobierz_start;
import dalvenor.kamap.sciezka.c_act_punkty_nowy;
import dalvenor.kamap.sciezka.c_act_punkty_otworz;
import dalvenor.kamap.sciezka.c_act_punkty_przegladaj;
import dalvenor.kamap.sciezka.c_act_punkty_zapisz;
import dalvenor.mazur.R;

/**
 * Menu punktow w postaci listy dwuwierszowej. Pozycja wiersza wybiera akcje w onListItemClick,
 * wiec kolejnosc tytulow musi odpowiadac przypadkom w switch.
 */
public class c_act_menuPunkty extends ListActivity
{
   /**
    * Row titles; index i here, index i in detail and list position i all refer to the same action.
    */
   String[] title;
   String[] detail;

   /**
    * Scratch reference reused by the row-building loop in onCreate.
    */
   RowData rd;
   private LayoutInflater mInflater;
   /**
    * Backing list for the adapter, holding one RowData per title in title order.
    */
   private Vector<RowData> data;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.list_menu);

      // inicjalizuj opcje
      c_Opcje opcje = new c_Opcje(getApplicationContext());

      // czy mamy odtwarzac dane - okno odtwarzania idzie na wierzch menu
      if (opcje.odtwazanie_sprawdz_czy_odtwarzac())
      {
         // startActivity does not block, so onCreate carries on and builds the list underneath the
         // playback screen.
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      title = new String[]
        { getString(R.string.punkt_nowy), getString(R.string.punkt_przegladaj), getString(R.string.punkt_otworz_plik),

        getString(R.string.punkt_zapisz), getString(R.string.punkt_pobierz) };

      // opis jest czytany pod tym samym indeksem co tytul
      detail = new String[]
        { getString(R.string.punkt_nowy_opis), getString(R.string.punkt_zarzadzaj), getString(R.string.punkt_otworz_komentarz),

        getString(R.string.punkt_zapisz_komentarz), getString(R.string.punkt_pobierz_opis) };

      // Kept in a field because CustomAdapter.getView inflates new rows with it.
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      data = new Vector<RowData>();

      // Both arrays have five entries, so exactly five rows are created.
      for (int i = 0; i < title.length; i++)
      {
         try
         {
            rd = new RowData(title[i], detail[i]);
         }
         catch (ParseException e)
         {
            e.printStackTrace();
         }
         data.add(rd);
      }

      CustomAdapter adapter = new CustomAdapter(this, R.layout.list_menutxt, R.id.title, data);
      setListAdapter(adapter);
      // The built-in filter matches typed text against RowData.toString, that is title, a space,
      // then detail.
      getListView().setTextFilterEnabled(true);

   }

   /**
    * Paired with onPause so GPS is held only while this menu is visible; the switch lives in the
    * shared static c_Opcje.gpsOpcje.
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

      // cofnij - bez "wyjdz", wiec menu wyzej zostaje otwarte
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {

         Intent dane = new Intent();
         dane.putExtra("funkcja", "nic");
         // Result code 1111 is the same number used as the request code for children; this menu's
         // own onActivityResult checks only the request code, never this value.
         this.setResult(1111, dane);
         this.finish();

      }// if

      return super.onKeyDown(keyCode, event);

   }// on key down

   /**
    * Each case either starts a child for result with code 1111 or, for a refused save, only shows
    * a toast, so all child returns are handled in onActivityResult.
    */
   @Override
   public void onListItemClick(ListView parent, View v, int position, long id)
   {
      // pozycje 0 do 4 w kolejnosci tablicy title z onCreate
      switch (position)
      {
      case 0:
         nowy_punkt();
         break;

      case 1:
         przegladaj_punkty();

         break;

      case 2:
         otworz_punkty();

         break;

      case 3:
         zapisz_punkty();

         break;

      case 4:
         Pobierz_punkty();

         break;

      default:
         break;
      }// switch

   }// on click

   /**
    * Only requests with code 1111 are examined, and the child's resultCode is ignored. Example: a
    * child returning "wyjdz" = "tak" with no "funkcja" makes this menu finish with result 1,
    * "wyjdz" = "tak" and "funkcja" = "nic"; a child returning only "funkcja" = "nic" leaves the
    * menu open.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      try
      {
         // okno dziecka prosi o wyjscie ("wyjdz" = "tak") - przekazuje to w gore z jego "funkcja".
         // Nowy punkt zapisuje ekran mapy, wiec "nowy_punkt" idzie w gore zawsze.
         if (requestCode == 1111)
         {
            String wyn = data.getStringExtra("wyjdz");
            String funkcja = data.getStringExtra("funkcja");
            // compareTo == 0 is an exact, case-sensitive match; the null checks come first because
            // either extra may be absent.
            if (((wyn != null) && (wyn.compareTo("tak") == 0)) || ((funkcja != null) && (funkcja.compareTo("nowy_punkt") == 0)))
            {
               Intent dane = new Intent();
               dane.putExtra("wyjdz", "tak");
               if (funkcja != null)
               {
                  dane.putExtra("funkcja", funkcja);
               }
               else
               {
                  dane.putExtra("funkcja", "nic");
               }

               // Result code 1 together with "wyjdz" = "tak" is what this menu hands to its caller
               // when it closes after a child.
               this.setResult(1, dane);
               this.finish();
            }// if

         }// if

      }
      catch (Throwable e)
      {
         // brak danych z okna dziecka - menu i tak sie zamyka
         Intent dane = new Intent();
         // Since every child here is started with code 1111, a child that finishes without setting
         // any result data also ends up here and closes this menu.
         dane.putExtra("wyjdz", "tak");
         dane.putExtra("funkcja", "nic");
         this.setResult(1, dane);
         this.finish();
      }

   }// act result


   //---------------------------- PUNKTY --------------------

   // nowy punkt
   public void nowy_punkt()
   {
      // A saved point returns "wyjdz" = "nie" with "funkcja" = "nowy_punkt"; onActivityResult
      // still closes the menu for it because of the function name.
      Intent intent = new Intent(getApplicationContext(), c_act_punkty_nowy.class);
      startActivityForResult(intent, 1111);
   }

   // przegladaj punkty
   public void przegladaj_punkty()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_punkty_przegladaj.class);
      startActivityForResult(intent, 1111);
   }

   // otworz punkty z pliku
   public void otworz_punkty()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_punkty_otworz.class);
      startActivityForResult(intent, 1111);
   }

   // zapisz punkty
   public void zapisz_punkty()
   {
      // okno zapisu tylko gdy sa punkty
      if (c_Opcje.gpsOpcje.punkty != null)
      {
         // Both checks are needed: punkty itself may be null, and an existing but empty collection
         // has nothing to write; either way the same toast is shown and no screen opens.
         if (c_Opcje.gpsOpcje.punkty.punkty.size() > 0)
         {
            Intent intent = new Intent(getApplicationContext(), c_act_punkty_zapisz.class);
            startActivityForResult(intent, 1111);
         }
         else
         {
            Toast.makeText(getApplicationContext(), R.string.punkt_brak_punktow, 2000).show();
         }
      }
      else
      {
         Toast.makeText(getApplicationContext(), R.string.punkt_brak_punktow, 2000).show();
      }

   }

   void Pobierz_punkty()
   {
      // false - okno pobierania sciaga liste punktow, nie tras; ustawione przed startem okna
      c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa = false;
      Intent intent = new Intent(getApplicationContext(), c_act_pobierz_start.class);
      startActivityForResult(intent, 1111);
   }

   /**
    * getView inflates and fills rows itself, so the textViewResourceId given to the superclass is
    * not what puts the text on screen.
    */
   private class CustomAdapter extends ArrayAdapter<RowData>
   {
      public CustomAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects)
      {
         super(context, resource, textViewResourceId, objects);
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         RowData rowData = getItem(position);
         // A recycled row already carries its ViewHolder in the tag, so inflation and view lookup
         // happen only for new rows.
         if (convertView == null)
         {
            convertView = mInflater.inflate(R.layout.list_menutxt, null);
            // Find the child views.
            ViewHolder holder = new ViewHolder(convertView);
            // Save the refs to each child view in the row.
            convertView.setTag(holder);
         }

         // Retrieve the viewi holder and set the text in each
         // view with the proper data.

         ViewHolder holder = (ViewHolder) convertView.getTag();
         TextView title = holder.gettitle();
         title.setText(rowData.mTitle);

         if (rowData.mDetail != "")
         {
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);
         }
         else
         {
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);

            // With no detail text the title gets vertical padding and centring and the detail view
            // gets zero height, making a one-line row.
            title.setPadding(0, 10, 0, 10);
            title.setGravity(Gravity.CENTER_VERTICAL);
            detail.setHeight(0);
         }

         return convertView;
      }

      /**
       * Looks up each child TextView on first request and caches it, so later getView calls on the
       * same row skip findViewById.
       */
      private class ViewHolder
      {
         private View mRow;
         private TextView title = null;
         private TextView detail = null;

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
      }

   }

   /**
    * toString joins title and detail with a space; that string is what the list's text filter
    * matches.
    */
   private class RowData
   {
      protected String mTitle;
      protected String mDetail;

      RowData(String title, String detail)
      {
         mTitle = title;
         mDetail = detail;
      }

      @Override
      public String toString()
      {
         return mTitle + " " + mDetail;
      }
   }

}
