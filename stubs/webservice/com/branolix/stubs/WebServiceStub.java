/*
 * Stand-in for the app's web service, which can't be had here: a small HTTP server on this
 * machine that reads its site, users, apps, message counts and portal records from site.json
 * beside it and computes each answer from the request. Images are the placeholder PNGs in images/.
 */
package com.branolix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class WebServiceStub {
    private static final String USER_COOKIE = "BENQGURU.GAIA.USERID";

    private final Path dir;
    private final JsonObject data;
    private final KeyPair keyPair;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> otpCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<String, String>();

    public WebServiceStub(Path dir, String host, int port) throws Exception {
        this.dir = dir;
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(dir.resolve("site.json")),
                StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, JsonObject.class);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The stand-in with the data beside this file, on 127.0.0.1 and a free port. */
    public static WebServiceStub start() throws Exception {
        return new WebServiceStub(Paths.get("stubs", "webservice"), "127.0.0.1", 0);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data the stand-in answers from; a test may change it. */
    public JsonObject data() {
        return data;
    }

    /** The code last sent to the account, as its text message would carry it. */
    public String otpSentTo(String account) {
        return otpCodes.get(account);
    }

    /** The push device token the account last logged in with. */
    public String deviceTokenOf(String account) {
        return deviceTokens.get(account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/logon/Config")) {
                json(exchange, 200, config());
            } else if (path.equals("/api/logon/Resource")) {
                boolean known = "logo.png".equals(query.get("name"))
                        && site().get("code").getAsString().equals(query.get("siteCode"));
                image(exchange, known ? "logo.png" : null);
            } else if (path.equals("/api/logon") && exchange.getRequestMethod().equals("POST")) {
                login(exchange);
            } else if (path.equals("/api/mobile/MyApp")) {
                json(exchange, 200, myApps(user(exchange)));
            } else if (path.equals("/api/message/Count")) {
                json(exchange, 200, count(user(exchange), query.get("app")));
            } else if (path.equals("/api/sso/gaia")) {
                json(exchange, 200, sso(query));
            } else if (path.equals("/api/portal/All")) {
                json(exchange, 200, portal());
            } else if (path.startsWith("/file/DownloadImage/") || path.startsWith("/file/Download/")) {
                image(exchange, "icon.png");
            } else if (path.startsWith("/content/images/oauth/") && path.endsWith(".png")) {
                String provider = path.substring("/content/images/oauth/".length(), path.length() - 4);
                boolean known = ("; " + site().get("oauthProviders").getAsString().replace(";", "; ") + ";")
                        .contains("; " + provider + ";");
                image(exchange, known ? "oauth.png" : null);
            } else {
                image(exchange, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(exchange, 500, message(false, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private JsonObject site() {
        return data.getAsJsonObject("site");
    }

    private Map<String, Object> config() {
        JsonObject site = site();
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        String xml = "<RSAKeyValue><Modulus>" + base64(unsigned(key.getModulus())) + "</Modulus><Exponent>"
                + base64(unsigned(key.getPublicExponent())) + "</Exponent></RSAKeyValue>";
        Map<String, Object> rsp = new LinkedHashMap<String, Object>();
        rsp.put("Flag", true);
        rsp.put("IsEncrypt", site.get("encrypt").getAsBoolean());
        rsp.put("AppEncryptKey", base64(xml.getBytes(StandardCharsets.UTF_8)));
        rsp.put("AppCustomName", site.get("appName").getAsString());
        rsp.put("SiteCode", site.get("code").getAsString());
        rsp.put("ServerVersion", site.get("serverVersion").getAsString());
        rsp.put("VersionDetector", site.get("versionDetector").getAsString());
        rsp.put("VersionMessage", site.get("versionMessage").getAsString());
        rsp.put("OAuthProviders", site.get("oauthProviders").getAsString());
        rsp.put("IsAllowAutoLogon", site.get("allowAutoLogon").getAsBoolean());
        rsp.put("SupportLanguages", site.get("languages"));
        return rsp;
    }

    private void login(HttpExchange exchange) throws Exception {
        JsonObject req;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            req = new Gson().fromJson(in, JsonObject.class);
        }
        String account = string(req, "Account");
        String password = string(req, "Password");
        if (req.has("IsEncrypted") && req.get("IsEncrypted").getAsBoolean() && password != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                password = new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                password = null;
            }
        }
        JsonObject user = findUser("account", account);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            Map<String, Object> rsp = message(false, "Wrong user name or password");
            rsp.put("ErrorCode", "10");
            json(exchange, 200, rsp);
            return;
        }
        if (user.has("otp") && user.get("otp").getAsBoolean()) {
            String sent = otpCodes.get(account);
            String otpCode = string(req, "otpCode");
            if (sent == null || otpCode == null || !otpCode.equals(sent)) {
                sent = String.format("%06d", random.nextInt(1000000));
                otpCodes.put(account, sent);
                System.out.println("[web service stand-in] text message to " + account + ": your code is " + sent);
                Map<String, Object> rsp = message(false, "Enter the code sent to your phone");
                rsp.put("NeedOtp", true);
                rsp.put("ErrorCode", "20");
                json(exchange, 200, rsp);
                return;
            }
            otpCodes.remove(account);
        }
        deviceTokens.put(account, string(req, "DeviceToken") == null ? "" : string(req, "DeviceToken"));
        String culture = string(req, "CultureCode");
        String userId = user.get("userId").getAsString();
        exchange.getResponseHeaders().add("Set-Cookie", USER_COOKIE + "=" + userId + "; path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "BENGGURU.GAIA.CULTURE_CODE="
                + (culture == null || culture.isEmpty() ? "en-US" : culture) + "; path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "BENGGURU.GAIA.DEVICE_ID="
                + hex(sha256(userId + "/" + deviceTokens.get(account))).substring(0, 16) + "; path=/");
        Map<String, Object> rsp = message(true, "");
        rsp.put("Account", account);
        rsp.put("UserId", userId);
        rsp.put("Muid", user.get("muid").getAsString());
        rsp.put("ReturnUrl", user.get("returnUrl").getAsString());
        json(exchange, 200, rsp);
    }

    private Map<String, Object> myApps(JsonObject user) {
        if (user == null) {
            return message(false, "Not logged in");
        }
        JsonArray apps = new JsonArray();
        for (JsonElement name : user.getAsJsonArray("apps")) {
            for (JsonElement app : data.getAsJsonArray("apps")) {
                if (app.getAsJsonObject().get("Name").equals(name)) {
                    JsonObject copy = app.getAsJsonObject().deepCopy();
                    String start = copy.get("StartupArgument1").getAsString();
                    copy.addProperty("StartupArgument1", start.replace("{server}", address()));
                    apps.add(copy);
                }
            }
        }
        Map<String, Object> rsp = message(true, "");
        rsp.put("Apps", apps);
        return rsp;
    }

    private Map<String, Object> count(JsonObject user, String app) {
        if (user == null) {
            return message(false, "Not logged in");
        }
        JsonElement count = user.getAsJsonObject("counts").get(app);
        Map<String, Object> rsp = message(true, "");
        rsp.put("Count", count == null ? "0" : count.getAsString());
        return rsp;
    }

    private Map<String, Object> sso(Map<String, String> query) throws Exception {
        Map<String, Object> rsp = new LinkedHashMap<String, Object>();
        String target = query.get("targetSystem");
        String sid = query.get("sid");
        String expiredTime = query.get("expiredTime");
        String error = null;
        if (target == null || !site().getAsJsonArray("ssoSystems").contains(new JsonPrimitive(target))) {
            error = "Unknown target system";
        } else if (findUser("account", sid) == null && findUser("userId", sid) == null) {
            error = "Unknown sid";
        } else {
            try {
                if (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(expiredTime).getTime()
                        < System.currentTimeMillis()) {
                    error = "Expired";
                }
            } catch (ParseException | NullPointerException e) {
                error = "Bad expiredTime";
            }
        }
        rsp.put("IsSuccessful", error == null);
        if (error == null) {
            rsp.put("Data", address() + "/sso/login?ticket=" + hex(sha256(sid + "|" + target + "|" + expiredTime)));
        } else {
            rsp.put("ErrorMessage", error);
        }
        return rsp;
    }

    private Map<String, Object> portal() {
        JsonArray records = data.getAsJsonArray("portal");
        Map<String, Object> rsp = message(true, "");
        rsp.put("PageSize", String.valueOf(records.size()));
        rsp.put("PageCount", "1");
        rsp.put("PageIndex", "1");
        rsp.put("Records", records);
        return rsp;
    }

    private JsonObject user(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(USER_COOKIE)) {
                return findUser("userId", pair[1]);
            }
        }
        return null;
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get(key).getAsString().equals(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, Object> message(boolean flag, String message) {
        Map<String, Object> rsp = new LinkedHashMap<String, Object>();
        rsp.put("Flag", flag);
        rsp.put("Message", message);
        return rsp;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void json(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange, String name) throws IOException {
        if (name == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(dir.resolve("images").resolve(name)));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
