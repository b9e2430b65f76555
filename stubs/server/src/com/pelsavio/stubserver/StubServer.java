/*
 * Stand-in for the management server, which can't be had here. Written from this client's callers
 * (network/, protocol/, LoginManager, the launcher, the channels); it does the work from its own
 * data file (accounts.json) and gives no canned answers. Plain Java 17 + gson, loopback only.
 *
 * Start:  stubs/server/run.sh [httpsPort] [vmPort] [dataFile] [keystore]
 *    or:  java -cp <classes>:<gson.jar> com.pelsavio.stubserver.StubServer 8443 5901 stubs/server/accounts.json
 * Tests:  StubServer s = StubServer.start(dataFile, keystore); s.httpsPort(); s.vmPort(); s.stop();
 *
 * HTTPS (self-signed certificate made with keytool on first start into the keystore file):
 *   POST /api/v1/portal/cfg                 VersionCheckRequest -> ConfigResponse
 *   POST <api_prefix>login                  LoginRequest        -> LoginResponse
 *   POST <api_prefix>chpwd                  ChangePasswordRequest -> AuthTokenResponse
 *   POST <api_prefix>chkunia                TokenAuthRequest    -> VncTokenResponse
 *   POST <api_prefix>pingunia               PingUniaRequest     -> StatusResponse
 *   POST <api_prefix>stopunia               StopUniaRequest     -> BasicResponse
 *   POST <api_prefix>devicetoken            DeviceBindRequest   -> EmptyResponse
 *   POST <api_prefix>get_app_info           LocaleRequest       -> AppListResponse (app_info)
 *   POST <api_prefix>get_wall_paper         LocaleRequest       -> AppListResponse (wall_paper)
 *   POST <api_prefix>get_watermark          UsernameRequest     -> WatermarkResponse
 *   POST <api_prefix>syncpwd                LockCredentials     -> NullPayload
 *   GET  static/icons/<package>.png, static/wallpaper/<user>.png, static/branding/{logo,banner}.png,
 *        speedtest (AccountManager.getSpeedTestUrl), the licence page (config license_url, which the
 *        client takes as its web path), the update page (client_img download_apk, the client's
 *        portal path) and any file under <data dir>/www/ (e.g. www/download/SafeMobile.apk).
 * <api_prefix> is the config's "url" field, which the client takes as AccountManager.apiPrefix
 * (accounts.json config.api_prefix, "/api/v1/mobile/").
 * Success is HTTP 200 with a JSON body; failures are HTTP 4xx with {"code":N,"detail":"..."}:
 * 4000 unknown user / wrong password, 4001 stale timestamp (salt timeout), 4003 bad input,
 * 4004 password change needed, 4012 account disabled or expired; HTTP 401 when the call's token
 * (or, for calls without one, the named user's session) is not a live session.
 * Passwords are checked per the config's "encryption" mode as the client's ciphers make them
 * (Ciphers: 0 plain, 1 Blowfish, 2 named; NTLM mode 3 is refused). A login gets a session token
 * and starts the user's VM, which is ready after config vm_boot_seconds (sent as last_boot_time):
 * until then the login's vnc_token is null and chkunia answers code 1, then code 0 + vnc_token.
 * stopunia ends the session and stops the VM. The remote VM endpoint is VmEndpoint (plain TCP
 * lines, see there).
 */
package com.pelsavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a loopback HTTPS JSON API and plain GET files from an accounts data file. It keeps
 * per-login sessions keyed by token and per-account VMs in two maps, which the POST calls and the
 * VM endpoint's sessionForVmToken read and change under this object's lock. Every request passes
 * through handle: GETs go to serveGet, other non-POST methods get 405, and a POST body is parsed
 * as JSON (a non-object becomes an empty object) and then routed by dispatch on the part of the
 * path after the config's api_prefix. A Failure thrown along the way becomes its HTTP status with
 * a code/detail body, and any other exception becomes a 500 with code 5000. The constructor loads
 * the data, rejects encryption modes outside 0 to 2, loads or creates the PKCS12 keystore, and
 * creates the VM endpoint before the HTTPS server starts accepting requests.
 */
public class StubServer {
    static final String CONFIG_PATH = "/api/v1/portal/cfg";
    static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();
    /** How long a config timestamp stays good for a login (seconds). */
    static final long TIMESTAMP_WINDOW = 600;

    /** A signed-in user: one per account; a new login replaces the old one. */
    static class Session {
        final Accounts.Account account;
        final String token;
        final Ciphers cipher;
        String deviceToken;

        Session(Accounts.Account account, String token, Ciphers cipher) {
            this.account = account;
            this.token = token;
            this.cipher = cipher;
        }
    }

    /** The user's remote VM: started by the login, ready after the config's boot time. */
    static class Vm {
        final long readyAt;
        final String vncToken = Ciphers.randomHex(16);

        Vm(long readyAt) {
            this.readyAt = readyAt;
        }

        boolean isReady() {
            return System.currentTimeMillis() >= readyAt;
        }
    }

    private final Accounts data;
    private final Path dataDir;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final VmEndpoint vm;
    private final X509Certificate certificate;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Accounts.Account, Vm> vms = new HashMap<>();

    private StubServer(int httpsPort, int vmPort, Path dataFile, Path keystore) throws Exception {
        data = Accounts.load(dataFile);
        if (data.config.encryption < 0 || data.config.encryption > 2) {
            throw new IllegalArgumentException("encryption mode " + data.config.encryption
                    + " is not supported by the stand-in (0 plain, 1 Blowfish, 2 named; NTLM mode 3 is refused)");
        }
        dataDir = dataFile.toAbsolutePath().getParent();
        KeyStore ks = loadOrCreateKeystore(keystore);
        certificate = (X509Certificate) ks.getCertificate("stubserver");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        vm = new VmEndpoint(this, vmPort);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        https.start();
    }

    /** Starts on free loopback ports (for tests); read them with httpsPort() and vmPort(). */
    public static StubServer start(Path dataFile, Path keystore) throws Exception {
        return start(0, 0, dataFile, keystore);
    }

    public static StubServer start(int httpsPort, int vmPort, Path dataFile, Path keystore) throws Exception {
        StubServer s = new StubServer(httpsPort, vmPort, dataFile, keystore);
        s.log("stand-in management server on https://127.0.0.1:" + s.httpsPort()
                + ", VM endpoint on 127.0.0.1:" + s.vmPort() + ", encryption mode " + s.data.config.encryption);
        return s;
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
        vm.close();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int vmPort() {
        return vm.port();
    }

    public VmEndpoint vm() {
        return vm;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** The push token (devicetoken) registered by the user's current session, or null. */
    public synchronized String deviceToken(String username) {
        for (Session s : sessions.values()) {
            if (s.account.username.equals(username)) {
                return s.deviceToken;
            }
        }
        return null;
    }

    /** Switches the config's encryption mode (0, 1 or 2), e.g. for a test of each cipher. */
    public synchronized void setEncryption(int mode) {
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("encryption mode " + mode + " is not supported by the stand-in");
        }
        data.config.encryption = mode;
    }

    /** Sets the config's min_android_client_version (dotted), e.g. above the app's to ask for an update. */
    public synchronized void setMinClientVersion(String version) {
        data.config.min_android_client_version = version;
    }

    void log(String msg) {
        System.out.println(LocalTime.now().withNano(0) + " [stub] " + msg);
    }

    // ---------------------------------------------------------------- certificate

    private KeyStore loadOrCreateKeystore(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            if (keystore.toAbsolutePath().getParent() != null) {
                Files.createDirectories(keystore.toAbsolutePath().getParent());
            }
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            if (!Files.exists(Paths.get(keytool))) {
                keytool = "keytool";
            }
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1, O=Stand-in management server",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", new String(KEYSTORE_PASSWORD),
                    "-keypass", new String(KEYSTORE_PASSWORD)).inheritIO().start();
            if (p.waitFor() != 0 || !Files.exists(keystore)) {
                throw new IOException("keytool could not make " + keystore);
            }
            log("made a self-signed certificate in " + keystore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        return ks;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Failure extends Exception {
        final int http;
        final int code;

        Failure(int http, int code, String detail) {
            super(detail);
            this.http = http;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                log("GET " + path);
                serveGet(ex, path);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, error(4003, "method not allowed"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log("POST " + path + " " + body);
            JsonObject req;
            try {
                JsonElement e = JsonParser.parseString(body);
                req = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Failure(400, 4003, "body is not JSON");
            }
            JsonObject resp;
            synchronized (this) {
                resp = dispatch(ex, path, req);
            }
            reply(ex, 200, resp);
        } catch (Failure f) {
            reply(ex, f.http, error(f.code, f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, error(5000, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private JsonObject dispatch(HttpExchange ex, String path, JsonObject req) throws Failure {
        if (path.equals(CONFIG_PATH)) {
            return config(ex);
        }
        String prefix = data.config.api_prefix;
        if (path.startsWith(prefix)) {
            switch (path.substring(prefix.length())) {
                case "login":
                    return login(req);
                case "chpwd":
                    return changePassword(req);
                case "chkunia":
                    return checkUnia(req);
                case "pingunia":
                    return pingUnia(req);
                case "stopunia":
                    return stopUnia(req);
                case "devicetoken":
                    return deviceToken(req);
                case "get_app_info":
                    return appInfo(req);
                case "get_wall_paper":
                    return wallpaper(req);
                case "get_watermark":
                    return watermark(req);
                case "syncpwd":
                    return syncPassword(req);
                default:
                    break;
            }
        }
        throw new Failure(404, 4003, "no such call: " + path);
    }

    private static JsonObject error(int code, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("detail", detail);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        return o;
    }

    private void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        log("  -> " + status + " " + body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- config and sign-in

    private JsonObject config(HttpExchange ex) {
        Accounts.Config c = data.config;
        JsonObject o = ok();
        String host = ex.getRequestHeaders().getFirst("Host");
        o.addProperty("server", "https://" + (host != null ? host : "127.0.0.1:" + httpsPort()));
        o.addProperty("url", c.api_prefix);
        o.addProperty("encryption", c.encryption);
        o.addProperty("salt", c.salt);
        o.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        o.addProperty("min_android_client_version", c.min_android_client_version);
        o.addProperty("current_android_client_version", c.current_android_client_version);
        o.addProperty("remember_passwd", c.remember_passwd);
        o.addProperty("change_password", c.change_password);
        o.addProperty("password_level", c.password_level);
        o.addProperty("enabled_ldap", c.enabled_ldap);
        o.addProperty("anti_screen", c.anti_screen);
        o.addProperty("device_bind", c.device_bind);
        o.addProperty("enable_csr", c.enable_csr);
        o.addProperty("graphic_quality", c.graphic_quality);
        if (c.login_fields != null) {
            // each field's "parameter" travels as JSON text, which the client parses again
            JsonArray fields = new JsonArray();
            for (JsonElement e : c.login_fields) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                if (f.has("parameter") && !f.get("parameter").isJsonPrimitive()) {
                    f.addProperty("parameter", f.get("parameter").toString());
                }
                fields.add(f);
            }
            o.add("ui_script", fields);
        }
        o.addProperty("heart_beat", c.heart_beat);
        o.addProperty("last_boot_time", c.vm_boot_seconds);
        o.addProperty("tag", c.tag);
        o.addProperty("single_app", c.single_app);
        if (c.package_name == null || c.package_name.isEmpty()) {
            o.add("package", JsonNull.INSTANCE);
        } else {
            o.addProperty("package", c.package_name);
        }
        o.addProperty("license_url", c.license_url);
        o.addProperty("sa_http_port", httpsPort());
        if (c.branding) {
            // client_img is JSON text inside a string
            JsonObject img = new JsonObject();
            img.addProperty("product_name", c.product_name);
            img.addProperty("banner_text", c.banner_text);
            img.addProperty("logo_image", Assets.LOGO);
            img.addProperty("logo_image_sha", Assets.sha256Hex(Assets.logo()));
            img.addProperty("banner_image", Assets.BANNER);
            img.addProperty("banner_image_sha", Assets.sha256Hex(Assets.banner()));
            img.addProperty("download_apk", c.download_apk);
            o.addProperty("client_img", img.toString());
        }
        return o;
    }

    private void checkTimestamp(String ts) throws Failure {
        if (ts.isEmpty()) {
            return;
        }
        long t;
        try {
            t = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            throw new Failure(403, 4001, "bad timestamp");
        }
        long now = System.currentTimeMillis() / 1000;
        if (t > now + 60 || now - t > TIMESTAMP_WINDOW) {
            throw new Failure(403, 4001, "timestamp too old, fetch the config again");
        }
    }

    /** Finds the account and checks the password field; returns the account. */
    private Accounts.Account authenticate(String username, String password) throws Failure {
        Accounts.Account acc = data.find(username);
        if (acc == null) {
            throw new Failure(403, 4000, "unknown user or wrong password");
        }
        Ciphers cipher = Ciphers.forUser(data.config.encryption, username, acc.password, data.config.salt);
        String ts = cipher.checkPassword(password, acc.password);
        if (ts == null) {
            throw new Failure(403, 4000, "unknown user or wrong password");
        }
        checkTimestamp(ts);
        return acc;
    }

    private Session newSession(Accounts.Account acc, String username) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().account == acc) {
                it.remove();
            }
        }
        Session s = new Session(acc, Ciphers.randomHex(16),
                Ciphers.forUser(data.config.encryption, username, acc.password, data.config.salt));
        sessions.put(s.token, s);
        return s;
    }

    private JsonObject login(JsonObject req) throws Failure {
        String username = str(req, "username");
        Accounts.Account acc = authenticate(username, str(req, "password"));
        if (acc.disabled) {
            throw new Failure(403, 4012, "account disabled");
        }
        if (acc.isExpired()) {
            throw new Failure(403, 4012, "account expired on " + acc.expire_date);
        }
        if (acc.must_change_password) {
            throw new Failure(403, 4004, "the password must be changed first");
        }
        Session s = newSession(acc, username);
        Vm v = vms.get(acc);
        if (v == null) {
            v = new Vm(System.currentTimeMillis() + data.config.vm_boot_seconds * 1000L);
            vms.put(acc, v);
            log("VM of " + acc.username + " starting");
        }

        JsonObject o = ok();
        o.addProperty("token", s.cipher.encrypt(s.token));
        o.addProperty("expire_date", acc.expire_date);
        o.addProperty("unia", "vmi://127.0.0.1:" + vmPort());
        JsonObject display = new JsonObject();
        JsonObject asked = req.has("display") && req.get("display").isJsonObject() ? req.getAsJsonObject("display") : new JsonObject();
        int density = asked.has("density") ? asked.get("density").getAsInt() : 320;
        display.addProperty("x", asked.has("x") ? asked.get("x").getAsInt() : 720);
        display.addProperty("y", asked.has("y") ? asked.get("y").getAsInt() : 1280);
        display.addProperty("density", density);
        display.addProperty("maxdst", Math.max(density, 480));
        display.addProperty("mindst", Math.min(density, 160));
        o.add("display", display);
        if (v.isReady()) {
            o.addProperty("vnc_token", s.cipher.encrypt(v.vncToken));
        } else {
            o.add("vnc_token", JsonNull.INSTANCE);
        }
        o.add("app_info", apps(acc));
        if (acc.lock_pw_hash != null) {
            o.addProperty("lock_pw_type", acc.lock_pw_type);
            o.addProperty("lock_pw_hash", acc.lock_pw_hash);
        } else {
            o.add("lock_pw_hash", JsonNull.INSTANCE);
        }
        o.addProperty("wall_paper", Assets.WALLPAPERS + acc.username + ".png");
        addWatermark(o, acc);
        o.addProperty("sa_server", "");
        o.addProperty("ac_expire", data.config.license_expired);
        log("login " + acc.username + ": session " + s.token);
        return o;
    }

    /**
     * chpwd: "oldpasswd" is what the client's credentials.getPassword() gives (the plain old
     * password; the encrypted login form is taken too), "newpasswd" is credentials.encryptNewPassword(new):
     * the new password as it is in mode 0, else encrypted with the old key as new + "$" + timestamp.
     */
    private JsonObject changePassword(JsonObject req) throws Failure {
        String username = str(req, "username");
        String oldPassword = str(req, "oldpasswd");
        Accounts.Account acc = data.find(username);
        if (acc == null || !acc.password.equals(oldPassword)) {
            acc = authenticate(username, oldPassword);
        }
        if (!data.config.change_password || data.config.enabled_ldap) {
            throw new Failure(403, 4003, "password change is not allowed");
        }
        Ciphers old = Ciphers.forUser(data.config.encryption, username, acc.password, data.config.salt);
        String newPassword = old.decrypt(str(req, "newpasswd"));
        if (newPassword != null && old.mode != 0) {
            int i = newPassword.lastIndexOf('$');
            if (i == -1) {
                throw new Failure(400, 4003, "new password without timestamp");
            }
            checkTimestamp(newPassword.substring(i + 1));
            newPassword = newPassword.substring(0, i);
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new Failure(400, 4003, "new password missing");
        }
        acc.password = newPassword;
        acc.must_change_password = false;
        log("password of " + acc.username + " changed");
        Session s = newSession(acc, username);
        JsonObject o = ok();
        o.addProperty("token", s.cipher.encrypt(s.token));
        o.addProperty("salt", data.config.salt);
        o.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return o;
    }

    // ---------------------------------------------------------------- session calls

    /**
     * The live session whose token the "token" field holds, else 401. The client sends it as
     * credentials.encrypt(token); the bare token is taken too.
     */
    private Session sessionByToken(JsonObject req) throws Failure {
        String username = str(req, "username");
        String sent = str(req, "token");
        if (sent != null) {
            for (Session s : sessions.values()) {
                if (username != null && !username.isEmpty() && data.find(username) != s.account) {
                    continue;
                }
                if (s.token.equals(sent) || s.token.equals(s.cipher.decrypt(sent))) {
                    return s;
                }
            }
        }
        throw new Failure(401, 4000, "not signed in");
    }

    /** Calls without a token field: the live session of the named user, else 401. */
    private Session sessionByUser(JsonObject req) throws Failure {
        Accounts.Account acc = data.find(str(req, "username"));
        for (Session s : sessions.values()) {
            if (s.account == acc) {
                return s;
            }
        }
        throw new Failure(401, 4000, "not signed in");
    }

    /** The VM endpoint's check: the VNC token (or the session token) of a running VM. */
    synchronized Session sessionForVmToken(String token) {
        for (Session s : sessions.values()) {
            Vm v = vms.get(s.account);
            if (v != null && v.isReady() && (v.vncToken.equals(token) || s.token.equals(token))) {
                return s;
            }
        }
        return null;
    }

    private JsonObject checkUnia(JsonObject req) throws Failure {
        Session s = sessionByToken(req);
        Vm v = vms.get(s.account);
        if (v == null) {
            v = new Vm(System.currentTimeMillis() + data.config.vm_boot_seconds * 1000L);
            vms.put(s.account, v);
        }
        if (!v.isReady()) {
            JsonObject o = error(1, "the virtual machine is starting");
            return o;
        }
        JsonObject o = ok();
        o.addProperty("vnc_token", s.cipher.encrypt(v.vncToken));
        return o;
    }

    private JsonObject pingUnia(JsonObject req) {
        Accounts.Account acc = data.find(str(req, "username"));
        int status = 0;
        for (Session s : sessions.values()) {
            Vm v = vms.get(s.account);
            if (s.account == acc && v != null && v.isReady()) {
                status = 1;
            }
        }
        JsonObject o = ok();
        o.addProperty("status", status);
        return o;
    }

    private JsonObject stopUnia(JsonObject req) throws Failure {
        Session s = sessionByToken(req);
        sessions.remove(s.token);
        vms.remove(s.account);
        vm.endSession(s, 3);
        log("session of " + s.account.username + " ended, VM stopped");
        JsonObject o = ok();
        o.addProperty("detail", "signed out");
        return o;
    }

    private JsonObject deviceToken(JsonObject req) throws Failure {
        Session s = sessionByToken(req);
        s.deviceToken = str(req, "device_token");
        return ok();
    }

    private JsonArray apps(Accounts.Account acc) {
        JsonArray a = new JsonArray();
        for (Accounts.App app : acc.apps) {
            JsonObject o = new JsonObject();
            o.addProperty("id", app.id);
            o.addProperty("name", app.name);
            o.addProperty("icon", Assets.ICONS + app.package_name + ".png");
            o.addProperty("package", app.package_name);
            o.addProperty("type", app.type);
            o.addProperty("download_url", app.download_url == null ? "" : app.download_url);
            o.addProperty("version_code", app.version_code);
            o.addProperty("sso_enable", app.sso_enable);
            a.add(o);
        }
        return a;
    }

    private JsonObject appInfo(JsonObject req) throws Failure {
        Session s = sessionByUser(req);
        JsonObject o = ok();
        o.add("app_info", apps(s.account));
        return o;
    }

    private JsonObject wallpaper(JsonObject req) throws Failure {
        Session s = sessionByUser(req);
        JsonObject o = ok();
        o.addProperty("wall_paper", Assets.WALLPAPERS + s.account.username + ".png");
        return o;
    }

    private void addWatermark(JsonObject o, Accounts.Account acc) {
        boolean on = acc.watermark != null && !acc.watermark.isEmpty();
        o.addProperty("watermark_enable", on);
        if (on) {
            o.addProperty("watermark_text", acc.watermark);
        }
    }

    private JsonObject watermark(JsonObject req) throws Failure {
        Session s = sessionByUser(req);
        JsonObject o = ok();
        addWatermark(o, s.account);
        return o;
    }

    private JsonObject syncPassword(JsonObject req) throws Failure {
        Session s = sessionByToken(req);
        s.account.lock_pw_type = req.has("lock_pw_type") ? req.get("lock_pw_type").getAsInt() : 0;
        s.account.lock_pw_hash = str(req, "lock_pw_hash");
        log("lock password of " + s.account.username + " stored: type " + s.account.lock_pw_type);
        return ok();
    }

    // ---------------------------------------------------------------- plain GETs

    private void serveGet(HttpExchange ex, String path) throws IOException {
        String rel = path.startsWith("/") ? path.substring(1) : path;
        Accounts.Config c = data.config;
        Path file = dataDir.resolve("www").resolve(rel).normalize();
        if (file.startsWith(dataDir.resolve("www")) && Files.isRegularFile(file)) {
            send(ex, 200, contentType(rel), Files.readAllBytes(file));
        } else if (rel.startsWith(Assets.ICONS) && rel.endsWith(".png")) {
            String pkg = rel.substring(Assets.ICONS.length(), rel.length() - 4);
            String color = pkg;
            synchronized (this) {
                for (Accounts.Account a : data.accounts) {
                    for (Accounts.App app : a.apps) {
                        if (pkg.equals(app.package_name) && app.color != null) {
                            color = app.color;
                        }
                    }
                }
            }
            send(ex, 200, "image/png", Assets.png(96, 96, color));
        } else if (rel.startsWith(Assets.WALLPAPERS) && rel.endsWith(".png")) {
            Accounts.Account a = data.find(rel.substring(Assets.WALLPAPERS.length(), rel.length() - 4));
            if (a == null) {
                send(ex, 404, "text/plain", "no such wallpaper".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "image/png", Assets.png(360, 640,
                        a.wallpaper_color != null ? a.wallpaper_color : a.username));
            }
        } else if (rel.equals(Assets.LOGO)) {
            send(ex, 200, "image/png", Assets.logo());
        } else if (rel.equals(Assets.BANNER)) {
            send(ex, 200, "image/png", Assets.banner());
        } else if (rel.equals(Assets.SPEED_TEST)) {
            byte[] block = Assets.speedTestBlock();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, Assets.SPEED_TEST_SIZE);
            try (OutputStream os = ex.getResponseBody()) {
                for (int sent = 0; sent < Assets.SPEED_TEST_SIZE; sent += block.length) {
                    os.write(block, 0, Math.min(block.length, Assets.SPEED_TEST_SIZE - sent));
                }
            } catch (IOException e) {
                log("speed test download ended early: " + e.getMessage());
            }
        } else if (!c.license_url.isEmpty() && rel.equals(c.license_url)) {
            send(ex, 200, "text/html; charset=utf-8", Assets.licensePage(c.product_name));
        } else if (!c.download_apk.isEmpty() && rel.equals(c.download_apk)) {
            send(ex, 200, "text/html; charset=utf-8",
                    Assets.updatePage(c.product_name, c.current_android_client_version, Assets.APK));
        } else {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        log("  -> " + status + " " + type + " " + body.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---------------------------------------------------------------- main

    /** Args: [httpsPort=8443] [vmPort=5901] [dataFile=stubs/server/accounts.json] [keystore]. */
    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int vmPort = args.length > 1 ? Integer.parseInt(args[1]) : 5901;
        Path dataFile = Paths.get(args.length > 2 ? args[2] : "stubs/server/accounts.json");
        Path keystore = args.length > 3 ? Paths.get(args[3])
                : dataFile.toAbsolutePath().getParent().resolve("stubserver.p12");
        StubServer s = start(httpsPort, vmPort, dataFile, keystore);
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.certificate().getEncoded())) {
            fp.append(String.format("%02X", b & 255));
        }
        s.log("certificate SHA-1: " + fp);
        List<String> users = new ArrayList<>();
        for (Accounts.Account a : s.data.accounts) {
            users.add(a.username);
        }
        s.log("accounts: " + String.join(", ", users));
        s.log("type a wire line (e.g. MSG 0 connect:vime:1a2b) to send it to the connected VM clients, or @file");
        s.vm.runConsole();
        Thread.currentThread().join();
    }
}
