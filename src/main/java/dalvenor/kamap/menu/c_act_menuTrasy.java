/*
 * Shows a five-row route menu and turns a tapped row into a child activity or a confirmation
 * dialog. Each child is started with request code 1111. When a child finishes with extra wyjdz set
 * to tak, onActivityResult passes that extra and its funkcja on with result 1 and closes this menu
 * too, so a stack of menus unwinds together. Both dialogs replace the route held in the shared
 * c_Opcje.gpsOpcje. GPS is switched on in onResume and off in onPause through that same shared
 * object.
 */
package dalvenor.kamap.menu;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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
import dalvenor.kamap.sciezka.c_act_trasy_komputer;
import dalvenor.kamap.sciezka.c_act_trasy_otworz;
import dalvenor.kamap.sciezka.c_act_trasy_skasuj;
import dalvenor.kamap.sciezka.c_act_trasy_zapisz;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.mazur.R;

/**
 * Route menu shown as a two-line list. Each row's index in data selects the action in
 * onListItemClick, so the order of the title entries must match the switch cases there.
 */
public class c_act_menuTrasy extends ListActivity
{
   /**
    * Row titles in menu order; the loop in onCreate pairs title[i] with detail[i].
    */
   String[] title;
   /**
    * Descriptions read by index next to title; only the first title.length entries are turned into
    * rows.
    */
   String[] detail;

   /**
    * Holds the row being built in onCreate; each pass of the loop assigns it and then appends it
    * to data.
    */
   RowData rd;
   private LayoutInflater mInflater;
   /**
    * Backing list for the adapter; onListItemClick finds a tapped row here by identity, because
    * RowData does not override equals.
    */
   private Vector<RowData> data;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.list_menu);

      // inicjalizuj opcje
      c_Opcje opcje = new c_Opcje(getApplicationContext());

      // When this check is true, the playback view is started on top, and the menu below is still
      // built as usual.
      if (opcje.odtwazanie_sprawdz_czy_odtwarzac())
      {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      // Order fixes the action in onListItemClick: 0 starts c_act_pobierz_start, 1
      // c_act_trasy_otworz, 2 c_act_trasy_komputer, 3 c_act_trasy_skasuj, and 4 opens
      // dialog_zakoncz_wyswietlanie.
      title = new String[]
        { getString(R.string.trasa_pobierz), getString(R.string.trasa_otworz_istniejaca), getString(R.string.trasa_komputer),

        getString(R.string.trasa_skasuj_menu), getString(R.string.trasa_zakoncz_wyswietlanie) };

      detail = new String[]
        { getString(R.string.trasa_pobierz_opis), getString(R.string.trasa_otworz_istniejaca_opis), getString(R.string.trasa_komputer_opis),

        getString(R.string.trasa_skasuj_menu_opis), getString(R.string.trasa_zakoncz_wyswietlanie_opis), "Pobierz" };

      // CustomAdapter.getView inflates rows with this, so it must be set before the adapter is
      // attached.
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
      // Typed keys filter rows by RowData.toString, which is title and detail joined by a space.
      getListView().setTextFilterEnabled(true);

   }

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
    * Back finishes with result 1111 and funkcja nic but no wyjdz extra, so a parent that reads
    * replies the way onActivityResult here does stays open. The key is still passed to the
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

   // wyjdz
   void wyjdz()
   {
      // Result 1 with wyjdz tak asks a parent that handles replies like onActivityResult here to
      // close as well. The cancel button of each dialog calls this.
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "tak");
      dane.putExtra("funkcja", "nic");
      this.setResult(1, dane);
      this.finish();
   }// wyjdz

   @Override
   public void onListItemClick(ListView parent, View v, int position, long id)
   {
      // A row's index in data, which the keyboard text filter leaves as it is, follows the order of
      // the title array built in onCreate.
      switch (data.indexOf(parent.getItemAtPosition(position)))
      {
      case 0:
         // pobierz trase
         Pobierz_trasy();
         break;

      case 1:
         otworz_trase();

         break;

      case 2:
         komputer_trasy();

         break;

      case 3:
         skasuj_trase();

         break;

      case 4:
         zakoncz_wyswietlanie();

         break;

      default:
         break;
      }// switch

   }// on click

   /**
    * Example: a child that returns wyjdz=tak and funkcja=edycja_trasy makes this menu finish with
    * result 1 and the same two extras. If funkcja is missing, nic is sent instead. Any other reply
    * leaves the menu open.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // If a child finishes without an Intent, data is null and getStringExtra throws. The catch
      // then finishes this menu with wyjdz tak and funkcja nic, the same as an explicit exit.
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


   //---------------------------- TRASY --------------------
   
   // otworz trase
   public void otworz_trase()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_trasy_otworz.class);
      startActivityForResult(intent, 1111);
   }

   // trasa komputer
   public void komputer_trasy()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_trasy_komputer.class);
      startActivityForResult(intent, 1111);
   }

   // nowa trasa
   public void nowa_trasa()
   {
      dialog_nowa_sciezka();
   }

   // zapisz trase
   public void zapisz_trase()
   {
      // Saving needs a route with at least one point. A null route or an empty sciezka only shows
      // sciezka_brak_sciezki and starts nothing.
      if (c_Opcje.gpsOpcje.trasa != null)
      {
         if (c_Opcje.gpsOpcje.trasa.sciezka.size() > 0)
         {
            Intent intent = new Intent(getApplicationContext(), c_act_trasy_zapisz.class);
            startActivityForResult(intent, 1111);
         }
         else
         {
            Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, 2000).show();
         }
      }
      else
      {
         Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, 2000).show();
      }

   }

   // skasuj trase
   public void skasuj_trase()
   {
      Intent intent = new Intent(getApplicationContext(), c_act_trasy_skasuj.class);
      startActivityForResult(intent, 1111);
   }

   // edycja trasy
   public void edytuj_trase()
   {
      // Unlike the other exits, this one uses result code 1111 and funkcja edycja_trasy. The
      // create button of dialog_nowa_sciezka reaches it after the new route is set up.
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "tak");
      dane.putExtra("funkcja", "edycja_trasy");
      this.setResult(1111, dane);
      this.finish();
   }

   // zakoncz wyswietlanie trasy
   public void zakoncz_wyswietlanie()
   {
      dialog_zakoncz_wyswietlanie();
   }

   // -------------- dialogi --------------------
   private void dialog_nowa_sciezka()
   {
      // The dialog cannot be cancelled, so the user has to choose. Create builds a fresh route and
      // then calls edytuj_trase; cancel closes this menu through wyjdz.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.trasa_ostrzezenie).setCancelable(false).setPositiveButton(R.string.utworz, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            // tworze nowa sciezke
            c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());
            // The new c_sciezka already replaces the shared route here. Its temp data is cleared,
            // brakPlikuTemp is set, NowaSciezka starts it, and odwrocona_trasa is reset, in that
            // order.
            c_Opcje.gpsOpcje.trasa.skasujTemp();
            c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
            c_Opcje.gpsOpcje.trasa.NowaSciezka();
            c_Opcje.gpsOpcje.odwrocona_trasa = false;

            edytuj_trase();
         }
      });
      builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            dialog.cancel();
            wyjdz();
         }
      });

      AlertDialog alert = builder.create();
      alert.show();
   }

   // zakoncz wyswietlanie
   private void dialog_zakoncz_wyswietlanie()
   {
      // Resets the shared route exactly as dialog_nowa_sciezka does, but its positive button
      // leaves this menu open; only cancel closes it, through wyjdz.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.trasa_ostrzezenie_zakoncz_wyswietlac).setCancelable(false).setPositiveButton(R.string.dalej, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            // tworze nowa sciezke
            c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());
            c_Opcje.gpsOpcje.trasa.skasujTemp();
            c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
            c_Opcje.gpsOpcje.trasa.NowaSciezka();
            c_Opcje.gpsOpcje.odwrocona_trasa = false;
         }
      });
      builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            dialog.cancel();
            wyjdz();
         }
      });

      AlertDialog alert = builder.create();
      alert.show();
   }

   void Pobierz_trasy()
   {
      // The flag is set on the shared options before c_act_pobierz_start is started for request
      // code 1111.
      c_Opcje.pobierz_Opcje_trasa.pobieraj_trasa = true;
      Intent intent = new Intent(getApplicationContext(), c_act_pobierz_start.class);
      startActivityForResult(intent, 1111);
   }

   /**
    * Draws each RowData as title over detail in a list_menutxt row, reusing recycled views
    * together with the ViewHolder stored in their tag.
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
         // A row is inflated only when no recycled view is offered; its ViewHolder is attached as
         // the view's tag and found there on later reuse.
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

         // A row whose detail is the empty literal becomes a one-line row: the title gets 10
         // pixels of top and bottom padding and is centred vertically, and the detail view is
         // given zero height.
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
       * Looks up each child view on first request and keeps it, so findViewById runs at most once
       * per child for each inflated row.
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
    * One menu row. toString supplies the text that the list filter matches.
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
