/*
 * Keeps a list of map waypoints in memory and mirrors it into a KML temp file named
 * punkty_tymczasowe.kml under the external storage Mazury folder plus folder. Each DodajZapisz
 * parses that file, appends one Placemark and writes the whole DOM back. UtworzPlikTymczasowy and
 * usun_przesun_tmp rotate the temp file into a single .kml1 backup, which przesun_drugi_do_tmp can
 * restore. Import methods read KML or GPX files and rebuild the temp file point by point. Export
 * methods copy or write the points into the katalog directory and then rotate the temp file away.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import dalvenor.kamap.FileUtils;
import dalvenor.kamap.c_Opcje;

/**
 * Most methods swallow every Throwable and report failure only through a false return or an
 * unchanged state.
 */
public class c_punkty {

	/**
	 * DOM of the temp file from the last parse, replaced on every DodajZapisz, zapisz or import.
	 */
	Document doc = null;
	/**
	 * Temp KML file; DodajZapisz and otworzPlikKML set it, and zapisz and ZapiszJako read it
	 * without setting it.
	 */
	File kml = null;
	BufferedWriter bW = null;
	/**
	 * In-memory points, kept in the same order as the Placemarks appended to the temp file.
	 */
	public ArrayList<waypoint> punkty;
   /**
    * One-element arrays that receive map coordinates from licz_polozenie_na_rysunku and are read
    * back at index 0.
    */
   double[] pozycja_m_x_a = new double[1];
   double[] pozycja_m_y_a = new double[1];
   /**
    * Joined straight onto "/Mazury/" and the file name with no separator, so "punkty/" gives
    * ".../Mazury/punkty/punkty_tymczasowe.kml".
    */
   public String folder;
   /**
    * Export directory chosen by sprawdzCzyKatalogToKartaSD; only the ZapiszJako methods write
    * here, while the temp file always stays on external storage.
    */
   String katalog;
   String nazwaPliku;
   /**
    * Static, so each new instance replaces the value for all instances.
    */
   public static Context context;


	/**
	 * Stores latitude (szerokosc), longitude (dlugosc) and the map position computed from them.
	 */
	public class waypoint{
		public String nazwa="";
		public String opis="";
		public double szerokosc=0;
		public double dlugosc = 0;
		public double polozenie_X;
		public double polozenie_Y;
		
		public waypoint(String nazwa,String opis,double szerokosc,double dlugosc,double polozenie_X,double polozenie_Y){
			this.nazwa=nazwa;
			this.opis=opis;
			this.szerokosc=szerokosc;
			this.dlugosc=dlugosc;
			this.polozenie_X=polozenie_X;
			this.polozenie_Y=polozenie_Y;
		}
	}

	
	
	
	/**
	 * The temp file name is always punkty_tymczasowe, and the export directory is resolved here
	 * and again before each export.
	 */
	public c_punkty(String katalog,String nazwaPliku,Context cx){
		context=cx;
		this.folder=katalog;
		sprawdzCzyKatalogToKartaSD();
		this.nazwaPliku="punkty_tymczasowe";
		punkty=new ArrayList<waypoint>();
	}


	/**
	 * Picks the export directory from the selected map path, creating it if needed; on any error
	 * katalog ends up as whatever gdzie held, possibly "".
	 */
	private void sprawdzCzyKatalogToKartaSD() {
		String gdzie="";
		try{
			// Selected map outside the base map path: use the map's own Mazury directory.
			if (!c_Opcje.wybranaMapa.sciezka.contains(c_Opcje.bazowaMapa.sciezka)){
				int i = c_Opcje.wybranaMapa.sciezka.toLowerCase().lastIndexOf("/mazury/");
				// i+8 keeps "/mazury/" itself (8 characters) in the prefix, so "/x/Mazury/a.png"
				// with folder "p/" gives "/x/Mazury/p/".
				String sciezkaKatalogu=c_Opcje.wybranaMapa.sciezka.substring(0, i+8)+folder;
				File sciezka = new File(sciezkaKatalogu);
				if (sciezka.isDirectory()==false){
					new File(sciezkaKatalogu).mkdir();
				}
				gdzie=sciezkaKatalogu;
			}else{
				// INFO: na karte SD
				String temp = Environment.getExternalStorageDirectory()+"/Mazury/"+folder;
				File temp2 = new File(temp);
				temp2.mkdirs();
				gdzie=temp.toString();

			}
			katalog=gdzie;
		}catch(Throwable e){
		}
		katalog=gdzie;
	}
	
	/**
	 * Parses the temp file into doc; the call order means doc always holds an empty kml root.
	 */
	void otworzPlikKML(){
		try{
			// Rotates any existing temp file to .kml1 and writes a fresh empty one before it is
			// parsed.
			UtworzPlikTymczasowy();
			kml = new File(Environment.getExternalStorageDirectory()+"/Mazury/"+folder+nazwaPliku+".kml");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(kml); // Wczytaj dokument XML z pliku
		}catch(Throwable e){
			
		}
	}

	/**
	 * Adds to memory only; the temp file is not touched.
	 */
	public void Dodaj(String nazwa,String opis,double dlugosc,double szerokosc,double polozenie_X,double polozenie_Y){
		punkty.add(new waypoint(nazwa, opis, szerokosc, dlugosc, polozenie_X, polozenie_Y));
	}

	/**
	 * Longitude comes before latitude here, while waypoint's constructor takes latitude first.
	 */
	public void DodajZapisz (String nazwa,String opis,double dlugosc,double szerokosc,double polozenie_X,double polozenie_Y){
		try{
			kml = new File(Environment.getExternalStorageDirectory()+"/Mazury/"+folder+nazwaPliku+".kml");
			// The first point in an empty list, or a missing file, starts a fresh temp file, so
			// dodaj_zapisz_wszystkie rebuilds it from scratch.
			if (punkty.size()==0 || kml.exists()==false) UtworzPlikTymczasowy();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(kml);
			
			Node plik = doc.getElementsByTagName("kml").item(0);
			punkty.add(new waypoint(nazwa, opis, szerokosc, dlugosc, polozenie_X, polozenie_Y));
			String dl = Double.toString(dlugosc);
			String sz = Double.toString(szerokosc);
			
			Element nowypunkt = doc.createElement("Placemark");
			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(nazwa));
			nowypunkt.appendChild(name);
			Element description = doc.createElement("description");
			description.appendChild(doc.createTextNode(opis));
			nowypunkt.appendChild(description);
			Element Point = doc.createElement("Point");
			Element coordinates = doc.createElement("coordinates");
			// KML order is longitude,latitude: dlugosc 21.5 and szerokosc 53.8 give "21.5,53.8".
			coordinates.appendChild(doc.createTextNode(dl+","+sz));
			Point.appendChild(coordinates);
			nowypunkt.appendChild(Point);
			
			// Appended under the first kml element, which UtworzPlikTymczasowy always writes.
			plik.appendChild(nowypunkt);
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// The whole document is rewritten on each point, so cost grows with the number of
			// points.
			StreamResult result = new StreamResult(kml);
			transformer.transform(source, result);
			
		}catch(Throwable e){
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Same as DodajZapisz but leaves punkty alone and uses kml as it stands; otworzPlikKML must
	 * have set kml first.
	 */
	private void zapisz(String nazwa,String opis,double dlugosc,double szerokosc,double polozenie_X,double polozenie_Y){
		try{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(kml);
			
			Node plik = doc.getElementsByTagName("kml").item(0);
			String dl = Double.toString(dlugosc);
			String sz = Double.toString(szerokosc);
			
			Element nowypunkt = doc.createElement("Placemark");
			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(nazwa));
			nowypunkt.appendChild(name);
			Element description = doc.createElement("description");
			description.appendChild(doc.createTextNode(opis));
			nowypunkt.appendChild(description);
			Element Point = doc.createElement("Point");
			Element coordinates = doc.createElement("coordinates");
			coordinates.appendChild(doc.createTextNode(dl+","+sz));
			Point.appendChild(coordinates);
			nowypunkt.appendChild(Point);
			
			plik.appendChild(nowypunkt);
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(kml);
			transformer.transform(source, result);
		}catch (Throwable e){
		e.printStackTrace();
		}
		
	}

	
	/**
	 * Restores the .kml1 backup as the temp file by renaming; returns false when there is no
	 * backup or the rename fails.
	 */
	public boolean przesun_drugi_do_tmp() {
		boolean wynik = false;
		
		try{
			File zapas = new File(
					Environment.getExternalStorageDirectory() + "/Mazury/"+
							folder+nazwaPliku + ".kml1");
			if (zapas.exists()) {
				File pom = new File( Environment.getExternalStorageDirectory() + "/Mazury/"+
						folder+nazwaPliku + ".kml");
				wynik = zapas.renameTo(pom);
			}
		}catch (Throwable e){	}
		return wynik;
	
	}
	
	
	public Boolean zobaczCzyJestPlikTemp(){
		File test= new File(Environment.getExternalStorageDirectory() + "/Mazury/"+
				folder+nazwaPliku + ".kml");
		if (test.exists()){
			return true;
		}else{
			return false;
		}
	}
	

	/**
	 * Full temp file path, or "" when the file does not exist.
	 */
	public String zwrocNazweTMP(){
		String nazwa=Environment.getExternalStorageDirectory() + "/Mazury/"+
				folder+nazwaPliku + ".kml";
		File test= new File(nazwa);
		if (test.exists()==false) nazwa="";
		return nazwa;
	}
	
	
	
	/**
	 * Like zobaczCzyJestPlikTemp, but falls back to restoring the .kml1 backup, so a true result
	 * can come from a rename.
	 */
	public Boolean zobaczCzyJestPlikTempOdtwazaj(){
		File test= new File(Environment.getExternalStorageDirectory() + "/Mazury/"+
				folder+nazwaPliku + ".kml");
		if (test.exists()){
			return true;
		}else{
			if (przesun_drugi_do_tmp()) return true;
			else return false;
		}
	}
	
	
	/**
	 * Keeps one backup generation: the old .kml1 is deleted, then the temp file is renamed to
	 * .kml1.
	 */
	public boolean usun_przesun_tmp(){
		boolean wynik =false;
		try{
			bW.close();
		}catch(Throwable e){};
		
		try{
			File plk_tmp=new File(
					Environment.getExternalStorageDirectory() + "/Mazury/"+
							folder+nazwaPliku + ".kml");
			File zapas =new File(plk_tmp.getPath()+"1");
			zapas.delete();
			wynik = plk_tmp.renameTo(zapas);
		}catch(Throwable e){}
		return wynik;

		
	}
	

	
	
	/**
	 * Returns true only when the temp file exists after the rebuild and the copy to katalog
	 * succeeded.
	 */
	public boolean ZapiszJako(String nazwa) {
		boolean z=false;
		try{
			sprawdzCzyKatalogToKartaSD();
			// plik tymczasowy ma tylko punkty od ostatniego zapisu, wiec odbudowuje go z punkty jak Usun
			dodaj_zapisz_wszystkie();
			// kml was last set by DodajZapisz; with no points the rebuild never sets it.
			if (kml.exists()){
				File nowy = new File(katalog+nazwa+".kml");
				copyFile (kml,nowy);
				usun_przesun_tmp(); //INFO: usuwaj tylko jak sie skopiuje
				z=true;
			}
		}catch(Throwable e){}
		
		
		return z;
		
		
	}

	
	/**
	 * Builds GPX text by hand from punkty rather than from the temp file, then rotates the temp
	 * file away.
	 */
	public boolean ZapiszJakoGPX(String nazwa) {
		boolean z=false;
		BufferedWriter os=null;
		try{
			sprawdzCzyKatalogToKartaSD();
			String poczatek = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.0\" creator=\"MapApp - http://www.mapapp.example\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/0\" " +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">";
			
			File gpx = new File(katalog+nazwa+".gpx");
			gpx.createNewFile();
			os = new BufferedWriter(new FileWriter(gpx));
			os.write(poczatek);
			for (waypoint punkt : punkty) {
				// Latitude goes into lat and longitude into lon; names and descriptions pass
				// through tekstXml because they sit in element text.
				String nowyPunkt = "<wpt lat=\""+punkt.szerokosc+"\" lon=\""+punkt.dlugosc+"\"><name>"
						+tekstXml(punkt.nazwa)+"</name><desc>"+tekstXml(punkt.opis)+"</desc></wpt>";
				os.write(nowyPunkt);
			}

			String zakonczenie = "</gpx>";
			os.write(zakonczenie);			
			os.flush();
			os.close();
			// Reached only after the GPX file is closed, so the temp file moves to .kml1 only once
			// the export is written.
			usun_przesun_tmp();
			return true;
		}catch (Throwable e){
			try{ if (os!=null) os.close(); }catch(Throwable e1){}
		}
		
		return z;
		
	}

	// Zamienia znaki specjalne XML na encje
	private static String tekstXml(String tekst) {
		// A null becomes the text "null", as plain string concatenation would print it.
		if (tekst == null) return "null";
		// "&" is replaced first so the entities added next are not escaped again: "a&b<c" becomes
		// "a&amp;b&lt;c".
		return tekst.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	
	/**
	 * The FileOutputStream truncates dst, and both channels are closed even when the transfer
	 * throws.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Removes the first point with the given name, then rebuilds the temp file; returns true even
	 * if no name matched.
	 */
	public boolean Usun(String nazwa) {
		boolean z =false;
		try{
			
			for (waypoint w : punkty) {
				if (w.nazwa.equals(nazwa)){
					punkty.remove(w);
					// Leaving the loop right after remove keeps the for-each from touching the
					// changed list again.
					break;
				}
			}
			// Moves the current temp file to .kml1 before the rebuild writes the remaining points.
			UtworzPlikTymczasowy();
			dodaj_zapisz_wszystkie();
			return true;
		}catch (Throwable e){}
		return z;
	}

	// zapisuje od nowa wszystkie punkty do pliku tymczasowego
	private void dodaj_zapisz_wszystkie() {
		// Swapping in an empty list makes the first DodajZapisz recreate the temp file and re-add
		// every point in its old order.
		ArrayList<waypoint> pt = punkty;
		punkty = new ArrayList<waypoint>();
		for(waypoint pkt:pt){
			DodajZapisz(pkt.nazwa, pkt.opis, pkt.dlugosc, pkt.szerokosc, pkt.polozenie_X, pkt.polozenie_Y);
		}
	}
	
	
	
	/**
	 * Writes an empty kml root with a namespace attribute; an existing temp file is first rotated
	 * to .kml1 instead of being overwritten.
	 */
	public void UtworzPlikTymczasowy(){
		File nowykml = new File(Environment.getExternalStorageDirectory()+"/Mazury/"+folder+nazwaPliku+".kml");
		if(nowykml.exists())usun_przesun_tmp();
		try{
		FileOutputStream fileos = new FileOutputStream(nowykml);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, false);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null,"kml");
			serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			serializer.endTag(null, "kml");
			serializer.flush();
			fileos.close();
		}catch (Throwable e){
			
		}
	}
	
	
	/**
	 * Replaces punkty with the file's Placemarks, rebuilds the temp file from them and computes
	 * each map position from the current calibration.
	 */
	public boolean OtworzIstniejacyPlikKML(String nazwa) {
		boolean z=false;
		try{
			File fkml = new File(nazwa);
			String nazwa_pliku=fkml.getName();
			
			boolean otworz_temp=false;
			
			// When the chosen file is the temp file itself, a copy is read instead so the source
			// and the temp file being rewritten are separate files.
			if (nazwa_pliku.equals(nazwaPliku+".kml") ){
				String kopia_temp ="aasccdadad_"+nazwaPliku+".kml";
				File kopia= new File(Environment.getExternalStorageDirectory()+"/Mazury/"+folder+kopia_temp+".kml");
				copyFile(fkml, kopia);
				fkml=kopia;
				otworz_temp=true ;

			}
			
			
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = docBuilder.parse(fkml);
			NodeList Placemark = doc.getElementsByTagName("Placemark");
			double dl = 0;
			double sz = 0;
			// Clearing punkty before UtworzPlikTymczasowy makes the first DodajZapisz start from
			// an empty file.
			punkty.clear();
			UtworzPlikTymczasowy();
			for (int i=0;i<Placemark.getLength();i++){
				NodeList dzieci = Placemark.item(i).getChildNodes();
				Node nazwaPunktu = null;
				Node opisPunktu = null;
				for (int j=0;j<dzieci.getLength();j++){
					Node dziecko = dzieci.item(j);
					// The contains checks also match prefixed tag names such as "kml:name".
					if (dziecko.getNodeName().contains("name")){
						nazwaPunktu = dziecko;
					}
					else if (dziecko.getNodeName().contains("description")){
						opisPunktu = dziecko;
					}
					else if (dziecko.getNodeName().contains("Point")){
						NodeList dzieci_point = dziecko.getChildNodes();
						for (int k=0;k<dzieci_point.getLength();k++){
							Node dziecko_point = dzieci_point.item(k);
							if (dziecko_point.getNodeName().contains("coordinates")){
								Node koordynaty = dziecko_point;
								// "lon,lat[,alt]": index 0 is longitude and index 1 latitude, and
								// any altitude is ignored.
								String[] dane = koordynaty.getTextContent().split(",");
								dl = Double.parseDouble(dane[0]);
								sz = Double.parseDouble(dane[1]);
							}
						}
					}
				}
				String opis = "";
				if (opisPunktu != null) opis = opisPunktu.getTextContent();
				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, sz, dl);
				DodajZapisz(nazwaPunktu == null ? "" : nazwaPunktu.getTextContent(), opis, dl, sz, pozycja_m_x_a[0], pozycja_m_y_a[0]);
			}
			// The copy is deleted only on success; an exception skips this line.
			if (otworz_temp) fkml.delete();
			
			return true;
			
		}catch(Throwable e){}
				
		return z;
	}

	/**
	 * Reads wpt elements from a GPX file, fills punkty and appends each point to a freshly emptied
	 * temp file.
	 */
	public boolean OtworzIstniejacyPlikGPX(String nazwa) {
		boolean z = false;
		try {
			punkty.clear();
			// Must come before the loop: it sets kml and empties the temp file that zapisz appends
			// to.
			otworzPlikKML();
			File gpx = new File(nazwa);
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(gpx);
			NodeList punktyGpx = doc.getElementsByTagName("wpt");
			double dl;
			double sz;
			for (int i = 0; i < punktyGpx.getLength(); i++) {
				Node punktGpx = punktyGpx.item(i);
				NamedNodeMap atr = punktGpx.getAttributes();
				Node lat = atr.getNamedItem("lat");
				Node lon = atr.getNamedItem("lon");
				NodeList dzieci = punktGpx.getChildNodes();
				Node nazwaPunktu = null;
				Node opisPunktu = null;
				for (int j = 0; j < dzieci.getLength(); j++) {
					Node dziecko = dzieci.item(j);
					if (dziecko.getNodeName().contains("name")) {
						nazwaPunktu = dziecko;
					} else if (dziecko.getNodeName().contains("desc")) {
						opisPunktu = dziecko;
					}
				}
				String opis = "";
				if (opisPunktu != null) opis = opisPunktu.getTextContent();
				dl = Double.parseDouble(lon.getTextContent());
				sz = Double.parseDouble(lat.getTextContent());
				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, sz, dl);
				// A wpt without a name child throws here, and the whole import returns false with
				// the points read so far kept.
				punkty.add(new waypoint(nazwaPunktu.getTextContent(), opis, sz, dl, pozycja_m_x_a[0], pozycja_m_y_a[0]));
				zapisz(nazwaPunktu.getTextContent(), opis, dl, sz, pozycja_m_x_a[0], pozycja_m_y_a[0]);
			}
			return true;
		} catch (Throwable e) {

		}
		return z;
	}
	
	
	
	
	/*
	 * INFO: generuje polozenie x i y dla istniejacych juz w pamieci punktow
	 */
	
	public void przelicz_punkty(){
		// Recomputes map positions in place, for example after the calibration changes; latitude
		// and longitude are left unchanged.
		if (punkty.size()>0){
			double[] pozycja_m_x_a = new double[1];
			double[] pozycja_m_y_a = new double[1];

			for (waypoint w : punkty) {
				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, w.szerokosc, w.dlugosc);
				w.polozenie_X=pozycja_m_x_a[0];
				w.polozenie_Y=pozycja_m_y_a[0];
			}
			}
	}
	
	
	
	
	/**
	 * Wyszukuje pliki o podanym rozszerzeniu lezace w folderze punktow
	 * @param typ rozszerzenie pliku
	 * @return sciezki znalezionych plikow
	 */

	public String[] wyszukaj_punkty(String typ){
		// Returns paths of files with the given extension found under the Mazury directories,
		// sorted in reverse order, keeping only those whose path contains "/" plus folder.
		String[] rozszerzenia = {typ};
FilenameFilter[] filter = new FilenameFilter[rozszerzenia.length];

int i = 0;
for (final String type : rozszerzenia) {

	filter[i++] = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith("." + type);
		}
	};
}

int rozmiar= c_Opcje.Mapy.size();
ArrayList<String>katalogi = new ArrayList<String>();
ArrayList<String> pliki = new ArrayList<String>();
File sdDirectory = Environment.getExternalStorageDirectory();
String katalogMazury = sdDirectory.getAbsolutePath()+"/Mazury/";
katalogi.add(katalogMazury);
// Starts at index 1, so the first map adds no directory; the external storage Mazury directory is
// always searched.
for (int j = 1; j < rozmiar; j++) {
	c_Opcje.Mapa mapa = c_Opcje.Mapy.get(j);
	 int k = mapa.sciezka.toLowerCase().lastIndexOf("/mazury/");
	// Uses the same "/mazury/" prefix rule as sprawdzCzyKatalogToKartaSD, and duplicate prefixes
	// are skipped.
	String katalogMapy = mapa.sciezka.substring(0, k+8);
	if (!katalogi.contains(katalogMapy)) {
		katalogi.add(katalogMapy);
		}
	}
FileUtils fileUtils = new FileUtils();
for(String miejsce:katalogi){
File[] allMatchingFiles = fileUtils.listFilesAsArray(new File(miejsce),
		filter, -1);
for (File file : allMatchingFiles) {
	pliki.add(file.getPath());
}
}
// Sorting and then reversing gives descending path order.
Collections.sort(pliki);
Collections.reverse(pliki);


// Matches folder anywhere in the path, so files in other directories with the same subfolder name
// are included.
String kat = "/" + folder; 
String [] pasujace = new String[pliki.size()];
int ile =0 ;
for (String p: pliki){
	if (p.contains(kat)){
		pasujace[ile]=p;
		ile++;
	}
}

// Trims the array to the ile matches found.
String [] wynik = new String[ile];
for (int j=0; j<ile;j++)
	wynik[j]=pasujace[j];
return wynik;

}

	
}
