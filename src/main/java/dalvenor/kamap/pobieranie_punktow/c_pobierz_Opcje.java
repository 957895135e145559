/*
 * Holds the shared state of map downloading: the list file path, the packages parsed from it, the
 * chosen package and the flags and counters of a running download. OtworzPlikListyMap reads the
 * XML saved at plik_listy. It fills pakiety and sets adres_serwisu_z_mapami from the first Path
 * element. wlacz_pobieranie and wylacz_pobieranie start and stop the c_pobierz_serwis service
 * through c_Opcje.context and keep serwis_dziala, pobieranie_trwa and pobieranie_zakonczone in
 * step with it.
 */
package dalvenor.kamap.pobieranie_punktow;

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

	///Sieć i lista map
	public String katalog_pobieranie = "";
	/**
	 * Set by the list download before OtworzPlikListyMap is called. While it is empty, parsing
	 * fails and returns false.
	 */
	public String plik_listy = "";
	public c_pakiet pakiet_do_pobrania = null;
	
	///Serwis pobierający
	public boolean serwis_dziala = false;
	
	///Ustawienia aktualnie pobieranej mapy
	public String adres_serwisu_z_mapami = "";
	public boolean przerwij_pobieranie = false; //Jeśli zmienić to na true, przerwie pobieranie
	public boolean pobieranie_zakonczone = false; //Jeśli będzie true, oznacza to, że pobieranie zostało zakończone. Może być zarówno przerwanie, jak i ukończenie
	public boolean pobieranie_trwa = false; //Pobieranie właśnie trwa
	public long wielkosc_do_pobrania = 0; 
	public long wielkosc_pobrana = 0;
	public int wybrany_pakiet;
	public double start_czasu_pobierania = 0; 
	
	/**
	 * Cleared at the start of each parse. If a parse fails partway, it keeps the packages read up
	 * to that point.
	 */
	ArrayList<c_pakiet> pakiety = new ArrayList<c_pakiet>();


	public class c_pakiet
	{
		public String Name = "";
		public String Description = "";
		/**
		 * Kept as raw text from the XML. The numeric total is in wielkosc, which is summed from
		 * the files.
		 */
		public String Size = "";
		public String Version = "";
		public String Publisher = "";
		public String PackagePath = "";
		/**
		 * The sum of the Size of every file in pliki, computed after the package is parsed.
		 */
		public long wielkosc = 0;
		

		public ArrayList<c_file> pliki = new ArrayList<c_file>();
	}

	public class c_file
	{
		public String FileName = "";
		/**
		 * Parsed from the FileName-level Size element. It becomes 0 when the text is not a number.
		 */
		public long Size = 0;
	}

	public void wlacz_pobieranie()
	{
		// The flag stops a second startService while one is marked running. If startService
		// throws, the flags stay unchanged.
		if(serwis_dziala == false)
		{
			try
			{
	            String text = "pobieranie";

	            //Zawsze wystartuj usługę
	            Intent intent = new Intent(c_Opcje.context, c_pobierz_serwis.class);
	            intent.putExtra(c_pobierz_serwis.KEY_STRING_DESCRIPTION, text);
	            c_Opcje.context.startService(intent);
	            serwis_dziala = true;
	            pobieranie_zakonczone = false;
	            pobieranie_trwa = true;
			}
			catch(Throwable e)
			{
			}
		}
	}

	public void wylacz_pobieranie()
	{
		// Stops the service only when it is marked running. It then marks the download as finished
		// and no longer in progress.
		if(serwis_dziala == true)
		{
			try
			{
	            //Zawsze zatrzymaj usługę
	            c_Opcje.context.stopService(new Intent(c_Opcje.context, c_pobierz_serwis.class));
	            serwis_dziala = false;
	            pobieranie_zakonczone = true;
	            pobieranie_trwa = false;
			}
			catch(Throwable e)
			{
			}
		}
	}
	
	
	public boolean OtworzPlikListyMap()
	{
		boolean ok = false;
		
		try
		{
			pakiety.clear();
			
			File lista_map = new File(plik_listy);

			//Pobieram dokument XML
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			//Blokujemy deklaracje DOCTYPE (encje zewnętrzne), jeśli parser to obsługuje
			try
			{
				// Turns off DOCTYPE declarations when the parser supports this feature. A parser
				// without it throws, the exception is ignored and parsing goes on with defaults.
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException e)
			{
			}
			DocumentBuilder docBuilder;
			docBuilder = docFactory.newDocumentBuilder();
		
			Document doc = docBuilder.parse(lista_map);
		
			//Adres serwisu z mapami
			NodeList path_xml_list = doc.getElementsByTagName("Path");
			// With no Path element, item(0) is null. The call below then throws, and the method
			// returns false.
			Node path = path_xml_list.item(0);
			
			//Jeśli są tu dobre dane
			if(path.getNodeName().contains("Path") == true)
	        {
	        	if(path.getTextContent() != null)
	        	{
	        		adres_serwisu_z_mapami = path.getTextContent();
	        	}
	        }
			
			//Przelatuję po wszystkich pakietach
	        NodeList pakiety_xml = doc.getElementsByTagName("Package");
	        for(int i = 0; i < pakiety_xml.getLength(); i++)
	        {
	        	Node pakiet_xml = pakiety_xml.item(i);
	        	NodeList dane_pakiet_xml = pakiet_xml.getChildNodes();
	        	
	        	c_pakiet pakiet = new c_pakiet();
	        	
	        	//Przechodzę po wszystkich danych pakietu
	        	for(int j = 0; j < dane_pakiet_xml.getLength(); j++)
	        	{
	        		Node dana_xml = dane_pakiet_xml.item(j);
	        		
	                // Child lists also hold text nodes named "#text". These contain none of the
	                // keywords and are skipped.
	                if(dana_xml.getNodeName() != null && dana_xml.getNodeName().equals("") == false)
	                {
	                	// Names are matched by substring in this order, and the first match wins.
	                	// For example, a "FileName" element placed directly under Package would
	                	// fill Name, and a "FileSize" element there would fill Size rather than
	                	// start a file.
	                	if(dana_xml.getNodeName().contains("Name") == true)
	                	{
		        			if(dana_xml.getTextContent() != null)
		        			{
		        				pakiet.Name = dana_xml.getTextContent();
		        			}
	                	}
	                	else if(dana_xml.getNodeName().contains("Description") == true)
	                	{
		        			if(dana_xml.getTextContent() != null)
		        			{
		        				pakiet.Description = dana_xml.getTextContent();
		        			}
	                	}
	                	else if(dana_xml.getNodeName().contains("Version") == true)
	                	{
		        			if(dana_xml.getTextContent() != null)
		        			{
		        				pakiet.Version = dana_xml.getTextContent();
		        			}
	                	}
	                	else if(dana_xml.getNodeName().contains("Size") == true)
	                	{
		        			if(dana_xml.getTextContent() != null)
		        			{
		        				pakiet.Size = dana_xml.getTextContent();
		        			}
	                	}
	                	else if(dana_xml.getNodeName().contains("Publisher") == true)
	                	{
		        			if(dana_xml.getTextContent() != null)
		        			{
		        				pakiet.Publisher = dana_xml.getTextContent();
		        			}
	                	}
	                	else if(dana_xml.getNodeName().contains("PackagePath") == true)
	                	{
		        			if(dana_xml.getTextContent() != null)
		        			{
		        				pakiet.PackagePath = dana_xml.getTextContent();
		        			}
	                	}
	                	
	                	//Jeśli te dane zawierały opis pliku
	                	else if(dana_xml.getNodeName().contains("File") == true)
	                	{
	    	        		//Nowy plik
	    	        		c_file plik = new c_file();
	    	        		
	    	        		//Pobieram dane pliku
	    		        	NodeList dane_pliki_xml = dana_xml.getChildNodes();
	    		        	//Przechodzę po wszystkich danych pliku
	    		        	for(int k = 0; k < dane_pliki_xml.getLength(); k++)
	    		        	{
	    		        		Node dane_pliku_xml = dane_pliki_xml.item(k);
	    		        		
	    		        		//Jeśli mamy sensowne dane
	    		                if(dane_pliku_xml.getNodeName() != null && dane_pliku_xml.getNodeName().equals("") == false)
	    		                {
	    		                	//Jeśli dane zawierały nazwę pliku.
	    		                	if(dane_pliku_xml.getNodeName().contains("FileName") == true)
	    		                	{
	    			        			if(dane_pliku_xml.getTextContent() != null)
	    			        			{
	    			        				plik.FileName = dane_pliku_xml.getTextContent();
	    			        			}
	    		                	}
	    		                	//Jeśli dane zawierały wielkość pliku
	    		                	else if(dane_pliku_xml.getNodeName().contains("Size") == true)
	    		                	{
	    			        			if(dane_pliku_xml.getTextContent() != null)
	    			        			{
	    								    String textContent = dane_pliku_xml.getTextContent();
		    	                			try 
	    								    {
	    								    	// Surrounding spaces are trimmed first, so " 2048 "
	    								    	// gives 2048, while "2 KB" fails to parse and gives
	    								    	// 0.
	    								    	plik.Size = Long.parseLong(textContent.trim());
										    } 
	    								    catch (Throwable e) 
	    								    {
	    								    	plik.Size = 0;
	    								    } 
	    			        			}					
	    		                	}
	    		                }
	    		        	}
	    		        	// A File element is added even when it has no FileName or Size,
	    		        	// keeping the defaults "" and 0.
	    		        	pakiet.pliki.add(plik);
	                	}
	                }
	        	}
	        	pakiet.wielkosc = 0;
	        	for(int m = 0; m < pakiet.pliki.size(); m++)
        		{
	        		// For example, files of 1000 and 2500 bytes give a package size of 3500.
	        		pakiet.wielkosc += pakiet.pliki.get(m).Size;
        		}

	        	pakiety.add(pakiet);
	        }
	        // Reached only after every package has been read. Any exception before this point
	        // returns false.
	        ok = true;

		}
        catch(Throwable e)
        {
		    ok = false;
        }
		return(ok);
	}
	
}
