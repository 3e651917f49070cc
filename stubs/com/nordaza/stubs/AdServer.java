package com.nordaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Plain stand-in for the video ad SDK's bid and content servers (the real ones can't be had here).
 * On 127.0.0.1 it answers each POSTed bid request with one ad whose URLs point back at itself
 * (or with no ad when {@link #noAd} is set, or without its URL arrays when {@link #noUrlArrays}
 * is), serves the video zip, the web template zip (with android.html), the web resource zip, the
 * cover and logo images and an apk, all built at start, and records every bid request and
 * tracking GET.
 */
public final class AdServer {
    public static final String APP_PACKAGE = "com.example.adapp";
    public final List<String> bids = new CopyOnWriteArrayList<>();
    public final List<String> tracked = new CopyOnWriteArrayList<>();
    public final List<String> served = new CopyOnWriteArrayList<>();
    public volatile boolean noAd = false;
    /** When set, the ad leaves out its URL arrays (reports and click). */
    public volatile boolean noUrlArrays = false;
    public volatile int expiredMinutes = 30;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    public final String base;

    public AdServer() throws IOException {
        this(0);
    }

    /** On a given port, so a test can bring it back where the SDK's stored URLs point. */
    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/video.zip", zip("ad.mp4", "stand-in video of the ad"));
        files.put("/web_temp.zip", zip("android.html", page()));
        files.put("/web_res.zip", zip("style.css", "body { background: #222; color: #fff; }"));
        files.put("/cover.png", png(new Color(0x3949AB)));
        files.put("/logo.png", png(new Color(0xFFB300)));
        files.put("/app.apk", zip("AndroidManifest.xml", "stand-in apk of " + APP_PACKAGE));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to hand the SDK as DeviceInfo.bidUrl. */
    public String bidUrl() {
        return base + "/bid";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/bid")) {
            try (InputStream in = exchange.getRequestBody()) {
                bids.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            body = (noAd ? "{\"id\":\"stub\",\"ads\":[]}" : ad()).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/track/")) {
            tracked.add(exchange.getRequestURI().toString());
            body = new byte[0];
        } else if (files.containsKey(path)) {
            served.add(path);
            body = files.get(path);
        } else {
            status = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String track(String name) {
        return "\"" + base + "/track/" + name + "?action={action}&play_time={play_time}&time={time}"
                + "&process={process}&req_time={req_time}&pre_play_time={pre_play_time}\"";
    }

    private String ad() {
        return "{\"id\":\"stub\",\"ads\":[{\"adslot_id\":1,\"v_name\":\"stub ad\","
                + "\"web_temp\":\"" + base + "/web_temp.zip\",\"web_res\":\"" + base + "/web_res.zip\","
                + "\"deep_url\":\"open://" + APP_PACKAGE + "\",\"v_file\":\"" + base + "/video.zip\","
                + "\"v_duration\":15,\"v_control\":1,\"v_skip\":5,\"click_type\":1,"
                + "\"expired\":" + expiredMinutes + ",\"v_img\":\"" + base + "/cover.png\","
                + "\"logo_position\":1,\"logo_url\":\"" + base + "/logo.png\""
                + (noUrlArrays ? "}]}" : ",\"video_exposure\":[" + track("video_exposure") + "],"
                + "\"image_exposure\":[" + track("image_exposure") + "],"
                + "\"image_click\":[" + track("image_click") + "],"
                + "\"action_url\":[" + track("action") + "],"
                + "\"click_url\":[\"download://" + base + "/app.apk\"]}]}");
    }

    private String page() {
        return "<html><head><link rel=\"stylesheet\" href=\"style.css\"><script>\n"
                + "var Bid_M = { setData: function (d) { document.getElementById('data').textContent = JSON.stringify(d); },\n"
                + "  switchScenes: function (s) { document.body.className = 'scene' + s; },\n"
                + "  parasitifer: function (s) {} };\n"
                + "</script></head><body><p id=\"data\"></p>\n"
                + "<a href=\"video://close\">Close</a> <a href=\"video://replay\">Replay</a>\n"
                + "<a href=\"" + base + "/landing\">Visit</a> <a href=\"download://" + base + "/app.apk\">Download</a>\n"
                + "<a href=\"open://" + APP_PACKAGE + "\">Open</a> <a href=\"market://details?id=" + APP_PACKAGE + "\">Market</a>\n"
                + "<a href=\"senddata://" + base + "/track/senddata\">Send</a>\n"
                + "</body></html>\n";
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
