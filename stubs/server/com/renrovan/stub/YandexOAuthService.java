/*
 * Stand-in for Yandex OAuth's token endpoint (oauth.yandex.ru, not the service's code): POST /token
 * with grant_type=password checks the login and password against data/yandex/users.txt ("login
 * password" lines) and hands out a new token, which YandexDiskService then accepts for that user.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tokens live only in a static in-memory map that userOf reads, so here they never lapse despite
 * the one-year expires_in and are lost when the server stops, unlike Yandex, whose tokens expire;
 * client_id is only checked to be non-empty, where Yandex rejects an unknown one with
 * invalid_client.
 */
final class YandexOAuthService implements StubServer.Service {

    /** Token to login. */
    private static final Map<String, String> TOKENS = new HashMap<>();

    /** The login an "Authorization: OAuth token" header belongs to, or null. */
    static synchronized String userOf(String authorization) {
        return authorization != null && authorization.startsWith("OAuth ")
                ? TOKENS.get(authorization.substring(6).trim()) : null;
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/token") || !exchange.getRequestMethod().equals("POST")) {
            return false;
        }
        Map<String, String> form = form(exchange.getRequestBody());
        String login = form.get("username");
        if (!"password".equals(form.get("grant_type"))) {
            fail(exchange, "unsupported_grant_type", "grant_type must be password");
        } else if (form.get("client_id") == null || form.get("client_id").isEmpty()) {
            fail(exchange, "invalid_client", "client_id is missing");
        } else if (login == null || !StubServer.data("yandex/users.txt").contains("\n" + login + " " + form.get("password") + "\n")) {
            fail(exchange, "invalid_grant", "login or password is not valid");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (YandexOAuthService.class) {
                TOKENS.put(token, login);
            }
            StubServer.send(exchange, 200, "application/json",
                    "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":31536000}");
        }
        return true;
    }

    private static void fail(HttpExchange exchange, String error, String description) throws IOException {
        StubServer.send(exchange, 400, "application/json",
                "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> result = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }
}
