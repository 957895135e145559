/*
 * Holds the state shared by the download screens and the download service, and parses the
 * downloaded package index. OtworzPlikListyMap reads the XML file at plik_listy into pakiety and
 * sets adres_serwisu_z_mapami. wlacz_pobieranie starts c_pobierz_serwis and wylacz_pobieranie
 * stops it; both switch serwis_dziala, pobieranie_trwa and pobieranie_zakonczone together. While
 * it runs, the service reads pakiet_do_pobrania and the server address through
 * c_Opcje.pobierz_Opcje_trasa. It also writes the progress counters and the abort flag there,
 * where the screens can read them.
 */
package dalvenor.kamap.pobieranie_tras;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalvenor.kamap.c_Opcje;

public class c_pobierz_Opcje {

	// parametry ogolnie
	public String katalog_pobieranie = "";
	/**
	 * Path of the saved index file. pobierz_liste writes it before OtworzPlikListyMap reads it.
	 */
	public String plik_listy = "";
	public int wybrany_pakiet; 
	
	public c_pakiet pakiet_do_pobrania = null;		// który pakiet pobieramy
	
    public boolean serwis_dziala = false;		// trzyma informacje czy nasz serwis działa 
    
	/**
	 * Base URL taken from the index's first Path element. The service puts it in front of
	 * PackagePath and FileName to build each file URL.
	 */
	public String adres_serwisu_z_mapami = "";	
 
	public long wielkosc_do_pobrania = 0;		// wielkosc pakietu do pobrania
	/**
	 * wielkosc_pobrana is reset to 0 when the service starts a package and grows by every chunk
	 * written, so it totals the whole package.
	 */
	public long wielkosc_pobrana = 0;			// ile zostalo pobrane z pakietu

	/**
	 * Start time in milliseconds, as returned by System.currentTimeMillis and stored as a double
	 * by the service.
	 */
	public double start_czasu_pobierania  = 0;			
	
	/**
	 * Abort flag read by the service after every chunk. The service also sets it itself when a
	 * file fails, which ends the whole package.
	 */
	public boolean przerwij_pobieranie = false; 
	
	public boolean pobieranie_zakonczone = false;
	public boolean pobieranie_trwa = false;

	/**
	 * true by default; the service moves finished packages to road when true and to waypoints when
	 * false.
	 */
	public boolean pobieraj_trasa = true ;

	public c_pobierz_Opcje() {
		
	}
	
    // uruchamiam pobieranie w osobnym serwisie
    public void wlacz_pobieranie(){
    	// The serwis_dziala guard keeps a repeated call from starting the service twice. The flags
    	// change only after startService returns, so an exception leaves them untouched.
    	if(serwis_dziala == false){
	        try {
		    	String aktionString="pobieranie";
		    	Intent newIntent = new Intent(c_Opcje.context, c_pobierz_serwis.class);             
		    	newIntent.putExtra(c_pobierz_serwis.KEY_STRING_DESCRIPTION, aktionString);
		    	c_Opcje.context.startService(newIntent);
		    	serwis_dziala = true;
		    	pobieranie_zakonczone = false;
		    	pobieranie_trwa = true;
			} catch (Throwable e1) {
			}
    	}
    }
	
    public void wylacz_pobieranie(){
    	if(serwis_dziala){
	        try {
		    	// stopService leads to the service's onDestroy, which deletes the package's
		    	// leftover download files and also clears serwis_dziala.
		    	c_Opcje.context.stopService(new Intent(c_Opcje.context, c_pobierz_serwis.class));
		    	serwis_dziala = false;
		    	pobieranie_zakonczone = true;
		    	pobieranie_trwa = false;
			} catch (Throwable e1) {
			}
			
		}
	}	
    
    
    
  	// zwraca informacje o folderze i plikach w postaci umieszczonej na serwerze ze zbiorem map
  	ArrayList<c_pakiet> pakiety = new ArrayList<c_pakiet>();

  
  	
  	// struktura pliku
	public class c_file {
		/**
		 * One file entry of a package: its name relative to the package path, and its expected
		 * byte count, which is 0 when the Size text is not a number.
		 */
		public String FileName = "";
		public long Size = 0;
	}
	
	public class c_pakiet {
		public String Name = "";
		public String Description = "";
		/**
		 * Keeps the index text unchanged; the numeric total is computed separately into wielkosc
		 * from the files.
		 */
		public String Size = "";
		public String Version = "";
		public String Publisher = "";
		public String PackagePath = "";


		public long wielkosc = 0;				// suma wielkosci wszystkich plikow
		public ArrayList<c_file> pliki = new ArrayList<c_file>();
	}
 
 // otwieramy plik przechowujacy informacje o listach map
  	public boolean OtworzPlikListyMap(){
		try {
			// The list is cleared first, so a parse that fails part way leaves only the packages
			// read before the error.
			pakiety.clear();
			c_pakiet pakiet;
			c_file plik;
			
    	    File lista_map = new File(plik_listy);
    	    
        	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        	    // plik pochodzi z sieci - nie przetwarzamy deklaracji DOCTYPE (jesli parser to obsluguje)
        	    try {
        	    	docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	    } catch (ParserConfigurationException e2) {
        	    }
        	    docFactory.setExpandEntityReferences(false);
        	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        	    Document doc = docBuilder.parse(lista_map);
        	   
        	    NodeList path_xml_list = doc.getElementsByTagName("Path");	        	                    
        	    
        	    // item(0) is null when the file has no Path element. The call on it then throws,
        	    // and the method returns false, so an index without Path is rejected as a whole.
        	    Node path = path_xml_list.item(0);
        	    if (path.getNodeName().contains("Path")) {   	    	
        	        if(path.getTextContent() != null){
        	        	this.adres_serwisu_z_mapami = path.getTextContent();
        	        }
                }
        	    
        	    
   	    	    NodeList pakiety_xml = doc.getElementsByTagName("Package");	        	                    
   	    	    // Each Package element becomes one c_pakiet. Its direct children are matched with
   	    	    // contains in the order below, so the first test that matches wins. For example,
   	    	    // PackagePath fails the Name, Description, Version, Size and Publisher tests
   	    	    // before it reaches its own branch.
   	    	    for(int i=0;i<pakiety_xml.getLength();++i){
        	    	Node pakiet_xml = pakiety_xml.item(i);

        	    	NodeList dane_pakiet_xml = pakiet_xml.getChildNodes();	        	                    
        	    	pakiet = new c_pakiet();
	        	    for (int j = 0; j < dane_pakiet_xml.getLength(); j++){
	        	    	
		        	    Node dana_xml = dane_pakiet_xml.item(j);
		        	    // Whitespace between elements comes back as #text nodes, which match none
		        	    // of the names below and are passed over.
		        	    if(dana_xml.getNodeName() == null || dana_xml.getNodeName().equals("")) 
		        	    	continue;
		        	    
		        	    if (dana_xml.getNodeName().contains("Name")) {   	
		        	        if(dana_xml.getTextContent() != null)
		   	        			pakiet.Name = dana_xml.getTextContent();
		        	    }	
		        	    else if (dana_xml.getNodeName().contains("Description")) {   	
		        	        if(dana_xml.getTextContent() != null)
		   	        			pakiet.Description = dana_xml.getTextContent();
		        	    }	
		        	    else if (dana_xml.getNodeName().contains("Version")) {   	
		        	        if(dana_xml.getTextContent() != null)
		   	        			pakiet.Version = dana_xml.getTextContent();
		        	    }	
		        	    else if (dana_xml.getNodeName().contains("Size")) {   	
		        	        if(dana_xml.getTextContent() != null)
		   	        			pakiet.Size = dana_xml.getTextContent();
		        	    }	
		        	    else if (dana_xml.getNodeName().contains("Publisher")) {   	
		        	        if(dana_xml.getTextContent() != null)
		   	        			pakiet.Publisher = dana_xml.getTextContent();
		        	    }	
		        	    else if (dana_xml.getNodeName().contains("PackagePath")) {   	
		        	        if(dana_xml.getTextContent() != null)
		        	        	pakiet.PackagePath = dana_xml.getTextContent();
		        	    }	
		        	    
		        	    // pliki
		        	    else if (dana_xml.getNodeName().contains("File")) {   	

		        	    	// Each File child becomes one c_file, and it is added to the package
		        	    	// even when it lacks FileName or Size.
		        	    	plik = new c_file();
			        	    NodeList dane_pliki_xml = dana_xml.getChildNodes();	        	                    
			        	    for (int k = 0; k < dane_pliki_xml.getLength(); k++){
			        	    	
				        	    Node dane_pliku_xml = dane_pliki_xml.item(k);
				        	    if(dane_pliku_xml.getNodeName() == null || dane_pliku_xml.getNodeName().equals("")) 
				        	    	continue;
				        	    
				        	    
				        	    
				        	    if (dane_pliku_xml.getNodeName().contains("FileName")) {   	
				        	        if(dane_pliku_xml.getTextContent() != null)
				        	         	plik.FileName = dane_pliku_xml.getTextContent();
				        	    }
				        	    else if (dane_pliku_xml.getNodeName().contains("Size")) {   	
				        	        if(dane_pliku_xml.getTextContent() != null){
				        	        	String tmp_size = dane_pliku_xml.getTextContent();
				        	        	try {
											// trim lets padded text parse, so " 2048 " gives 2048.
											// Text such as "2 KB" throws and leaves Size at 0.
											plik.Size = Long.parseLong(tmp_size.trim());
										} catch (Throwable e1) {
											plik.Size = 0;
										}
				        	        }
				        	    }
			        	    }
		   	        		pakiet.pliki.add(plik);
		        	    }
	        	    }	        	    
            	    // liczymy wielkość pakietu przez wyliczenie wielkosci wszystkich jego plików
	        	    pakiet.wielkosc =0;
	        	    // wielkosc is the sum of the file sizes: files of 100 and 250 bytes give 350.
	        	    for(int m = 0 ; m<pakiet.pliki.size(); ++m){
	        	    	pakiet.wielkosc += pakiet.pliki.get(m).Size;
	        	    }
	        	    pakiety.add(pakiet);
   	    	    }
	        	    
   	    	    
		} catch (Throwable e1) {
			// Any failure, from a missing file to malformed XML or a missing Path, returns false.
			return false;
		}
		return true;
  	}	
}
