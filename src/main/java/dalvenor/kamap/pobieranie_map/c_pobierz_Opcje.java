/*
 * Holds the download state shared between the screens and the download service, and parses the
 * downloaded index into packages. OtworzPlikListyMap reads the XML at plik_listy, setting the base
 * address adres_serwisu_z_mapami and filling pakiety, each with its files and a total size.
 * wlacz_pobieranie starts c_pobierz_serwis, which reads pakiet_do_pobrania and updates the
 * counters and flags here; wylacz_pobieranie stops it. serwis_dziala, pobieranie_trwa and
 * pobieranie_zakonczone are set together by those two methods, and the service also writes them
 * directly from its worker thread.
 */
package dalvenor.kamap.pobieranie_map;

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

	public String katalog_pobieranie = "";
	public String plik_listy = "";

	/**
	 * pobieraj_pliki reads PackagePath and pliki from this object; if it is null, that download
	 * ends in the service's catch branch.
	 */
	public c_pakiet pakiet_do_pobrania = null;
	public boolean serwis_dziala = false;

	public String adres_serwisu_z_mapami = "";
	public long wielkosc_do_pobrania = 0;
	/**
	 * Bytes written so far for the current package, reset by the service before its first file and
	 * increased by every block read.
	 */
	public long wielkosc_pobrana = 0;
	public double start_czasu_pobierania = 0;
	/**
	 * Set by the service on any failure; pobierz_plik checks it after every block, so setting it
	 * true stops the current file.
	 */
	public boolean przerwij_pobieranie = false;
	public boolean pobieranie_zakonczone = false;
	public boolean pobieranie_trwa = false;
	public int wybrany_pakiet;
	public ArrayList<c_pakiet> pakiety = new ArrayList<c_pakiet>();

	/**
	 * Size keeps the text as it appears in the XML, while wielkosc is the byte total the parser
	 * sums from pliki.
	 */
	public class c_pakiet {
		public String Name = "";
		public String Description = "";
		public String Size = "";
		public String Version = "";
		public String Publisher = "";
		public String PackagePath = "";
		public long wielkosc = 0;
		public ArrayList<c_file> pliki = new ArrayList<c_file>();
	}

	public class c_file {
		public String FileName = "";
		/**
		 * Expected byte length; the service compares both the streamed count and the length on
		 * disk against it exactly.
		 */
		public long Size = 0;
	}

	/**
	 * Does nothing while serwis_dziala is true, so repeated calls never start a second service;
	 * the flags change only if startService returns without throwing.
	 */
	public void wlacz_pobieranie() {
		if (serwis_dziala == false) {
			try {
				String name = "pobieranie";
				Intent i = new Intent(c_Opcje.context, c_pobierz_serwis.class);
				i.putExtra(c_pobierz_serwis.KEY_STRING_DESCRIPTION, name);
				c_Opcje.context.startService(i);
				serwis_dziala = true;
				pobieranie_zakonczone = false;
				pobieranie_trwa = true;
			} catch (Throwable tr) {
			}
		}
	}

	/**
	 * The service's onDestroy also clears serwis_dziala, so this guard can already be false when
	 * the service stopped by itself.
	 */
	public void wylacz_pobieranie() {
		if (serwis_dziala == true) {
			try {
				Intent i = new Intent(c_Opcje.context, c_pobierz_serwis.class);
				c_Opcje.context.stopService(i);
				serwis_dziala = false;
				pobieranie_zakonczone = true;
				pobieranie_trwa = false;
			} catch (Throwable tr) {
			}
		}
	}

	public boolean OtworzPlikListyMap() {
		boolean rezultat = false;
		try {

			// Cleared first, so after a failed parse pakiety holds at most the packages read
			// before the error, never the old list.
			pakiety.clear();

			File fXmlFile = new File(plik_listy);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// bez zewnetrznych encji (jesli parser to obsluguje)
			try {
				// Turns off external general and parameter entities; a parser that does not
				// support a feature throws here, and parsing continues without it.
				dbFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				dbFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			// nodes Path
			NodeList path_xml_list = doc.getElementsByTagName("Path");
			// Only the first Path element is used; if there is none, item(0) returns null and the
			// resulting exception makes the method return false.
			Node path = path_xml_list.item(0);
			if (path.getNodeName().contains("Path")) {
				if (path.getTextContent() != null) {
					adres_serwisu_z_mapami = path.getTextContent();
				}
			}

			// nodes Package
			NodeList pakiety_xml = doc.getElementsByTagName("Package");
			for (int i = 0; i < pakiety_xml.getLength(); i++) {

				Node pakiet_xml = pakiety_xml.item(i);

				NodeList dane_pakiet_xml = pakiet_xml.getChildNodes();

				c_pakiet pakiet = new c_pakiet();

				for (int k = 0; k < dane_pakiet_xml.getLength(); k++) {
					Node dana_xml = dane_pakiet_xml.item(k);
					// Text nodes between elements are named #text, match none of the tests below
					// and are skipped.
					if (dana_xml.getNodeName() != null
							&& !dana_xml.getNodeName().equals("")) {
						// Names are matched with contains and the first matching test wins, e.g. a
						// child named FileSize would be stored in Size, not treated as File.
						if (dana_xml.getNodeName().contains("Name")) {
							if (dana_xml.getTextContent() != null) {
								pakiet.Name = dana_xml.getTextContent();
							}
						}
						else if (dana_xml.getNodeName().contains("Description")) {
							if (dana_xml.getTextContent() != null) {
								pakiet.Description = dana_xml.getTextContent();
							}
						}
						else if (dana_xml.getNodeName().contains("Version")) {
							if (dana_xml.getTextContent() != null) {
								pakiet.Version = dana_xml.getTextContent();
							}
						}
						else if (dana_xml.getNodeName().contains("Size")) {
							if (dana_xml.getTextContent() != null) {
								pakiet.Size = dana_xml.getTextContent();
							}
						}
						else if (dana_xml.getNodeName().contains("Publisher")) {
							if (dana_xml.getTextContent() != null) {
								pakiet.Publisher = dana_xml.getTextContent();
							}
						}
						else if (dana_xml.getNodeName().contains("PackagePath")) {
							if (dana_xml.getTextContent() != null) {
								pakiet.PackagePath = dana_xml.getTextContent();
							}
						}
						// nodes files
						else if (dana_xml.getNodeName().contains("File")) {
							// Each File child becomes one c_file; inside it, FileName is tested
							// before Size.
							c_file plik = new c_file();

							NodeList dane_pliki_xml = dana_xml.getChildNodes();
							for (int l = 0; l < dane_pliki_xml.getLength(); l++) {
								Node dane_pliku_xml = dane_pliki_xml.item(l);
								if (dane_pliku_xml.getNodeName() != null
										&& !dane_pliku_xml.getNodeName().equals(
												"")) {
									if (dane_pliku_xml.getNodeName().contains(
											"FileName")) {
										if (dane_pliku_xml.getTextContent() != null) {
											plik.FileName = dane_pliku_xml
													.getTextContent();
										}
									}
									else if (dane_pliku_xml.getNodeName().contains(
											"Size")) {
										if (dane_pliku_xml.getTextContent() != null) {
											String temp = dane_pliku_xml
													.getTextContent();
											try {
												// Surrounding blanks are trimmed, so " 2048 " gives
												// 2048, while text such as "2 kB" falls back to 0.
												plik.Size = Long.parseLong(temp
														.trim());
											} catch (Throwable tr) {
												plik.Size = 0;
											}
										}
									}
								}
							}
							pakiet.pliki.add(plik);
						}
					}
				}
				// Example: files of 2048 and 1000 bytes give wielkosc 3048.
				pakiet.wielkosc = 0;
				for (int z = 0; z < pakiet.pliki.size(); z++) {
					pakiet.wielkosc = pakiet.wielkosc + pakiet.pliki.get(z).Size;
				}
				pakiety.add(pakiet);
			}
			// Reached only when every package has been read without an exception.
			rezultat = true;

		} catch (Throwable tr) {
			rezultat = false;
		}
		return rezultat;
	}

}
