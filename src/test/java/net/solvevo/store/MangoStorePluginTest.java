/*
 * Runs the plugin on the stub Bukkit server against a local HTTP server that answers as both store
 * API and webhook receiver and records each request. Tests write config.yml, load the plugin,
 * drive it with console commands and manual ticks, then check recorded requests, captured log
 * messages and messages kept by the console and joined players. Async work runs on a pool, so
 * checks wait through until, which ticks while polling.
 */
package net.solvevo.store;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MangoStorePluginTest {

    /**
     * The trailing space lets COMPLETE + body match a recorded "PATH BODY" entry; the handler
     * compares the trimmed form.
     */
    static final String PENDING = "/api/public/plugin/pending", COMPLETE = "/api/public/plugin/complete ";

    @TempDir
    Path dir;
    final CommandSender console = Bukkit.getConsoleSender();
    final List<String> log = new CopyOnWriteArrayList<>();
    /** Each request to the store or webhook, as "PATH BODY". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Deque<String> pending = new ConcurrentLinkedDeque<>();
    /**
     * Applies to every response, webhook included; set before start to make the store refuse the
     * key.
     */
    int status = 200;
    String url;
    HttpServer http;
    /**
     * Logger.getLogger gives one shared logger per name and the stub JavaPlugin logs through its
     * plugin name, so with the plugin named MangoStore this handler sees its messages; the field
     * keeps the logger reachable.
     */
    final Logger logger = Logger.getLogger("MangoStore");
    final StreamHandler handler = new StreamHandler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
    };

    @BeforeEach
    void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // Pending requests only peek, so the same answer repeats until a complete request
            // removes it; any other path gets an empty command list.
            String next = path.equals(PENDING) ? pending.peek() : path.equals(COMPLETE.trim()) ? pending.poll() : null;
            byte[] out = (next == null ? "{\"commands\":[]}" : next).getBytes(UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        logger.addHandler(handler);
        // The console sender is a static singleton, so its messages would carry over between
        // tests.
        console.messages.clear();
    }

    @AfterEach
    void tearDown() {
        Bukkit.stop();
        http.stop(0);
        logger.removeHandler(handler);
    }

    void start(String config) throws Exception {
        if (config != null) config(config);
        Bukkit.load(getClass().getClassLoader(), dir.toFile());
    }

    void config(String text) throws Exception {
        Files.createDirectories(dir.resolve("MangoStore"));
        Files.writeString(dir.resolve("MangoStore/config.yml"), text);
    }

    /**
     * Webhook posts come back to this server under /webhook; the long poll interval leaves store
     * polls to explicit solvevo poll commands, and extra adds top-level keys.
     */
    String store(String extra) {
        return "api-base: " + url + "/\napi-key: k\ndelivered-message: '&aThanks!'\npoll-interval-seconds: 9999\n"
                + "webhook:\n  url: " + url + "/webhook\n" + extra;
    }

    void run(String line) {
        Bukkit.dispatchCommand(console, line);
    }

    /**
     * Colour codes are stripped first, so "§aThanks!" matches "Thanks!".
     */
    static boolean got(CommandSender who, String text) {
        return who.messages.stream().anyMatch(m -> ChatColor.stripColor(m).contains(text));
    }

    long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** Ticks the server while its async tasks run. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a tick and a 5 ms sleep, then asserts, so an unmet condition fails
        // instead of hanging.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Bukkit.getScheduler().tick();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    String lastPost(String path) throws InterruptedException {
        until(() -> count(path) > 0);
        return requests.stream().filter(r -> r.startsWith(path)).reduce((a, b) -> b).get();
    }

    /** Queues the store's answer to pending requests until the next complete: "ID PLAYER COMMAND" a job. */
    void pending(String... jobs) {
        // Example: "8 Alice /give {player} emerald 2" gives
        // {"id":8,"player":"Alice","command":"/give {player} emerald 2"}; ids go in as written, so
        // "\"7\"" makes a string id.
        pending.add("{\"commands\":[" + Stream.of(jobs).map(j -> j.split(" ", 3))
                .map(j -> "{\"id\":" + j[0] + ",\"player\":\"" + j[1] + "\",\"command\":\"" + j[2] + "\"}")
                .collect(Collectors.joining(",")) + "]}");
    }

    @Test
    void startWritesDefaultsAnswersStatusAndStopCancelsTimers() throws Exception {
        start(null);
        assertTrue(Files.readString(dir.resolve("MangoStore/config.yml")).contains("api-key: \"PUT-"));
        assertTrue(log.contains("SolveVo Store enabled. Polling ") && log.contains("KeyAll scheduled every 2 hour(s)."));
        run("solvevo");
        assertTrue(got(console, "Key set: false") && got(console, "Webhook set: false") && got(console, "every 2h · last run: never"));

        // At 20 ticks per second, the rate the one-hour test relies on, 150,000 ticks pass the
        // 144,000 a 2-hour KeyAll needs, so a timer left running after stop would log or
        // broadcast.
        Bukkit.stop();
        log.clear();
        for (int i = 0; i < 150_000; i++) Bukkit.getScheduler().tick();
        Thread.sleep(100);
        assertTrue(log.isEmpty() && !got(console, "KeyAll!"));
    }

    @Test
    void reloadRereadsConfigAndRestartsTimers() throws Exception {
        start(null);
        config("api-base: " + url + "\napi-key: abc123\nkeyall:\n  interval-hours: 3\n");
        run("solvevo reload");
        run("solvevo");
        assertTrue(got(console, "Config reloaded.") && got(console, "Key set: true") && got(console, "KeyAll every 3h"));
        // No poll command was run, so the awaited request comes from the poll timer that reload
        // restarted.
        until(() -> count(PENDING) > 0);

        config("keyall:\n  enabled: false\n");
        run("solvevo reload");
        assertTrue(log.contains("KeyAll is disabled in config.yml."));
    }

    @Test
    void pollRunsEachCommandForItsPlayerAndReportsThemComplete() throws Exception {
        start(store(""));
        Player alice = Bukkit.join("Alice");
        // Both placeholder forms and a leading slash are covered, and ids 7 and 8 both return as
        // strings.
        pending("\"7\" Alice give %player% diamond 1", "8 Alice /give {player} emerald 2");
        run("solvevo poll");
        // The second poll sees the same jobs again or an empty list, depending on whether the
        // complete came first; one complete and two chat messages show each ran once.
        run("solvevo poll");
        until(() -> requests.contains(COMPLETE + "{\"ids\":[\"7\",\"8\"]}") && alice.messages.size() == 2 && count(PENDING) == 2);
        Thread.sleep(300);
        assertEquals(1, count(COMPLETE));
        assertTrue(got(console, "command: give Alice diamond 1") && got(console, "command: give Alice emerald 2"));
        assertEquals(List.of("§aThanks!", "§aThanks!"), alice.messages);
        assertTrue(lastPost("/webhook").contains("\"title\":\"🎁 Purchase delivered\""));
    }

    @Test
    void offlinePlayersJobWaitsUnlessRequirePlayerOnlineIsOff() throws Exception {
        start(store(""));
        Bukkit.join("Alice");
        pending("1 Alice give %player% dirt", "2 Bob give %player% emerald");
        run("solvevo poll");
        until(() -> requests.contains(COMPLETE + "{\"ids\":[\"1\"]}"));
        // The complete for id 1 emptied the queue, so Bob's job is served again.
        pending("2 Bob give %player% emerald");
        Player bob = Bukkit.join("Bob");
        run("solvevo poll");
        until(() -> requests.contains(COMPLETE + "{\"ids\":[\"2\"]}") && !bob.messages.isEmpty());
        // One dispatch shows Bob's command did not run while he was offline.
        assertEquals(1, console.messages.stream().filter(m -> m.endsWith("give Bob emerald")).count());

        config(store("require-player-online: false\n"));
        run("solvevo reload");
        pending("3 Carol give %player% emerald");
        run("solvevo poll");
        until(() -> requests.contains(COMPLETE + "{\"ids\":[\"3\"]}") && got(console, "give Carol emerald"));
    }

    @Test
    void messagePacketIsShownAsChatNotRunAndPostedAsPaymentUpdate() throws Exception {
        start(store(""));
        Player alice = Bukkit.join("Alice");
        pending("5 Alice mangostore:msg &cYour payment was rejected, {player}.");
        run("solvevo poll");
        until(() -> requests.contains(COMPLETE + "{\"ids\":[\"5\"]}") && !alice.messages.isEmpty());
        assertEquals(List.of("§cYour payment was rejected, Alice."), alice.messages);
        // The stub answers labels not in plugin.yml with "Unknown command", so its absence shows
        // the text was not dispatched.
        assertFalse(got(console, "Unknown command"));
        assertTrue(lastPost("/webhook").contains("💬 Payment update sent\",\"description\":\"Your payment was rejected, Alice.\",\"color\":15548997"));
    }

    @Test
    void rejectedOrUnsetKeyDeliversNothing() throws Exception {
        status = 401;
        start(store(""));
        Bukkit.join("Alice");
        pending("6 Alice give %player% dirt");
        run("solvevo poll");
        until(() -> log.contains("Store rejected the API key (401). Check api-key in config.yml."));
        assertEquals(0, count(COMPLETE));

        // The placeholder key counts as unset: the poll sends no request, leaving the pending
        // count at one.
        config("api-base: " + url + "\napi-key: PUT-KEY-HERE\n");
        run("solvevo reload");
        run("solvevo poll");
        until(() -> log.contains("api-key is not set in config.yml — skipping."));
        assertEquals(1, count(PENDING));
    }

    @Test
    void keyallGivesEveryoneOnlineAKeyAndPostsASummary() throws Exception {
        start(store(""));
        Player alice = Bukkit.join("Alice");
        Bukkit.join("Bob");
        run("solvevo keyall");
        String post = lastPost("/webhook");
        assertTrue(got(console, "crazycrates give virtual common 1 Alice") && got(console, "common 1 Bob"));
        assertTrue(got(alice, "[SolveVo] KeyAll! Everyone online received 1x common key(s).") && got(console, "KeyAll ran for 2 player(s)."));
        assertTrue(post.contains("🔑 KeyAll executed") && post.contains("Players received\",\"value\":\"2\"")
                && post.contains("Manual (CONSOLE)") && post.contains("Recipients\",\"value\":\"Alice, Bob\""));
    }

    @Test
    void keyallRunsEveryIntervalHours() throws Exception {
        start(store("keyall:\n  interval-hours: 1\n"));
        Player alice = Bukkit.join("Alice");
        // 72,000 ticks is one hour at 20 ticks per second.
        for (int i = 0; i < 72_000; i++) Bukkit.getScheduler().tick();
        assertTrue(got(alice, "KeyAll!") && lastPost("/webhook").contains("Scheduled (every 1h)"));
    }

    @Test
    void keyallSummaryOnEmptyAndCrowdedServers() throws Exception {
        start(store(""));
        run("solvevo keyall");
        String post = lastPost("/webhook");
        assertTrue(post.contains("No players were online") && post.contains("\"value\":\"0\""));
        assertFalse(got(console, "KeyAll!"));

        // Player1000 to Player1149 are ten characters each, so the full list would be 150 × 10 +
        // 149 × 2 = 1798 characters; it must come out under 920, made only of whole names.
        for (int i = 0; i < 150; i++) Bukkit.join("Player" + (1000 + i));
        run("solvevo keyall");
        until(() -> count("/webhook") == 2);
        String recipients = lastPost("/webhook").replaceAll(".*\"Recipients\",\"value\":\"([^\"]*)\".*", "$1");
        assertTrue(recipients.length() < 920 && recipients.matches("Player\\d{4}(, Player\\d{4})*"));
    }

    @Test
    void testhookPostsToUrlAndKeyallToKeyallUrlOrElseUrl() throws Exception {
        start("api-base: http://store.test\nwebhook:\n  url: " + url + "/main\n  keyall-url: " + url + "/keys\n");
        run("solvevo testhook");
        String post = lastPost("/main");
        assertTrue(got(console, "Test webhook sent.") && post.contains("✅ Webhook test\",") && post.contains(":4437377,"));
        assertTrue(post.contains("Server\",\"value\":\"http://store.test\"},{\"name\":\"Timestamp (UTC)\""));
        run("solvevo keyall");
        until(() -> count("/keys") == 1);
        // Without keyall-url, KeyAll posts fall back to url.
        config("webhook:\n  url: " + url + "/main\n");
        run("solvevo reload");
        run("solvevo keyall");
        until(() -> count("/main") == 2);

        // An empty config sets no webhook url, so neither command may post; the total stays at the
        // three posts above, with ticks and a sleep giving stray async posts time.
        config("");
        run("solvevo reload");
        run("solvevo testhook");
        run("solvevo keyall");
        for (int i = 0; i < 20; i++) Bukkit.getScheduler().tick();
        Thread.sleep(200);
        assertEquals(3, requests.size());
    }
}
