/*
 * Lists the maps that c_Opcje reports and loads the one the user taps. onCreate asks
 * opcje.ReadMaps for a status code. Code 1 builds the rows from CzytajDane with empty details,
 * while -1, -2 and -3 each show their own alert and set hasErrors. A tap asks
 * c_Opcje.sprawdz_czy_mozesz_zaladowac about that position. If allowed, it calls zaladujMape and
 * finishes with result 1111, wyjdz tak and funkcja zaladuj_mape; otherwise it only shows a toast.
 * Child replies, Back and GPS in onResume and onPause are handled the same way as in the other
 * menu activities.
 */
package dalvenor.kamap.menu;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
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
import dalvenor.mazur.R;

public class c_act_spisMap extends ListActivity
{

   RowData rd;
   private LayoutInflater mInflater;
   /**
    * External storage path with a trailing slash, computed when the activity object is created.
    */
   String dir = Environment.getExternalStorageDirectory().getPath() + "/";

   c_Opcje opcje;

   int widthh;
   /**
    * Set to true when ReadMaps returns -1, -2 or -3.
    */
   Boolean hasErrors = false;

   private Vector<RowData> data;

   String[] title;
   String[] detail;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.list_menu);

      // inicjalizuj opcje
      new c_Opcje(getApplicationContext());

      // The instance built on the line above is not kept; this check is a static call on c_Opcje.
      if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
      {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      // A second c_Opcje, built without a Context, is kept in opcje for ReadMaps and CzytajDane.
      opcje = new c_Opcje();

      // Code 1 builds the list. Codes -1, -2 and -3 each get an alert below. Any other value shows
      // neither a list nor an alert.
      int wynik = opcje.ReadMaps();

      if (wynik == 1)
      {
         // This local array, not the field title, holds the names shown; its length sets the
         // number of rows.
         String[] title = opcje.CzytajDane();

         // Every detail is the empty literal, so every row takes the one-line branch in getView.
         detail = new String[title.length];

         for (int i = 0; i < title.length; i++)
         {
            detail[i] = "";
         }// for i

         // Created only in this branch, because rows are drawn only when an adapter was set here.
         mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         data = new Vector<RowData>();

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
         // Typed keys filter the rows by RowData.toString.
         getListView().setTextFilterEnabled(true);
      }
      else if (wynik == -1)
      {
         AlertDialog.Builder ad = new AlertDialog.Builder(this);
         ad.setTitle("Nie znaloziono ścieżki");
         ad.setMessage("Nie wykryto w twoim urządzeniu pamięci zewnętrzej.");
         ad.setPositiveButton("OK", null);
         ad.show();

         hasErrors = true;
      }
      // A separate if rather than an else-if, but wynik holds one value, so at most one alert is
      // shown.
      if (wynik == -2)
      {
         AlertDialog.Builder ad = new AlertDialog.Builder(this);
         ad.setTitle("Brak dostępu");
         ad.setMessage("Aplikacja nie była w stanie przeczytać żadnych plików z pamięci zewnętrznej.");
         ad.setPositiveButton("OK", null);
         ad.show();

         hasErrors = true;
      }

      else if (wynik == -3)
      {
         AlertDialog.Builder ad = new AlertDialog.Builder(this);
         ad.setTitle("Brak plików map");
         ad.setMessage("Nie odnaleziono żadnej mapy");
         ad.setPositiveButton("OK", null);
         ad.show();

         Log.e("Mapy", "Nie odnaleziono żadnej mapy");

         hasErrors = true;
      }

   }

   /**
    * Example: tapping row 2 when sprawdz_czy_mozesz_zaladowac(2) is true calls zaladujMape(2) and
    * returns result 1111 with funkcja zaladuj_mape. When the check is false,
    * mapa_zaczekaj_na_otwarcie is shown and the list stays open.
    */
   @Override
   public void onListItemClick(ListView parent, View v, int position, long id)
   {
      // zaladuj mape
      if (c_Opcje.sprawdz_czy_mozesz_zaladowac(position))
      {
         c_Opcje.zaladujMape(position);

         Intent data = new Intent();
         data.putExtra("wyjdz", "tak");
         data.putExtra("funkcja", "zaladuj_mape");
         this.setResult(1111, data);
         this.finish();
      }
      else
      {
         Toast.makeText(getApplicationContext(), R.string.mapa_zaczekaj_na_otwarcie, Toast.LENGTH_LONG).show();

      }

   }// on click

   /**
    * A child that returns wyjdz=tak makes this list finish with result 1, passing funkcja on or
    * sending nic if it is missing.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // If a child finishes without an Intent, data is null and getStringExtra throws. The catch
      // then finishes this list with wyjdz tak and funkcja nic.
      try
      {
         if (requestCode == 1111)
         {
            String wyn = data.getStringExtra("wyjdz");
            if ((wyn != null) && (wyn.compareTo("tak") == 0))
            {
               Intent dane = new Intent();
               dane.putExtra("wyjdz", "tak");
               String funkcja = data.getStringExtra("funkcja");
               if (funkcja != null)
               {
                  dane.putExtra("funkcja", funkcja);
               }
               else
               {
                  dane.putExtra("funkcja", "nic");
               }
               this.setResult(1, dane);
               this.finish();
            }// if
         }// if
      }
      catch (Throwable e)
      {
         Intent dane = new Intent();
         dane.putExtra("wyjdz", "tak");
         dane.putExtra("funkcja", "nic");
         this.setResult(1, dane);
         this.finish();
      }
   }// act result

   /**
    * Back returns result 1111 with funkcja nic and no wyjdz extra; the key is still passed to the
    * superclass.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {

      if (keyCode == KeyEvent.KEYCODE_BACK)
      {

         Intent dane = new Intent();
         dane.putExtra("funkcja", "nic");

         this.setResult(1111, dane);
         this.finish();

      }// if

      return super.onKeyDown(keyCode, event);

   }// on key down

   /**
    * Paired with onPause, so the temporary GPS runs only while this list is in the foreground.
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

   /**
    * Starts another instance of this same list for request code 1111; its exit reply is handled by
    * onActivityResult above.
    */
   public void wybierz_mape()
   {
      Intent intent1 = new Intent(getApplicationContext(), c_act_spisMap.class);
      startActivityForResult(intent1, 1111);
   }

   public void pobierz_mape()
   {

   }

   /**
    * Draws each RowData in a list_menutxt row, reusing recycled views and the ViewHolder kept in
    * their tag.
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

         // Here every detail is the empty literal, so this else branch runs: the title is padded
         // 10 pixels at top and bottom and centred vertically, and the detail view gets zero
         // height.
         if (rowData.mDetail != "")
         {
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);
         }
         else
         {
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);

            title.setPadding(0, 10, 0, 10);
            title.setGravity(Gravity.CENTER_VERTICAL);
            detail.setHeight(0);
         }

         return convertView;
      }

      /**
       * Finds each child view on first use and keeps it, so findViewById runs at most once per
       * child for each inflated row.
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
    * One map row. toString gives the text that the list filter matches.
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
