/*
 * Lists the downloadable map packages from c_Opcje.pobierz_Opcje.pakiety, lets the user filter
 * them by name, and starts a download of the chosen package. pak_tmp is the filtered copy behind
 * the list, so list positions index pak_tmp, while the full pakiety list is searched by
 * PackagePath to record wybrany_pakiet. A package is refused if one of its files already matches
 * an installed map or if external storage has less free space than its size; otherwise the choice
 * is stored in pobierz_Opcje and rozpocznij_pobieranie hands over to the progress screen. Each
 * resume also tries the first listed package through the same checks.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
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
import dalvenor.kamap.c_Opcje.Mapa;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_pobierz_Opcje.c_pakiet;
import dalvenor.mazur.R;

public class c_act_pobierz_lista_map extends ListActivity {
   CustomAdapter adapter;
   private LayoutInflater mInflater;
   /**
    * Rows shown by the adapter, one per entry of title and detail and so one per package in
    * pak_tmp, in the same order.
    */
   private Vector<RowData> data;
   RowData rd;

   /**
    * Packages currently shown, in list order; onListItemClick and pobierz_pierwsza_mape look up
    * positions here rather than in the full pakiety list.
    */
   ArrayList<c_pakiet> pak_tmp;
   
   String[] title;
   String[] detail;

   EditText edit_szukaj;
   
   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.list_mapy_pobierz);
      
      new c_Opcje(getApplicationContext());
      if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
         startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
      }
      
      // Starts unfiltered, with every package from the shared list in its original order.
      pak_tmp = new ArrayList<c_pakiet>();
      for (c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety) {
         pak_tmp.add(pakiet);
      }

      title = new String[c_Opcje.pobierz_Opcje.pakiety.size()];
      detail = new String[c_Opcje.pobierz_Opcje.pakiety.size()];
      String p_roz;
      int i = 0;
      for (c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety) {
         title[i] = pakiet.Name + " " + pakiet.Version + " "
               + pakiet.Publisher;
         // Bytes are shown as decimal megabytes with one decimal, e.g. 12,345,678 bytes gives
         // "12.3MB"; %.1f follows the default locale, so the separator may be a comma.
         double liczbapami = pakiet.wielkosc / 1000000.0;
         p_roz = String.format("%.1f", liczbapami) + "MB";

         // Map count is the file count divided by 3 with integer truncation, e.g. 9 files give 3
         // and 10 files also give 3.
         detail[i] = "Liczba map w pakiecie: " + Integer.toString(pakiet.pliki.size()/3) + ", wielkość pakietu: " + p_roz;
         
         i++;
      }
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
      adapter = new CustomAdapter(this, R.layout.list_menutxt_mapy_pobierz,
            R.id.title, data);
      setListAdapter(adapter);
      getListView().setTextFilterEnabled(true);
      
      edit_szukaj = (EditText) findViewById(R.id.edit_szukaj);
      Button button_szukaj = (Button) findViewById(R.id.button_szukaj);
      button_szukaj.setOnClickListener(new View.OnClickListener() {

      	@Override
      	public void onClick(View v) {
      			String s_szukaj = edit_szukaj.getText().toString();
                  // An empty query becomes a single space, so only names containing a space match
                  // rather than every package.
                  if (s_szukaj == null) s_szukaj = " ";
                  else if (s_szukaj.contentEquals("")) s_szukaj = " "; 
                  // The filter is rebuilt from the full pakiety list each time, not narrowed from
                  // the previous result.
                  pak_tmp.clear();
                  try {
                     // The soft keyboard is hidden before results are shown; any Throwable in this
                     // block is swallowed, leaving pak_tmp with whatever matched before the
                     // failure.
                     InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(edit_szukaj.getWindowToken(),0);

                     // case-insensitive search by package name
                     for (c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety) {
                        String nazwa = pakiet.Name;
                        String szukane = s_szukaj;
                        {
                           // Both sides are lowercased, so a name "Mazury" matches the query
                           // "MAZ".
                           nazwa = nazwa.toLowerCase();
                           szukane = szukane.toLowerCase();
                           if (nazwa.contains(szukane)) {
                              pak_tmp.add(pakiet);
                           }
                        }
                     }
                  }
                  catch (Throwable e1) {
                  }
                  // Titles, details, rows and adapter are rebuilt the same way as in onCreate and
                  // replace the old adapter, so the list shows only pak_tmp.
                  title = new String[pak_tmp.size()];
                  detail = new String[pak_tmp.size()];
                  
                  String p_roz;
                  int i = 0;
                  for (c_pakiet pakiet : pak_tmp) {
                     title[i] = pakiet.Name + " " + pakiet.Version + " "
                           + pakiet.Publisher;
                     double liczbapami = pakiet.wielkosc / 1000000.0;
                     p_roz = String.format("%.1f", liczbapami) + "MB";

                     detail[i] = "Liczba map w pakiecie: " + Integer.toString(pakiet.pliki.size()/3) + ", wielkość pakietu: " + p_roz;
                     i++;
                  }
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
                  adapter = new CustomAdapter(c_act_pobierz_lista_map.this, R.layout.list_menutxt_mapy_pobierz,
                        R.id.title, data);
                  setListAdapter(adapter);
                  getListView().setTextFilterEnabled(true);
      	}
         });
   }
   
   /**
    * Only requestCode 1111 is handled: when the returned Intent carries wyjdz "tak", this screen
    * passes the exit on with result 1, copying funkcja or defaulting it to "nic". Any Throwable,
    * such as a null data Intent making getStringExtra throw, also finishes with wyjdz "tak" and
    * funkcja "nic".
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      try {
         if (requestCode == 1111) {
            String wyn = data.getStringExtra("wyjdz");
            if (wyn != null)
               if (wyn.compareTo("tak") == 0) {
                  Intent i = new Intent();
                  i.putExtra("wyjdz", "tak");
                  String funkcja = data.getStringExtra("funkcja");
                  if (funkcja != null)
                     i.putExtra("funkcja", funkcja);
                  else
                     i.putExtra("funkcja", "nic");

                  setResult(1, i);
                  finish();
               }
         }
      } catch (Throwable t) {
         Intent i = new Intent();
         i.putExtra("wyjdz", "tak");
         i.putExtra("funkcja", "nic");
         setResult(1, i);
         finish();
      }
   }

   /**
    * Temporary GPS runs only while this screen is in front, paired with stopGPSTymczasowo in
    * onPause. Each resume also calls pobierz_pierwsza_mape, which starts downloading the first
    * listed package if it passes the checks.
    */
   @Override
   protected void onResume() {
      super.onResume();
      c_Opcje.gpsOpcje.startGPSTymczasowo();
      pobierz_pierwsza_mape();
   }

   @Override
   protected void onPause() {
      super.onPause();
      c_Opcje.gpsOpcje.stopGPSTymczasowo();
   }

   /**
    * Back finishes with result code 1111, not the code 1 used by wyjdz and wyjdz_cofnij, carrying
    * wyjdz "nie".
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         Intent i = new Intent();
         i.putExtra("funkcja", "nic");
         i.putExtra("wyjdz", "nie");
         setResult(1111, i);
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }
   
   /**
    * Finishes with result 1 and wyjdz "tak"; wyjdz_cofnij below differs only in sending "nie".
    */
   void wyjdz() {
      Intent dane = new Intent();
      dane.putExtra("wyjdz", "tak");
      dane.putExtra("funkcja", "nic");
      setResult(1, dane);
      finish();
   }
   
   void wyjdz_cofnij() {
      Intent i = new Intent();
      i.putExtra("wyjdz", "nie");
      i.putExtra("funkcja", "nic");
      setResult(1, i);
      finish();
   }
   
   /**
    * Same checks as onListItemClick, but always for position 0.
    */
   public void pobierz_pierwsza_mape() {
   	// Errors are swallowed, so an empty pak_tmp, where get(0) throws, leaves the screen unchanged.
   	try {
   		int position = 0;
   		c_pakiet pak = pak_tmp.get(position);
   	      boolean jest_zainstalowana = false;
   	      // The first file name with its first character dropped is compared with the calibration,
   	      // map and description file names of each installed Mapa; a match on any one marks the
   	      // package installed.
   	      String mapa = pak.pliki.get(0).FileName.substring(1);
   	      for (Mapa m : c_Opcje.Mapy) {
   	    	 if (m.plik_kalibracji.equals(mapa)) {
   	    		jest_zainstalowana = true;
   	    		break;
   	    	 }
   	    	 else if (m.plik_mapy.equals(mapa)) {
   	    		jest_zainstalowana = true;
    	    	 break;
    	     }
   	    	 else if (m.plik_opisu.equals(mapa)) {
   	    		jest_zainstalowana = true;
   	    		break;
    	     }
   	      }
   	      
   	  	final  StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    // Both factors are cast to long before multiplying so the product cannot overflow int,
	    // e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000, above the int maximum of
	    // 2,147,483,647.
	    long sdAvailSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
	    if (jest_zainstalowana) {
	    	Toast.makeText(getApplicationContext(), R.string.pobierz_mapa_juz_zainstalowana, Toast.LENGTH_SHORT).show();
	    }
	    else if (sdAvailSize < pak.wielkosc) {
	    	Toast.makeText(getApplicationContext(), R.string.pobierz_malo_miejsca,
	    		    Toast.LENGTH_SHORT).show();
	    }
	    else {
	    	
	        int i = 0;
		    int wybrany = 0;
		    // wybrany is the package's index in the full, unfiltered pakiety list, matched by
		    // PackagePath, and stays 0 if no path matches; with a search active, list position 0
		    // can be index 5 there.
		    for (c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety) {
		    	if (pakiet.PackagePath.equals(pak.PackagePath)) {
		    		wybrany = i;
		    		break;
		    	}
		    	i++;
		    }
		    c_Opcje.pobierz_Opcje.wybrany_pakiet = wybrany;
		          
		    // The size to download is copied from the chosen package so the progress screen can
		    // compute the percentage against it.
		    c_Opcje.pobierz_Opcje.pakiet_do_pobrania = pak_tmp.get(position);
		    c_Opcje.pobierz_Opcje.wielkosc_do_pobrania = c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc;
		    rozpocznij_pobieranie();
	    }
      }catch (Throwable t) {
      }
   }
   
   /**
    * Runs the same installed and free-space checks as pobierz_pierwsza_mape for the tapped row;
    * the position indexes pak_tmp, so it still matches the row when a filter is active.
    */
   @Override
   public void onListItemClick(ListView parent, View v, int position, long id) {
      try {
    	  c_pakiet pak = pak_tmp.get(position);
    	  boolean jest_zainstalowana = false;
    	  String mapa = pak.pliki.get(0).FileName.substring(1);
    	  for (Mapa m : c_Opcje.Mapy) {
    		 if (m.plik_kalibracji.equals(mapa)) {
    			jest_zainstalowana = true;
    			break;
    		 }
    		 else if (m.plik_mapy.equals(mapa)) {
    			jest_zainstalowana = true;
     	    	 break;
     	     }
    		 else if (m.plik_opisu.equals(mapa)) {
    			jest_zainstalowana = true;
    	    	 break;
     	     }
    	  }
    	      
    	  final  StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	  long sdAvailSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
          if (jest_zainstalowana) {
    	    Toast.makeText(getApplicationContext(), R.string.pobierz_mapa_juz_zainstalowana, Toast.LENGTH_SHORT).show();
          }
    	  else if (sdAvailSize < pak.wielkosc) {
    	    Toast.makeText(getApplicationContext(), R.string.pobierz_malo_miejsca,
    		    Toast.LENGTH_SHORT).show();
    	  }
    	  else {
    	    	
    	      int i = 0;
    	      int wybrany = 0;
    	      for (c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety) {
    			if (pakiet.PackagePath.equals(pak.PackagePath)) {
    				wybrany = i;
    				break;
    			}
    			i++;
    	      }
    	      c_Opcje.pobierz_Opcje.wybrany_pakiet = wybrany;
    	          
    	      c_Opcje.pobierz_Opcje.pakiet_do_pobrania = pak_tmp.get(position);
    	      c_Opcje.pobierz_Opcje.wielkosc_do_pobrania = c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc;
    	      rozpocznij_pobieranie();
    	  }
      }catch (Throwable t) {
      }
   }
   
   /**
    * This screen finishes first, then wlacz_pobieranie switches the shared download on and
    * c_act_pobierz_stan_pobierania is started to show progress from the fields set just before.
    */
   private void rozpocznij_pobieranie() {
	   finish();

	   c_Opcje.pobierz_Opcje.wlacz_pobieranie();

	   startActivity(new Intent(getApplicationContext(), c_act_pobierz_stan_pobierania.class));
   }

   
   /**
    * Caches the title and detail views of one inflated row; each is found with findViewById on
    * first use only and reused when the row view is recycled.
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
    * One list row: the package title and a detail line with map count and size.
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

   private class CustomAdapter extends ArrayAdapter<RowData> {
      public CustomAdapter(Context context, int resource,
            int textViewResourceId, List<RowData> objects) {
         super(context, resource, textViewResourceId, objects);
      }

      /**
       * Reuses convertView when the list supplies one, otherwise inflates a row and tags it with a
       * new ViewHolder, so the getTag cast always finds a holder.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         RowData rowData = getItem(position);
         ViewHolder holder = null;
         if (null == convertView) {
            convertView = mInflater.inflate(
                  R.layout.list_menutxt_mapy_pobierz, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
         }
         holder = (ViewHolder) convertView.getTag();
         TextView title = holder.gettitle();
         title.setText(rowData.mTitle);
         if (rowData.mDetail != "") {
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);
         } else {
            // Rows taking this branch get a zero-height detail view and a vertically centered
            // title with 10 px padding above and below.
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);
            title.setPadding(0, 10, 0, 10);
            title.setGravity(Gravity.CENTER_VERTICAL);
            detail.setHeight(0);
         }
         return convertView;
      }
   }
}
