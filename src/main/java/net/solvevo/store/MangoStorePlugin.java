/*
 * Fetches pending store purchases over HTTP on an async timer, runs each job's command as console
 * on the main thread or shows it as chat, and reports finished job ids back to the store. Each job
 * is a string array of id, player name and command text. Jobs whose player is offline when
 * required are held in waiting and put in front of the next poll's jobs. Settings are cached in
 * fields by loadSettings, which must run before polling starts, and the reload subcommand reloads
 * settings and restarts both the poll timer and KeyAll. Webhook posts follow deliveries and
 * payment updates when enabled.
 */
package net.solvevo.store;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class MangoStorePlugin extends JavaPlugin {

    /**
     * Repeating poll timer; startPolling cancels the old one before replacing it, so a reload
     * never leaves two timers running.
     */
    private BukkitTask task;

    /** Jobs whose command needs a player who wasn't online yet. */
    private final List<String[]> waiting = new ArrayList<>();

    /**
     * Trailing slashes are stripped in loadSettings, so apiBase + "/api/..." yields a single
     * slash.
     */
    private String apiBase;
    private String apiKey;
    private boolean requireOnline;
    private boolean debug;
    private String deliveredMessage;

    private String webhookUrl;          // purchase + payment-update webhook
    private String keyAllWebhookUrl;    // KeyAll webhook (falls back to webhookUrl)
    /**
     * Gates both the purchase-delivered and payment-update webhooks in poll.
     */
    private boolean webhookOnDelivery;

    private Webhook webhook;
    private KeyAll keyAll;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the reads below see defaults
        // on first start.
        saveDefaultConfig();
        webhook = new Webhook(this);
        keyAll = new KeyAll(this);
        // Settings must be cached before startPolling and keyAll.start, since poll reads apiKey
        // and apiBase and KeyAll reads keyAllWebhookUrl.
        loadSettings();
        startPolling();
        keyAll.start();
        getLogger().info("SolveVo Store enabled. Polling " + apiBase);
    }

    @Override
    public void onDisable() {
        if (task != null) task.cancel();
        if (keyAll != null) keyAll.stop();
    }

    private void loadSettings() {
        // Re-reads config.yml from disk, which is what lets the reload subcommand pick up edits.
        reloadConfig();
        apiBase = getConfig().getString("api-base", "").replaceAll("/+$", "");
        apiKey = getConfig().getString("api-key", "");
        requireOnline = getConfig().getBoolean("require-player-online", true);
        debug = getConfig().getBoolean("debug", false);
        deliveredMessage = getConfig().getString("delivered-message", "");

        webhookUrl = getConfig().getString("webhook.url", "");
        keyAllWebhookUrl = getConfig().getString("webhook.keyall-url", "");
        // An empty or absent keyall-url sends KeyAll summaries to the main webhook instead.
        if (keyAllWebhookUrl == null || keyAllWebhookUrl.isEmpty()) keyAllWebhookUrl = webhookUrl;
        webhookOnDelivery = getConfig().getBoolean("webhook.on-delivery", true);
    }

    boolean isDebug() { return debug; }
    Webhook webhook() { return webhook; }
    String webhookUrl() { return webhookUrl; }
    String keyAllWebhookUrl() { return keyAllWebhookUrl; }

    private void startPolling() {
        if (task != null) task.cancel();
        // Values below 5 are raised to 5: a setting of 2 becomes 5 * 20 = 100 ticks, the default
        // 10 gives 200 ticks.
        long ticks = Math.max(5, getConfig().getInt("poll-interval-seconds", 10)) * 20L;
        // The first poll comes after 100 ticks, about 5 seconds; polling runs off the main thread
        // so HTTP waits do not stall the server.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::poll, 100L, ticks);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means status; any unknown subcommand also falls through to the default
        // status branch.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        switch (sub) {
            case "reload" -> {
                loadSettings();
                startPolling();
                keyAll.start();
                sender.sendMessage(ChatColor.GOLD + "[SolveVo] " + ChatColor.WHITE + "Config reloaded.");
            }
            case "poll" -> {
                // Because poll is synchronized, this manual run waits for any scheduled poll in
                // progress to finish.
                Bukkit.getScheduler().runTaskAsynchronously(this, this::poll);
                sender.sendMessage(ChatColor.GOLD + "[SolveVo] " + ChatColor.WHITE + "Checking for new purchases...");
            }
            case "keyall" -> {
                // KeyAll dispatches console commands, so it is scheduled on the main thread;
                // passing sender gives it someone to send the result to.
                Bukkit.getScheduler().runTask(this, () -> keyAll.run(sender));
            }
            case "testhook" -> {
                webhook.send(webhookUrl, "✅ Webhook test",
                        "SolveVo Store webhook is working.", 0x43B581,
                        "Server", apiBase.isEmpty() ? "unset" : apiBase,
                        "Timestamp (UTC)", Webhook.timestamp());
                sender.sendMessage(ChatColor.GOLD + "[SolveVo] " + ChatColor.WHITE + "Test webhook sent.");
            }
            default -> {
                sender.sendMessage(ChatColor.GOLD + "[SolveVo] " + ChatColor.WHITE + "Store: " + apiBase);
                // Same placeholder test poll uses: a key starting with PUT- counts as unset.
                sender.sendMessage(ChatColor.GRAY + "Key set: " + (apiKey != null && !apiKey.isEmpty() && !apiKey.startsWith("PUT-")));
                sender.sendMessage(ChatColor.GRAY + "Webhook set: " + (webhookUrl != null && webhookUrl.startsWith("http")));
                sender.sendMessage(ChatColor.GRAY + "KeyAll every "
                        + getConfig().getInt("keyall.interval-hours", 2) + "h · last run: "
                        + (keyAll.getLastRun() == 0 ? "never" : new Date(keyAll.getLastRun()).toString()));
            }
        }
        // Always true, so Bukkit never prints the command's usage text.
        return true;
    }

    // Synchronized, so a manual poll waits until a running one has reported its jobs complete.
    private synchronized void poll() {
        if (apiKey == null || apiKey.isEmpty() || apiKey.startsWith("PUT-")) {
            getLogger().warning("api-key is not set in config.yml — skipping.");
            return;
        }
        String body;
        try {
            // A null body means a 401 or a non-2xx reply; exceptions cover network failures and
            // are logged only in debug mode.
            body = request("GET", apiBase + "/api/public/plugin/pending", null);
        } catch (Exception e) {
            if (debug) getLogger().warning("Poll failed: " + e.getMessage());
            return;
        }
        if (body == null) return;

        // Each array holds id at index 0, player name at 1 and raw command at 2.
        List<String[]> jobs = Json.parseCommands(body);
        // Access to waiting is guarded by its own lock.
        synchronized (waiting) {
            // Deferred jobs from earlier polls go to the front, so older purchases are handled
            // before newly fetched ones; the store lists them again until they are complete.
            jobs.removeIf(job -> waiting.stream().anyMatch(w -> w[0].equals(job[0])));
            jobs.addAll(0, waiting);
            waiting.clear();
        }
        // Nothing fetched and nothing deferred: no completion request is sent.
        if (jobs.isEmpty()) return;

        List<String> done = new ArrayList<>();
        List<String[]> deferred = new ArrayList<>();

        for (String[] job : jobs) {
            // Exact name match; with require-player-online false, jobs run even when this lookup
            // returns null.
            Player player = Bukkit.getPlayerExact(job[1]);
            if (requireOnline && player == null) {
                deferred.add(job);
                continue;
            }
            String raw = job[2];

            // Internal message packet: shown to the player as chat instead of run as a command.
            if (raw.startsWith("mangostore:msg ")) {
                // Text after the prefix, with both placeholder styles replaced by the player name.
                String text = raw.substring("mangostore:msg ".length())
                        .replace("%player%", job[1]).replace("{player}", job[1]);
                // The player is looked up again on the main thread; if they left meanwhile the
                // message is dropped, yet the job is still marked done below.
                Bukkit.getScheduler().runTask(this, () -> {
                    Player p = Bukkit.getPlayerExact(job[1]);
                    if (p != null) p.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
                });
                // Red embed when the text mentions a rejection, for example "Payment rejected",
                // otherwise green.
                if (webhookOnDelivery) webhook.send(webhookUrl, "💬 Payment update sent",
                        ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text)),
                        text.toLowerCase().contains("reject") ? 0xED4245 : 0x43B581,
                        "Player", job[1], "Timestamp (UTC)", Webhook.timestamp());
                done.add(job[0]);
                continue;
            }

            String cmd = raw.replace("%player%", job[1]).replace("{player}", job[1]);
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            // cmd is reassigned above, so the lambda needs this effectively final copy.
            final String finalCmd = cmd;
            // Console dispatch and the delivered message happen on a later main-thread tick, after
            // this loop has moved on.
            Bukkit.getScheduler().runTask(this, () -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                Player p = Bukkit.getPlayerExact(job[1]);
                if (p != null && deliveredMessage != null && !deliveredMessage.isEmpty()) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', deliveredMessage));
                }
            });
            if (webhookOnDelivery) webhook.send(webhookUrl, "🎁 Purchase delivered",
                    "A store purchase was delivered in game.", 0x43B581,
                    "Player", job[1], "Command", finalCmd, "Timestamp (UTC)", Webhook.timestamp());
            // The id counts as done as soon as the command is scheduled, not once it has run.
            done.add(job[0]);
        }

        if (!done.isEmpty()) {
            try {
                // One POST reports every finished id; a failure is only logged and the ids are not
                // kept anywhere.
                request("POST", apiBase + "/api/public/plugin/complete", Json.idsBody(done));
            } catch (Exception e) {
                getLogger().warning("Failed to confirm delivery: " + e.getMessage());
            }
        }

        synchronized (waiting) {
            // Held for the next poll, which moves them to the front of its job list.
            waiting.addAll(deferred);
        }
        if (!deferred.isEmpty() && debug) {
            getLogger().info(deferred.size() + " purchase(s) waiting for the player to come online.");
        }
    }

    private String request(String method, String url, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("x-api-key", apiKey);
        conn.setRequestProperty("Accept", "application/json");
        // Connect waits up to 10 seconds and read up to 15, so one poll cannot hang for long.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);

        if (jsonBody != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }

        int code = conn.getResponseCode();
        // A 401 is always logged, since a wrong key stops every poll; other failing codes are
        // logged only in debug mode.
        if (code == 401) {
            getLogger().warning("Store rejected the API key (401). Check api-key in config.yml.");
            return null;
        }
        if (code >= 200 && code < 300) {
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (debug) getLogger().warning("HTTP " + code + " from " + url);
        return null;
    }
}
