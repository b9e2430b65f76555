/*
 * Stand-in for the management server, which can't be had here (see StubServer).
 * The server's data: its settings and its accounts, read from a small JSON file
 * (stubs/server/accounts.json). Run-time changes (chpwd, syncpwd) stay in memory.
 */
package com.pelsavio.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Accounts {

    /** The "config" object of the data file; sent by /api/v1/portal/cfg. */
    public static class Config {
        int encryption = 1;
        String salt = "";
        String api_prefix = "/api/v1/mobile/";
        String min_android_client_version = "1.0";
        String current_android_client_version = "1.0";
        boolean remember_passwd = true;
        boolean change_password = true;
        int password_level = 1;
        boolean enabled_ldap;
        boolean anti_screen;
        boolean device_bind;
        boolean enable_csr;
        int heart_beat = 15000;
        int vm_boot_seconds = 2;
        String tag = "";
        int single_app;
        @SerializedName("package")
        String package_name;
        String license_url = "license/eula.html";
        boolean license_expired;
        boolean branding;
        String product_name = "";
        String banner_text = "";
        String download_apk = "";
        int graphic_quality = 1;
        /** The login form (sent as "ui_script"): [{"className": ..., "parameter": {...}}]. */
        JsonArray login_fields;
    }

    public static class App {
        int id;
        String name;
        @SerializedName("package")
        String package_name;
        int type;
        int version_code;
        boolean sso_enable;
        String color;
        String download_url;
    }

    public static class Account {
        String username;
        String password;
        String expire_date;
        boolean must_change_password;
        boolean disabled;
        String watermark;
        String wallpaper_color;
        List<App> apps = new ArrayList<>();
        // reported by syncpwd, returned by the next login
        Integer lock_pw_type;
        String lock_pw_hash;

        boolean isExpired() {
            return expire_date != null && !expire_date.isEmpty()
                    && LocalDate.parse(expire_date).isBefore(LocalDate.now());
        }
    }

    Config config = new Config();
    List<Account> accounts = new ArrayList<>();

    public static Accounts load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Accounts a = new Gson().fromJson(text, Accounts.class);
        if (a.config == null) {
            a.config = new Config();
        }
        if (a.accounts == null) {
            a.accounts = new ArrayList<>();
        }
        for (Account acc : a.accounts) {
            if (acc.apps == null) {
                acc.apps = new ArrayList<>();
            }
        }
        return a;
    }

    /** Exact user name match, or the bare name of "DOMAIN\\user" / "user@domain". */
    synchronized Account find(String username) {
        if (username == null) {
            return null;
        }
        for (Account a : accounts) {
            if (a.username.equals(username)) {
                return a;
            }
        }
        String bare = Ciphers.bareName(username);
        for (Account a : accounts) {
            if (a.username.equalsIgnoreCase(bare)) {
                return a;
            }
        }
        return null;
    }
}
