/*
 * Stand-in for the management server, which can't be had here (see StubServer).
 * The files its plain GETs serve, made from the data file: app icons, the user's wallpaper and the
 * branding logo/banner as small solid-colour PNGs, the licence page, the update page and the
 * speed-test download. A file placed under <data dir>/www/<path> is served instead, as it is
 * (e.g. www/download/SafeMobile.apk for the update).
 */
package com.pelsavio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Assets {
    static final String ICONS = "static/icons/";
    static final String WALLPAPERS = "static/wallpaper/";
    static final String LOGO = "static/branding/logo.png";
    static final String BANNER = "static/branding/banner.png";
    static final String SPEED_TEST = "speedtest";
    static final String APK = "download/SafeMobile.apk";
    static final int SPEED_TEST_SIZE = 4 * 1024 * 1024;

    /** A solid PNG of the given size and "#RRGGBB" colour. */
    static byte[] png(int width, int height, String color) {
        int rgb = parseColor(color);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < width; x++) {
                    raw.write(rgb >> 16 & 255);
                    raw.write(rgb >> 8 & 255);
                    raw.write(rgb & 255);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** "#RRGGBB"; anything else gives a colour derived from the text, so each name differs. */
    static int parseColor(String color) {
        if (color != null && color.matches("#[0-9a-fA-F]{6}")) {
            return Integer.parseInt(color.substring(1), 16);
        }
        return (color == null ? 0 : color.hashCode()) & 0xffffff;
    }

    static byte[] logo() {
        return png(96, 96, "#2E6DB4");
    }

    static byte[] banner() {
        return png(480, 120, "#1F3B5C");
    }

    static byte[] licensePage(String product) {
        return ("<html><head><title>Licence</title></head><body><h1>" + product + "</h1>"
                + "<p>End user licence agreement of the stand-in management server. "
                + "It grants nothing and asks nothing.</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] updatePage(String product, String version, String apkPath) {
        return ("<html><head><title>Update</title></head><body><h1>" + product + " " + version + "</h1>"
                + "<p><a href=\"/" + apkPath + "\">Download</a></p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Bytes of the speed-test download: a repeating pattern, not compressible by a proxy. */
    static byte[] speedTestBlock() {
        byte[] b = new byte[64 * 1024];
        long x = 0x9E3779B97F4A7C15L;
        for (int i = 0; i < b.length; i++) {
            x ^= x << 13;
            x ^= x >>> 7;
            x ^= x << 17;
            b[i] = (byte) x;
        }
        return b;
    }

    static String sha256Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", x & 255));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
