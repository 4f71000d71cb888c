/*
 * Stand-in for IPInfoDB's country lookup (api.ipinfodb.com/v3/ip-country/), not the service's
 * code. It answers, as IPInfoDB's JSON, the country that data/ipinfodb/countries.tsv gives the
 * caller's address (the first line whose address prefix matches), and an error for a missing key.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

final class IpInfoService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith("/v3/ip-country")) {
            return false;
        }
        Map<String, String> q = StubServer.query(exchange);
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (q.get("key") == null || q.get("key").isEmpty()) {
            StubServer.send(exchange, 200, "application/json",
                    "{\"statusCode\":\"ERROR\",\"statusMessage\":\"Invalid API key.\",\"ipAddress\":\"" + ip + "\",\"countryCode\":\"\",\"countryName\":\"\"}");
            return true;
        }
        String code = "";
        String name = "";
        for (String line : StubServer.data("ipinfodb/countries.tsv").split("\n")) {
            String[] row = line.replace("\r", "").split("\t");
            if (!line.startsWith("#") && row.length == 3 && ip.startsWith(row[0])) {
                code = row[1];
                name = row[2];
                break;
            }
        }
        StubServer.send(exchange, 200, "application/json", "{\"statusCode\":\"OK\",\"statusMessage\":\"\",\"ipAddress\":\""
                + ip + "\",\"countryCode\":\"" + code + "\",\"countryName\":\"" + name + "\"}");
        return true;
    }
}
