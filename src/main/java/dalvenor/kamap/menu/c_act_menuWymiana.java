/*
 * Shows a two-row exchange menu: row 0 starts c_act_wymiana_wyslij and row 1 starts
 * c_act_wymiana_pobierz, both with request code 1111. Rows are RowData pairs drawn by
 * CustomAdapter. When a child finishes with wyjdz set to tak, onActivityResult forwards that extra
 * and its funkcja with result 1 and closes this menu too. Back finishes with result 1111 and
 * funkcja nic. GPS is switched on in onResume and off in onPause through c_Opcje.gpsOpcje.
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

import java.util.List;
import java.util.Vector;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.wymiana.c_act_wymiana_pobierz;
import dalvenor.kamap.wymiana.c_act_wymiana_wyslij;
import dalvenor.mazur.R;

public class c_act_menuWymiana extends ListActivity
{
   /**
    * Titles in click order: index 0 sends and index 1 receives, which is how onListItemClick reads
    * positions.
    */
   String[] title;
   String[] detail;

   /**
    * Holds the row being built in onCreate; each pass assigns it and then appends it to data.
    */
   RowData rd;
   private LayoutInflater mInflater;
   private Vector<RowData> data;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.list_menu);

      // inicjalizuj opcje
      c_Opcje opcje = new c_Opcje(getApplicationContext());

      // When this check is true, the playback view is started on top, and the menu is still built
      // below.
      if (opcje.odtwazanie_sprawdz_czy_odtwarzac())
      {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      title = new String[]
        { getString(R.string.wymiana_wyslij), getString(R.string.wymiana_pobierz), };

      // One description for each title, by index; the loop pairs title[i] with detail[i].
      detail = new String[]
        { getString(R.string.wymiana_wyslij_opis), getString(R.string.wymiana_pobierz_opis), };

      // getView inflates rows with this, so it must exist before the adapter draws any row.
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
      // Typed keys filter the rows by RowData.toString, which is title and detail joined by a
      // space.
      getListView().setTextFilterEnabled(true);

   }


   /**
    * Example: a child that returns wyjdz=tak and funkcja=x makes this menu finish with result 1
    * and funkcja=x. If funkcja is missing, nic is sent. Any other reply leaves the menu open.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // A child that finishes without an Intent leaves data null. getStringExtra then throws, and
      // the catch closes this menu with wyjdz tak and funkcja nic.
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
    * Paired with onPause, so the temporary GPS runs only while this menu is in the foreground.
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
    * Back returns result 1111 with funkcja nic and no wyjdz extra, so a parent that reads replies
    * like onActivityResult here stays open. The key is still passed to the superclass.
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

   // wyjdz
   void wyjdz()
   {
      // Result 1 with wyjdz tak asks a parent that handles replies like onActivityResult here to
      // close as well.
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "tak");
      dane.putExtra("funkcja", "nic");
      this.setResult(1, dane);
      this.finish();
   }// wyjdz

   @Override
   public void onListItemClick(ListView parent, View v, int position, long id)
   {
      // The position is used as given: 0 calls wysylanie, 1 calls odbieranie, and any other value
      // does nothing.
      switch (position)
      {
      case 0:
         wysylanie();
         break;

      case 1:
         odbieranie();
         break;

      default:
         break;
      }// switch

   }// on click

   // wysylanie
   public void wysylanie()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_wymiana_wyslij.class);
      startActivityForResult(intent, 1111);
   }

   // odbieranie
   public void odbieranie()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_wymiana_pobierz.class);
      startActivityForResult(intent, 1111);
   }

   /**
    * Draws each RowData as title over detail in a list_menutxt row, reusing recycled views and the
    * ViewHolder kept in their tag.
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

         // A row whose detail is the empty literal becomes one line: the title is padded 10 pixels
         // at top and bottom and centred vertically, and the detail gets zero height.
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
    * One menu row. toString gives the text that the list filter matches.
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
