package dalvenor.kamap.pobieranie_tras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lista tras i punktow z serwera rozebrana na pakiety. */
@RunWith(RobolectricTestRunner.class)
public class PobieranieTrasTest {

	@Test
	public void lista_bez_odstepow_miedzy_znacznikami_daje_ostatni_plik_z_wielkoscia() throws Exception {
		File lista = new File(Environment.getExternalStorageDirectory(), "trasa_list.xml");
		Files.writeString(lista.toPath(), "<Lista><Path>http://localhost/trasy</Path><Package><Name>Krutynia</Name>"
				+ "<PackagePath>/krutynia</PackagePath><File><FileName>/krutynia.gpx</FileName><Size>1234</Size></File></Package></Lista>");
		c_pobierz_Opcje o = new c_pobierz_Opcje();
		o.plik_listy = lista.getPath();
		assertTrue(o.OtworzPlikListyMap());
		c_pobierz_Opcje.c_pakiet pakiet = o.pakiety.get(0);
		assertEquals(1, pakiet.pliki.size());
		assertEquals("/krutynia.gpx", pakiet.pliki.get(0).FileName);
		assertEquals(1234, pakiet.wielkosc);
	}
}
