// Stands in for the back-office server (HTTPS POST <address>/hs/data_exchange/<Method>) that TSrvComm talks to.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * java stubs/server/BackOfficeServer.java PORT DATAFILE (from the project folder; PORT 0 takes a free one).
 * DATAFILE (JSON) is its whole database: read at each request, written back after each change, so what the
 * app uploads lands there and changes queued there reach the app.
 */
public class BackOfficeServer {
    static final String PATH = "/hs/data_exchange/";
    static final char[] KEYSTORE_PASSWORD = "posstub".toCharArray();
    static Path file;
    static Map<String, Object> data;

    public static void main(String[] args) throws Exception {
        file = Path.of(args[1]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, BackOfficeServer::handle);
        server.start();
        System.out.println("Back-office stand-in on https://127.0.0.1:" + server.getAddress().getPort() + " data " + file);
    }

    /** A refusal with its status code; the body is the JSON error the app's ShowError reads. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring(PATH.length());
        byte[] body = ex.getRequestBody().readAllBytes();
        int code = 200;
        Object answer;
        try {
            data = map(parse(Files.readString(file)));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String expected = data.get("login") + ":" + data.get("password");
            if (auth == null || !auth.startsWith("Basic ")
                    || !expected.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)))
                throw new Failure(401, "Authorization has been denied for this request.");
            answer = call(method, ex, body);
        } catch (Failure f) {
            code = f.code;
            answer = Map.of("Message", f.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = Map.of("Message", "An error has occurred.", "ExceptionMessage", String.valueOf(e), "ExceptionType", e.getClass().getName());
        }
        System.out.println(method + " -> " + code);
        byte[] out = answer instanceof byte[] ? (byte[]) answer
                : (answer instanceof String ? (String) answer : write(answer, 2)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                : answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** One method. The JSON body is {"last_id": n (paged lists), "auth": {...}, "data": value}, or the credentials alone. */
    static Object call(String method, HttpExchange ex, byte[] body) throws IOException {
        if (method.equals("UploadPictures")) return upload(ex, body);
        Map<String, Object> request = map(parse(new String(body, StandardCharsets.UTF_8)));
        Object arg = request.get("data");
        switch (method) {
            case "GetConfig":
                return data.get("config");
            case "getOverlay":
                return picture(map(map(data.get("events")).get(String.valueOf(arg))).get("overlay"));
            case "getGreenScreenBG":
                return picture(map(map(data.get("events")).get(String.valueOf(arg))).get("green_screen"));
            case "GetCategoriesPageCount":
                return pages("categories");
            case "GetItemsPageCount":
                return pages("items");
            case "GetEmployeesPageCount":
                return pages("employees");
            case "GetMoshtixPagesCount":
                return pages("tickets");
            case "GetCategories":
                return after("categories", request.get("last_id"));
            case "GetItems":
                return after("items", request.get("last_id"));
            case "GetEmployees":
                return after("employees", map(arg).get("last_id"));
            case "GetMoshtixData": {
                List<Object> tickets = list("tickets");
                int from = Math.min(num(arg) * num(data.get("page_size")), tickets.size());
                return tickets.subList(from, Math.min(from + num(data.get("page_size")), tickets.size()));
            }
            case "getPicture":
                return picture(map(data.get("pictures")).get(arg));
            case "GetEmployeeImage":
                return picture(map(data.get("photos")).get(arg));
            case "CheckTicket": {
                Map<String, Object> ticket = find("tickets", "OrderID", map(arg).get("id"));
                if (ticket == null || !Objects.equals(String.valueOf(ticket.get("Barcode")), map(arg).get("secr")))
                    throw new Failure(404, "Ticket not found");
                if (num(map(arg).get("ActivateTicket")) == 1) {
                    if (num(ticket.get("activated")) >= num(ticket.get("qty")))
                        throw new Failure(409, "All tickets of this order are activated already");
                    ticket.put("activated", num(ticket.get("activated")) + 1);
                    save();
                }
                return ticket;
            }
            case "SignInEmployee":
            case "SignOutEmployee": {
                if (find("employees", "Code", arg) == null) throw new Failure(404, "Employee not found");
                Map<String, Object> shift = new LinkedHashMap<>();
                shift.put("Code", arg);
                shift.put("action", method.equals("SignInEmployee") ? "in" : "out");
                shift.put("dt", map(request.get("auth")).get("dt"));
                list("attendance").add(shift);
                save();
                return shift;
            }
            case "UpdateCustomers":
                return keep("customers", "TagID", arg);
            case "TopUpsExport":
                return keep("topups_received", "ID", arg);
            case "ImportSales":
                return keep("sales", "ID", arg);
            case "ImportRefunds":
                return keep("refunds", "id", arg);
            case "TopUpTransferedToAChip":
            case "GotTheTopUpList":
                return topUps(method.equals("TopUpTransferedToAChip"), arg);
            case "WhatsNewForMe":
                return news();
            case "AckUpdates": {
                // the queued changes up to the acknowledged number are dropped
                int acked = num(data.get("updates_acked")), drop = Math.min(num(arg) - acked, list("updates").size());
                if (drop > 0) {
                    list("updates").subList(0, drop).clear();
                    data.put("updates_acked", acked + drop);
                    save();
                }
                return Map.of("updates_acked", num(data.get("updates_acked")));
            }
            default:
                throw new Failure(404, "No method " + method);
        }
    }

    static Object picture(Object base64) {
        if (base64 == null) throw new Failure(404, "No picture");
        return Base64.getDecoder().decode((String) base64);
    }

    static Map<String, Object> pages(String name) {
        int size = num(data.get("page_size"));
        return Map.of("pages", (list(name).size() + size - 1) / size);
    }

    /** The next page of a list ordered by Code: the records after last_id (the Code of the previous page's last one). */
    static List<Object> after(String name, Object lastId) {
        List<Object> page = new ArrayList<>();
        for (Object record : sorted(name))
            if (compare(map(record).get("Code"), lastId) > 0 && page.size() < num(data.get("page_size"))) page.add(record);
        return page;
    }

    static List<Object> sorted(String name) {
        List<Object> copy = new ArrayList<>(list(name));
        copy.sort((a, b) -> compare(map(a).get("Code"), map(b).get("Code")));
        return copy;
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Stores the uploaded records (a record sent again replaces the stored one) and answers with the keys it took. */
    static List<Object> keep(String name, String key, Object records) {
        List<Object> accepted = new ArrayList<>();
        for (Object record : (List<?>) records) {
            Object id = map(record).get(key);
            if (id == null) continue;
            list(name).remove(find(name, key, id));
            list(name).add(record);
            accepted.add(id);
        }
        save();
        return accepted;
    }

    /**
     * Server top-ups: status 0 waits for a terminal, 1 a terminal has it, 2 it is on a tag. The terminal reports
     * the ones on a tag (they may then be deleted there) and confirms the pending ones it has taken.
     */
    static Map<String, Object> topUps(boolean onTag, Object reported) {
        List<Object> canDelete = new ArrayList<>();
        for (Object report : (List<?>) reported) {
            Map<String, Object> topUp = find("topups", "id", map(report).get("id"));
            if (topUp == null) continue;
            if (onTag && num(map(report).get("status")) == 2) {
                topUp.put("status", 2);
                canDelete.add(topUp.get("id"));
            }
            if (!onTag && num(topUp.get("status")) == 0) topUp.put("status", 1);
        }
        save();
        List<Object> pending = new ArrayList<>();
        for (Object topUp : list("topups"))
            if (num(map(topUp).get("status")) == 0) pending.add(topUp);
        return Map.of("PendingTopups", pending, "CanDelete", canDelete);
    }

    /** The queued changes and the counters, zipped; nothing queued gives an empty answer. */
    static byte[] news() throws IOException {
        List<Object> updates = new ArrayList<>(list("updates"));
        if (updates.isEmpty()) return new byte[0];
        int count = updates.size();
        updates.add(Map.of("SentNr", count));
        updates.add(Map.of("ReceivedNr", num(data.get("updates_acked")) + count));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("updates.json"));
            zip.write(write(updates, 2).getBytes(StandardCharsets.UTF_8));
        }
        return zipped.toByteArray();
    }

    /** One multipart part, the picture file; its details come in the headers. Answers with the picture's id. */
    static String upload(HttpExchange ex, byte[] body) {
        String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4, end = text.lastIndexOf("\r\n" + boundary);
        Map<String, Object> picture = new LinkedHashMap<>();
        for (String header : new String[]{"id", "TAGID", "TimeStamp", "EventID", "ShareOnFacebook", "email", "phone"})
            picture.put(header, ex.getRequestHeaders().getFirst(header));
        picture.put("picture", Base64.getEncoder().encodeToString(text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1)));
        keep("uploaded_pictures", "id", List.of(picture));
        return String.valueOf(picture.get("id"));
    }

    static Map<String, Object> find(String name, String key, Object value) {
        for (Object record : list(name))
            if (String.valueOf(map(record).get(key)).equals(String.valueOf(value))) return map(record);
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(String name) {
        return (List<Object>) data.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        if (value == null) throw new Failure(404, "Not found");
        return (Map<String, Object>) value;
    }

    static int num(Object value) {
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt((String) value);
    }

    static void save() {
        try {
            Files.writeString(file, write(data, 0));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // JSON: objects as LinkedHashMap, arrays as ArrayList, whole numbers as Long, others as Double.
    static int at;

    static Object parse(String text) {
        at = 0;
        return value(text);
    }

    static Object value(String s) {
        while (Character.isWhitespace(s.charAt(at))) at++;
        char c = s.charAt(at);
        if (c == '{' || c == '[') {
            Map<String, Object> object = new LinkedHashMap<>();
            List<Object> array = new ArrayList<>();
            at++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at))) at++;
                if (s.charAt(at) == ',') at++;
                else if (s.charAt(at) == '}' || s.charAt(at) == ']') return s.charAt(at++) == '}' ? object : array;
                else if (c == '[') array.add(value(s));
                else {
                    String key = (String) value(s);
                    while (s.charAt(at) != ':') at++;
                    at++;
                    object.put(key, value(s));
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at++; (c = s.charAt(at++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(at++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(at, at + 4), 16);
                    at += 4;
                } else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            return b.toString();
        }
        int start = at;
        while (at < s.length() && ",}] \t\r\n".indexOf(s.charAt(at)) < 0) at++;
        String word = s.substring(start, at);
        if (word.equals("null")) return null;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
    }

    /** Writes a value; the first two levels one entry a line. */
    static String write(Object value, int depth) {
        String open = depth < 2 ? "\n" + " ".repeat(depth + 1) : "", close = depth < 2 ? "\n" + " ".repeat(depth) : "";
        if (value instanceof Map) {
            if (((Map<?, ?>) value).isEmpty()) return "{}";
            StringJoiner j = new StringJoiner("," + open, "{" + open, close + "}");
            ((Map<?, ?>) value).forEach((k, v) -> j.add(quote(String.valueOf(k)) + ": " + write(v, depth + 1)));
            return j.toString();
        }
        if (value instanceof List) {
            if (((List<?>) value).isEmpty()) return "[]";
            StringJoiner j = new StringJoiner("," + open, "[" + open, close + "]");
            ((List<?>) value).forEach(v -> j.add(write(v, depth + 1)));
            return j.toString();
        }
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
