/*
 * Reads tiles straight from the base map image asset with c_mapa_data. wczytaj_mape must run
 * before any tile request, because it sets the tile size, the number of zoom levels and the image
 * width of each level. Tiles are decoded into int ARGB arrays at a given row stride and offset.
 * Requests outside the map, and files that are not map images, must end in IOException. Native
 * graphics mode is used so that tiles decode to real pixels.
 */
package dalvenor.kamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class c_mapa_dataTest {

	@Test
	public void czyta_kafelki_mapy_bazowej_na_dwoch_przyblizeniach() throws Exception {
		c_mapa_data mapa = new c_mapa_data();
		// The path is relative to the module directory that the tests run from.
		mapa.plik_mapy = "src/main/assets/pl_mala.kmp.mp3";
		mapa.wczytaj_mape();
		assertEquals(256, mapa.kwadrat);
		assertEquals(4, mapa.l_przyblizen);
		// Level 0 is 2048 px wide, which is 8 tiles of 256 px. Level 1 is half that width.
		assertEquals(2048, mapa.powiekszenia[0].szer_obraz);
		assertEquals(1024, mapa.powiekszenia[1].szer_obraz);

		// dwa kafelki obok siebie w jednej tablicy, jak w c_act_kamap.wypelnij_bitmape
		int szer = 512;
		int[] piksele = new int[szer * 256];
		// The arguments are tile column, tile row, zoom level, target array, row stride in pixels
		// and start offset. Offset 256 puts the second tile in the right half of each 512-pixel
		// row.
		mapa.zwroc_kwadrat_tablica(0, 0, 0, piksele, szer, 0);
		mapa.zwroc_kwadrat_tablica(1, 0, 0, piksele, szer, 256);
		// The opposite corners of tile 0 are expected to have the same colour, while tile 1 is
		// expected to start with a different one. This shows each tile went into its own half.
		assertEquals(piksele[0], piksele[255 + 255 * szer]);
		assertNotEquals(piksele[0], piksele[256]);
		// Every decoded pixel is expected to be fully opaque.
		assertEquals(0xff, piksele[0] >>> 24);

		int[] poziom1 = new int[256 * 256];
		mapa.zwroc_kwadrat_tablica(3, 3, 1, poziom1, 256, 0);
		assertEquals(0xff, poziom1[100] >>> 24);
		assertNotEquals(piksele[0], poziom1[100]);
	}

	@Test
	public void kafelek_poza_mapa_to_blad_wejscia() throws Exception {
		c_mapa_data mapa = new c_mapa_data();
		mapa.plik_mapy = "src/main/assets/pl_mala.kmp.mp3";
		mapa.wczytaj_mape();
		int[] piksele = new int[256 * 256];
		// Cases: column -1; column 8, one past the 8 tiles of level 0; row 1 on level 3; and level
		// 4, while only levels 0 to 3 exist.
		for (int[] k : new int[][] { { -1, 0, 0 }, { 8, 0, 0 }, { 0, 1, 3 }, { 0, 0, 4 } }) {
			try {
				mapa.zwroc_kwadrat_tablica(k[0], k[1], k[2], piksele, 256, 0);
				fail("kafelek " + k[0] + "," + k[1] + "," + k[2]);
			} catch (IOException oczekiwany) {
			}
		}
	}

	@Test
	public void plik_innego_formatu_nie_jest_mapa() {
		c_mapa_data mapa = new c_mapa_data();
		mapa.plik_mapy = "src/main/assets/pl_mala.kmd";
		try {
			mapa.wczytaj_mape();
			fail();
		} catch (IOException oczekiwany) {
			// The error message must name the file that was rejected.
			assertTrue(oczekiwany.getMessage().contains("pl_mala.kmd"));
		}
	}
}
