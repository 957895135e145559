/*
 * Collects every file under a directory whose name passes at least one of several filters, walking
 * subdirectories depth-first down to a level limit. The public method owns the result list and the
 * private helper fills it recursively.
 */
package dalvenor.kamap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Wyszukiwanie plikow w katalogach.
 */
public class FileUtils {

	/**
	 * Zwraca pliki z katalogu dir pasujace do ktoregokolwiek z filtrow, schodzac recurse poziomow w
	 * glab (-1 bez ograniczenia). Dla brakujacego katalogu zwraca pusta tablice.
	 */
	public File[] listFilesAsArray(File dir, FilenameFilter[] filters, int recurse) {
		ArrayList<File> pliki = new ArrayList<File>();
		dodajPliki(dir, filters, recurse, pliki);
		return pliki.toArray(new File[pliki.size()]);
	}

	private void dodajPliki(File dir, FilenameFilter[] filters, int recurse, ArrayList<File> pliki) {
		// listFiles gives null for a missing or unreadable directory, so that branch adds nothing.
		File[] zawartosc = dir.listFiles();
		if (zawartosc == null) {
			return;
		}
		for (File plik : zawartosc) {
			if (plik.isDirectory()) {
				// Each nested call lowers the limit by one. A start of 0 stays in dir, 1 goes one
				// level down, and -1 never reaches 0, so it walks every level.
				if (recurse != 0) {
					dodajPliki(plik, filters, recurse - 1, pliki);
				}
				continue;
			}
			for (FilenameFilter filtr : filters) {
				if (filtr.accept(dir, plik.getName())) {
					pliki.add(plik);
					break;
				}
			}
		}
	}
}
