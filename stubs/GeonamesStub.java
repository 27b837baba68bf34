// Stand-in for the Geonames.org search web service (not reachable here): answers /search
// from a small built-in list of real places, in the service's XML shape.
// Start: java stubs/GeonamesStub.java [port] (default 8765)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeonamesStub {
    // name, lat, lng, geonameId, countryCode, countryName, fcode (fcl is always P)
    static final String[][] PLACES = {
        {"London", "51.50853", "-0.12574", "2643743", "GB", "United Kingdom", "PPLC"},
        {"London", "42.98339", "-81.23304", "6058560", "CA", "Canada", "PPL"},
        {"Paris", "48.85341", "2.3488", "2988507", "FR", "France", "PPLC"},
        {"Paris", "33.66094", "-95.55551", "4717560", "US", "United States", "PPLA2"},
        {"Springfield", "39.80172", "-89.64371", "4250542", "US", "United States", "PPLA"},
        {"Springfield", "42.10148", "-72.58981", "4951788", "US", "United States", "PPLA2"},
        {"Buenos Aires", "-34.61315", "-58.37723", "3435910", "AR", "Argentina", "PPLC"},
        {"Rio de Janeiro", "-22.90642", "-43.18223", "3451190", "BR", "Brazil", "PPLA"},
        {"Santiago", "-33.45694", "-70.64827", "3871336", "CL", "Chile", "PPLC"},
        {"Santiago de Compostela", "42.88052", "-8.54569", "3109642", "ES", "Spain", "PPLA"},
        {"Lima", "-12.04318", "-77.02824", "3936456", "PE", "Peru", "PPLC"},
        {"Sydney", "-33.86785", "151.20732", "2147714", "AU", "Australia", "PPLA"},
        {"Auckland", "-36.84853", "174.76349", "2193733", "NZ", "New Zealand", "PPLA"},
        {"Cape Town", "-33.92584", "18.42322", "3369157", "ZA", "South Africa", "PPLA"},
        {"Tokyo", "35.6895", "139.69171", "1850147", "JP", "Japan", "PPLC"},
        {"Delhi", "28.65195", "77.23149", "1273294", "IN", "India", "PPLA"},
        {"Kathmandu", "27.70169", "85.3206", "1283240", "NP", "Nepal", "PPLC"},
        {"Berlin", "52.52437", "13.41053", "2950159", "DE", "Germany", "PPLC"},
        {"New York", "40.71427", "-74.00597", "5128581", "US", "United States", "PPL"},
        {"Reykjavik", "64.13548", "-21.89541", "3413829", "IS", "Iceland", "PPLC"},
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GeonamesStub::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"/search".equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found\n");
                return;
            }
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=UTF-8", "method not allowed\n");
                return;
            }
            String q = "";
            int maxRows = 100;
            String raw = ex.getRequestURI().getRawQuery();
            // Parameters other than q and maxRows are ignored, username included; the real
            // GeoNames service answers a request without a username with an error.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (key.equals("q")) q = value;
                if (key.equals("maxRows")) {
                    try { maxRows = Math.max(0, Integer.parseInt(value.trim())); }
                    catch (NumberFormatException e) { maxRows = 100; }
                }
            }
            List<String[]> matches = new ArrayList<>();
            String needle = q.toLowerCase(Locale.ROOT);
            for (String[] p : PLACES) {
                // Only a case-insensitive substring of the place name is matched, against the 20
                // rows here. The real search also looks through other attributes of a place, such
                // as its country name, so it can return more places for the same q.
                if (!needle.isEmpty() && p[0].toLowerCase(Locale.ROOT).contains(needle)) matches.add(p);
            }
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
            xml.append("<geonames style=\"MEDIUM\">\n");
            xml.append("<totalResultsCount>").append(matches.size()).append("</totalResultsCount>\n");
            for (String[] p : matches.subList(0, Math.min(maxRows, matches.size()))) {
                xml.append("<geoname>\n");
                element(xml, "toponymName", p[0]);
                element(xml, "name", p[0]);
                element(xml, "lat", p[1]);
                element(xml, "lng", p[2]);
                element(xml, "geonameId", p[3]);
                element(xml, "countryCode", p[4]);
                element(xml, "countryName", p[5]);
                element(xml, "fcl", "P");
                element(xml, "fcode", p[6]);
                xml.append("</geoname>\n");
            }
            xml.append("</geonames>\n");
            send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
        } finally {
            ex.close();
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    static void element(StringBuilder xml, String tag, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(tag).append('>').append(escaped).append("</").append(tag).append(">\n");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
