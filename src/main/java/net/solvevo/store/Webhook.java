/*
 * Posts one embed, built from a title, description, colour and alternating field name/value
 * strings, as a JSON body. The body is serialised on the calling thread and the request itself
 * runs in a scheduler async task. Failures and responses of 300 or more are swallowed, and logged
 * only in debug mode.
 */
package net.solvevo.store;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import org.bukkit.Bukkit;

/** Posts Discord-style embeds. */
final class Webhook {

    private record Field(String name, String value) {}

    private record Embed(String title, String description, int color, List<Field> fields) {}

    private final MangoStorePlugin plugin;

    Webhook(MangoStorePlugin plugin) {
        this.plugin = plugin;
    }

    /** Sends one embed whose fields are the name/value pairs; an unset url sends nothing. */
    void send(String url, String title, String description, int color, String... nameValuePairs) {
        // Any url not starting with http, such as an empty one, counts as unset, so no task is
        // scheduled at all.
        if (url == null || !url.startsWith("http")) return;
        List<Field> fields = new ArrayList<>();
        // Strings are taken two at a time; with an odd count the last name has no value and is
        // dropped, so five strings give two fields.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) fields.add(new Field(nameValuePairs[i], nameValuePairs[i + 1]));
        byte[] body = new Gson().toJson(Map.of("embeds", List.of(new Embed(title, description, color, fields))))
                .getBytes(StandardCharsets.UTF_8);
        // Callers are often on the main thread, which must not wait on the network.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                int code = conn.getResponseCode();
                // An error status becomes an exception so it takes the same debug-only log path as
                // a network failure.
                if (code >= 300) throw new IllegalStateException("HTTP " + code);
            } catch (Exception e) {
                if (plugin.isDebug()) plugin.getLogger().warning("Webhook failed: " + e.getMessage());
            }
        });
    }

    /**
     * Instant.toString gives UTC ISO-8601 text; truncating removes the fraction of a second.
     */
    static String timestamp() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
