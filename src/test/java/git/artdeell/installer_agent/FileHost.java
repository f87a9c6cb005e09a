package git.artdeell.installer_agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * Loopback HTTP server for the tests, in place of the file host and Forge's download site.
 * Its first use sets the two URL settings, so it must be touched before the installer classes load.
 */
final class FileHost {

    /** Served files by URL path; any other path answers 404. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("pixelmc.files.url", base);
            System.setProperty("pixelmc.forge.url", base + "/forge-installer.jar");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FileHost() {
    }

    /** Serves a whole modpack: the modpack, resource pack, configs, base game zip and launcher config. */
    static void serveModpack() {
        files.clear();
        files.put("/pixelmon.zip", zip("PixelMC_Pixelmon/mods/pixelmon.jar", "mod",
                "PixelMC_Pixelmon/config/pixelmon.cfg", "modpack config"));
        files.put("/PixelMC.zip", zip("pack.mcmeta", "{}"));
        files.put("/forge_2860.config.zip", zip("pixelmon.cfg", "server config"));
        files.put("/forge_2860.zip", zip("options.txt", "lang:vi_vn\nresourcePacks:[]\n"));
        files.put("/launcher_config.json", "{\"ConfigVersion\": 7}".getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of entry names and their texts, given in pairs. */
    static byte[] zip(String... namesAndTexts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
