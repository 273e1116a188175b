/*
 * Backend stand-in for the app: the real backend is not here. Plain Java 17 with the JDK's own
 * HTTP server, started with `java stubs/backend/BackendServer.java [PORT [DATA_FILE]]` (8081 and
 * backend.properties beside it by default); it serves the paths of the app's Api under
 * /cloudserver. Versions and people come from the data file; logins, recognitions, certificates
 * and collections are kept in memory while it runs.
 * No OCR can be done here: /idcard/analysis tells the person by the colour of the card image,
 * whose mean colour is matched against the card colour that the data file gives each person.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    private final Properties data = new Properties();
    private final Map<String, Map<String, String>> logins = new HashMap<>(); // token -> login sent
    private final Set<String> recognised = new HashSet<>(); // idcard|ywType|ywCode
    private final Map<String, String[]> verifications = new HashMap<>(); // verifyId -> idcard, ywType, ywCode
    private final Map<String, Integer> collections = new HashMap<>(); // idcard -> photos stored
    private final Map<String, byte[]> collectedPhotos = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path file = args.length > 1 ? Path.of(args[1]) : Path.of("stubs/backend/backend.properties");
        HttpServer server = start(port, file);
        System.out.println("Backend stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/cloudserver");
    }

    public static HttpServer start(int port, Path file) throws IOException {
        BackendServer backend = new BackendServer();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            backend.data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cloudserver/", backend::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cloudserver".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String ywType = header(exchange, "ywType"), ywCode = header(exchange, "ywCode");
        Map<String, String> login = logins.get(header(exchange, "token"));
        try {
            switch (path) {
                case "/app/version":
                    send(exchange, 200, json("versionNumber", data.getProperty("version.number"),
                            "enforcement", data.getProperty("version.enforcement"),
                            "downloadUrl", data.getProperty("version.downloadUrl")), "application/json");
                    return;
                case "/login":
                    String uid = field(text, "uid");
                    if (name(uid) == null) {
                        send(exchange, 404, "未找到该身份证号的参保人员", "text/plain");
                    } else if (!livenessSent(text)) {
                        send(exchange, 400, "活体检测数据不完整", "text/plain");
                    } else {
                        String token = UUID.randomUUID().toString();
                        logins.put(token, Map.of("uid", uid, "bestPhoto", field(text, "bestPhoto")));
                        send(exchange, 200, token, "text/plain");
                    }
                    return;
                case "/idcard/analysis":
                    analyse(exchange, body);
                    return;
                case "/collection":
                    String idCard = field(text, "idCard");
                    byte[] photo = base64(field(text, "base64Photo"));
                    if (name(idCard) == null || photo == null) {
                        send(exchange, 400, "采集数据不完整", "text/plain");
                    } else {
                        collectedPhotos.put(idCard, photo);
                        collections.merge(idCard, 1, Integer::sum);
                        send(exchange, 200, json("result", "ok", "collections", String.valueOf(collections.get(idCard))), "application/json");
                    }
                    return;
            }
            if (login == null) {
                send(exchange, 401, "登录已失效，请重新登录", "text/plain");
                return;
            }
            switch (path) {
                case "/user/info":
                    String idcard = query.get("idcard");
                    if (name(idcard) == null)
                        send(exchange, 404, "未找到该身份证号的参保人员", "text/plain");
                    else
                        send(exchange, 200, json("idcard", idcard, "name", name(idcard)), "application/json");
                    return;
                case "/user/status":
                    if (name(query.get("idcard")) == null)
                        send(exchange, 404, "未找到该身份证号的参保人员", "text/plain");
                    else
                        send(exchange, 200, String.valueOf(recognised.contains(query.get("idcard") + "|" + ywType + "|" + ywCode)), "text/plain");
                    return;
                case "/recognition/self":
                    recognise(exchange, login.get("uid"), base64(login.get("bestPhoto")) != null, ywType, ywCode);
                    return;
                case "/recognition/relatives":
                    recognise(exchange, field(text, "uid"), livenessSent(text), ywType, ywCode);
                    return;
                case "/pdf":
                    String[] verification = verifications.get(query.get("verifyId"));
                    if (verification == null)
                        send(exchange, 404, "认证凭证不存在", "text/plain");
                    else
                        send(exchange, 200, pdf("养老资格认证凭证", "姓名：" + name(verification[0]), "身份证号：" + verification[0],
                                "业务：" + verification[1] + " " + verification[2], "凭证号：" + query.get("verifyId")), "application/pdf");
                    return;
                default:
                    send(exchange, 404, "no such path: " + path, "text/plain");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "服务器内部错误：" + e, "text/plain");
        }
    }

    private void recognise(HttpExchange exchange, String idcard, boolean photosSent, String ywType, String ywCode) throws IOException {
        String result;
        String verifyId = null;
        if (name(idcard) == null) {
            result = "未找到该身份证号的参保人员";
        } else if (!photosSent) {
            result = "活体检测数据不完整";
        } else if (ywType.isEmpty() || ywCode.isEmpty()) {
            result = "未选择业务类型";
        } else if (!recognised.add(idcard + "|" + ywType + "|" + ywCode)) {
            result = "已完成认证，无需重复认证";
        } else {
            result = "1";
            verifyId = UUID.randomUUID().toString().replace("-", "");
            verifications.put(verifyId, new String[]{idcard, ywType, ywCode});
        }
        send(exchange, 200, json("result", result, "verifyId", verifyId), "application/json");
    }

    // The person whose card colour is nearest to the uploaded image's mean colour.
    private void analyse(HttpExchange exchange, byte[] body) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(filePart(exchange, body)));
        if (image == null) {
            send(exchange, 400, "无法读取身份证图片", "text/plain");
            return;
        }
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += rgb >> 16 & 0xff;
                g += rgb >> 8 & 0xff;
                b += rgb & 0xff;
            }
        long pixels = (long) image.getWidth() * image.getHeight();
        String found = null;
        double nearest = 60;
        for (String key : data.stringPropertyNames()) {
            if (!key.startsWith("person."))
                continue;
            int colour = Integer.parseInt(data.getProperty(key).split(",")[1], 16);
            double distance = Math.sqrt(Math.pow(r / pixels - (colour >> 16 & 0xff), 2)
                    + Math.pow(g / pixels - (colour >> 8 & 0xff), 2) + Math.pow(b / pixels - (colour & 0xff), 2));
            if (distance < nearest) {
                nearest = distance;
                found = key.substring("person.".length());
            }
        }
        if (found == null)
            send(exchange, 404, "未能识别身份证", "text/plain");
        else
            send(exchange, 200, json("id_card_number", found, "name", name(found)), "application/json");
    }

    private String name(String idcard) {
        String person = idcard == null ? null : data.getProperty("person." + idcard);
        return person == null ? null : person.split(",")[0];
    }

    private static boolean livenessSent(String json) {
        return !field(json, "delta").isEmpty() && base64(field(json, "bestPhoto")) != null
                && base64(field(json, "envPhoto")) != null;
    }

    private static byte[] base64(String s) {
        try {
            byte[] bytes = Base64.getDecoder().decode(s);
            return bytes.length > 0 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // A string field of a flat JSON object, "" when absent.
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find())
            return "";
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            escape.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        escape.appendTail(out);
        return out.toString();
    }

    private static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1] == null ? "null"
                    : "\"" + pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            out.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":").append(value);
        }
        return out.append('}').toString();
    }

    // The bytes of the first file of a multipart/form-data body.
    private static byte[] filePart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int start = latin.indexOf("\r\n\r\n", latin.indexOf("filename=")) + 4;
        int end = latin.indexOf("\r\n" + boundary, start);
        return latin.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    // A one-page PDF with the lines given, in the standard Chinese font that PDF readers carry.
    private static byte[] pdf(String... lines) {
        StringBuilder content = new StringBuilder("BT /F1 18 Tf 60 780 Td 26 TL");
        for (String line : lines) {
            content.append(" <");
            for (char c : line.toCharArray())
                content.append(String.format("%04X", (int) c));
            content.append("> Tj T*");
        }
        content.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [6 0 R] >>",
                "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 7 0 R >>",
                "<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    private static void send(HttpExchange exchange, int status, Object body, String type) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + (body instanceof byte[] ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
