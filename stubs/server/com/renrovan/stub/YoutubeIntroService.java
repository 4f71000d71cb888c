/*
 * Stand-in for the app's intro feed on media.example (not its real code): the intro videos of
 * data/youtube/intro.tsv for the "lang" asked, or the ones marked "*" when that has none, as
 * {"Intros":[{"id","description"}]}.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

final class YoutubeIntroService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/android/update/abcmusic/intro.php")) {
            return false;
        }
        String lang = String.valueOf(StubServer.query(exchange).get("lang"));
        String[] lines = StubServer.data("youtube/intro.tsv").split("\n");
        JSONArray intros = new JSONArray();
        try {
            for (int pass = 0; pass < 2 && intros.length() == 0; pass++) {
                for (String line : lines) {
                    String[] intro = line.split("\t");
                    if (intro[0].equals(pass == 0 ? lang : "*")) {
                        intros.put(new JSONObject().put("id", intro[1]).put("description", intro[2]));
                    }
                }
            }
            StubServer.send(exchange, 200, "application/json", new JSONObject().put("Intros", intros).toString());
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        return true;
    }
}
