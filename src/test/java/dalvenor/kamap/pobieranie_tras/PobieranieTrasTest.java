/*
 * Two checks of the route download code without screens: parsing a server list written on one
 * line, and moving a downloaded route into a folder that is blocked by a directory.
 */
package dalvenor.kamap.pobieranie_tras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lista tras i punktow z serwera rozebrana na pakiety; pobrane pliki przenoszone na miejsce. */
@RunWith(RobolectricTestRunner.class)
public class PobieranieTrasTest {

	@Test
	public void lista_bez_odstepow_miedzy_znacznikami_daje_ostatni_plik_z_wielkoscia() throws Exception {
		File lista = new File(Environment.getExternalStorageDirectory(), "trasa_list.xml");
		// Every tag sits flush against the next; the package must still get its one file, and
		// wielkosc must equal that file's 1234 bytes.
		Files.writeString(lista.toPath(), "<Lista><Path>http://localhost/trasy</Path><Package><Name>Krutynia</Name>"
				+ "<PackagePath>/krutynia</PackagePath><File><FileName>/krutynia.gpx</FileName><Size>1234</Size></File></Package></Lista>");
		c_pobierz_Opcje o = new c_pobierz_Opcje();
		// plik_listy must be set before OtworzPlikListyMap, which reads that path and returns true
		// on success.
		o.plik_listy = lista.getPath();
		assertTrue(o.OtworzPlikListyMap());
		c_pobierz_Opcje.c_pakiet pakiet = o.pakiety.get(0);
		assertEquals(1, pakiet.pliki.size());
		assertEquals("/krutynia.gpx", pakiet.pliki.get(0).FileName);
		assertEquals(1234, pakiet.wielkosc);
	}

	@Test
	public void trasa_ktorej_nie_da_sie_przeniesc_nie_jest_sukcesem() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File pobrana = new File(ext, "Mazury/download/krutynia/krutynia.gpx");
		pobrana.getParentFile().mkdirs();
		Files.writeString(pobrana.toPath(), "<gpx/>");
		// w katalogu tras stoi juz folder o nazwie pliku trasy
		assertTrue(new File(ext, "Mazury/road/krutynia.gpx").mkdirs());
		// przesun_katalog takes the download root, the package path and the target folder; the
		// directory already at road/krutynia.gpx makes it return false.
		assertFalse(new c_pobierz_serwis().przesun_katalog(ext + "/Mazury/download", "/krutynia", ext + "/Mazury/road"));
	}
}
