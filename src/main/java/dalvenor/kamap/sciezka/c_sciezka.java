package dalvenor.kamap.sciezka;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import dalvenor.kamap.FileUtils;
import dalvenor.kamap.c_Opcje;

public class c_sciezka
{
	/**
	 * Static and shared by every instance, so the most recently constructed object's Context is
	 * the one all of them use.
	 */
	public static Context context;
	// nazwa katalogu w ktorym zapisywac sciezki, pliki typu KML
	public String folder;
	// sciezka powinna byc zapisywana jednoczesnie w temp w wybranym miejscu
	// a po wczytaniu z temp tez powinna byc w pamieci
	// doc, kml - do otwarcia sciezki z kml
	String katalog;
	public ArrayList<punkt_sciezki> sciezka;
	Document doc = null;
	File kml = null;
	String nazwaPliku;
	OutputStreamWriter bW = null;
	/**
	 * One-element arrays serve as out-parameters for licz_polozenie_na_rysunku. Every load reuses
	 * this pair, while przelicz_sciezke allocates its own.
	 */
	double[] pozycja_m_x_a = new double[1], pozycja_m_y_a = new double[1];

	/**
	 * Inner class holding one recorded point. polozenie_X/Y are map-drawing positions that
	 * przelicz_sciezke recomputes from szerokosc/dlugosc.
	 */
	public class punkt_sciezki
	{
		public double szerokosc;
		public double dlugosc;
		public double polozenie_X;
		// wspolrzedne w metrach, zsumowane wszystkie skale itp
		public double polozenie_Y;
		public boolean widoczny_na_danej_mapie = false;
		public int wysokosc;
		public double czas_rejestracji;

		/**
		 * Latitude comes first here, but Dodaj and DodajZapisz take longitude first and swap the
		 * two when they build a point.
		 */
		public punkt_sciezki(double szerokosc, double dlugosc, double polozenie_X, double polozenie_Y, boolean widoczny_na_danej_mapie, int wysokosc, double czas)
		{
			this.szerokosc = szerokosc;
			this.dlugosc = dlugosc;
			this.polozenie_X = polozenie_X;
			this.polozenie_Y = polozenie_Y;
			this.widoczny_na_danej_mapie = widoczny_na_danej_mapie;
			this.wysokosc = wysokosc;
			czas_rejestracji = czas;
		}
	}

	public c_sciezka(String katalog, String nazwaPliku, Context c)
	{
		context = c;
		folder = katalog;
		sprawdzCzyKatalogToKartaSD();
		this.nazwaPliku = nazwaPliku;
		sciezka = new ArrayList<punkt_sciezki>();
	}

	private void sprawdzCzyKatalogToKartaSD()
	{
		String sciezkaKatalogu = "";
		try
		{
			// po co za kazdym razem sprawdzam czy to sd karta skoro wszystkie
			// sciezki i tak sa zapisywane w /mnt/sdcard/Mazury ???
			if (!c_Opcje.wybranaMapa.sciezka.contains(c_Opcje.bazowaMapa.sciezka))
			{
				// pamietam tylko nagrane sciezki na sd, czyli tylko takie
				// bo i tak powinny pojawiac sie na wszystkich mapach
				// co z tym calym pom.substring(0, k + 8); ?
				// sprawdzam czy to ta sama sciezka na sdcard co ta bazowa???
				String sc = c_Opcje.wybranaMapa.sciezka;
				// The end index of substring is exclusive, so k + 8 keeps "/Mazury/" with its
				// trailing slash, and folder is appended directly after it.
				int k = sc.toLowerCase().lastIndexOf("/mazury/"); // musi byc tak
																	// skora -
																	// substring
																	// bierze
				String pom = c_Opcje.wybranaMapa.sciezka;
				// od lewej strony do i a potrzebuje wszystko do k wiec:
				String gdzie = pom.substring(0, k + 8) + folder;
				// do podanego przez teba indexu dlatego musze dodac 8
				File sciezka = new File(gdzie);
				if (!sciezka.isDirectory())
				{ // jesli nie istnieje utworz podkatalog
					new File(gdzie).mkdir();
				}
				sciezkaKatalogu = gdzie;
			}
			else
			{ // to bedzie bazowa mapa, na sd, czyli skoro jest bazowa to glowny
				// katalog to Mazury
				String temp = Environment.getExternalStorageDirectory() + "/Mazury/" + folder;
				File temp2 = new File(temp);
				temp2.mkdirs();
				sciezkaKatalogu = temp.toString();
			}
			katalog = sciezkaKatalogu;
		}
		catch (Throwable e)
		{
		}
		// If anything above throws, katalog falls back to "" and exported file names then carry no
		// directory prefix.
		katalog = sciezkaKatalogu;
	}

	public Boolean zobaczCzyJestPlikTemp()
	{
		// The temp track lives in app-private storage, unlike exports, which go under external
		// storage.
		File test = context.getFileStreamPath(nazwaPliku + ".kml");
		if (test.exists())
			return true;
		else
		{
			return false;
		}
	}

	public Boolean zobaczCzyJestPlikTemp_zapas()
	{
		// Unlike zobaczCzyJestPlikTemp, this may rename the .kml1 backup back to the live temp
		// file as a side effect.
		File test = context.getFileStreamPath(nazwaPliku + ".kml");
		if (test.exists())
			return true;
		else if (przesun_drugi_do_tmp())
			return true;
		else
			return false;
	}

	public Boolean skasujTemp()
	{
		Boolean res = false;
		try
		{
			res = usun_przesun_tmp();
		}
		catch (Throwable e)
		{
		}
		return res;
	}

	void otworzPlikTempKML()
	{
		// musze byc pewny ze jest, najpierw z celem 'dopisywania'
		try
		{
			kml = context.getFileStreamPath(nazwaPliku + ".kml");
			if (bW != null)
				bW.close();
			bW = new OutputStreamWriter(new FileOutputStream(kml, true));
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	public void Dodaj(double dlugosc, double szerokosc, int wysokosc, double polozenie_X, double polozenie_Y, double czas)
	{
		sciezka.add(new punkt_sciezki(szerokosc, dlugosc, polozenie_X, polozenie_Y, false, wysokosc, czas));
	}

	/**
	 * True means the next DodajZapisz must write a fresh temp header before appending.
	 */
	public boolean brakPlikuTemp = true;

	public void DodajZapisz(double dlugosc, double szerokosc, int wysokosc, double polozenie_X, double polozenie_Y, double czas)
	{
		// On the first call the header is written with a truncating stream, then the append stream
		// is opened, then the points already in memory are dumped. The new point is added only
		// after that, so the file keeps the list order.
		if (brakPlikuTemp)
		{
			// upewniam sie ze w pamieci i plik tymczasowy zawsze sa spojne
			// czyli przy starcie ze spisanej sciezki wczytuje tez to co jest w
			// pliku tymczasowymm
			stworzPlikTymczasowy_usupelnienie(dlugosc, szerokosc, wysokosc);
			brakPlikuTemp = false; // zeby wiecej nie tworzyc go dodatkowo
			otworzPlikTempKML();
			wpisz_do_pliku_tmp_pamiec_sciezki();
		}
		// ZapisTempZPamieci closes the writer and nulls it, so it has to be reopened here.
		if (bW == null)
			otworzPlikTempKML();
		sciezka.add(new punkt_sciezki(szerokosc, dlugosc, polozenie_X, polozenie_Y, false, wysokosc, czas));
		String dl = Double.toString(dlugosc);
		String sz = Double.toString(szerokosc);
		String wys = Integer.toString(wysokosc);
		String s_czas = Double.toString(czas);
		// The temp format is four fields per point: longitude, latitude, height, time in ms. For
		// example " 21.5,53.8,120,1.5E12". wczytajTempDoPamieci accepts only tokens with exactly
		// four fields.
		String nowyPunkt = " " + dl + "," + sz + "," + wys + "," + s_czas;
		try
		{ // prealokuj tu tablice na podstawie pozostalegomiejsca na karcie ?
			bW.write(nowyPunkt);
			bW.flush(); // może powolny fflush ?
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void wpisz_do_pliku_tmp_pamiec_sciezki()
	{
		try
		{
			// to na samym koncu, bo jednak dobrze miec w pamieci slad, szybszy
			// niz z pliku :)
			StringBuilder sb = new StringBuilder();
			int i = 0;
			Boolean pierwszyPunkt = true;
			for (punkt_sciezki punkt : sciezka)
			{
				i++;
				if (pierwszyPunkt == true)
				{
					pierwszyPunkt = false;
					bW.write(naglowek_kml(punkt.dlugosc, punkt.szerokosc, punkt.wysokosc));
				}
				sb.append(" " + punkt.dlugosc + "," + punkt.szerokosc + "," + Integer.toString(punkt.wysokosc) + "," + Double.toString(punkt.czas_rejestracji));
				// The buffer is written out every 11 points, and the remainder is written after
				// the loop.
				if (i == 11)
				{
					bW.write(sb.toString());
					sb.setLength(0);
					i = 0;
				}
			}
			if (i > 0)
			{
				bW.write(sb.toString());
			}
			bW.flush(); // może powolny fflush ?
		}
		catch (Throwable e)
		{
		}
	}

	public void ZapisTempZPamieci()
	{
		try
		{
			// With an empty list nothing is written and the temp file is left as it was.
			if (sciezka.size() > 0)
			{
				Boolean pierwszyPunkt = true;
				for (punkt_sciezki punktSciezki : sciezka)
				{
					String dl = Double.toString(punktSciezki.dlugosc);
					String sz = Double.toString(punktSciezki.szerokosc);
					String wys = Integer.toString(punktSciezki.wysokosc);
					String czas = Double.toString(punktSciezki.czas_rejestracji);
					// The first point also seeds the header's LookAt, so coordinates start with it.
					if (pierwszyPunkt == true)
					{
						pierwszyPunkt = false;
						stworzPlikTymczasowy(punktSciezki.dlugosc, punktSciezki.szerokosc, punktSciezki.wysokosc);
						otworzPlikTempKML();
					}
					String nowePunkty = " " + dl + "," + sz + "," + wys + "," + czas;
					bW.write(nowePunkty);
				}
				bW.flush(); // np co 100, poczatku i na koniec juz z sciezka bo
							// sciezka zawsze zapisuje od razu
				bW.close();
				bW = null;

			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Copies a file from src to dst
	 * 
	 * @param src
	 *            Source File
	 * @param dst
	 *            Destination File
	 * @throws IOException
	 *             if an error occurs
	 */

	public static void copyFile(File src, File dst) throws IOException
	{
		// The destination stream truncates dst, and the whole source is transferred from position
		// 0.
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try
		{
			outChannel = new FileOutputStream(dst).getChannel();
			// JavaNIO
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null)
			{
				inChannel.close();
			}
			if (outChannel != null)
			{
				outChannel.close();
			}
		}
	}

	public boolean usun_przesun_tmp()
	{
		boolean wynik = false;
		try
		{
			// Any failure here, including when no writer is open, is swallowed so the rename below
			// still runs.
			bW.close();
		}
		catch (Throwable e)
		{
		}
		try
		{
			File plk_tmp = context.getFileStreamPath(nazwaPliku + ".kml");
			// The backup is the temp path plus "1", i.e. name.kml1, the same name
			// przesun_drugi_do_tmp restores from. Deleting it first means only one backup is kept.
			File zapas = new File(plk_tmp.getPath() + "1");
			zapas.delete();
			// Reset so the next recorded point starts a new temp file with its own header.
			brakPlikuTemp = true;
			wynik = plk_tmp.renameTo(zapas);
		}
		catch (Throwable e)
		{
		}
		return wynik;
	}

	public boolean przesun_drugi_do_tmp()
	{
		boolean wynik = false;
		try
		{
			File zapas = context.getFileStreamPath(nazwaPliku + ".kml1");
			if (zapas.exists())
			{
				File pom = context.getFileStreamPath(nazwaPliku + ".kml");
				wynik = zapas.renameTo(pom);
			}
		}
		catch (Throwable e)
		{
			// brak pliku 1
		}
		return wynik;
	}

	public boolean ZapiszJakoKML(String nazwa)
	{
		// moze to nie jest dobre miejsce
		sprawdzCzyKatalogToKartaSD();
		File plk = new File(katalog + nazwa + ".kml"); // to samo co
														// /Mazury/nazwa.kml
		boolean gpsWlacz = c_Opcje.gpsOpcje.gpsWlacz;
		FileOutputStream fOut = null;
		try
		{
			if (gpsWlacz)
			{
				c_Opcje.gpsOpcje.wylaczGPS();
			}
			// The return value is ignored. The stream below truncates an existing file anyway.
			plk.createNewFile(); // moze tu?
			fOut = new FileOutputStream(plk);
			OutputStreamWriter os = new OutputStreamWriter(fOut);
			StringBuilder sb = new StringBuilder();
			int i = 0;
			Boolean pierwszyPunkt = true;
			for (punkt_sciezki punkt : sciezka)
			{
				i++;
				if (pierwszyPunkt == true)
				{
					pierwszyPunkt = false;
					os.write(naglowek_kml(punkt.dlugosc, punkt.szerokosc, punkt.wysokosc));
				}
				// Exports write only three fields with no time, which is the form
				// OtworzIstniejacyPlikKML accepts.
				sb.append(" " + punkt.dlugosc + "," + punkt.szerokosc + "," + Integer.toString(punkt.wysokosc));
				if (i == 2000)
				{
					os.write(sb.toString());
					sb.setLength(0);
					i = 0;
				}
			}
			if (i > 0)
			{ // 1 krok
				os.write(sb.toString());
			}
			// Closes the tags that naglowek_kml leaves open after <coordinates>.
			os.write("</coordinates></LineString></Placemark></Document></kml>");
			os.flush();
			os.close();
			// After a successful export the temp file becomes the .kml1 backup.
			usun_przesun_tmp();
			if (gpsWlacz)
			{ // to powinno byc bo inaczej nie bylo by listy mapa
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		}
		catch (Throwable e)
		{
			try
			{
				if (gpsWlacz)
				{
					// to powinno byc bo inaczej nie bylo by listy mapa ???
					c_Opcje.gpsOpcje.wlaczGPS();
				}
				if (fOut != null)
					fOut.close();
				// Only the partial export is deleted. The temp file is left untouched.
				plk.delete(); // jesli zapis sie nie powiodl usun plk
			}
			catch (Throwable e1)
			{
				// nie powiodlo sie usuniecie czyli jest tragicnie?
				// alert w cwwiew
			}
		}
		return false;
	}

	public boolean ZapiszJakoGPX(String nazwa)
	{
		// moze to nie jest dobre miejsce
		sprawdzCzyKatalogToKartaSD();
		File gpx = new File(katalog + nazwa + ".gpx"); // to samo co
														// /Mazury/nazwa.gpx
		boolean gpsWlacz = c_Opcje.gpsOpcje.gpsWlacz;
		FileOutputStream fOut = null;
		try
		{
			if (gpsWlacz)
			{
				c_Opcje.gpsOpcje.wylaczGPS();
			}
			gpx.createNewFile(); // moze tu?
			fOut = new FileOutputStream(gpx);
			OutputStreamWriter os = new OutputStreamWriter(fOut);
			StringBuilder sb = new StringBuilder();
			int i = 0;
			// The header goes into the same buffer, so it is written with the first batch of 1000
			// points or with the tail.
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.0\" creator=\"KaMap - http://www.trackmaps.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/0\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\"><trk>"
					+ "<trkseg>");
			for (punkt_sciezki punkt : sciezka)
			{
				i++;
				// Time comes from gpx_miliseconds_to_str, so it has second precision in the
				// device's default time zone.
				sb.append("\n<trkpt lat=\"" + punkt.szerokosc + "\" lon=\"" + punkt.dlugosc + "\"> " + "<ele>" + punkt.wysokosc + "</ele><time>" + gpx_miliseconds_to_str(punkt.czas_rejestracji) + "</time>" + "</trkpt>");
				if (i == 1000)
				{
					os.write(sb.toString());
					sb.setLength(0);
					i = 0;
				}
			}
			sb.append("\n</trkseg></trk></gpx>");
			os.write(sb.toString());
			os.flush();
			os.close();
			usun_przesun_tmp();
			if (gpsWlacz)
			{ // to powinno byc bo inaczej nie bylo by listy mapa
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		}
		catch (Throwable e)
		{
			try
			{
				if (gpsWlacz)
				{
					// to powinno byc bo inaczej nie bylo by listy mapa ???
					c_Opcje.gpsOpcje.wlaczGPS();
				}
				if (fOut != null)
					fOut.close();
				gpx.delete(); // jesli zapis sie nie powiodl usun plk
			}
			catch (Throwable e1)
			{
				// nie powiodlo sie usuniecie czyli jest tragicnie?
				// alert w cwwiew
			}
		}
		return false;
	}

	public void Usun()
	{
		int index = sciezka.size();
		// Removes the last point. On an empty list index is -1 and remove throws.
		sciezka.remove(index - 1);
	}

	public void NowaSciezka()
	{
		File nowykml = context.getFileStreamPath(nazwaPliku + ".kml");
		// An existing temp file is resumed in append mode with no new header. Otherwise the next
		// DodajZapisz writes one.
		if (nowykml.exists())
		{
			// otworz kml do dopisywania
			otworzPlikTempKML();
			brakPlikuTemp = false;

		}
		else
			brakPlikuTemp = true;
	}

	public boolean wczytajTempDoPamieci()
	{
		// ktorej mapy bedzie druga czesc sciezki -
		// potem aby odpalic druga przejsc po sciezce i sprawdz w ktorej mapie z
		// wybranej listy sciezka przebiega - zobaczsa co dalej
		boolean gpsWlacz = c_Opcje.gpsOpcje.gpsWlacz;
		try
		{
			if (gpsWlacz)
			{
				c_Opcje.gpsOpcje.wylaczGPS();
			}
			otworzPlikTempKML();
			FileInputStream fin = new FileInputStream(kml);
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
			String temp = new String(buffer);
			// 13 is the length of "<coordinates>". The temp file never gets closing tags, so it is
			// split as text from the last opening tag instead of being parsed as XML.
			String[] punkty = temp.substring(temp.lastIndexOf("<coordinates>") + 13).split("\\s+");
			sciezka.clear();
			// wczytaj z bylego stringa wspolrzedne dodaj do listy ze otworz
			for (int i = 0; i < punkty.length; i++)
			{
				// Sprawdz czy tu nie ma pustych znakow na poczatku
				String[] dane = punkty[i].split(",");
				// Tokens without exactly four fields, such as header leftovers or three-field
				// export data, are skipped.
				if (dane.length == 4)
				{
					double dl = Double.parseDouble(dane[0]);
					double sz = Double.parseDouble(dane[1]);
					int wys = Integer.parseInt(dane[2]);
					double czas = Double.parseDouble(dane[3]);
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, sz, dl);
					// koordinaty
					// zamierzenie:
					// przeliczenie po zmianie mapy: pozycja_m_x,pozycja_m_y * skala m2pikselY..
					Dodaj(dl, sz, wys, pozycja_m_x_a[0], pozycja_m_y_a[0], czas);
				}
			}
			odwroc_sciezke(); // bo w kml zawsze idzie naodwrot
			if (gpsWlacz)
			{ // to powinno byc bo inaczej nie bylo by listy mapa
				c_Opcje.gpsOpcje.wlaczGPS();

			}
			return true;
		}
		catch (Throwable e)
		{
			// podaj ze nie udalo sie wczytac
			try
			{
				if (gpsWlacz)
				{
					// to powinno byc bo inaczej nie bylo by listy mapa
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			}
			catch (Throwable e2)
			{
			}
			return false;
		}
	}

	/**
	 * A string form of the same header that stworzPlikTymczasowy serializes. It deliberately ends
	 * with <coordinates> still open.
	 */
	private String naglowek_kml(double dlugosc, double szerokosc, int wysokosc)
	{
		String dl = Double.toString(dlugosc);
		String sz = Double.toString(szerokosc);
		Date currentDate = new Date(System.currentTimeMillis());
		String date = currentDate.toLocaleString();
		String wyn = "<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n" + "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n" + "<Document><name>" + date + "</name>\n" + "<description />\n" + "<LookAt>\n" + "<longitude>" + dl
				+ "</longitude>\n" + "<latitude>" + sz + "</latitude>\n";
		wyn += "<range>5000</range>\n" + "<altitudeMode>relativeToGround</altitudeMode>\n" + "</LookAt>\n" + "<Placemark>\n" + "<LineString>\n" + "<tessellate>1</tessellate>\n" + "<coordinates>";
		return wyn;
	}

	private void stworzPlikTymczasowy(double dlugosc, double szerokosc, int wysokosc)
	{
		try
		{
			String FILENAME = nazwaPliku + ".kml";
			// Mode 0 is private mode, which overwrites any existing temp file.
			FileOutputStream fileos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			// co z tym multithreading?
			String dl = Double.toString(dlugosc);
			String sz = Double.toString(szerokosc);
			String wys = Integer.toString(wysokosc);
			Date currentDate = new Date(System.currentTimeMillis());
			String date = currentDate.toLocaleString();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, false);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			serializer.startTag(null, "Document");
			serializer.startTag(null, "name");
			serializer.text(date);
			serializer.endTag(null, "name");
			serializer.startTag(null, "description");
			serializer.endTag(null, "description");
			serializer.startTag(null, "LookAt");
			serializer.startTag(null, "longitude");
			serializer.text(dl);
			serializer.endTag(null, "longitude");
			serializer.startTag(null, "latitude");
			serializer.text(sz);
			serializer.endTag(null, "latitude");
			serializer.startTag(null, "range");
			serializer.text("5000");
			serializer.endTag(null, "range");
			serializer.startTag(null, "altitudeMode");
			serializer.text("relativeToGround");
			serializer.endTag(null, "altitudeMode");
			serializer.endTag(null, "LookAt");
			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "LineString");
			serializer.startTag(null, "tessellate");
			serializer.text("1");
			serializer.endTag(null, "tessellate");
			serializer.startTag(null, "coordinates");
			// Flushed with the coordinates tag still open, so points can be appended by the
			// separate append writer.
			serializer.flush();
			fileos.close();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Same header as stworzPlikTymczasowy. The height is converted but not written.
	 */
	private void stworzPlikTymczasowy_usupelnienie(double dlugosc, double szerokosc, int wysokosc)
	{
		try
		{
			String FILENAME = nazwaPliku + ".kml";
			FileOutputStream fileos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			// co z tym multithreading?
			String dl = Double.toString(dlugosc);
			String sz = Double.toString(szerokosc);
			@SuppressWarnings("unused")
			String wys = Integer.toString(wysokosc);
			Date currentDate = new Date(System.currentTimeMillis());
			String date = currentDate.toLocaleString();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, false);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			serializer.startTag(null, "Document");
			serializer.startTag(null, "name");
			serializer.text(date);
			serializer.endTag(null, "name");
			serializer.startTag(null, "description");
			serializer.endTag(null, "description");
			serializer.startTag(null, "LookAt");
			serializer.startTag(null, "longitude");
			serializer.text(dl);
			serializer.endTag(null, "longitude");
			serializer.startTag(null, "latitude");
			serializer.text(sz);
			serializer.endTag(null, "latitude");
			serializer.startTag(null, "range");
			serializer.text("5000");
			serializer.endTag(null, "range");
			serializer.startTag(null, "altitudeMode");
			serializer.text("relativeToGround");
			serializer.endTag(null, "altitudeMode");
			serializer.endTag(null, "LookAt");
			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "LineString");
			serializer.startTag(null, "tessellate");
			serializer.text("1");
			serializer.endTag(null, "tessellate");
			serializer.startTag(null, "coordinates");
			serializer.flush();
			fileos.close();
		}
		catch (Throwable e)
		{
		}
	}

	public boolean OtworzIstniejacyPlikKML(String nazwa)
	{
		boolean gpsWlacz = c_Opcje.gpsOpcje.gpsWlacz;
		try
		{
			if (gpsWlacz)
			{
				c_Opcje.gpsOpcje.wylaczGPS();
			}
			kml = new File(nazwa);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// bez rozwijania zewnetrznych encji
			docFactory.setExpandEntityReferences(false);
			try
			{
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
			}
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(kml);
			// Only the first coordinates element is read. If there is none, the
			// NullPointerException sends control to the catch and the method returns false.
			Node coordinates = doc.getElementsByTagName("coordinates").item(0); // get
																				// current
																				// location
																				// point
																				// item
																				// of
																				// polyline
			String[] punkty = coordinates.getTextContent().split("\\s+");
			sciezka.clear();
			// Imported KML carries no time, so every point gets the same import time in ms.
			double czas = System.currentTimeMillis();
			// wczytaj z bylego stringa wspolrzedne dodaj do listy ze otworz
			for (int i = 0; i < punkty.length; i++)
			{
				// Sprawdz czy tu nie ma pustych znakow na poczatku
				String[] dane = punkty[i].split(",");
				// Only three-field tokens are accepted, so four-field temp-format data is ignored
				// here.
				if (dane.length == 3)
				{
					double dl = Double.parseDouble(dane[0]);
					double sz = Double.parseDouble(dane[1]);
					int wys = (int) Double.parseDouble(dane[2]);
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, sz, dl);
					// koordinaty
					// zamierzenie:
					// przeliczenie po zmianie mapy: pozycja_m_x,pozycja_m_y * skala m2pikselY..
					DodajZapisz(dl, sz, wys, pozycja_m_x_a[0], pozycja_m_y_a[0], czas);
				}
			}
			odwroc_sciezke(); // bo w kml zawsze idzie naodwrot
			if (gpsWlacz)
			{ // to powinno byc bo inaczej nie bylo by listy mapa
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		}
		catch (Throwable e)
		{
			// wyswietl alert MessageBox.Show("Imported Document is not
			// XML...!"); ?
			try
			{
				if (gpsWlacz)
				{ // to powinno byc bo inaczej nie bylo by listy mapa
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			}
			catch (Throwable e2)
			{
			}
			return false;
		}
	}

	public void odwroc_sciezke()
	{
		// A new list replaces the old one rather than being reversed in place, so anyone holding
		// the earlier reference still sees the old order.
		ArrayList<punkt_sciezki> poprzednia = sciezka;
		sciezka = new ArrayList<punkt_sciezki>();
		for (int i = poprzednia.size() - 1; i >= 0; i--)
		{
			sciezka.add(poprzednia.get(i));
		}
	}

	public boolean OtworzIstniejacyPlikGPX(String nazwa)
	{
		boolean gpsWlacz = c_Opcje.gpsOpcje.gpsWlacz;
		try
		{
			if (gpsWlacz)
			{
				c_Opcje.gpsOpcje.wylaczGPS();
			}
			File gpx = new File(nazwa);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// bez rozwijania zewnetrznych encji
			docFactory.setExpandEntityReferences(false);
			try
			{
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
			}
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(gpx);
			// <trkpt lat="..." lon="..."> <ele>...</ele><time>...</time></trkpt>
			NodeList punktyGpx = doc.getElementsByTagName("trkpt"); // get
																		// current
																		// location
																		// point
																		// item
																		// of
																		// polyline
			sciezka.clear();
			for (int i = 0; i < punktyGpx.getLength(); i++)
			{
				Node punktGpx = punktyGpx.item(i);
				NamedNodeMap atr = punktGpx.getAttributes(); // lat i lon jako
															// double
				Node lat = atr.getNamedItem("lat");
				Node lon = atr.getNamedItem("lon");
				NodeList dzieci = punktGpx.getChildNodes();
				Node prawdziwaWysokosc = null;
				Node node_czas = null;
				for (int j = 0; j < dzieci.getLength(); j++)
				{ // <ele>...</ele><time>...</time></trkpt>
					Node dziecko = dzieci.item(j);
					// contains also matches prefixed or longer names, and the last match among the
					// children wins.
					if (dziecko.getNodeName().contains("ele"))
						prawdziwaWysokosc = dziecko;
					if (dziecko.getNodeName().contains("time"))
						node_czas = dziecko;
				}
				// A trkpt without lat or lon throws and the import returns false. Points already
				// added stay in memory and in the temp file.
				double dl = Double.parseDouble(lon.getTextContent());
				double sz = Double.parseDouble(lat.getTextContent());
				int wy = 0;
				if (prawdziwaWysokosc != null)
					wy = (int) Double.parseDouble(prawdziwaWysokosc.getTextContent());
				double czas = 0;
				if (node_czas != null)
					czas = gpx_str_to_miliseconds(node_czas.getTextContent());

				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, sz, dl);
				DodajZapisz(dl, sz, wy, pozycja_m_x_a[0], pozycja_m_y_a[0], czas);
			}
			odwroc_sciezke(); // bo w kml zawsze idzie naodwrot
			if (gpsWlacz)
			{ // to powinno byc bo inaczej nie bylo by listy mapa
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		}
		catch (Throwable e)
		{
			try
			{
				if (gpsWlacz)
				{ // to powinno byc bo inaczej nie bylo by listy mapa
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			}
			catch (Throwable e2)
			{
			}
			return false;
		}
	}

	// format: yyyy-MM-ddTHH:mm:ssZ
	public double gpx_str_to_miliseconds(String gpx_date)
	{
		// Returns 0 when the text cannot be parsed.
		double d = 0;
		try
		{
			// zamien T na spacje a Z wywal
			String s = gpx_date.replace("T", " ").replace("Z", "");
			// Parsed as UTC, which the Z stands for. parse reads from the start and ignores
			// trailing text such as fractional seconds.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d_date = df.parse(s);
			d = d_date.getTime();// get time returns milliseconds
		}
		catch (Throwable e)
		{
		}
		return d;
	}

	// format: yyyy-MM-ddTHH:mm:ssZ
	public String gpx_miliseconds_to_str(double czas)
	{
		String s;
		try
		{
			// The cast drops any fraction of a millisecond.
			Date d_date = new Date((long) czas);
			SimpleDateFormat df_data = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat df_czas = new SimpleDateFormat("HH:mm:ss");
			// Formatted in UTC, as the appended Z says.
			df_data.setTimeZone(TimeZone.getTimeZone("UTC"));
			df_czas.setTimeZone(TimeZone.getTimeZone("UTC"));
			s = df_data.format(d_date) + "T" + df_czas.format(d_date) + "Z";
		}
		catch (Throwable e)
		{
			try
			{
				// pobierz aktualna date
				Date d_date = new Date();
				SimpleDateFormat df_data = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat df_czas = new SimpleDateFormat("HH:mm:ss");
				s = df_data.format(d_date) + "T" + df_czas.format(d_date) + "Z";
			}
			catch (Throwable e1)
			{
				// Reached only if even the current-date formatting fails.
				s = "0";
			}
		}
		return s;
	}

	public void przelicz_sciezke()
	{
		if (sciezka.size() > 0)
		{
			double[] pozycja_m_x_a = new double[1];
			double[] pozycja_m_y_a = new double[1];
			for (punkt_sciezki punkt : sciezka)
			{
				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, punkt.szerokosc, punkt.dlugosc);
				punkt.polozenie_X = pozycja_m_x_a[0];
				punkt.polozenie_Y = pozycja_m_y_a[0];
			}
		}
	}

	public String[] wyszukaj_sciezki(String typ)
	{
		// Szukane rozszerzenia
		String[] rozszerzenia = { typ };
		FilenameFilter[] filter = new FilenameFilter[rozszerzenia.length];

		int i = 0;
		for (final String type : rozszerzenia)
		{
			filter[i] = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return name.endsWith("." + type);
				}
			};
			i++;
		}
		// Index 0 is skipped. The external-storage /Mazury/ directory is added explicitly instead.
		int rozmiar = c_Opcje.Mapy.size();
		ArrayList<String> katalogi = new ArrayList<String>();
		ArrayList<String> sciezki = new ArrayList<String>();
		File sdDirectory = Environment.getExternalStorageDirectory();
		String katalogMazury = sdDirectory.getAbsolutePath() + "/Mazury/";
		katalogi.add(katalogMazury);
		for (int j = 1; j < rozmiar; j++)
		{
			c_Opcje.Mapa mapa = c_Opcje.Mapy.get(j);
			String sc = mapa.sciezka;
			int k = sc.toLowerCase().lastIndexOf("/mazury/"); // musi byc tak skora - substring bierze
			String pom = mapa.sciezka;
			String katalogMapy = pom.substring(0, k + 8);
			if (!katalogi.contains(katalogMapy))
				katalogi.add(katalogMapy);
		}
		FileUtils fileUtils = new FileUtils();
		for (String miejsce : katalogi)
		{
			File[] allMatchingFiles = fileUtils.listFilesAsArray(new File(miejsce), filter, -1);
			for (File file : allMatchingFiles)
			{
				sciezki.add(file.getPath());
			}
		}
		// Sorting then reversing gives full paths in descending order.
		Collections.sort(sciezki);
		Collections.reverse(sciezki);
		// zostaw tylko pliki z folderu sciezek
		String kat = "/" + folder;
		String[] wynik = new String[sciezki.size()];
		int index = 0;
		for (String plik : sciezki)
		{
			if (plik.contains(kat))
			{
				wynik[index] = plik;
				index++;
			}
		}
		// Compacts the result to exactly the number of kept paths.
		String[] w = new String[index];
		for (int j = 0; j < index; j++)
		{
			w[j] = wynik[j];
		}
		return w;
	}
}
