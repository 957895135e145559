/*
 * Lists downloadable packages from c_Opcje.pobierz_Opcje_trasa, lets the user narrow them by name
 * and starts downloading the chosen one. pak_tmp holds the packages currently shown;
 * wypelnij_liste turns it into parallel title and detail arrays, then RowData objects, then a
 * fresh CustomAdapter. A click maps the row position through pak_tmp, checks free space on
 * external storage, records the package in the shared options, starts the download and replaces
 * this screen with the progress screen. GPS is held on temporarily while the list is visible.
 */
package dalvenor.kamap.pobieranie_tras;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.mazur.R;

/**
 * Lista pakietow tras (lub punktow, gdy pobieraj_trasa == false) z c_Opcje.pobierz_Opcje_trasa.
 * Mozna ja zawezic po nazwie. Wybranie pakietu wlacza pobieranie i zastepuje ten ekran ekranem
 * stanu pobierania. Trasy i punkty to zwykle pliki, wiec nie sprawdzamy, czy pakiet jest juz
 * zainstalowany (jak przy mapach).
 */
public class c_act_pobierz_lista_map extends ListActivity {
   /**
    * Replaced on every wypelnij_liste call rather than updated in place.
    */
   CustomAdapter adapter;
   private LayoutInflater mInflater;
   private Vector<RowData> data;
   RowData rd;

   // pakiety aktualnie pokazane, w kolejnosci wierszy listy: pozycja na liscie indeksuje pak_tmp,
   // a nie pakiety
   ArrayList<c_pobierz_Opcje.c_pakiet> pak_tmp;

   String[] title;
   String[] detail;

   EditText edit_szukaj;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.list_mapy_pobierz);

      new c_Opcje(getApplicationContext());
      // czy mamy odtwarzać trasę
      if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }

      // przekopiowanie wszystkich pakietow
      pak_tmp = new ArrayList<c_pobierz_Opcje.c_pakiet>();
      // Starts unfiltered; pak_tmp is its own list, so clearing it later leaves the shared pakiety
      // list untouched.
      for (c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje_trasa.pakiety) {
         pak_tmp.add(pakiet);
      }
      wypelnij_liste();

      edit_szukaj = (EditText) findViewById(R.id.edit_szukaj);
      Button button_szukaj = (Button) findViewById(R.id.button_szukaj);
      button_szukaj.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            String s_szukaj = edit_szukaj.getText().toString();
            // Pusty tekst staje sie spacja (tak jak na liscie map), wiec pasuja wtedy tylko nazwy
            // ze spacja.
            if (s_szukaj == null) s_szukaj = " ";
            else if (s_szukaj.contentEquals("")) s_szukaj = " ";

            // zeruj aktualna liste
            pak_tmp.clear();
            // Hiding the keyboard and the search share one try; if anything throws, pak_tmp keeps
            // whatever matched before the failure and the list is rebuilt from that.
            try {
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(edit_szukaj.getWindowToken(), 0);

               // szukanie po nazwie pakietu, bez rozrozniania wielkosci liter
               for (c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje_trasa.pakiety) {
                  // Both sides are lowercased, so typing "ABC" matches a package named "xabcx".
                  String nazwa = pakiet.Name.toLowerCase();
                  String szukane = s_szukaj.toLowerCase();
                  if (nazwa.contains(szukane)) {
                     pak_tmp.add(pakiet);
                  }
               }
            }
            catch (Throwable e1) {
            }
            // wiersze i adapter budujemy od nowa z pak_tmp, zeby pozycje klikniec sie zgadzaly
            wypelnij_liste();
         }
      });
   }

   /**
    * Buduje wiersze listy z pak_tmp: nazwa, wersja i wydawca, a pod nimi liczba plikow i
    * wielkosc pakietu w kB (pliki tras i punktow sa male, np. 25400 bajtow daje "25.4kB").
    */
   void wypelnij_liste() {
      // Arrays are sized to pak_tmp, so a search with no matches yields an empty list.
      title = new String[pak_tmp.size()];
      detail = new String[pak_tmp.size()];
      String p_roz;
      int i = 0;
      for (c_pobierz_Opcje.c_pakiet pakiet : pak_tmp) {
         title[i] = pakiet.Name + " " + pakiet.Version + " " + pakiet.Publisher;
         // Divides by 1000, not 1024; String.format uses the default locale, so the decimal
         // separator may be a comma.
         double liczbapami = pakiet.wielkosc / 1000.0;
         p_roz = String.format("%.1f", liczbapami) + "kB";

         detail[i] = "Liczba plików w pakiecie: " + Integer.toString(pakiet.pliki.size()) + ", wielkość pakietu: " + p_roz;
         i++;
      }
      // CustomAdapter.getView reads the inflater from this field, so it must be set before the
      // adapter is attached.
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      data = new Vector<RowData>();
      for (i = 0; i < title.length; i++) {
         try {
            rd = new RowData(title[i], detail[i]);
         } catch (ParseException e) {
            e.printStackTrace();
         }
         data.add(rd);
      }
      // A new adapter per rebuild keeps list positions aligned with pak_tmp indices.
      adapter = new CustomAdapter(this, R.layout.list_menutxt_mapy_pobierz, R.id.title, data);
      setListAdapter(adapter);
      getListView().setTextFilterEnabled(true);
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

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back sends "wyjdz" = "nie" with "funkcja" = "nic" and result code 1111, so a caller
      // checking for "wyjdz" = "tak" stays open.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         Intent i = new Intent();
         i.putExtra("funkcja", "nic");
         i.putExtra("wyjdz", "nie");
         setResult(1111, i);
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onListItemClick(ListView parent, View v, int position, long id) {
      try {
         // The position indexes pak_tmp, which matches the rows because both came from the same
         // wypelnij_liste call; an out-of-range position throws and the outer catch swallows it.
         c_pobierz_Opcje.c_pakiet pak = pak_tmp.get(position);

         // sprawdz czy jest miejsce na karcie pamieci
         final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
         // Both factors are cast to long before multiplying; example: 1,000,000 free blocks of
         // 4096 bytes is 4,096,000,000 bytes, beyond the int range.
         long sdAvailSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
         // Compared in bytes with pak.wielkosc; a shortage only shows a toast and the list stays
         // open.
         if (sdAvailSize < pak.wielkosc) {
            Toast.makeText(getApplicationContext(), R.string.pobierz_malo_miejsca, Toast.LENGTH_SHORT).show();
         }
         else {
            // wybrany pakiet zapamietujemy jako indeks w pelnej liscie pakiety (po PackagePath),
            // bo filtrowanie zmienia pozycje w pak_tmp; bez dopasowania zostaje 0
            int i = 0;
            int wybrany = 0;
            for (c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje_trasa.pakiety) {
               if (pakiet.PackagePath.equals(pak.PackagePath)) {
                  wybrany = i;
                  break;
               }
               i++;
            }
            c_Opcje.pobierz_Opcje_trasa.wybrany_pakiet = wybrany;

            // przekaz pakiet i jego wielkosc - ekran stanu czyta je w onCreate, a serwis
            // pobiera pliki pakiet_do_pobrania
            c_Opcje.pobierz_Opcje_trasa.pakiet_do_pobrania = pak;
            c_Opcje.pobierz_Opcje_trasa.wielkosc_do_pobrania = pak.wielkosc;
            rozpocznij_pobieranie();
         }
      } catch (Throwable t) {
      }
   }

   /**
    * Zamyka liste, wlacza pobieranie w serwisie i otwiera ekran stanu pobierania (bez czekania na
    * wynik).
    */
   private void rozpocznij_pobieranie() {
      // finish only marks the activity to close once this method returns, so the calls after it
      // still run.
      finish();

      c_Opcje.pobierz_Opcje_trasa.wlacz_pobieranie();

      startActivity(new Intent(getApplicationContext(), c_act_pobierz_stan_pobierania.class));
   }

   /**
    * Caches each child TextView after the first findViewById on its row.
    */
   private class ViewHolder {
      private View mRow;
      private TextView title = null;
      private TextView detail = null;

      public ViewHolder(View row) {
         mRow = row;
      }

      public TextView gettitle() {
         if (null == title) {
            title = (TextView) mRow.findViewById(R.id.title);
         }
         return title;
      }

      public TextView getdetail() {
         if (null == detail) {
            detail = (TextView) mRow.findViewById(R.id.detail);
         }
         return detail;
      }
   }

   /**
    * toString gives title, a space and detail, the text the list's built-in filter matches.
    */
   private class RowData {
      protected String mTitle;
      protected String mDetail;

      RowData(String title, String detail) {
         mTitle = title;
         mDetail = detail;
      }

      @Override
      public String toString() {
         return mTitle + " " + mDetail;
      }
   }

   /**
    * getView inflates list_menutxt_mapy_pobierz only for new rows; recycled rows reuse the holder
    * from their tag and get both texts overwritten.
    */
   private class CustomAdapter extends ArrayAdapter<RowData> {
      public CustomAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
         super(context, resource, textViewResourceId, objects);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         RowData rowData = getItem(position);
         ViewHolder holder = null;
         if (null == convertView) {
            convertView = mInflater.inflate(R.layout.list_menutxt_mapy_pobierz, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
         }
         holder = (ViewHolder) convertView.getTag();
         TextView title = holder.gettitle();
         title.setText(rowData.mTitle);
         TextView detail = holder.getdetail();
         detail.setText(rowData.mDetail);
         return convertView;
      }
   }
}
