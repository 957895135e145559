/*
 * Stand-in for the app's remote servers: map, route and waypoint download (package lists and
 * files), the route/track/waypoint file exchange (wymiana.php / odbierz.php) and map registration.
 * It is not the real service: it was written from the app's callers only
 * (pobieranie_map, pobieranie_tras, pobieranie_punktow, wymiana/c_act_wymiana_wyslij,
 * wymiana/c_act_wymiana_pobierz) so that the app can be run and tested without a network.
 *
 *   java stubs/Serwer.java [PORT [DATA_DIR]]       (defaults: 80, stubs/dane)
 *
 * DATA_DIR/mapy, DATA_DIR/trasy, DATA_DIR/punkty hold one folder per package: the data files plus
 * an opis.txt (key=value lines: Name, Description, Version, Publisher) that is not offered as a file.
 * GET and POST are answered alike (lists and files are fetched by GET, uploads and registration POST).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Serwer {

    /** A file received by wymiana.php, kept in memory under its 4-character code. */
    record Przesylka(String typ, String nazwa, byte[] dane) {}

    static final java.nio.charset.Charset ISO = StandardCharsets.ISO_8859_1;
    static final Map<String, Przesylka> WYMIANA = new ConcurrentHashMap<>();
    static final String ZNAKI = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom LOS = new SecureRandom();
    static final Map<String, String> LISTY = Map.of("/lista_map.xml", "mapy",
            "/lista_tras.xml", "trasy", "/lista_punkty.xml", "punkty");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dane = new File(args.length > 1 ? args[1] : "stubs/dane");
        start(port, dane);
        System.out.println("Serwer: port " + port + ", dane " + dane.getAbsolutePath());
    }

    public static HttpServer start(int port, File dane) throws IOException {
        HttpServer serwer = HttpServer.create(new InetSocketAddress(port), 0);
        serwer.createContext("/", ex -> {
            try {
                obsluz(ex, dane);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    wyslij(ex, 500, "text/plain", "500".getBytes(ISO));
                } catch (IOException | RuntimeException ignored) {   // headers already sent
                }
            } finally {
                ex.close();
            }
        });
        serwer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Serwer");
            t.setDaemon(true);
            return t;
        }));
        serwer.start();
        return serwer;
    }

    static void obsluz(HttpExchange ex, File dane) throws Exception {
        byte[] cialo = ex.getRequestBody().readAllBytes();
        String sciezka = ex.getRequestURI().getPath();
        Map<String, String> par = parametry(ex.getRequestURI().getRawQuery());
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());

        if (sciezka.toLowerCase().contains("rejestr")) {
            tekst(ex, "0;odmowa");                           // registration: always refused
        } else if (LISTY.containsKey(sciezka)) {
            lista(ex, new File(dane, LISTY.get(sciezka)), "/" + LISTY.get(sciezka));
        } else if (sciezka.equals("/wymiana.php")) {
            tekst(ex, przyjmij(ex, par, cialo));
        } else if (sciezka.equals("/odbierz.php")) {
            wyslij(ex, 200, "text/plain; charset=UTF-8", oddaj(par));
        } else {
            plik(ex, dane, sciezka);
        }
    }

    // ---- download lists and files -----------------------------------------------------------

    static void lista(HttpExchange ex, File katalog, String baza) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null || host.isEmpty() ? "localhost:" + ex.getLocalAddress().getPort() : host;
        // Written indented: every closing tag of an element with children is preceded by a
        // newline and indentation.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Lista>\n");
        el(sb, "  ", "Path", "http://" + host + baza);
        File[] pakiety = katalog.isDirectory() ? katalog.listFiles(File::isDirectory) : new File[0];
        Arrays.sort(pakiety);
        for (File pakiet : pakiety) {
            File[] pliki = pakiet.listFiles(f -> f.isFile() && !f.getName().equals("opis.txt")
                    && !f.getName().startsWith("."));
            Arrays.sort(pliki);
            long suma = Arrays.stream(pliki).mapToLong(File::length).sum();
            Map<String, String> opis = opis(new File(pakiet, "opis.txt"));
            sb.append("  <Package>\n");
            el(sb, "    ", "Name", opis.getOrDefault("Name", pakiet.getName()));
            el(sb, "    ", "Description", opis.getOrDefault("Description", ""));
            el(sb, "    ", "Version", opis.getOrDefault("Version", "1.0"));
            el(sb, "    ", "Size", Long.toString(suma));
            el(sb, "    ", "Publisher", opis.getOrDefault("Publisher", "Mazury"));
            el(sb, "    ", "PackagePath", "/" + pakiet.getName());
            for (File f : pliki) {
                sb.append("    <File>\n");
                el(sb, "      ", "FileName", "/" + f.getName());
                el(sb, "      ", "Size", Long.toString(f.length()));
                sb.append("    </File>\n");
            }
            sb.append("  </Package>\n");
        }
        sb.append("</Lista>\n");
        wyslij(ex, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> opis(File f) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String linia : f.isFile() ? Files.readAllLines(f.toPath()) : java.util.List.<String>of()) {
            int i = linia.indexOf('=');
            if (i > 0) {
                m.put(linia.substring(0, i).trim(), linia.substring(i + 1).trim());
            }
        }
        return m;
    }

    /** /mapy|trasy|punkty/FOLDER/FILE: the raw bytes, nothing else. */
    static void plik(HttpExchange ex, File dane, String sciezka) throws IOException {
        String[] cz = sciezka.split("/");
        if (cz.length == 4 && cz[0].isEmpty() && LISTY.containsValue(cz[1]) && !cz[2].startsWith(".") && !cz[3].startsWith(".") && !cz[3].equals("opis.txt")) {
            File f = new File(new File(new File(dane, cz[1]), cz[2]), cz[3]);
            if (f.isFile()) {
                wyslij(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
        }
        wyslij(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
    }

    // ---- file exchange ----------------------------------------------------------------------

    /**
     * wymiana.php?Typ=r|p|w&Sum=md5("UPLOAD_SALT"+typ+name). The file is the first file part of a
     * multipart/form-data body, and the name is that part's filename (folders dropped). It is
     * shortened as the app does before hashing.
     */
    static String przyjmij(HttpExchange ex, Map<String, String> par, byte[] cialo) {
        String typ = par.getOrDefault("Typ", "");
        String suma = par.getOrDefault("Sum", "");
        if (!typ.equals("r") && !typ.equals("p") && !typ.equals("w")) {
            return "400;zly typ";
        }
        String nazwa = null;
        byte[] dane = null;
        String rodzaj = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher mb = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(rodzaj == null ? "" : rodzaj);
        if (rodzaj != null && rodzaj.toLowerCase().startsWith("multipart/form-data") && mb.find()) {
            // ISO-8859-1 maps bytes 1:1 to chars and back
            for (String cz : new String(cialo, ISO).split(Pattern.quote("--" + mb.group(1)))) {
                int k = cz.indexOf("\r\n\r\n");
                Matcher mf = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(k < 0 ? "" : cz.substring(0, k));
                if (mf.find()) {
                    String tresc = cz.substring(k + 4);
                    tresc = tresc.endsWith("\r\n") ? tresc.substring(0, tresc.length() - 2) : tresc;
                    nazwa = new String(mf.group(1).getBytes(ISO), StandardCharsets.UTF_8);
                    dane = tresc.getBytes(ISO);
                    break;
                }
            }
        }
        if (dane == null) {
            return "400;brak pliku";
        }
        if (nazwa.lastIndexOf('.') < 0) {
            return "400;brak nazwy pliku";
        }
        // as c_act_wymiana_wyslij.przygotuj_argumenty: base cut to 20 chars, lower case, no spaces
        nazwa = nazwa.substring(Math.max(nazwa.lastIndexOf('/'), nazwa.lastIndexOf('\\')) + 1);
        String podstawa = nazwa.substring(0, nazwa.lastIndexOf('.'));
        podstawa = podstawa.substring(0, Math.min(20, podstawa.length()));
        nazwa = (podstawa + nazwa.substring(nazwa.lastIndexOf('.'))).toLowerCase().replace(" ", "");
        if (!md5("UPLOAD_SALT" + typ + nazwa).equalsIgnoreCase(suma)) {
            return "401;zla suma";
        }
        if (!nazwa.endsWith(".gpx") && !nazwa.endsWith(".kml")) {
            return "400;zly plik";
        }
        if (dane.length < 20) {
            return "400;pusty plik";
        }
        String kod;
        do {
            kod = LOS.ints(4, 0, ZNAKI.length()).mapToObj(i -> "" + ZNAKI.charAt(i))
                    .collect(java.util.stream.Collectors.joining());
        } while (WYMIANA.putIfAbsent(kod, new Przesylka(typ, nazwa, dane)) != null);
        return "200;" + kod;
    }

    /** odbierz.php?Kod=CODE&Suma=md5("dwwd566"+CODE): "200;t_name.ext|content" or "402|". */
    static byte[] oddaj(Map<String, String> par) {
        String kod = par.getOrDefault("Kod", "");
        Przesylka p = WYMIANA.get(kod);
        if (p == null || !md5("dwwd566" + kod).equalsIgnoreCase(par.getOrDefault("Suma", ""))) {
            return "402|".getBytes(StandardCharsets.UTF_8);
        }
        byte[] glowa = ("200;" + p.typ() + "_" + p.nazwa() + "|").getBytes(StandardCharsets.UTF_8);
        byte[] wynik = Arrays.copyOf(glowa, glowa.length + p.dane().length);
        System.arraycopy(p.dane(), 0, wynik, glowa.length, p.dane().length);
        return wynik;
    }

    // ---- helpers ----------------------------------------------------------------------------

    static Map<String, String> parametry(String zapytanie) {
        Map<String, String> m = new HashMap<>();
        for (String para : zapytanie == null ? new String[0] : zapytanie.split("&")) {
            int i = para.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(para.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(para.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void el(StringBuilder sb, String wciecie, String nazwa, String wartosc) {
        String w = wartosc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append(wciecie).append('<').append(nazwa).append('>').append(w)
                .append("</").append(nazwa).append(">\n");
    }

    static void tekst(HttpExchange ex, String s) throws IOException {
        wyslij(ex, 200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static void wyslij(HttpExchange ex, int kod, String typ, byte[] dane) throws IOException {
        ex.getResponseHeaders().set("Content-Type", typ);
        ex.sendResponseHeaders(kod, dane.length == 0 ? -1 : dane.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(dane);
        }
    }
}
