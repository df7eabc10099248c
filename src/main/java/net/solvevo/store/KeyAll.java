package net.solvevo.store;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * KeyAll — gives every player currently online a configurable number of crate
 * keys, on a repeating schedule (default every 2 hours) or manually.
 *
 * The recipient list is exactly the players online in Bukkit at the moment the
 * task fires. Each recipient receives the configured `keyall.command` (default
 * targets CrazyCrates via console). After the loop finishes:
 *   • an in-game broadcast is sent
 *   • a summary is posted to the KeyAll webhook URL
 */
final class KeyAll {

    private final MangoStorePlugin plugin;
    private BukkitTask task;
    private long lastRun;

    KeyAll(MangoStorePlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        // Cancels any earlier timer first so a reload never leaves two schedules running.
        stop();
        if (!plugin.getConfig().getBoolean("keyall.enabled", true)) {
            plugin.getLogger().info("KeyAll is disabled in config.yml.");
            return;
        }
        // Values below 1 are raised to 1 hour, so a zero or negative setting cannot create a
        // zero-period timer.
        int hours = Math.max(1, plugin.getConfig().getInt("keyall.interval-hours", 2));
        // Minecraft runs 20 ticks per second: 2 hours gives 2 * 3600 * 20 = 144000 ticks. The long
        // factors keep large hour values from overflowing int.
        long ticks = hours * 60L * 60L * 20L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> run(null), ticks, ticks);
        plugin.getLogger().info("KeyAll scheduled every " + hours + " hour(s).");
    }

    void stop() {
        if (task != null) { task.cancel(); task = null; }
    }

    long getLastRun() { return lastRun; }

    /**
     * Runs the giveaway now. Both the periodic task and the command call this
     * on the main thread, where dispatching console commands is allowed.
     *
     * @param trigger the command sender that manually triggered it, or null
     *                if it ran on schedule. Used for confirmation feedback.
     */
    void run(CommandSender trigger) {
        String crate = plugin.getConfig().getString("keyall.crate", "common");
        // At least one key is always given, even if the config says 0 or less.
        int amount = Math.max(1, plugin.getConfig().getInt("keyall.amount", 1));
        String template = plugin.getConfig()
                .getString("keyall.command", "crazycrates give virtual %crate% %amount% %player%");
        String announce = plugin.getConfig().getString(
                "keyall.announce", "&6[SolveVo] &fKeyAll! Everyone online received &e%amount%x %crate% &fkey(s).");

        // Snapshot of the online players at this moment; anyone joining during the loop is not a
        // recipient, and an empty server yields given == 0.
        List<? extends Player> online = List.copyOf(Bukkit.getOnlinePlayers());
        int given = 0;
        StringBuilder names = new StringBuilder();

        for (Player player : online) {
            // Both %player% and {player} are accepted as placeholders, so either style in
            // keyall.command targets the current player.
            String cmd = template.replace("%crate%", crate)
                    .replace("%amount%", String.valueOf(amount))
                    .replace("%player%", player.getName())
                    .replace("{player}", player.getName());
            // A leading slash is stripped because dispatchCommand expects the bare command text.
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            given++;
            // The name list stops growing at about 900 characters, separators included, so the
            // webhook field stays short; given still counts every recipient.
            if (names.length() < 900) {
                if (names.length() > 0) names.append(", ");
                names.append(player.getName());
            }
        }

        // Stamped even when nobody was online, so the status command reports the last attempt, not
        // the last successful giveaway.
        lastRun = System.currentTimeMillis();

        // In-game broadcast — only when something actually happened.
        if (given > 0 && announce != null && !announce.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                    announce.replace("%amount%", String.valueOf(amount))
                            .replace("%crate%", crate)
                            .replace("%players%", String.valueOf(given))));
        }

        // Confirm to whoever ran the command manually.
        if (trigger != null) {
            trigger.sendMessage(ChatColor.GOLD + "[SolveVo] " + ChatColor.WHITE
                    + "KeyAll ran for " + given + " player(s).");
        }

        // Webhook summary.
        plugin.webhook().send(plugin.keyAllWebhookUrl(),
                "🔑 KeyAll executed",
                given == 0 ? "No players were online, so no keys were given."
                        : "Gave **" + amount + "x " + crate + "** key(s) to every online player.",
                0xF5A623,
                "Players received", String.valueOf(given),
                "Crate", crate + " ×" + amount,
                "Trigger", trigger == null
                        ? "Scheduled (every " + plugin.getConfig().getInt("keyall.interval-hours", 2) + "h)"
                        : "Manual (" + trigger.getName() + ")",
                "Timestamp (UTC)", Webhook.timestamp(),
                "Recipients", names.length() == 0 ? "—" : names.toString());
    }
}
