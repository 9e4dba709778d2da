/*
 * Stand-in for the docs cloud: the document service that the CCD's local HTTP
 * (GetLocalHttpInfo, LOCAL_HTTP_SERVICE_REMOTE_FILES) leads to, which keeps the user's Office
 * documents and their revisions. A small working replacement: an HTTP server on 127.0.0.1
 * (ephemeral port) that stores documents and revisions in a folder, per user id, and answers the
 * URLs the app uses (CloudDocsHttpClient, CloudDocsManager's download, ConflictHandlingActivity's
 * move) with the JSON DocsResponseParser reads. Times on the wire are seconds.
 *
 *   GET    /clouddoc/filelist?start=&count=&sortBy=time|name   {"numOfFiles":n,"files":[doc…]}
 *   GET    /clouddoc/filemetadata/{path}?compId=[&revision=]   doc
 *   GET    /clouddoc/file/{path}?compId=[&revision=]           the bytes; Range "bytes=a-[b]" → 206
 *   DELETE /clouddoc/file/{path}?compId=[&revision=]           the document, or one revision
 *   POST   /clouddoc/file/{newPath}?moveFrom={path}&compId=[&revision=]   rename, or move one
 *          revision out into a new document
 *   POST   /clouddoc/async/{path}?compId=&baseRevision=&lastChanged=   body = the file → 201
 *          {"requestId":id}; it replaces the base revision, or sits beside a newer one (conflict)
 *   GET    /clouddoc/preview/{compId}/{revision}                a small PNG
 *   doc = {"name","compId","numOfRevisions","originDevice","originDeviceName","revisionList":
 *          [{"revision","size","lastChanged","updateDevice","deviceName","previewUri","downloadUrl"}]}
 *
 * Every request needs x-ac-userId; given the CCD stand-in, x-ac-sessionHandle and
 * x-ac-serviceTicket must be what its GetLocalHttpInfo hands out for that user (else 401), and
 * uploads are recorded as coming from its device; each change (an upload, a delete, a move, or put,
 * putConflict and remove as another device's) makes the CCD stand-in broadcast that the docs
 * dataset changed. Folder layout: {userId}/{compId}/doc.properties, {revision}.data, {revision}.png.
 */
package standin;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.pb.Rpc.RpcRequestHeader;
import belvolia.protobuf.pb.Rpc.RpcStatus;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class DocsCloudServer {

    /** One stored revision of a document. */
    public static final class Revision {
        public final int revision;
        public final long lastChanged, updateDevice; // seconds; device id
        public final String deviceName;
        public final File file;

        Revision(int revision, long lastChanged, long updateDevice, String deviceName, File file) {
            this.revision = revision;
            this.lastChanged = lastChanged;
            this.updateDevice = updateDevice;
            this.deviceName = deviceName;
            this.file = file;
        }
    }

    private static final class Doc {
        String compId, name, originDeviceName;
        long originDevice;
        int nextRevision = 1;
        File dir;
        final List<Revision> revisions = new ArrayList<>(); // the live ones, ascending
    }

    private static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private final File folder;
    private final CcdServiceStandIn ccd;
    private final Map<Long, Map<String, Doc>> users = new HashMap<>(); // userId -> compId -> doc
    private long nextCompId = 1001;
    private int nextRequestId = 1;
    private int failStatus;
    private long lastTime; // seconds; each new revision is later than the one before
    private HttpServer server;
    private ExecutorService executor;

    /** Serves the documents kept in folder; ccd (may be null) checks sessions and names the device. */
    public DocsCloudServer(File folder, CcdServiceStandIn ccd) throws IOException {
        this.folder = folder;
        this.ccd = ccd;
        load();
    }

    /** Starts on 127.0.0.1 (ephemeral port) and points the CCD stand-in's GetLocalHttpInfo here. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clouddoc/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "DocsCloudServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        if (ccd != null) ccd.setLocalHttpUrlPrefix(urlPrefix());
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized String urlPrefix() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores bytes as the new latest revision of fullPath (made if missing); returns its number. */
    public synchronized int put(long userId, String fullPath, byte[] bytes, long deviceId, String deviceName)
            throws IOException {
        int revision = store(userId, fullPath, bytes, deviceId, deviceName, now(), true).revision;
        changed();
        return revision;
    }

    /** Stores bytes as a revision beside the present ones (a conflict); returns its number. */
    public synchronized int putConflict(long userId, String fullPath, byte[] bytes, long deviceId,
            String deviceName) throws IOException {
        int revision = store(userId, fullPath, bytes, deviceId, deviceName, now(), false).revision;
        changed();
        return revision;
    }

    public synchronized boolean remove(long userId, String fullPath) throws IOException {
        Doc d = byName(userId, fullPath);
        if (d != null) {
            delete(userId, d);
            changed();
        }
        return d != null;
    }

    /** The live revisions of fullPath, ascending; empty when there is no such document. */
    public synchronized List<Revision> revisions(long userId, String fullPath) {
        Doc d = byName(userId, fullPath);
        return d == null ? Collections.emptyList() : new ArrayList<>(d.revisions);
    }

    /** Every request answers status from now on (e.g. 500), or -1: breaks off halfway; 0 serves normally again. */
    public synchronized void failWith(int status) {
        failStatus = status;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] body;
        boolean changed = false, drop = false;
        String contentType = "application/json";
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            byte[] requestBody = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (failStatus > 0) throw new HttpError(failStatus, "failing on request");
                drop = failStatus < 0;
            }
            long userId = checkSession(ex);
            String path = ex.getRequestURI().getRawPath().substring("/clouddoc/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            String op = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            String rest = path.substring(op.length());
            status = 200;
            synchronized (this) {
                if (op.equals("filelist") && method.equals("GET")) {
                    body = utf8(list(userId, q));
                } else if (op.equals("filemetadata") && method.equals("GET")) {
                    Doc d = find(userId, rest, q.get("compId"));
                    body = utf8(json(d, q.containsKey("revision") ? revision(d, q.get("revision")) : null));
                } else if (op.equals("file") && method.equals("GET")) {
                    Doc d = find(userId, rest, q.get("compId"));
                    Revision r = q.containsKey("revision") ? revision(d, q.get("revision")) : latest(d);
                    long length = r.file.length(), from = 0, to = length - 1;
                    String range = ex.getRequestHeaders().getFirst("Range");
                    if (range != null && range.startsWith("bytes=")) {
                        String[] ft = range.substring(6).split("-", -1);
                        try {
                            from = Long.parseLong(ft[0].trim());
                            if (ft.length > 1 && !ft[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(ft[1].trim()));
                        } catch (NumberFormatException e) {
                            throw new HttpError(400, "bad Range " + range);
                        }
                        if (from >= length || from > to) {
                            headers.put("Content-Range", "bytes */" + length);
                            throw new HttpError(416, "range not satisfiable");
                        }
                        status = 206;
                        headers.put("Content-Range", "bytes " + from + "-" + to + "/" + length);
                    }
                    body = new byte[(int) (to - from + 1)];
                    try (RandomAccessFile f = new RandomAccessFile(r.file, "r")) {
                        f.seek(from);
                        f.readFully(body);
                    }
                    contentType = "application/octet-stream";
                    headers.put("Accept-Ranges", "bytes");
                } else if (op.equals("file") && method.equals("DELETE")) {
                    Doc d = find(userId, rest, q.get("compId"));
                    if (q.containsKey("revision")) {
                        Revision r = revision(d, q.get("revision"));
                        d.revisions.remove(r);
                        if (d.revisions.isEmpty()) delete(userId, d);
                        else save(d);
                        r.file.delete();
                        preview(r).delete();
                    } else {
                        delete(userId, d);
                    }
                    body = utf8("{\"compId\":" + JSONObject.quote(d.compId) + "}");
                    changed = true;
                } else if (op.equals("file") && method.equals("POST") && q.containsKey("moveFrom")) {
                    body = utf8(json(move(userId, q.get("moveFrom"), q.get("compId"), q.get("revision"), name(rest)), null));
                    changed = true;
                } else if (op.equals("async") && method.equals("POST")) {
                    body = utf8(upload(userId, rest, q, requestBody));
                    status = 201;
                    changed = true;
                } else if (op.equals("preview") && method.equals("GET")) {
                    String[] parts = rest.split("/");
                    if (parts.length != 3) throw new HttpError(404, "no preview " + rest);
                    Doc d = docs(userId).get(decode(parts[1]));
                    if (d == null) throw new HttpError(404, "no document " + parts[1]);
                    body = Files.readAllBytes(preview(revision(d, parts[2])).toPath());
                    contentType = "image/png";
                } else {
                    throw new HttpError(method.equals("GET") || method.equals("POST") || method.equals("DELETE")
                            ? 404 : 405, method + " " + path);
                }
            }
        } catch (HttpError e) {
            status = e.status;
            body = utf8("{\"errorCode\":" + e.status + ",\"errorMsg\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = utf8("{\"errorCode\":500,\"errorMsg\":" + JSONObject.quote(e.toString()) + "}");
        }
        if (changed) changed();
        ex.getResponseHeaders().set("Content-Type", contentType);
        for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : drop ? 0 : body.length);
        if (drop) { // half the body, then the connection closes before the chunks end
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            throw new IOException("connection dropped");
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user id of the request, checked against the CCD stand-in's session when there is one. */
    private long checkSession(HttpExchange ex) throws HttpError {
        long userId;
        try {
            userId = Long.parseLong(ex.getRequestHeaders().getFirst("x-ac-userId"));
        } catch (NumberFormatException e) {
            throw new HttpError(401, "x-ac-userId missing");
        }
        if (userId <= 0) throw new HttpError(401, "no user");
        if (ccd == null) return userId;
        CcdiRpc.GetLocalHttpInfoOutput info = rpc("GetLocalHttpInfo", CcdiRpc.GetLocalHttpInfoInput.newBuilder()
                .setUserId(userId).setService(CcdiRpc.LocalHttpService_t.LOCAL_HTTP_SERVICE_REMOTE_FILES).build(),
                CcdiRpc.GetLocalHttpInfoOutput.parser());
        if (info == null || !info.getSessionHandle().equals(ex.getRequestHeaders().getFirst("x-ac-sessionHandle"))
                || !info.getServiceTicket().equals(ex.getRequestHeaders().getFirst("x-ac-serviceTicket"))) {
            throw new HttpError(401, "not signed in or wrong session");
        }
        return userId;
    }

    /** One CcdiRpc call on the CCD stand-in, as the SDK makes it; null on an error status. */
    private <T> T rpc(String method, MessageLite in, Parser<T> parser) {
        try {
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            RpcRequestHeader.newBuilder().setMethodName(method).build().writeDelimitedTo(req);
            in.writeDelimitedTo(req);
            InputStream reply = new ByteArrayInputStream(ccd.protoRpc(-1, req.toByteArray()));
            RpcStatus status = RpcStatus.parseDelimitedFrom(reply);
            if (status == null || status.getStatus() != RpcStatus.Status.OK || status.getAppStatus() < 0) return null;
            return parser.parseDelimitedFrom(reply);
        } catch (IOException e) {
            return null;
        }
    }

    private String upload(long userId, String rest, Map<String, String> q, byte[] bytes)
            throws HttpError, IOException {
        String name = name(rest);
        Doc d = q.get("compId") == null ? null : docs(userId).get(q.get("compId"));
        if (d == null) d = byName(userId, name);
        long deviceId = 0;
        String deviceName = "Android";
        if (ccd != null) {
            CcdiRpc.GetSystemStateOutput state = rpc("GetSystemState",
                    CcdiRpc.GetSystemStateInput.newBuilder().setGetDeviceId(true).build(),
                    CcdiRpc.GetSystemStateOutput.parser());
            deviceId = state == null ? 0 : state.getDeviceId();
            CcdiRpc.ListLinkedDevicesOutput devices = rpc("ListLinkedDevices",
                    CcdiRpc.ListLinkedDevicesInput.newBuilder().setUserId(userId).build(),
                    CcdiRpc.ListLinkedDevicesOutput.parser());
            for (int i = 0; devices != null && i < devices.getDevicesCount(); i++) {
                if (devices.getDevices(i).getDeviceId() == deviceId) deviceName = devices.getDevices(i).getDeviceName();
            }
        }
        long lastChanged;
        try {
            lastChanged = q.get("lastChanged") != null ? Long.parseLong(q.get("lastChanged")) : now();
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad lastChanged");
        }
        // The base revision is replaced; a base that is no longer the latest leaves a conflict.
        boolean replace = d == null || d.revisions.isEmpty()
                || String.valueOf(latest(d).revision).equals(q.get("baseRevision"));
        store(userId, d == null ? name : d.name, bytes, deviceId, deviceName, lastChanged, replace);
        return "{\"requestId\":" + nextRequestId++ + "}";
    }

    private Doc move(long userId, String from, String compId, String rev, String to) throws HttpError, IOException {
        Doc d = compId == null ? null : docs(userId).get(compId);
        if (d == null) d = byName(userId, decode(from).replaceFirst("^/*", "/"));
        if (d == null) throw new HttpError(404, "no document " + from);
        if (byName(userId, to) != null) throw new HttpError(409, "exists: " + to);
        if (rev == null) {
            d.name = to;
            save(d);
            return d;
        }
        Revision r = revision(d, rev);
        store(userId, to, Files.readAllBytes(r.file.toPath()), r.updateDevice, r.deviceName,
                r.lastChanged, true);
        d.revisions.remove(r);
        if (d.revisions.isEmpty()) delete(userId, d);
        else save(d);
        r.file.delete();
        preview(r).delete();
        return byName(userId, to);
    }

    // ---------------------------------------------------------------- store

    private void changed() {
        if (ccd != null) ccd.docsDatasetChanged();
    }

    private Revision store(long userId, String fullPath, byte[] bytes, long deviceId, String deviceName,
            long lastChanged, boolean replace) throws IOException {
        Doc d = byName(userId, fullPath);
        if (d == null) {
            d = new Doc();
            d.compId = String.valueOf(nextCompId++);
            d.name = fullPath;
            d.originDevice = deviceId;
            d.originDeviceName = deviceName;
            d.dir = new File(new File(folder, String.valueOf(userId)), d.compId);
            d.dir.mkdirs();
            docs(userId).put(d.compId, d);
        }
        Revision r = new Revision(d.nextRevision++, lastChanged, deviceId, deviceName,
                new File(d.dir, d.nextRevision - 1 + ".data"));
        Files.write(r.file.toPath(), bytes);
        Files.write(preview(r).toPath(), png(16, 16, (int) (r.revision * 0x3f9d1b + d.compId.hashCode()) & 0xffffff));
        if (replace && !d.revisions.isEmpty()) {
            Revision old = d.revisions.remove(d.revisions.size() - 1);
            old.file.delete();
            preview(old).delete();
        }
        d.revisions.add(r);
        save(d);
        return r;
    }

    private void delete(long userId, Doc d) {
        docs(userId).remove(d.compId);
        File[] files = d.dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        d.dir.delete();
    }

    private void save(Doc d) throws IOException {
        Properties p = new Properties();
        p.setProperty("name", d.name);
        p.setProperty("originDevice", String.valueOf(d.originDevice));
        p.setProperty("originDeviceName", d.originDeviceName);
        p.setProperty("nextRevision", String.valueOf(d.nextRevision));
        StringBuilder revs = new StringBuilder();
        for (Revision r : d.revisions) {
            revs.append(revs.length() == 0 ? "" : ",").append(r.revision);
            p.setProperty(r.revision + ".lastChanged", String.valueOf(r.lastChanged));
            p.setProperty(r.revision + ".updateDevice", String.valueOf(r.updateDevice));
            p.setProperty(r.revision + ".deviceName", r.deviceName);
        }
        p.setProperty("revisions", revs.toString());
        try (OutputStream out = new FileOutputStream(new File(d.dir, "doc.properties"))) {
            p.store(out, "DocsCloudServer document");
        }
    }

    private void load() throws IOException {
        File[] userDirs = folder.listFiles(File::isDirectory);
        for (int u = 0; userDirs != null && u < userDirs.length; u++) {
            File[] docDirs = userDirs[u].listFiles(f -> new File(f, "doc.properties").isFile());
            for (int i = 0; docDirs != null && i < docDirs.length; i++) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(new File(docDirs[i], "doc.properties"))) {
                    p.load(in);
                }
                Doc d = new Doc();
                d.dir = docDirs[i];
                d.compId = d.dir.getName();
                d.name = p.getProperty("name");
                d.originDevice = Long.parseLong(p.getProperty("originDevice"));
                d.originDeviceName = p.getProperty("originDeviceName");
                d.nextRevision = Integer.parseInt(p.getProperty("nextRevision"));
                for (String rev : p.getProperty("revisions").split(",")) {
                    if (rev.isEmpty()) continue;
                    d.revisions.add(new Revision(Integer.parseInt(rev), Long.parseLong(p.getProperty(rev + ".lastChanged")),
                            Long.parseLong(p.getProperty(rev + ".updateDevice")), p.getProperty(rev + ".deviceName"),
                            new File(d.dir, rev + ".data")));
                }
                docs(Long.parseLong(userDirs[u].getName())).put(d.compId, d);
                nextCompId = Math.max(nextCompId, Long.parseLong(d.compId) + 1);
            }
        }
    }

    private Map<String, Doc> docs(long userId) {
        return users.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private Doc byName(long userId, String fullPath) {
        for (Doc d : docs(userId).values()) {
            if (d.name.equals(fullPath)) return d;
        }
        return null;
    }

    /** By compId when given, else by the (encoded) path; the path may start with "//". */
    private Doc find(long userId, String rawPath, String compId) throws HttpError {
        Doc d = compId != null ? docs(userId).get(compId) : byName(userId, name(rawPath));
        if (d == null) throw new HttpError(404, "no document " + rawPath);
        return d;
    }

    private static Revision latest(Doc d) {
        return d.revisions.get(d.revisions.size() - 1);
    }

    private static Revision revision(Doc d, String number) throws HttpError {
        for (Revision r : d.revisions) {
            if (String.valueOf(r.revision).equals(number)) return r;
        }
        throw new HttpError(404, "no revision " + number + " of " + d.name);
    }

    private static File preview(Revision r) {
        return new File(r.file.getParentFile(), r.revision + ".png");
    }

    // ---------------------------------------------------------------- JSON

    private String list(long userId, Map<String, String> q) throws HttpError {
        List<Doc> docs = new ArrayList<>(docs(userId).values());
        Comparator<Doc> byTime = Comparator.comparingLong(d -> -latest(d).lastChanged);
        docs.sort("name".equals(q.get("sortBy")) ? Comparator.comparing(d -> d.name) : byTime);
        int start, count;
        try {
            start = q.get("start") == null ? 0 : Integer.parseInt(q.get("start"));
            count = q.get("count") == null ? 0 : Integer.parseInt(q.get("count"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad start or count");
        }
        int end = count <= 0 ? docs.size() : Math.min(docs.size(), start + count);
        StringBuilder files = new StringBuilder();
        for (int i = Math.max(0, start); i < end; i++) {
            files.append(files.length() == 0 ? "" : ",").append(json(docs.get(i), null));
        }
        return "{\"numOfFiles\":" + Math.max(0, end - Math.max(0, start)) + ",\"files\":[" + files + "]}";
    }

    private static String json(Doc d, Revision only) {
        StringBuilder revs = new StringBuilder();
        for (Revision r : d.revisions) {
            if (only != null && only != r) continue;
            String query = "?compId=" + d.compId + "&revision=" + r.revision;
            revs.append(revs.length() == 0 ? "" : ",")
                    .append("{\"revision\":").append(r.revision)
                    .append(",\"size\":").append(r.file.length())
                    .append(",\"lastChanged\":").append(r.lastChanged)
                    .append(",\"updateDevice\":").append(r.updateDevice)
                    .append(",\"deviceName\":").append(JSONObject.quote(r.deviceName))
                    .append(",\"previewUri\":").append(JSONObject.quote("/clouddoc/preview/" + d.compId + "/" + r.revision))
                    .append(",\"downloadUrl\":").append(JSONObject.quote("/clouddoc/file" + encodePath(d.name) + query))
                    .append("}");
        }
        return "{\"name\":" + JSONObject.quote(d.name) + ",\"compId\":" + JSONObject.quote(d.compId)
                + ",\"numOfRevisions\":" + d.revisions.size() + ",\"originDevice\":" + d.originDevice
                + ",\"originDeviceName\":" + JSONObject.quote(d.originDeviceName)
                + ",\"revisionList\":[" + revs + "]}";
    }

    // ---------------------------------------------------------------- helpers

    /** The document name of an encoded path: decoded, with exactly one leading "/". */
    private static String name(String rawPath) {
        return decode(rawPath).replaceFirst("^/*", "/");
    }

    private static String encodePath(String name) {
        StringBuilder sb = new StringBuilder();
        for (String segment : name.split("/")) {
            if (segment.isEmpty()) continue;
            try {
                sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private long now() {
        lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
        return lastTime;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < width; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter method, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
