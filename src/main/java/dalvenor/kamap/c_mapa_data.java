/*
 * Reads the index of a tiled map file once, then decodes single PNG tiles on demand into a
 * caller's pixel array. plik_mapy must be set and wczytaj_mape called before
 * zwroc_kwadrat_tablica. That method reopens the file for every tile and seeks straight to the
 * tile's offset from the index.
 */
package dalvenor.kamap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Plik mapy (.kmp): "KMP1", krawedz kafelka, liczba przyblizen, dla kazdego przyblizenia rozmiar
 * obrazu i liczba kolumn i wierszy, potem spis kafelkow (pozycja i dlugosc PNG, wiersz po wierszu),
 * potem same kafelki PNG. Liczby zapisane od najstarszego bajtu. Przyblizenie 0 jest najdokladniejsze.
 */
public class c_mapa_data {

	public String plik_mapy;
	public int kwadrat;
	public int l_przyblizen;
	public c_powiekszenie[] powiekszenia;

	public class c_powiekszenie {
		public int szer_obraz;
		public int wys_obraz;
		public int kolumny;
		public int wiersze;
		/**
		 * File offset and byte length of each tile, indexed row by row as wiersz * kolumny +
		 * kolumna.
		 */
		long[] pozycje;
		int[] dlugosci;
	}

	public void wczytaj_mape() throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(plik_mapy)));
		try {
			byte[] znacznik = new byte[4];
			dis.readFully(znacznik);
			// Any other signature stops reading before the sizes and counts that follow are used.
			if (!new String(znacznik, "US-ASCII").equals("KMP1")) {
				throw new IOException("to nie jest plik mapy: " + plik_mapy);
			}
			kwadrat = dis.readInt();
			l_przyblizen = dis.readInt();
			powiekszenia = new c_powiekszenie[l_przyblizen];
			for (int i = 0; i < l_przyblizen; i++) {
				c_powiekszenie p = new c_powiekszenie();
				p.szer_obraz = dis.readInt();
				p.wys_obraz = dis.readInt();
				p.kolumny = dis.readInt();
				p.wiersze = dis.readInt();
				powiekszenia[i] = p;
			}
			// All level headers come first and the tile tables follow in level order, so the two
			// loops cannot be merged.
			for (c_powiekszenie p : powiekszenia) {
				int ile = p.kolumny * p.wiersze;
				p.pozycje = new long[ile];
				p.dlugosci = new int[ile];
				for (int k = 0; k < ile; k++) {
					p.pozycje[k] = dis.readLong();
					p.dlugosci[k] = dis.readInt();
				}
			}
		} finally {
			dis.close();
		}
	}

	/**
	 * Wpisuje kafelek (kolumna, wiersz) przyblizenia poziom do tablicy pikseli od indeksu
	 * przesuniecie, z dlugoscia wiersza szerokosc. Kafelek spoza mapy to IOException.
	 */
	public void zwroc_kwadrat_tablica(int kolumna, int wiersz, int poziom, int[] piksele, int szerokosc, int przesuniecie)
			throws IOException {
		if (poziom < 0 || poziom >= l_przyblizen) {
			throw new IOException("brak przyblizenia " + poziom);
		}
		c_powiekszenie p = powiekszenia[poziom];
		if (kolumna < 0 || wiersz < 0 || kolumna >= p.kolumny || wiersz >= p.wiersze) {
			throw new IOException("kafelek poza mapa");
		}
		// With 4 columns, column 1 of row 2 is entry 2 * 4 + 1 = 9.
		int nr = wiersz * p.kolumny + kolumna;
		byte[] dane = new byte[p.dlugosci[nr]];
		RandomAccessFile plik = new RandomAccessFile(plik_mapy, "r");
		try {
			plik.seek(p.pozycje[nr]);
			plik.readFully(dane);
		} finally {
			plik.close();
		}
		Bitmap kafelek = BitmapFactory.decodeByteArray(dane, 0, dane.length);
		if (kafelek == null) {
			throw new IOException("uszkodzony kafelek");
		}
		// Pixels beyond kwadrat in either direction are not copied. piksele must hold przesuniecie
		// + (h - 1) * szerokosc + w entries, or getPixels throws.
		int w = Math.min(kafelek.getWidth(), kwadrat);
		int h = Math.min(kafelek.getHeight(), kwadrat);
		kafelek.getPixels(piksele, przesuniecie, szerokosc, 0, 0, w, h);
		// Frees the bitmap's memory at once, since a new bitmap is decoded for every tile.
		kafelek.recycle();
	}
}
