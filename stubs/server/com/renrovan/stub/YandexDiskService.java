/*
 * Stand-in for the Yandex Disk REST API (cloud-api.yandex.net, not the service's code): the
 * /v1/disk/resources calls of the REST SDK (list with paging and sort, create folder, delete into
 * the trash, move, publish and unpublish, upload and download links), for the user whose OAuth
 * token YandexOAuthService gave out. Each user's disk is a temporary folder, filled at first use
 * from data/yandex/disk/<login>. The links it gives out are served by this host under /transfer/:
 * downloads, uploads (HEAD, then PUT) and image previews (with the user's token).
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class YandexDiskService implements StubServer.Service {

    private static final String HOST = "https://cloud-api.yandex.net";
    private static final String API = "/v1/disk/resources";

    private File mRoot;
    /** Link id to {login, path} of an upload or download link given out. */
    private final Map<String, String[]> mLinks = new HashMap<>();
    /** login + path to the public key of a published item. */
    private final Map<String, String> mPublic = new HashMap<>();

    @Override
    public synchronized boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith(API) && !path.startsWith("/transfer/")) {
            return false;
        }
        Map<String, String> q = StubServer.query(exchange);
        String method = exchange.getRequestMethod();
        if (path.startsWith("/transfer/upload/") || path.startsWith("/transfer/download/")) {
            String[] link = mLinks.get(path.split("/")[3]);
            if (link == null) {
                error(exchange, 404, "NotFound", "Link is not valid");
            } else if (path.startsWith("/transfer/download/")) {
                sendFile(exchange, file(link[0], link[1]));
            } else if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                Files.copy(exchange.getRequestBody(), file(link[0], link[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
                mLinks.remove(path.split("/")[3]);
                StubServer.send(exchange, 201, "text/plain", "Created");
            }
            return true;
        }
        String login = YandexOAuthService.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String p = normalize(q.get("path"));
        if (login == null) {
            error(exchange, 401, "UnauthorizedError", "Unauthorized");
            return true;
        } else if (p == null) {
            error(exchange, 400, "FieldValidationError", "The path is not valid");
            return true;
        }
        File f = file(login, p);
        String op = path.startsWith(API) ? path.substring(API.length()) : path;
        if (path.equals("/transfer/preview")) {
            if (f.isFile() && mediaType(f.getName()).equals("image")) {
                sendFile(exchange, f);
            } else {
                error(exchange, 404, "DiskNotFoundError", "Resource not found.");
            }
        } else if (op.equals("/upload") && method.equals("GET")) {
            if (f.exists() && !"true".equals(q.get("overwrite"))) {
                error(exchange, 409, "DiskResourceAlreadyExistsError", "Resource \"" + p + "\" already exists.");
            } else if (!f.getParentFile().isDirectory()) {
                error(exchange, 409, "DiskPathDoesntExistsError", "The folder of \"" + p + "\" does not exist.");
            } else {
                String id = UUID.randomUUID().toString();
                mLinks.put(id, new String[]{login, p});
                StubServer.send(exchange, 200, "application/json", "{\"operation_id\":\"" + id
                        + "\",\"href\":\"" + HOST + "/transfer/upload/" + id + "\",\"method\":\"PUT\",\"templated\":false}");
            }
        } else if (op.equals("/move") && method.equals("POST")) {
            String from = normalize(q.get("from"));
            File source = from == null ? null : file(login, from);
            if (source == null || !source.exists()) {
                error(exchange, 404, "DiskNotFoundError", "Resource not found.");
            } else if (f.exists() && !"true".equals(q.get("overwrite"))) {
                error(exchange, 409, "DiskResourceAlreadyExistsError", "Resource \"" + p + "\" already exists.");
            } else if (!f.getParentFile().isDirectory()) {
                error(exchange, 409, "DiskPathDoesntExistsError", "The folder of \"" + p + "\" does not exist.");
            } else {
                Files.move(source.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String key = mPublic.remove(login + from);
                if (key != null) {
                    mPublic.put(login + p, key);
                }
                StubServer.send(exchange, 201, "application/json", link(p));
            }
        } else if (op.isEmpty() && method.equals("PUT")) {
            if (f.exists()) {
                error(exchange, 409, "DiskPathPointsToExistentDirectoryError", "Resource \"" + p + "\" already exists.");
            } else if (!f.getParentFile().isDirectory()) {
                error(exchange, 409, "DiskPathDoesntExistsError", "The folder of \"" + p + "\" does not exist.");
            } else {
                f.mkdir();
                StubServer.send(exchange, 201, "application/json", link(p));
            }
        } else if (!f.exists()) {
            error(exchange, 404, "DiskNotFoundError", "Resource not found.");
        } else if (op.equals("/download") && method.equals("GET") && f.isFile()) {
            String id = UUID.randomUUID().toString();
            mLinks.put(id, new String[]{login, p});
            StubServer.send(exchange, 200, "application/json", "{\"href\":\"" + HOST + "/transfer/download/" + id + "/"
                    + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20") + "\",\"method\":\"GET\",\"templated\":false}");
        } else if ((op.equals("/publish") || op.equals("/unpublish")) && method.equals("PUT")) {
            if (op.equals("/publish") && !mPublic.containsKey(login + p)) {
                mPublic.put(login + p, UUID.randomUUID().toString().substring(0, 13));
            } else if (op.equals("/unpublish")) {
                mPublic.remove(login + p);
            }
            StubServer.send(exchange, 200, "application/json", link(p));
        } else if (!op.isEmpty() && !op.equals("/")) {
            return false;
        } else if (method.equals("GET")) {
            StubServer.send(exchange, 200, "application/json", resource(login, f, p, q));
        } else if (method.equals("DELETE") && "true".equals(q.get("permanently"))) {
            delete(f);
            mPublic.remove(login + p);
            // The stub answers 204 at once for every permanent delete, and also for the move to
            // trash below. The real API may answer 202 with a link to an asynchronous operation
            // when a folder is deleted.
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("DELETE")) {
            File trash = new File(mRoot, login + "/trash/" + UUID.randomUUID());
            trash.mkdirs();
            Files.move(f.toPath(), new File(trash, f.getName()).toPath());
            mPublic.remove(login + p);
            exchange.sendResponseHeaders(204, -1);
        } else {
            error(exchange, 405, "MethodNotAllowed", "Method not allowed.");
        }
        return true;
    }

    /** "disk:/a/b", "/a/b/" and "a/b" give "/a/b"; a path with "..", or none, gives null. */
    private static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String p = path.startsWith("disk:") ? path.substring(5) : path;
        p = ("/" + p).replaceAll("/+", "/");
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return Arrays.asList(p.split("/")).contains("..") ? null : p;
    }

    /** The user's disk folder, filled from data/yandex/disk/<login> at first use. */
    private File file(String login, String path) throws IOException {
        if (mRoot == null) {
            mRoot = Files.createTempDirectory("yandex-disk").toFile();
            final File root = mRoot;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
        }
        File disk = new File(mRoot, login + "/disk");
        if (!disk.exists()) {
            disk.mkdirs();
            copy(new File(System.getProperty("stub.data", "stubs/server/data"), "yandex/disk/" + login), disk);
        }
        return path.equals("/") ? disk : new File(disk, path.substring(1));
    }

    private static void copy(File from, File to) throws IOException {
        File[] children = from.listFiles();
        for (File child : children == null ? new File[0] : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                target.mkdirs();
                copy(child, target);
            } else {
                Files.copy(child.toPath(), target.toPath());
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        f.delete();
    }

    /** A Resource; a folder's items are sorted (sort=name, size, created or modified, "-" first reverses) and paged. */
    private String resource(String login, File f, String p, Map<String, String> q) {
        StringBuilder json = new StringBuilder(item(login, f, p));
        if (f.isDirectory()) {
            String sort = q.getOrDefault("sort", "name");
            String key = sort.replace("-", "");
            // Sorting by "created" uses the last-modified time, the same as "modified", because
            // the stub keeps no separate creation time.
            Comparator<File> order = key.equals("size") ? Comparator.comparingLong(File::length)
                    : key.equals("created") || key.equals("modified") ? Comparator.comparingLong(File::lastModified)
                    : Comparator.comparing(File::getName);
            List<File> children = new ArrayList<>(Arrays.asList(f.listFiles()));
            children.sort(sort.startsWith("-") ? order.reversed() : order);
            int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
            int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            StringBuilder items = new StringBuilder();
            for (int i = offset; i < Math.min(children.size(), offset + limit); i++) {
                File child = children.get(i);
                items.append(items.length() == 0 ? "" : ",").append(item(login, child, p.equals("/") ? "/" + child.getName() : p + "/" + child.getName()));
            }
            json.setLength(json.length() - 1);
            json.append(",\"_embedded\":{\"items\":[").append(items).append("],\"path\":").append(str("disk:" + p))
                    .append(",\"sort\":").append(str(sort)).append(",\"limit\":").append(limit).append(",\"offset\":")
                    .append(offset).append(",\"total\":").append(children.size()).append("}}");
        }
        return json.toString();
    }

    private String item(String login, File f, String p) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both "created" and "modified" are taken from the file's last-modified time, so they are
        // always equal here. The real API reports the creation time separately.
        String date = str(iso.format(new Date(f.lastModified())));
        // Items here have no md5, sha256 or resource_id fields, all of which the real API returns.
        StringBuilder json = new StringBuilder("{\"name\":").append(str(p.equals("/") ? "disk" : f.getName()))
                .append(",\"path\":").append(str("disk:" + p)).append(",\"created\":").append(date)
                .append(",\"modified\":").append(date).append(",\"type\":").append(str(f.isDirectory() ? "dir" : "file"));
        if (f.isFile()) {
            String media = mediaType(f.getName());
            // The MIME type is built from the media type and the extension. So "photo.JPG" gives
            // "image/jpg" and "a.txt" gives "text/txt", where the real API reports registered
            // types such as image/jpeg and text/plain. Extensions missing from these lists get
            // media type "unknown", where the real API has further categories such as "document".
            json.append(",\"size\":").append(f.length()).append(",\"media_type\":").append(str(media))
                    .append(",\"mime_type\":").append(str(media.equals("unknown") ? "application/octet-stream" : media + "/" + extension(f.getName())));
            if (media.equals("image")) {
                json.append(",\"preview\":").append(str(HOST + "/transfer/preview?path=" + encode(p)));
            }
        }
        String key = mPublic.get(login + p);
        if (key != null) {
            json.append(",\"public_key\":").append(str(key)).append(",\"public_url\":").append(str("https://yadi.sk/d/" + key));
        }
        return json.append("}").toString();
    }

    private static String extension(String name) {
        return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    private static String mediaType(String name) {
        String ext = extension(name);
        return Arrays.asList("mp3", "ogg", "flac", "m4a", "wav", "aac").contains(ext) ? "audio"
                : Arrays.asList("png", "jpg", "jpeg", "gif", "bmp").contains(ext) ? "image"
                : Arrays.asList("mp4", "avi", "mkv", "3gp", "mov").contains(ext) ? "video"
                : ext.equals("txt") ? "text" : "unknown";
    }

    private static String link(String p) {
        return "{\"href\":" + str(HOST + API + "?path=" + encode("disk:" + p)) + ",\"method\":\"GET\",\"templated\":false}";
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String str(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendFile(HttpExchange exchange, File f) throws IOException {
        if (!f.isFile()) {
            error(exchange, 404, "DiskNotFoundError", "Resource not found.");
            return;
        }
        String media = mediaType(f.getName());
        exchange.getResponseHeaders().set("Content-Type", media.equals("unknown") ? "application/octet-stream" : media + "/" + extension(f.getName()));
        exchange.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private static void error(HttpExchange exchange, int code, String error, String description) throws IOException {
        StubServer.send(exchange, code, "application/json",
                "{\"message\":" + str(description) + ",\"description\":" + str(description) + ",\"error\":" + str(error) + "}");
    }
}
