/*
 * Lists the downloadable packages from c_Opcje.pobierz_Opcje.pakiety, lets the user narrow them by
 * name, and hands a chosen package to the download code. pak_tmp holds the packages currently
 * shown, in row order, so a list position indexes straight into it. Both the first build and each
 * search rebuild keep that pairing. Choosing a package (by a tap, or the first shown one on every
 * resume) checks whether its first file is already installed and whether external storage has
 * room. It then stores the package in shared pobierz_Opcje fields, starts the download and
 * replaces this screen with c_act_pobierz_stan_pobierania.
 */
package dalvenor.kamap.pobieranie_punktow;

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
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_pobierz_Opcje;
import dalvenor.mazur.R;

public class c_act_pobierz_lista_map  extends ListActivity {
	 /**
	  * Rebuilt together with data each time the search button runs, so it always wraps the rows
	  * made from pak_tmp.
	  */
	 CustomAdapter adapter = null;
	    private Vector<RowData> data;
	    /**
	     * Scratch row shared by the list-building loops; each pass assigns it before it is added.
	     */
	    RowData       rd   ;
	    private LayoutInflater mInflater;
	
	    //tablice z tytulami i opisami
	    String[] title;
	    /**
	     * Parallel arrays: title[i] and detail[i] describe the i-th package in pak_tmp's order.
	     */
	    String[] detail ;
	    
	    EditText edit_szukaj;

	    /**
	     * Packages now displayed; a list position is an index into this list, so it must be
	     * rebuilt in the same order as the rows.
	     */
	    ArrayList<c_pobierz_Opcje.c_pakiet> pak_tmp ;  
	    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 
		 setContentView(R.layout.list_mapy_pobierz );
		 
		 //sprawdzenie czy ustawione opcje
		 
			new c_Opcje(getApplicationContext());
			 // c_Opcje is instantiated with the application context before its static members are
			 // read; when odtwazanie_sprawdz_czy_odtwarzac returns true, c_act_odtwarzanie_widok
			 // is started over this screen while the rest of setup still runs.
			 if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() )
			 {
					Intent o = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
					startActivity(o);
			 }
		
		 
		 // Starts unfiltered, as a copy of the full package list in its original order.
		 pak_tmp  = new ArrayList<c_pobierz_Opcje.c_pakiet>();
		 
		 //przekopiowanie wszystki map
		 for(c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety)
		 {
			 pak_tmp.add(pakiet)	;
		 }
		 
		 

	 	 title = new String[c_Opcje.pobierz_Opcje.pakiety.size()];
	     detail = new String[c_Opcje.pobierz_Opcje.pakiety.size()];
	     int i= 0;
	    
		 for(c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety)
		 {
			 title[i] = pakiet.Name + " " + pakiet.Version + " " + pakiet.Publisher;

			 // Bytes shown as decimal megabytes with one decimal, e.g. 12,345,678 bytes gives
			 // "12.3MB"; the format uses the default locale, so the separator may be a comma.
			 String wielkosc = String.format("%.1f", (double)pakiet.wielkosc / 1000000) + "MB";
			 
			 // Counts three files per map with integer division, so a package with 7 files reports
			 // 2 maps.
			 detail[i] = "Liczba map w pakiecie: "+Integer.toString(pakiet.pliki.size()/3) +
			 ", wielko\u015b\u0107 pakietu: "+ wielkosc  ;
		    
		     i ++;
		 }
	     
	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        data = new Vector<RowData>();

	       
	            // One RowData per package, in the same order as title and detail, so row i stands
	            // for pak_tmp index i.
	            for (i = 0; i < title.length; i++) 
	            {
	            		
	                try {
	                    rd = new RowData(title[i], detail[i]);
	                } catch (ParseException e) {
	                    e.printStackTrace();
	                }
	                data.add(rd);
	            }
	           
	        

	        adapter = new CustomAdapter(this, R.layout.list_menutxt_mapy_pobierz, R.id.title, data);
	        setListAdapter(adapter);

	        // ArrayAdapter text filtering matches against RowData.toString, which is the title and
	        // detail joined by a space.
	        getListView().setTextFilterEnabled(true);
	        
	   	 	edit_szukaj = (EditText) findViewById(R.id.edit_szukaj);

	   
	   	 	
	        Button button_szukaj = (Button) findViewById(R.id.button_szukaj);
	        button_szukaj.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			
				
				// The search compares only against pakiet.Name, as a case-insensitive substring,
				// not against version or publisher.
				String s_szukaj = c_act_pobierz_lista_map.this.edit_szukaj.getText().toString();

				// Empty input becomes a single space, so only names that contain a space match,
				// rather than every name matching the empty string.
				if(s_szukaj == null) s_szukaj = " ";
				else if(s_szukaj.contentEquals(""))  s_szukaj = " ";
			

				
				//zeruj aktualna liste
				 c_act_pobierz_lista_map.this.pak_tmp.clear();
				 
				
				//szukanie
				try{
				// Hides the soft keyboard before filtering; any exception here or in the loop is
				// swallowed, leaving pak_tmp with whatever was added up to that point.
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(c_act_pobierz_lista_map.this.edit_szukaj.getWindowToken(), 0);
	  			 
					 for(c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety)
					 {
						String nazwa = pakiet.Name;
						String szukane = s_szukaj;
						
						nazwa=nazwa.toLowerCase();
						szukane=szukane.toLowerCase();
						
						// Example: the search "MAZ" against the name "Mazury" compares "maz" with
						// "mazury" and matches.
						if(nazwa.contains(szukane))
						 {

							 c_act_pobierz_lista_map.this.pak_tmp.add(pakiet);
						 }
					 }
				 }
				 catch(Throwable e)
				 {
					 
				 }
			

				 // Rebuilds the arrays and rows exactly as onCreate does, but from the filtered
				 // pak_tmp, so list positions stay aligned with it.
				 title = new String[c_act_pobierz_lista_map.this.pak_tmp.size()];
				  detail = new String[c_act_pobierz_lista_map.this.pak_tmp.size()];
				  int i= 0;
				 
				 for(c_pobierz_Opcje.c_pakiet pakiet : c_act_pobierz_lista_map.this.pak_tmp)
				 {
					 title[i] = pakiet.Name + " " + pakiet.Version + " " + pakiet.Publisher;
				
					 String wielkosc = String.format("%.1f", (double)pakiet.wielkosc / 1000000) + "MB";
					 
					 detail[i] = "Liczba map w pakiecie: "+Integer.toString(pakiet.pliki.size()/3) +
					 ", wielko\u015b\u0107 pakietu: "+ wielkosc  ;
				     
				         i ++;
				 }
				
				            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				            data = new Vector<RowData>();

				           
				                for (   i = 0; i < title.length; i++) 
				                {
				                		
				                    try {
				                        rd = new RowData(title[i], detail[i]);
				                    } catch (ParseException e) {
				                        e.printStackTrace();
				                    }
				                    data.add(rd);
				                }
				               
				            

				            // A fresh adapter replaces the old one instead of updating it in
				            // place.
				            adapter = new CustomAdapter(c_act_pobierz_lista_map.this, R.layout.list_menutxt_mapy_pobierz, R.id.title, data);
				            c_act_pobierz_lista_map.this.setListAdapter(adapter);
				            c_act_pobierz_lista_map.this.getListView().setTextFilterEnabled(true);

				
				 
			}
	        	 
	         }
	        );
		
	}


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent 
	data)
	{
	super.onActivityResult(requestCode, resultCode, 
	data);

	try{
	 // Only request code 1111 is handled; results for other codes are ignored.
	 if (requestCode==1111) 
	 {
		
		 // If data is null this throws, and the catch below exits with "wyjdz" set to "tak".
		 String wyn = data.getStringExtra("wyjdz");
		 if(wyn != null)
		 {
		 // Only "tak" is passed on: this screen closes and forwards the returned "funkcja", or
		 // "nic" when it is absent; any other value keeps this screen open.
		 if(wyn.compareTo("tak")==0)
		 {
			//wyjscie z wynikiem 
			 Intent intent = new Intent();
		     intent.putExtra("wyjdz", "tak");
		    
		     String funkcja = data.getStringExtra("funkcja");
		    if(funkcja  != null) intent.putExtra("funkcja", funkcja);
		    else			intent.putExtra("funkcja", "nic");
		     setResult(1,intent);
		     finish();
		 }
		 }
	 }
	}
	catch(Throwable e)
	 {
		//wyjscie z wynikiem 
		 Intent intent = new Intent();
	     // Any failure while reading the result is handled as an exit with "tak".
	     intent.putExtra("wyjdz", "tak");
	     intent.putExtra("funkcja", "nic");
	    
	     setResult(1,intent);
	     finish();
	 }
	}


	@Override
	protected void onResume() {
	
		super.onResume();

		//uruchomienie GPS
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		
		 // Runs on every resume, including the first. The first package in pak_tmp goes through
		 // the same checks as a tapped row, and if they pass its download starts without a tap.
		 pobierz_pierwsza_mape();

	}
	
	@Override
	protected void onPause() {
		
		 super.onPause();
		 //wylaczenie GPS
		 c_Opcje.gpsOpcje.stopGPSTymczasowo();
			
	}
	
	@Override
 	  public boolean onKeyDown(int keyCode, KeyEvent event) {
 	
 	    //sprawdz czy nacisnieto przycisk cofnij
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	   
 		//wyjscie z wynikiem 
 		 Intent intent = new Intent();
 	     // Back returns result code 1111 with "wyjdz" set to "nie", while wyjdz and wyjdz_cofnij
 	     // return code 1.
 	     intent.putExtra("funkcja", "nic");
	     intent.putExtra("wyjdz", "nie");
 	     setResult(1111,intent);
 	     finish();
 	   
 	    }
 	    	return super.onKeyDown(keyCode, event);
 	  }
	

	/**
	 * Returns code 1 with "wyjdz" set to "tak", the same marker this class's onActivityResult
	 * treats as a reason to close.
	 */
	void wyjdz()
	{
		//wyjscie z wynikiem - do macierzystej aktywnosci
		 Intent intent = new Intent();
	     intent.putExtra("wyjdz", "tak");
	     //przekazanie funkcji ktora ma zostac wykonana w macierzystej aktywnosci
		 intent.putExtra("funkcja", "nic");
	    
	     
	     setResult(1,intent);
	     finish();
	}
	

		/**
		 * Same as wyjdz except that "wyjdz" is "nie".
		 */
		void wyjdz_cofnij()
		{
			//wyjscie z wynikiem - ktora to aktywnosc ma cofnac
			 Intent intent = new Intent();
		     intent.putExtra("wyjdz", "nie");
		     //przekazanie funkcji ktora ma zostac wykonana w macierzystej aktywnosci
			 intent.putExtra("funkcja", "nic");
		    
		     
		     setResult(1,intent);
		     finish();
		}


	/**
	 * Works like onListItemClick for position 0. With an empty pak_tmp, get(0) throws and the
	 * catch leaves the screen as it is.
	 */
	public void pobierz_pierwsza_mape()
	{ 
   		
  		try{
  		c_pobierz_Opcje.c_pakiet pak = c_act_pobierz_lista_map.this.pak_tmp.get(0);
  		
	  			
	  						//sprawdz czy juz nie zainstalowana mapa
	  			
				String mapa = pak.pliki.get(0).FileName.substring(1);
				
				
				boolean jest_zainstalowana = false;
				// The package counts as installed when that name equals plik_kalibracji, plik_mapy
				// or plik_opisu of any entry in c_Opcje.Mapy; the first hit ends the search.
				for(c_Opcje.Mapa zainstalowana : c_Opcje.Mapy)
				{
				
					if(zainstalowana.plik_kalibracji.equals(mapa))
					{
						jest_zainstalowana = true;
						break;
					}
		 
					if(zainstalowana.plik_mapy.equals(mapa))
					{
						jest_zainstalowana = true;
						break;
					}
		 
					if(zainstalowana.plik_opisu.equals(mapa))
					{
						jest_zainstalowana = true;
						break;
					}
				
				}
				
				
				//sprawdz czy jest miejsce na karcie pamieci
		
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	
				
				// Both factors are converted to double before multiplying, because the int product
				// overflows on large cards: 1,000,000 blocks of 4096 bytes is 4,096,000,000, above
				// Integer.MAX_VALUE.
				long sdAvailSize = (long)((double)stat.getAvailableBlocks()
				* (double)stat.getBlockSize());
				
				//pobieranie
				
				 if(jest_zainstalowana == true)
				 {
					
				
				 Toast toast1 = Toast.makeText(getApplicationContext(), 
							R.string.pobierz_mapa_juz_zainstalowana, Toast.LENGTH_SHORT);

					toast1.show();
					
				 }
				 else if(sdAvailSize <pak.wielkosc)
					{
					 Toast toast1 = Toast.makeText(getApplicationContext(), 
								R.string.pobierz_malo_miejsca, Toast.LENGTH_SHORT);

						toast1.show();
						
					}
		else		
			{
				//znajdz pakiet
				int wybrany = 0;
				int i =0;
				// Finds pak's index in the full pakiety list by PackagePath; wybrany stays 0 if
				// nothing matches.
				for(c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety)
				{
					if(pakiet.PackagePath.equals(pak.PackagePath))
					{
						wybrany = i;
						break;
					}
					
					++i;
				}
				// These shared fields must be set before rozpocznij_pobieranie, because the status
				// screen reads pakiet_do_pobrania and wielkosc_do_pobrania.
				c_Opcje.pobierz_Opcje.wybrany_pakiet = wybrany;
				
				
				//przekaz pakiet do pobrania
				c_Opcje.pobierz_Opcje.pakiet_do_pobrania = pak;
				
				//przekaz wielkosc pakietu do pobrania
				c_Opcje.pobierz_Opcje.wielkosc_do_pobrania = pak.wielkosc;
				
				 rozpocznij_pobieranie();

	
			}
	
  		}
	
	catch(Throwable e)
	{
	}
	 
	}
	
	
    @Override
    public void onListItemClick(ListView parent, View v, int position,  long id) 
    {
    	//wyswietlenie dialogu pobierania
   		
  		try{
  		// position indexes pak_tmp, which matches the rows shown after the latest search.
  		c_pobierz_Opcje.c_pakiet pak = c_act_pobierz_lista_map.this.pak_tmp.get(position);
  		
	  			
	  						//sprawdz czy juz nie zainstalowana mapa
	  			
				String mapa = pak.pliki.get(0).FileName.substring(1);
				
				
				boolean jest_zainstalowana = false;
				for(c_Opcje.Mapa zainstalowana : c_Opcje.Mapy)
				{
				
					if(zainstalowana.plik_kalibracji.equals(mapa))
					{
						jest_zainstalowana = true;
						break;
					}
		 
					if(zainstalowana.plik_mapy.equals(mapa))
					{
						jest_zainstalowana = true;
						break;
					}
		 
					if(zainstalowana.plik_opisu.equals(mapa))
					{
						jest_zainstalowana = true;
						break;
					}
				
				}
				
				
				//sprawdz czy jest miejsce na karcie pamieci
		
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	
				
				// Uses the same overflow-safe free-space calculation and order of checks as
				// pobierz_pierwsza_mape.
				long sdAvailSize = (long)((double)stat.getAvailableBlocks()
				* (double)stat.getBlockSize());
				
				//pobieranie
				
				 if(jest_zainstalowana == true)
				 {
					
				
				 Toast toast1 = Toast.makeText(getApplicationContext(), 
							R.string.pobierz_mapa_juz_zainstalowana, Toast.LENGTH_SHORT);

					toast1.show();
					
				 }
				 else if(sdAvailSize <pak.wielkosc)
					{
					 Toast toast1 = Toast.makeText(getApplicationContext(), 
								R.string.pobierz_malo_miejsca, Toast.LENGTH_SHORT);

						toast1.show();
						
					}
		else		
			{
				//znajdz pakiet
				int wybrany = 0;
				int i =0;
				for(c_pobierz_Opcje.c_pakiet pakiet : c_Opcje.pobierz_Opcje.pakiety)
				{
					if(pakiet.PackagePath.equals(pak.PackagePath))
					{
						wybrany = i;
						break;
					}
					
					++i;
				}
				c_Opcje.pobierz_Opcje.wybrany_pakiet = wybrany;
				
				//przekaz pakiet do pobrania
				c_Opcje.pobierz_Opcje.pakiet_do_pobrania = pak;
				
				//przekaz wielkosc pakietu do pobrania
				c_Opcje.pobierz_Opcje.wielkosc_do_pobrania = pak.wielkosc;
				
				 rozpocznij_pobieranie();

	
			}
	
  		}
	
	catch(Throwable e)
	{
	}
  		
    }

	  
	/**
	 * ArrayAdapter whose rows show a title and a detail line taken from RowData.
	 */
	private class CustomAdapter extends ArrayAdapter<RowData> 
	{
	    
	    public CustomAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
	        super(context, resource, textViewResourceId, objects);
	    }



	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder = null;
	        // A ViewHolder is created once per inflated row and stored as its tag, so recycled
	        // rows skip new view lookups.
	        RowData rowData = getItem(position);
	        if (null == convertView) {
	            convertView = mInflater.inflate(R.layout.list_menutxt_mapy_pobierz, null);
	            holder = new ViewHolder(convertView);
	            convertView.setTag(holder);
	        }
	        holder = (ViewHolder) convertView.getTag();
	        TextView title = holder.gettitle();
	        title.setText(rowData.mTitle);
	        TextView detail;
	        
	        if(rowData.mDetail != "")
	        {
	            detail = holder.getdetail();
	            detail.setText(rowData.mDetail);
	        }
	        else
	        {
	        	// This branch fills the detail view, then collapses it to zero height and centers
	        	// the title vertically with padding.
	        	detail = holder.getdetail();
	            detail.setText(rowData.mDetail);
	            title.setPadding(0, 10, 0, 10);
	            title.setGravity(Gravity.CENTER_VERTICAL);
	            detail.setHeight(0);
	        }
	        return convertView;
	    }

	    /**
	     * Looks up the title and detail views on first access and caches them for later calls.
	     */
	    private class ViewHolder 
	    {
	        private View mRow;
	        private TextView title = null;
	        private TextView detail = null;

	        public ViewHolder(View row) {
	            mRow = row;
	        }

	        public TextView gettitle() {
	            if(null == title ) {
	                title = (TextView) mRow.findViewById(R.id.title);
	            }
	            return title;
	        }

	        public TextView getdetail() {
	            if(null == detail) {
	                detail = (TextView) mRow.findViewById(R.id.detail);
	            }
	            return detail;
	        }
	    }
	}
	    
	

	/**
	 * toString is what the ArrayAdapter text filter matches against.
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
	 * finish only schedules closing, so the download still starts and the status activity still
	 * opens afterwards; once finished, this screen is gone from the back stack.
	 */
	private void rozpocznij_pobieranie() 
	{
		//zakoncz aktywoanosc
		finish();
		
		//wlacz pobieranie
		c_Opcje.pobierz_Opcje.wlacz_pobieranie();
		
		Intent o = new Intent(getApplicationContext(), c_act_pobierz_stan_pobierania.class);
		startActivity(o);
	}
}
