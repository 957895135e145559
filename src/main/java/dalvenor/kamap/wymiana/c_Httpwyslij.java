/*
 * Sends a file to an HTTP address or fetches text from one, and reports through public fields
 * instead of return values. uploadFile builds a multipart/form-data POST by hand and
 * download_string does a plain GET. Both pass the connection to odbierz, which reads the whole
 * body into wynik_pobrania and sets wynik to true only for HTTP 200. Any Throwable leaves wynik
 * false, and wynik_pobrania then keeps its earlier value.
 */
package dalvenor.kamap.wymiana;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wysylanie pliku i pobieranie odpowiedzi serwera wymiany; wynik mowi, czy zapytanie sie udalo, a
 * wynik_pobrania trzyma tresc odpowiedzi.
 */
public class c_Httpwyslij {

	public boolean wynik = false;
	public String wynik_pobrania = "";

	/**
	 * Wysyla plik jako multipart/form-data (pole "uploadedfile" z nazwa pliku).
	 */
	public void uploadFile(String sciezka, String adres) {
		wynik = false;
		// The boundary includes the current time in milliseconds, so it differs between calls; the
		// closing line reuses it with a trailing "--".
		String granica = "----mazury" + System.currentTimeMillis();
		try {
			File plik = new File(sciezka);
			HttpURLConnection polaczenie = (HttpURLConnection) new URL(adres).openConnection();
			polaczenie.setDoOutput(true);
			polaczenie.setRequestMethod("POST");
			polaczenie.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + granica);
			DataOutputStream wyjscie = new DataOutputStream(polaczenie.getOutputStream());
			wyjscie.writeBytes("--" + granica + "\r\n");
			// Only this header is encoded as UTF-8, so a non-ASCII file name keeps its letters,
			// whereas writeBytes keeps just the low byte of each char.
			wyjscie.write(("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + plik.getName() + "\"\r\n")
					.getBytes("UTF-8"));
			wyjscie.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			FileInputStream wejscie = new FileInputStream(plik);
			kopiuj(wejscie, wyjscie);
			wejscie.close();
			wyjscie.writeBytes("\r\n--" + granica + "--\r\n");
			wyjscie.close();
			odbierz(polaczenie);
		} catch (Throwable t) {
			wynik = false;
		}
	}

	public void download_string(String adres) {
		wynik = false;
		try {
			odbierz((HttpURLConnection) new URL(adres).openConnection());
		} catch (Throwable t) {
			wynik = false;
		}
	}

	private void odbierz(HttpURLConnection polaczenie) throws Exception {
		// For error statuses getInputStream throws, so the catch sets wynik to false and
		// wynik_pobrania is not replaced.
		int kod = polaczenie.getResponseCode();
		ByteArrayOutputStream tresc = new ByteArrayOutputStream();
		InputStream wejscie = polaczenie.getInputStream();
		kopiuj(wejscie, tresc);
		wejscie.close();
		polaczenie.disconnect();
		wynik_pobrania = tresc.toString("UTF-8");
		wynik = kod == HttpURLConnection.HTTP_OK;
	}

	private static void kopiuj(InputStream wejscie, java.io.OutputStream wyjscie) throws Exception {
		// Copies 4096 bytes at a time until read returns -1; the callers close both streams.
		byte[] bufor = new byte[4096];
		int n;
		while ((n = wejscie.read(bufor)) != -1) {
			wyjscie.write(bufor, 0, n);
		}
	}
}
