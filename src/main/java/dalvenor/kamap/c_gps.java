package dalvenor.kamap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import dalvenor.kamap.gps.c_kat_predkosc;

public class c_gps
{
	

	
/**
 * Ellipsoidal Mercator on WGS84, with x and y in metres and longitude and latitude in degrees.
 */
public static class MercatorProjection
{
    private static double R_MAJOR = 6378137.0;//Equatorial Radius, WGS84
    private static double R_MINOR = 6356752.3142;//semi-minor axis, WGS84
    private static double RATIO = R_MINOR / R_MAJOR;
    private static double ECCENT = Math.sqrt(1.0 - (RATIO * RATIO));
    private static double COM = 0.5 * ECCENT;

    private static double DEG2RAD = Math.PI / 180.0;
    private static double RAD2Deg = 180.0 / Math.PI;
    private static double PI_2 = Math.PI / 2.0;

    public static double[] toPixel(double lon, double lat)
    {
           return new double[] {lonToX(lon), latToY(lat)};
    }

    public static double[] toGeoCoord(double x, double y)
    {
           return new double[] {xToLon(x), yToLat(y)};
    }

    public static double lonToX(double lon)
    {
           return R_MAJOR * DegToRad(lon);
    }

    public static double latToY(double lat)
    {
           // Latitude is clamped to ±89.5° because Mercator y grows without bound toward the
           // poles.
           lat = Math.min(89.5, Math.max(lat, -89.5));
           double phi = DegToRad(lat);
           double sinphi = Math.sin(phi);
           double con = ECCENT * sinphi;
           con =Math.pow(((1.0 - con) / (1.0 + con)), COM);
           double ts = Math.tan(0.5 * ((Math.PI * 0.5) - phi)) / con;
           return 0 - R_MAJOR * Math.log(ts);
    }

    public static double xToLon(double x)
    {
           return RadToDeg(x) / R_MAJOR;
    }

    /**
     * Inverts latToY by fixed-point iteration on the ellipsoid. It stops when the step is under
     * 1e-9 rad or after 15 rounds.
     */
    public static double yToLat(double y)
    {
           double ts = Math.exp(-y / R_MAJOR);
           double phi = PI_2 - 2 * Math.atan(ts);
           double dphi = 1.0;
           int i = 0;
           while ((Math.abs(dphi) > 0.000000001) && (i < 15))
           {
                  double con = ECCENT * Math.sin(phi);
                  dphi = PI_2 - 2 * Math.atan(ts * Math.pow((1.0 - con) / (1.0 + con), COM)) - phi;
                  phi += dphi;
                  i++;
           }
           return RadToDeg(phi);
    }

    private static double RadToDeg(double rad)
    {
           return RAD2Deg * rad;
    }

    private static double DegToRad(double deg)
    {
           return DEG2RAD * deg;
    }
}


	
	

	/**
	 * Inner non-static class, so each instance needs an enclosing c_gps. Rows of punkty_kalibracji
	 * are [x, y, N, E]: pixel position, then latitude and longitude in degrees.
	 */
	public class c_kalibracja
	{
		public int liczba_punktow;
		public double  punkty_kalibracji[][];  
 		public double kat_odchylenie_mapy ; 
		public double wsp_st ;//wsp od skali mapy
		public double [][] punkty_kalibracji_merkator ;
		public c_kat_predkosc kat_predkosc;
		
		public c_kalibracja()
		{
			punkty_kalibracji = null;
			kat_odchylenie_mapy = 0;
			// Used until licz_wsp_st recomputes it (c_Opcje.zaladuj_dane_kalibracji calls it).
			wsp_st = 0.638671875;
			// Mercator cache, sized for up to 200 calibration points.
			punkty_kalibracji_merkator = new  double[200][2];
			kat_predkosc = new c_kat_predkosc();
		}
		
		
		public void czytaj_punkty_kalibracji(String plik_kalibracji) 
		{

			//		PLIK Z KALIBRACJĄ
			//------------------------
			//x,y,N,E na pliku są maxymalnie liczby 8 bajtowe !!!
			// Oprogramowanie czyta dowolną ilość punktów ale musi być ich minimum 2 !!! 

			
			int i = 0;
			// Errors are only printed. After a read failure the array stays allocated, the unread
			// rows stay 0, and liczba_punktow still counts them.
			try {
				FileInputStream fin;
				DataInputStream dis;
				File plik = new File(plik_kalibracji);
				fin = new FileInputStream(plik);
				dis = new DataInputStream(fin);

		  		long length = plik.length();//dlugosc pliku w bajtach

		  		// Each point takes 32 bytes: x, y, N, E as four doubles. Trailing bytes short of a
		  		// whole point are ignored, so a 100-byte file gives 3 points.
		  		int ilosc =(int)length / 4 / 8;//4 liczby po 8 bajtow na punkt
				punkty_kalibracji  = new  double[ilosc][4];
				liczba_punktow = ilosc;
				try {
					for(i = 0; i < ilosc; i++)
					{
						long a1 = dis.readLong();
						long a2 = dis.readLong();
						long a3 = dis.readLong();
						long a4 = dis.readLong();
						 
						// The file holds little-endian doubles, but DataInputStream reads
						// big-endian, so each 8-byte value is byte-reversed before it becomes a
						// double.
						punkty_kalibracji[i][0] = Double.longBitsToDouble(Long.reverseBytes(a1));
						punkty_kalibracji[i][1] = Double.longBitsToDouble(Long.reverseBytes(a2));
						punkty_kalibracji[i][2] = Double.longBitsToDouble(Long.reverseBytes(a3));
						punkty_kalibracji[i][3] = Double.longBitsToDouble(Long.reverseBytes(a4));
					}
				}	
				catch(IOException ex)
				{
   					System.out.println ("IO exception = " + ex );
				}				
				dis.close();
			}
			catch(Exception e)
			{
				System.out.println ("IO exception = " + e );
			}
		}

		public void licz_wsp_st()
		{
			// Wsp strukczyli brane sa przy zalozeniu ze jeden punkt kalibracji w rzeczywistości drugi moze byc dowolny
			// tworze sobie drugi punkt, samodzielnie, teoretyczny, po szerokości uda mi sie wyliczyc różnice w metrach jako M *liczba stopni
			// i po dłuugości tak samo
			// bez tego wsp stuktury nie ma sensu
		
			
			double szer_1 = punkty_kalibracji[0][2] *  Math.PI / 180; //przeliczam stopnie na radiany 
			double szer_2 = punkty_kalibracji[0][2] *  Math.PI / 180; //przeliczam stopnie na radiany 
			double szer_3 = (punkty_kalibracji[0][2]+1.0/60) * Math.PI / 180; //przeliczam stopnie na radiany 
			double dlu_1 = punkty_kalibracji[0][3] * Math.PI / 180;
			double dlu_2 = (punkty_kalibracji[0][3]+1.0/60) * Math.PI / 180;
			double dlu_3 = punkty_kalibracji[0][3] * Math.PI / 180;
			
			double d_dlugosc = Math.acos( Math.sin(szer_1) * Math.sin(szer_2) 
										+ Math.cos(szer_1) * Math.cos(szer_2) * Math.cos(dlu_1 - dlu_2));
			double d_szerokosc = Math.acos( Math.sin(szer_1) * Math.sin(szer_3) 
					+ Math.cos(szer_1) * Math.cos(szer_3) * Math.cos(dlu_1 - dlu_3));
			
			// This is the ratio of the angle spanned by one arcminute of longitude to that of one
			// arcminute of latitude, at point 0's latitude. It is about the cosine of the
			// latitude, near 0.5 at 60°. Longitudes are multiplied by it so degree distances
			// compare in both directions.
			wsp_st = d_dlugosc / d_szerokosc;
			// Recomputes the same ratio and overwrites the value just set with an equal one.
			adaptuj_wsp_st();
			
			
			
			
			double[] szer1 = new double[1];
			double[] szer2 = new double[1];
			double[] dl1 = new double[1];
			double[] dl2 = new double[1];
			licz_polozenie_w_stopniach(0,0,szer1,dl1);
			licz_polozenie_w_stopniach(0,1,szer2,dl2);
			
			dl1[0]=dl1[0]*wsp_st;
			dl2[0]=dl2[0]*wsp_st;

			//ustalam ktora wspolrzedna stoi na przod
	
			double kat_dlugosc = Math.asin(Math.abs(dl1[0] - dl2[0]) / odleglosc(szer1[0],dl1[0],szer2[0],dl2[0])) * 180 / Math.PI;

			//jest to kąt zawsze z zakresu 0-90 , normuje do lepszego zakresu
			if(dl1[0] < dl2[0]) 
			{			
				kat_dlugosc = - kat_dlugosc;
			}
			
			
			
			licz_polozenie_w_stopniach(1,0,szer1,dl1);
			licz_polozenie_w_stopniach(1,1,szer2,dl2);
			
			dl1[0]=dl1[0]*wsp_st;
			dl2[0]=dl2[0]*wsp_st;

			//ustalam ktora wspolrzedna stoi na przod
	
			double kat_szerokosc = Math.asin(Math.abs(dl1[0] - dl2[0]) / odleglosc(szer1[0],dl1[0],szer2[0],dl2[0])) * 180 / Math.PI;

			//norujemy kąt aby był z przedziału -90 - + 90 a nie 0-90
			if(dl1[0] < dl2[0]) 
			{			
				kat_szerokosc = -kat_szerokosc;
			}

	
			
			// The map rotation is the mean of the two estimates, each taken from a one-pixel step
			// in y.
			kat_odchylenie_mapy = (kat_dlugosc+ kat_szerokosc) / 2;
		}
		

		

		public void adaptuj_wsp_st()
		{
			// Wsp strukczyli brane sa przy zalozeniu ze jeden punkt kalibracji w rzeczywistości drugi moze byc dowolny
			// tworze sobie drugi punkt, samodzielnie, teoretyczny, po szerokości uda mi sie wyliczyc różnice w metrach jako M *liczba stopni
			// i po dłuugości tak samo
			// bez tego wsp stuktury nie ma sensu
		
			
			double szer_1 = punkty_kalibracji[0][2] *  Math.PI / 180; //przeliczam stopnie na radiany 
			double szer_2 = punkty_kalibracji[0][2] *  Math.PI / 180; //przeliczam stopnie na radiany 
			double szer_3 = (punkty_kalibracji[0][2]+1.0/60) * Math.PI / 180; //przeliczam stopnie na radiany 
			double dlu_1 = punkty_kalibracji[0][3] * Math.PI / 180;
			double dlu_2 = (punkty_kalibracji[0][3]+1.0/60) * Math.PI / 180;
			double dlu_3 = punkty_kalibracji[0][3] * Math.PI / 180;
			
			double d_dlugosc = Math.acos( Math.sin(szer_1) * Math.sin(szer_2) 
										+ Math.cos(szer_1) * Math.cos(szer_2) * Math.cos(dlu_1 - dlu_2));
			double d_szerokosc = Math.acos( Math.sin(szer_1) * Math.sin(szer_3) 
					+ Math.cos(szer_1) * Math.cos(szer_3) * Math.cos(dlu_1 - dlu_3));
			
			wsp_st = d_dlugosc / d_szerokosc;

		}

		
		
		/**
		 * Leave-one-out check. For each of the first liczba_punktow_pom points (5 when there are
		 * 10 or more) a helper calibration is built without that point. The result is the mean
		 * distance in metres between the positions the full and the reduced calibration give for
		 * the left-out point. The reduced set needs at least two points to give positions.
		 */
		public double licz_blad__wsp_st()
		{
			//sprawdzanie redystrybucji bledow
			//usuwam po jednym punkcie i przeliczam bledy, przy 10 i wiecej punktach uzywam 5 punktow
			c_kalibracja kalibracja_pom1 = new c_kalibracja();
			int liczba_punktow_pom = 5;
			if(liczba_punktow < 10)
				liczba_punktow_pom = liczba_punktow; 
			
			kalibracja_pom1.punkty_kalibracji = new double[100][4];//maxymalnie 100 punktow
			double [][] wyniki_wszystkie_punkty = new double[liczba_punktow_pom][2]; //wartosc bledu dla danego punktu dla przliczen dla kazdego pomiaru  
			double [][] wyniki_jeden_punkt = new double[liczba_punktow_pom][2]; //wartosc bledu dla danego punktu dla przliczen dla kazdego pomiaru
					
			for(int i = 0; i < liczba_punktow_pom; i++)
			{
				kalibracja_pom1.liczba_punktow = 0; //wersja skrocona dla roznych pkt  mniej dokladnego liczenia bledow
				double[] szer1 = new double[1];
				double[] szer2 = new double[1];
				double[] dl1 = new double[1];
				double[] dl2 = new double[1];
				
				for(int j = 0; j < liczba_punktow_pom; j++)
				{
					if(j!=i)
					{
						kalibracja_pom1.punkty_kalibracji[kalibracja_pom1.liczba_punktow][0] = punkty_kalibracji[j][0]; 
						kalibracja_pom1.punkty_kalibracji[kalibracja_pom1.liczba_punktow][1] = punkty_kalibracji[j][1];  
						kalibracja_pom1.punkty_kalibracji[kalibracja_pom1.liczba_punktow][2] = punkty_kalibracji[j][2];
						kalibracja_pom1.punkty_kalibracji[kalibracja_pom1.liczba_punktow][3] = punkty_kalibracji[j][3];
						kalibracja_pom1.liczba_punktow++;
					}
				}
	
				// The helper takes this instance's wsp_st, so both positions are measured with the
				// same scale.
				kalibracja_pom1.wsp_st  =  wsp_st;//przypisuje od razu tylko wyliczony wsp struklturalny
				// Each round holds another point set, so the helper's Mercator cache is built anew.
				kalibracja_pom1.punkty_kalibracji_merkator[0][0] = 0;
			
				
				double suma=0;
				for(int j = 0; j < liczba_punktow_pom; j++)
				{
					if(j!=i)
					{
						// The helper array has no gap, so the points after the removed one sit one
						// index lower.
						int nr_punktu;//poniewaz usuwam jeden punkt num wsp nie beda sie zgadzaly
						if(j < i)
							nr_punktu = j;
						else
							nr_punktu = j - 1;
						double x = kalibracja_pom1.punkty_kalibracji[nr_punktu][0];
						double y = kalibracja_pom1.punkty_kalibracji[nr_punktu][1];
						// The tiny offset keeps the query off the calibration point itself. At
						// zero distance the nearest-point search skips the point, since it needs a
						// distance above 0, and the similarity transform would divide 0 by 0.
						licz_polozenie_w_stopniach(x + 0.000000001,y + 0.000000001,szer1,dl1);
						kalibracja_pom1.licz_polozenie_w_stopniach(x + 0.000000001,y + 0.000000001,szer2,dl2);
						double odleglosc = licz_odleglosc_metry(szer1[0],dl1[0],szer2[0],dl2[0]);
						suma = suma + odleglosc;
					}
				}

				wyniki_wszystkie_punkty[i][0] = suma / (liczba_punktow_pom-1);
				wyniki_wszystkie_punkty[i][1] = i;
				
				//oraz zapis wyniku dla jednego punktu

				licz_polozenie_w_stopniach(punkty_kalibracji[i][0]+0.000000001,punkty_kalibracji[i][1]+0.000000001,szer1,dl1);
				kalibracja_pom1.licz_polozenie_w_stopniach(punkty_kalibracji[i][0]+0.000000001,punkty_kalibracji[i][1]+0.000000001,szer2,dl2);
				wyniki_jeden_punkt[i][0] = licz_odleglosc_metry(szer1[0],dl1[0],szer2[0],dl2[0]);
				wyniki_jeden_punkt[i][1] = i;
			}
			double suma=0;
			
			for(int i = 0; i < liczba_punktow_pom; i++)
			{
				suma = suma + wyniki_jeden_punkt[i][0];
			}
			
			
			return suma / liczba_punktow_pom;
		}
		
		
		public double licz_odleglosc_metry(double szer1,double dl1,double szer2,double dl2)
		{
			// 111300 is taken as metres per degree, with longitudes scaled by wsp_st first. A
			// latitude difference of 1/60 degree gives about 1855 m.
			return 111300 * odleglosc(dl1 * wsp_st,szer1,dl2 * wsp_st,szer2);
		}

		
		public void licz_polozenie_w_stopniach(double xi,double yi,double[] szerokosc,double[] dlugosc)
		{
			//PLIK Z KALIBRACJĄ
			//------------------------
			//musze wykonac przeliczenie
		
			//x,y,N,E na pliku są maxymalnie liczby 8 bajtowe !!!

			int punkty[] = new int[liczba_punktow];
			double odleglosci[] = new double[liczba_punktow];
			double odleglosci_p[] = new double[liczba_punktow];
			double wsp[] = new double[liczba_punktow];
			double min_odl = 1000;
			int min_p = 0;
			double pom=2000000000;
			double s[] = new double[liczba_punktow + 6];
			double d[] = new double[liczba_punktow + 6];
			
			szerokosc[0]=0;
			dlugosc[0]=0;

			// With fewer than two points both outputs are -1.
			if(liczba_punktow<2)
			{
				//za malo punktow musze miec min 2
				szerokosc[0]=-1;
				dlugosc[0]=-1;
			}
			else
			{
				//gdy mam 1 punkt to nie liczę, ma byc co najmniej 2
				//proste przeliczenie z innymi punktami, ze sklejaniem mapek
				//metoda odleglosc od punktow, dwie najblizsze
	
				if (liczba_punktow > 2) 
				{
					//tablica odleglosci do wszystkich punktow
					
					for (int i = 0; i < liczba_punktow; i++) 
					{
						odleglosci_p[i] = odleglosc(xi, yi, punkty_kalibracji[i][0], punkty_kalibracji[i][1]);
					}

					//szeukam najblizszego punktu
					// Ranks points by ascending distance. Each pass takes the nearest point not
					// taken yet; a taken point's distance is set to 0, and a point at distance 0 is
					// never taken. A pass that finds nothing repeats the previous index.
					for (int i = 0; i < liczba_punktow; i++) 
					{
						min_odl = Double.MAX_VALUE;
						// szukam najblizszego punktu o ile mam punkty
						for (int j = 0; j < liczba_punktow; j++) 
						{
							if (odleglosci_p[j] < min_odl && odleglosci_p[j] > 0) 
							{
								min_odl = odleglosci_p[j];
								min_p = j;
							}
						}
						odleglosci_p[min_p] = 0;
						odleglosci[i] = min_odl;
						punkty[i] = min_p;
					}

					//przeliczam polozenie dla dwóch najblizszych punktów-metoda przeksztalcen podobienstwa
					//pamietajmy zeby startowe punkty przypisac ze zmiennymi
					double[] szerokosc_i = new double[1];
					double[] dlugosc_i = new double[1];

					pokaz_wspolrzedne_w_stopniach(szerokosc_i,dlugosc_i,xi, yi, punkty[0], punkty[1]);
					s[0] = szerokosc_i[0];
					d[0] = dlugosc_i[0];
					pokaz_wspolrzedne_w_stopniach(szerokosc_i,dlugosc_i,xi, yi, punkty[0], punkty[2]);
					s[1] = szerokosc_i[0];
					d[1] = dlugosc_i[0];

					// Each estimate is weighted by the inverse square of its pair's summed
					// distances. With distances 10, 20 and 30 the first two weights are 1/900 and
					// 1/1600.
					wsp[0] = Math.pow(1/(odleglosci[0] + odleglosci[1]), 2);
					wsp[1] = Math.pow(1/(odleglosci[0] + odleglosci[2]), 2);
					double suma = wsp[0] + wsp[1];
					int ile;

					// At most 10 ranked points take part. Pairs are (0,1) and (0,2), then (1,2),
					// (3,4) and so on while the first index stays below ile, so punkty[i+1] stays
					// within the points. With 4 points that gives three estimates.
					if((liczba_punktow - 1) <= 10) 
					{
						ile = liczba_punktow - 1;
					} 
					else 
					{
						ile = 10;
					}

					int t = 2;
					for (int i = 1; i < ile; i = i + 2) 
					{
						szerokosc_i[0] = s[t];
						dlugosc_i[0] = d[t];

						pokaz_wspolrzedne_w_stopniach(szerokosc_i,dlugosc_i,xi, yi, punkty[i], punkty[i + 1]);
						s[t] = szerokosc_i[0];
						d[t] = dlugosc_i[0];
						wsp[t] = Math.pow(1 / (odleglosci[i] + odleglosci[i + 1]), 2);
						suma = suma + wsp[t];
						t++;
					}


					//normuje wsp do 1
					wsp[0] = wsp[0] / suma;
					wsp[1] = wsp[1] / suma;
					
					//i licze delta Y zgodnie z metoda
					szerokosc[0] = s[0] * wsp[0] + s[1] * wsp[1];
					dlugosc[0] = d[0] * wsp[0] + d[1] * wsp[1];
					t = 2;
					
					for (int i = 1; i < ile; i = i + 2) 
					{
						wsp[t] = wsp[t] / suma;
						szerokosc[0] = szerokosc[0] + (s[t] * wsp[t]);
						dlugosc[0] = dlugosc[0] + (d[t] * wsp[t]);
						t++;
					}
				
				} //koniec punktow wiecej niz 2
			
				//jesli liczba punktow=2 to jeden punkt zawsze powinien byc w rogu, i to bedzie kolejne zalamanie
 
				if(liczba_punktow == 2)
				{
					//najpierw znajduje najbliższy punkt, czyli lewy gorny
					min_odl = -1;
					
					// With exactly two points they are ordered nearest first. min_odl starts at
					// -1, so a distance of 0 is accepted; at equal distances the second pass takes
					// the other point.
					for (int j = 0; j < 2; j++) 
					{
						pom = 2000000000;

						for (int i = 0; i < liczba_punktow; i++) 
						{
							double odl_p = odleglosc(xi, yi, punkty_kalibracji[i][0], punkty_kalibracji[i][1]);
							if (odl_p < pom && odl_p >= min_odl && (j == 0 || i != punkty[0])) 
							{
								pom = odl_p;
								min_p = i;
							}
						}
						min_odl = pom;
						odleglosci[j] = pom;
						punkty[j] = min_p;
					}

					int punkt1 = punkty[0];
					int punkt2 = punkty[1];

					double[] szerokosc_i = new double[1];
					double[] dlugosc_i = new double[1];

					pokaz_wspolrzedne_w_stopniach(szerokosc_i,dlugosc_i,xi, yi, punkt1, punkt2);
					szerokosc[0] = szerokosc_i[0];
					dlugosc[0] = dlugosc_i[0];

				}
			}
		}

	
		



		
		public void licz_polozenie_na_rysunku(double[] xw,double[] yw,double szerokosc,double dlugosc)
		{

			// kopia tego co wyżej, ale tu jako wyjscie mam współrzedne na mapie a nie wspolrzedne geograficzne

			int punkty[] = new int[liczba_punktow];
			double odleglosci[] = new double[liczba_punktow];
			double odleglosci_p[] = new double[liczba_punktow];
			double wsp[] = new double[liczba_punktow];
			double min_odl = 1000;
			int min_p = 0;
			double pom=2000000000;
			double x[] = new double[liczba_punktow + 6];
			double y[] = new double[liczba_punktow + 6];
			
			
			//bedzie zwracane, jesli gdzis sie zajechało to podstawie normalne wartosc nieistniejace na mapie
			xw[0]=-1;
			yw[0]=-1;


			if(liczba_punktow>=2)
			{
				//gdy mam 1 punkt to nie liczę
				//proste przeliczenie z innymi punktami, ze sklejaniem mapek
				//metoda odleglosc od punktow, dwie najblizsze
	
				if(liczba_punktow > 2)
				{

					//tablica odleglosci do wszystkich punktow
					for(int i = 0; i < liczba_punktow; i++)
					{
						// Distances here are in degrees, with longitude scaled by wsp_st.
						odleglosci_p[i] = odleglosc(dlugosc * wsp_st,szerokosc,punkty_kalibracji[i][3] * wsp_st,punkty_kalibracji[i][2]); //liczy przelotowa cala wspolrzedna
					}			
							
					//szeukam najblizszego punktu
					// Same ranking as in licz_polozenie_w_stopniach: a taken point's distance is set to 0.
					for(int i = 0; i < liczba_punktow; i++)
					{
						min_odl = Double.MAX_VALUE;
						//szukam najblizszego punktu o ile mam punkty
						for(int j = 0; j < liczba_punktow; j++)
						{						
							if( odleglosci_p[j]<min_odl && odleglosci_p[j] > 0)
							{		
								min_odl=odleglosci_p[j];  
								min_p=j;   
							}
						}
						odleglosci_p[min_p] = 0;
						odleglosci[i]=min_odl; 
						punkty[i]=min_p;
					}
					
					//przeliczam polozenie dla dwóch najblizszych punktów-metoda przeksztalcen podobienstwa
					//pamietajmy zeby startowe punkty przypisac ze zmiennymi
				

					double[] xw_i = new double[1];
					double[] yw_i = new double[1];

					
					pokaz_wspolrzedne_w_pikselach(szerokosc, dlugosc,xw_i,yw_i,punkty[0],punkty[1]);
					x[0]=xw_i[0];
					y[0]=yw_i[0];
					pokaz_wspolrzedne_w_pikselach(szerokosc, dlugosc,xw_i,yw_i,punkty[0],punkty[2]);
					x[1]=xw_i[0];
					y[1]=yw_i[0];
					
					wsp[0]=Math.pow((1/(odleglosci[0]+odleglosci[1])),2);
					wsp[1]=Math.pow((1/(odleglosci[0]+odleglosci[2])),2);
					double suma=wsp[0]+wsp[1];
					
					int ile;
					if((liczba_punktow-1) <= 10)
						ile = liczba_punktow-1;
					else
						ile = 10;
	
					int t=2;
					for(int i = 1; i < ile; i=i+2)
					{
						xw_i[0]=x[t];
						yw_i[0]=y[t];

						pokaz_wspolrzedne_w_pikselach(szerokosc, dlugosc,xw_i,yw_i,punkty[i],punkty[i+1]);
						x[t]=xw_i[0];
						y[t]=yw_i[0];
						wsp[t]=Math.pow((1/(odleglosci[i]+odleglosci[i+1])),2);
						suma=suma+wsp[t];
						t++;
					}
						
						
					//normuje wsp do 1
					wsp[0]=wsp[0]/suma;
					wsp[1]=wsp[1]/suma;
					
					//i licze delta Y zgodnie z metoda

					yw[0]=y[0]*wsp[0]+y[1]*wsp[1];
					xw[0]=x[0]*wsp[0]+x[1]*wsp[1];
					t=2;
					for(int i = 1; i < ile; i=i+2)
					{
						wsp[t]=wsp[t]/suma;
						yw[0]=yw[0]+(y[t]*wsp[t]);
						xw[0]=xw[0]+(x[t]*wsp[t]);
						t++;
					}		
					
				}//koniec punktow wiecej niz 2
			
				//jesli liczba punktow=2 to jeden punkt zawsze powinien byc w rogu, i to bedzie kolejne zalamanie
				if(liczba_punktow==2)
				{
					//najpierw znajduje najbliższy punkt, czyli lewy gorny
					min_odl=-1;
					for(int j = 0; j < 2; j++)
					{
						pom=2000000000;
						for(int i = 0; i < liczba_punktow; i++)
						{
							double odl_p=odleglosc(dlugosc * wsp_st,szerokosc,punkty_kalibracji[i][3] * wsp_st,punkty_kalibracji[i][2]); //liczy przelotowa cala wspolrzedna
							if( odl_p < pom && odl_p >= min_odl && (j == 0 || i != punkty[0]))
							{		
								pom=odl_p;   
								min_p=i;  
							}
						}
						min_odl=pom;
						odleglosci[j]=pom; 
						punkty[j]=min_p;
					}

					int p1 = punkty[0];
					int p2 = punkty[1];

					double[] xw_i = new double[1];
					double[] yw_i = new double[1];

					pokaz_wspolrzedne_w_pikselach(szerokosc, dlugosc,xw_i,yw_i,p1, p2);
					xw[0]=xw_i[0];
					yw[0]=yw_i[0];
					
						
				}
			}//koniec jesli liczba wezlow jednak wiecej niz jeden
		}
		
		public double odleglosc(double x1,double y1,double x2,double y2)
		{
			return Math.sqrt(Math.pow(Math.abs(x1-x2),2) + Math.pow(Math.abs(y1-y2),2) );
		}
		
		public String  licz_polozenie_s_m(double wsp)
		{
			
			int sn = (int)wsp ; //wartosc stopni
			// Minutes are rounded to 4 decimals through a long, so 52.5 gives "52 30.0000". The
			// cast truncates toward zero, so negative input gives negative minutes as well.
			// String.format uses the default locale, which may print a comma.
			long m1 = (int)Math.round((wsp-sn) * 60 * 10000); //reszte stopni przeliczam na minuty, zaokraglone do 4 miejsc
			sn += m1 / 600000; //60 minut po zaokragleniu przechodzi na stopien
			m1 %= 600000;
			double  m2 = m1 / 10000.0;
			
			return Integer.toString(sn) + " " + String.format("%.4f", m2);//formatuje zeby wypisac zawsze z taka ilosc miejsc, uzywam bo math.round nie zawsze zapisuje koncowe zera
		}
		
		public String  licz_polozenie_s_m_s(double wsp)
		{
			
			int sn = (int)wsp ; //wartosc stopni
			double m = (wsp-sn ) * 60; //minuty jako pozostala 
			int m_n = (int) m; //wartosc minut
			// Seconds are rounded to 2 decimals, so 52.5125 gives "52 30 45.00".
			long m1 = (int)Math.round((m - (int)m) * 60 * 100); //reszte minut przeliczam na sekundy, zaokraglone do 2 miejsc
			m_n += m1 / 6000; //60 sekund po zaokragleniu przechodzi na minute, 60 minut na stopien
			m1 %= 6000;
			sn += m_n / 60;
			m_n %= 60;
			double  m2 = m1 / 100.0;
			
			return Integer.toString(sn) + " " + String.format("%02d", m_n) + " " + String.format("%02.2f", m2);//formatuje zeby wypisac zawsze z taka ilosc miejsc, uzywam bo math.round nie zawsze zapisuje koncowe zera
		}
		
		
		public double  licz_s_na_s(String s)
		{
			// zwraca -1 jak błąd, wynik musi byc typu double, jak cokolwiek innego to -1

				double wynik=-1;
				try
				{
				//usuwam biale znaki z brzegow
				 wynik = Double.parseDouble(s.trim());
				}
				catch (Throwable ex) 
				{
				}
				return wynik;
		}	
		
		
		
		
		public double  licz_s_m_na_s(String s)
		{
			// zwraca -1 jak błąd parsowania
			double wynik=0;
			try
			{
				//dziele po bialych znakach
				String [] arg = s.trim().split("\\s+");
	
				// Accepts "D M" with degrees in 0..180 and minutes in [0, 60), so "52 30" gives
				// 52.5. A wrong number of parts returns 0. Out-of-range minutes are dropped,
				// out-of-range degrees are returned as parsed, and a parse error returns -1.
				if(arg.length == 2  &&  !(arg[0].length() == 0) && !(arg[1].length()==0))
				{		
				wynik = Double.parseDouble(arg[0]); //stopnie
				if( !(wynik > 180) && !(wynik < 0))
				{
					double minuty = Double.parseDouble(arg[1]);
	
					if(!((minuty / 60) >= 1) && !(minuty < 0))
						wynik = wynik + Double.parseDouble(arg[1]) / 60; //minuty
				}
				}
				
			}
  			catch (Throwable ex) 
  			{
			  wynik=-1;//jak bad w liczeniu to zwracam -1
			}
			
			return wynik;
		}
		
		public double  licz_s_m_s_na_s(String s)
		{
			// zwraca -1 jak błąd parsowania
			double wynik=0;
			
			try
			{
				//dziele po bialych znakach
				String [] arg = s.trim().split("\\s+");
	
				if(arg.length == 3  &&  !(arg[0].length() == 0) && !(arg[1].length() == 0) &&  !(arg[2].length() == 0))
				{		
					wynik = Double.parseDouble(arg[0]); //stopnie
					if( !(wynik > 180) && !(wynik < 0))
					{
						double minuty = Double.parseDouble(arg[1]) / 60; //minuty
						
						if(!(minuty >= 1) && !(minuty < 0))
						{
							double sekundy = Double.parseDouble(arg[2]) / 3600; //sekundy
	
							// Seconds may reach 0.0167 degrees (about 60 s), and minutes plus
							// seconds may be at most one degree, so "52 30 45" gives 52.5125.
							// Otherwise only the parsed degrees are returned.
							if(!(sekundy > 0.0167) && !(sekundy < 0) && !(minuty + sekundy > 1))
							{
								wynik = wynik + minuty + sekundy; 
							}
						}
					}
				}	
  			}
  			catch (Throwable ex) 
  			{
				  wynik=-1;//jak bad w liczeniu to zwracam -1
  			}
			
			return wynik;
		}
		
		
	
		
		
		public void skaluj(double miejsce, double[] miejsce_skali, double[] skala,double N,double E)
		{
			//zwraca miejsce skali w pixelach i skale, czyli ile metrow ma ta skala
			
			double[] skale = new double[24];
			skale[0]=0;
			skale[1]=0.1;
			skale[2]=2.0;
			skale[3]=5.0;
			skale[4]=10.0;
			skale[5]=20.0;
			skale[6]=50.0;
			skale[7]=100.0;
			skale[8]=200.0;
			skale[9]=500.0;
			skale[10]=1000.0;
			skale[11]=2000.0;
			skale[12]=5000.0;
			skale[13]=10000.0;
			skale[14]=20000.0;
			skale[15]=50000.0;
			skale[16]=100000.0;
			skale[17]=200000.0;
			skale[18]=500000.0;
			skale[19]=1000000.0;
			skale[20]=5000000.0;
			skale[21]=10000000.0;
			skale[22]=50000000.0;
			skale[23]=10000000000.0;
	
			double szerokosc1=N ;
			double dlugosc1=E;
			double szerokosc2=N + 1;
			double dlugosc2=E;

			double[] x1 = new double[1];
			double[] x2 = new double[1];
			double[] y1 = new double[1];
			double[] y2 = new double[1];		
	
			licz_polozenie_na_rysunku(x1,y1,szerokosc1,dlugosc1);
			licz_polozenie_na_rysunku(x2,y2,szerokosc2,dlugosc2);

			double x_a = x1[0];
			double x_b = x2[0];
			double y_a = y1[0];
			double y_b = y2[0];
			
			// Pixels per metre, taken from the reference point and a point one degree north of it.
			double wsp = odleglosc(x_a,y_a,x_b,y_b) / licz_odleglosc_metry(szerokosc1,dlugosc1,szerokosc2,dlugosc2);
			double od_geo = miejsce / wsp;
			int i=0;
			
			// Picks the largest table entry below od_geo. With 0.01 px/m and miejsce 100 the span
			// is 10000 m. The loop stops on the 10000 entry, and the step back gives 5000 m drawn
			// as 50 px.
			while(od_geo > skale[i] && i < 24)
				i++;
			i--;
			
			skala[0] = skale[i];
			miejsce_skali[0] = skale[i] * wsp;
					
		}
		
		
		/**
		 * Similarity transform from pixels to degrees. The Mercator vector A→B is rotated by the
		 * pixel angle from AB to AC and scaled by |AC|/|AB|, which gives C in Mercator metres;
		 * that is then projected back to latitude and longitude. A and B must differ in pixels and
		 * C must differ from A, or the divisions give NaN.
		 */
		private void pokaz_wspolrzedne_w_stopniach(double[] N,double[] E,double x,double y, int p0,int p1)
		{
			//PLIK Z KALIBRACJĄ
			//------------------------
			
			double AX = punkty_kalibracji[p0][0];
			double AY = punkty_kalibracji[p0][1];
			double BX = punkty_kalibracji[p1][0];
			double BY = punkty_kalibracji[p1][1];
			double CX = x;
			double CY = y;
	
			
			//musze wykonac przeliczenie, musze wiedziec czy dokonywac wzgledem jakie punktu ku druegiemu
	
			double wsp_st = 1;
			
			
			//tworze mapeczke zeby przespieszyc liczenie 
			if(punkty_kalibracji_merkator[0][0] == 0)
			{
				for(int i=0;i<liczba_punktow;i++)
				{
					punkty_kalibracji_merkator[i][0]= MercatorProjection .latToY(punkty_kalibracji[i][2]);
					punkty_kalibracji_merkator[i][1]= MercatorProjection .lonToX(punkty_kalibracji[i][3]);
				}
			}
				
				double AN = punkty_kalibracji_merkator[p0][0];
				double AE = punkty_kalibracji_merkator[p0][1];
				double BN = punkty_kalibracji_merkator[p1][0];
				double BE = punkty_kalibracji_merkator[p1][1];
			
			double wektorABx = BX-AX;
			double wektorABy = BY-AY;
	
			double wektorACx = CX-AX;
			double wektorACy = CY-AY;
	

			AE=AE*wsp_st;
			BE=BE*wsp_st;
	
			//liczenie kąta pomiedzy wektorami
	
			double dlugoscAC = Math.sqrt(Math.pow(wektorACx, 2) + Math.pow(wektorACy, 2));
			double dlugoscAB = Math.sqrt(Math.pow(wektorABx, 2) + Math.pow(wektorABy, 2)); 
			
			double iloczyn_skalarny = wektorABx*wektorACx+wektorABy*wektorACy;
			double iloczyn_dlugosci = dlugoscAB*dlugoscAC;
			
			double iloczyn_trzeci = (wektorABx * wektorACy) - (wektorACx * wektorABy);
	
			//liczenie katów sin i cos 
	
			double sin_kata = iloczyn_trzeci / iloczyn_dlugosci;
			double cos_kata = iloczyn_skalarny / iloczyn_dlugosci;
	
			//policzenie skali podobieństwa
	
			double skala_podobienstwa = dlugoscAC/dlugoscAB;
	
			double pomocniczy_Lx = ((BE-AE)*cos_kata)-((BN-AN)*sin_kata)+AE;
			double pomocniczy_Ly = ((BE-AE)*sin_kata)+((BN-AN)*cos_kata)+AN;
	
		 	E[0]=(pomocniczy_Lx-AE)*skala_podobienstwa+AE;
		 	N[0]=(pomocniczy_Ly-AN)*skala_podobienstwa+AN;
	
		 	E[0]=E[0]/wsp_st;
	
		 	//normalne przeksztalcenie do danych GPS
		 	N[0]=MercatorProjection.yToLat(N[0]);
		 	E[0]=MercatorProjection.xToLon(E[0]);
		}
		
		
		
		
		/**
		 * Inverse of pokaz_wspolrzedne_w_stopniach: angle and scale come from the Mercator vectors
		 * and are applied to the pixel vector A→B.
		 */
		private void pokaz_wspolrzedne_w_pikselach(double N2,double E2,double[] x,double[] y, int p0,int p1)
		{
			//PLIK Z KALIBRACJĄ
			//------------------------
			
			double AX = punkty_kalibracji[p0][0];
			double AY = punkty_kalibracji[p0][1];
			double BX = punkty_kalibracji[p1][0];
			double BY = punkty_kalibracji[p1][1];
			//przeliczenie z podanych stopni na metry Mercatora, traktowane jako uklad plaski
			double CN=MercatorProjection.latToY(N2);
			double CE=MercatorProjection.lonToX(E2);
	
			double wsp_st =1;
					
					
			//tworze mapeczke zeby przespieszyc liczenie 
			if(punkty_kalibracji_merkator[0][0]==0)
			{
				for(int i = 0; i < liczba_punktow; i++)
				{
					punkty_kalibracji_merkator[i][0]= MercatorProjection.latToY(punkty_kalibracji[i][2]);
					punkty_kalibracji_merkator[i][1]= MercatorProjection.lonToX(punkty_kalibracji[i][3]);	
				}
			}
					
			//wyciagam wspolrzedne
			double AN = punkty_kalibracji_merkator[p0][0];
			double AE = punkty_kalibracji_merkator[p0][1];
			double BN = punkty_kalibracji_merkator[p1][0];
			double BE = punkty_kalibracji_merkator[p1][1];
			
			AE=AE*wsp_st;
			BE=BE*wsp_st;
			CE=CE*wsp_st;
	
			double wektorABE = BE-AE;
			double wektorABN = BN-AN;
	
			double wektorACE = CE-AE;
			double wektorACN = CN-AN;
			 
	
			//liczenie kąta pomiedzy wektorami
	
			double dlugoscAC = Math.sqrt(Math.pow(wektorACE, 2) + Math.pow(wektorACN, 2));
			double dlugoscAB = Math.sqrt(Math.pow(wektorABE, 2) + Math.pow(wektorABN, 2)); 
	
			double iloczyn_skalarny = wektorABE*wektorACE+wektorABN*wektorACN;
			double iloczyn_dlugosci = dlugoscAB*dlugoscAC;
	
			double iloczyn_trzeci = (wektorABE * wektorACN) - (wektorACE * wektorABN);
	
			//liczenie katów sin i cos 
	
			double sin_kata = iloczyn_trzeci/iloczyn_dlugosci;
			double cos_kata = iloczyn_skalarny/iloczyn_dlugosci;
	
			//policzenie skali podobieństwa
	
			double skala_podobienstwa= dlugoscAC/dlugoscAB;
	
			double pomocniczy_Lx = ((BX-AX)*cos_kata)-((BY-AY)*sin_kata)+AX;
			double pomocniczy_Ly = ((BX-AX)*sin_kata)+((BY-AY)*cos_kata)+AY;
	
		 	x[0]=((pomocniczy_Lx-AX)*skala_podobienstwa) +AX;
		 	y[0]=((pomocniczy_Ly-AY)*skala_podobienstwa) +AY;	 
		}
	}
	
	
}
