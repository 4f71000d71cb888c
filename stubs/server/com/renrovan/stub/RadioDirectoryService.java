/*
 * Stand-in for the Radio Browser station directory (de1.api.radio-browser.info), written for this
 * project: the stations of data/radio/stations.tsv as the directory's JSON, whose streams are the
 * live radio streams served on media.example.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RadioDirectoryService implements StubServer.Service {

    private static final String BY_COUNTRY = "/json/stations/bycountrycodeexact/";

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        List<String[]> stations = rows("radio/stations.tsv");
        StringBuilder json = new StringBuilder("[");
        if (path.startsWith(BY_COUNTRY)) {
            String code = path.substring(BY_COUNTRY.length());
            Map<String, String> q = StubServer.query(exchange);
            int offset = Integer.parseInt(q.containsKey("offset") ? q.get("offset") : "0");
            int limit = Integer.parseInt(q.containsKey("limit") ? q.get("limit") : "100000");
            int index = 0;
            for (String[] s : stations) {
                if (s[2].equalsIgnoreCase(code) && index++ >= offset && index <= offset + limit) {
                    String stream = "http://media.example/radio/" + s[6];
                    // changeuuid repeats the station uuid, homepage and favicon are empty, and
                    // lastcheckok is always 1, while Radio Browser gives a separate change id, the
                    // station's links and the result of its last check.
                    json.append(json.length() > 1 ? "," : "").append("{\"changeuuid\":").append(quote(s[0]))
                            .append(",\"stationuuid\":").append(quote(s[0]))
                            .append(",\"name\":").append(quote(s[1]))
                            .append(",\"url\":").append(quote(stream))
                            .append(",\"url_resolved\":").append(quote(stream))
                            .append(",\"homepage\":\"\",\"favicon\":\"\",\"tags\":").append(quote(s[5]))
                            .append(",\"country\":").append(quote(new Locale("", s[2]).getDisplayCountry(Locale.ENGLISH)))
                            .append(",\"countrycode\":").append(quote(s[2]))
                            .append(",\"codec\":").append(quote(s[3]))
                            .append(",\"bitrate\":").append(Integer.parseInt(s[4]))
                            .append(",\"lastcheckok\":1}");
                }
            }
        } else if (path.equals("/json/countrycodes")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String[] s : stations) {
                counts.put(s[2], counts.containsKey(s[2]) ? counts.get(s[2]) + 1 : 1);
            }
            // Codes come in the order they first appear in the file, while Radio Browser sorts
            // this list by name unless asked otherwise.
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(e.getKey()))
                        .append(",\"stationcount\":").append(e.getValue()).append('}');
            }
        } else {
            return false;
        }
        StubServer.send(exchange, 200, "application/json", json.append(']').toString());
        return true;
    }

    /** The rows of a data file of tab-separated columns; lines starting with # are comments. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : StubServer.data(name).split("\n")) {
            if (!line.startsWith("#") && line.trim().length() > 0) {
                result.add(line.split("\t"));
            }
        }
        return result;
    }

    /** A JSON string. */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
