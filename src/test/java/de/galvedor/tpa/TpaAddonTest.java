/*
 * Runs the addon end to end through the Core harness. Each test builds a fresh server from
 * config.yml plus a YAML override written into a temporary folder. It then plays console lines
 * that join players, grant permissions, move, die, wait ticks and type commands, and searches the
 * captured standard output for the expected chat lines and positions. Output is gathered by
 * swapping System.out before each test and restoring it after, so every sendMessage line and every
 * "where" line lands in one buffer. Two tests fire teleport events straight into the plugin
 * manager, and the last one calls TpaLogic directly.
 */
package de.galvedor.tpa;

import static org.junit.jupiter.api.Assertions.*;

import de.galvedor.core.Core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test plays console lines on the stand-in core, which loads and enables TpaAddon, and reads what it printed. */
class TpaAddonTest {
    /**
     * Lists every command permission node, each after a leading space so the string can be
     * appended straight to a "perm <name>" line. The bypass and back.death nodes are left out so
     * that tests grant them only where they need them.
     */
    private static final String ALL = " awd.tpa.tpa awd.tpa.tpahere awd.tpa.tpaccept awd.tpa.tpdeny awd.tpa.tpacancel awd.tpa.tpr awd.tpa.back";
    /**
     * JUnit makes a new instance for each test, so this buffer starts empty every test; within a
     * test it only grows, so then() returns the whole history.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Core core;
    @TempDir Path dir;

    /**
     * Autoflush pushes each println into the buffer before then() reads it.
     */
    @BeforeEach void capture() { System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8)); }
    @AfterEach void restore() { System.setOut(stdout); }

    /** A new core with the settings over config.yml (no prefix, 1 s delay) and Alice and Bob online with every command. */
    private String play(String settings, String... lines) throws IOException {
        // An empty prefix lets the checks match messages from their first word, and a one-second
        // delay makes delayed teleports land after "wait 1".
        core = new Core(Files.writeString(dir.resolve("s.yml"), "messages: {prefix: ''}\ndelay-seconds: 1\n" + settings));
        // Both players join before any perm line, since perm looks up an online player.
        for (String l : List.of("join Alice", "join Bob", "perm Alice" + ALL, "perm Bob" + ALL)) core.line(l);
        return then(lines);
    }

    /** Plays more lines; returns everything printed so far, colour codes dropped. */
    private String then(String... lines) {
        for (String l : lines) core.line(l);
        // "§." removes each section sign together with the code character after it, which is the
        // form translateAlternateColorCodes produces.
        return printed.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    private static void has(String out, String... parts) {
        // The failure message carries the whole output so the actual text is shown.
        for (String p : parts) assertTrue(out.contains(p), p + " not in:\n" + out);
    }

    @Test
    void enableRegistersCommandsAndAliasesUnlessSwitchedOff() throws IOException {
        // With tpa switched off, Alice's /tpa is unknown, yet her /tpahere still reaches Bob, and
        // his /tpno alias denies it. The /rtp and /randomtp aliases both start a search.
        has(play("commands: {tpa: false}\n", "Alice /tpa Bob", "Alice /tpahere Bob", "Bob /tpno", "Alice /rtp", "Bob /randomtp"),
                "[Alice] Unknown command", "[Bob] Anfrage abgelehnt", "[Alice] Suche", "[Bob] Suche");
    }

    @Test
    void tpaAnswersUsageNotFoundSelfAndSends() throws IOException {
        // "Bo" is only a prefix of Bob, so a prefix does not find a player.
        has(play("", "Alice /tpa", "Alice /tpa Bo", "Alice /tpa Alice", "Alice /tpa Bob"),
                "[Alice] Benutzung: /tpa <Spieler>", "[Alice] Spieler nicht gefunden", "[Alice] Du kannst dir selbst",
                "[Alice] Anfrage an Bob gesendet", "[Bob] Alice möchte sich zu dir teleportieren. /tpaccept oder /tpdeny (60s)");
    }

    @Test
    void tpahereBringsTheTargetToTheRequester() throws IOException {
        // Alice stands at 9 65 9 when Bob accepts, so after the one-second delay Bob is there.
        has(play("", "move Alice 9 65 9", "Alice /tpahere Bob", "Bob /tpaccept", "wait 1", "where Bob"),
                "[Bob] Alice möchte, dass du dich zu ihm teleportierst", "Bob world 9.0 65.0 9.0");
    }

    @Test
    void tpacceptSendsTheRequesterToWhereTheTargetStandsNow() throws IOException {
        // The first /tpaccept comes before any request. Bob moves after the request and Alice
        // lands at his new spot, so the destination is read at accept time; /tpyes is an accept
        // alias.
        has(play("", "Bob /tpaccept", "Alice /tpa Bob", "move Bob 20 65 20", "Bob /tpyes", "wait 1", "where Alice"),
                "[Bob] Keine offene Anfrage", "[Bob] Anfrage angenommen", "Alice world 20.0 65.0 20.0");
    }

    @Test
    void expiredRequestAnswersNoRequest() throws IOException {
        // A timeout of 0 s allows 0 ms, and "wait 0.05" sleeps 50 ms, so the request has lapsed by
        // the time Bob answers.
        String out = play("request-timeout-seconds: 0\n", "Alice /tpa Bob", "wait 0.05", "Bob /tpaccept");
        has(out, "[Bob] Keine offene Anfrage");
        assertFalse(out.contains("angenommen"));
    }

    @Test
    void tpdenyRefusesAndTellsTheRequester() throws IOException {
        // The second /tpaccept shows that the deny removed the request.
        has(play("", "Alice /tpa Bob", "Bob /tpdeny", "Bob /tpaccept"),
                "[Bob] Anfrage abgelehnt", "[Alice] Bob hat deine Anfrage abgelehnt", "[Bob] Keine offene Anfrage");
    }

    @Test
    void tpacancelWithdrawsEveryRequestSent() throws IOException {
        // With cooldown 0, Alice can send her second /tpa at once. Carl only holds the accept
        // node. The second /tpacancel finds nothing left to withdraw.
        has(play("cooldown-seconds: 0\n", "join Carl", "perm Carl awd.tpa.tpaccept", "Alice /tpa Bob", "Alice /tpa Carl", "Alice /tpacancel",
                        "Bob /tpaccept", "Carl /tpaccept", "Alice /tpacancel"),
                "[Alice] Deine Anfragen wurden zurückgezogen", "[Bob] Keine offene", "[Carl] Keine offene", "[Alice] Keine offene");
    }

    @Test
    void tprLandsOnTheSurfaceInTheRingOfTheConfiguredWorld() throws IOException {
        // The nether is grass topped at 80, so a landing spot stands at y 81.
        String out = play("tpr: {world: nether, center-x: 1000, center-z: -1000, min-radius: 10, max-radius: 20}\n",
                "world nether GRASS_BLOCK 80", "Alice /tpr", "wait 1.1", "where Alice");
        Matcher m = Pattern.compile("Alice nether (\\S+) 81.0 (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        // Distance is measured from the middle of the centre block, 1000.5 and -999.5. The
        // accepted 9 to 21 widens the configured 10 to 20 ring by one on each side.
        double d = Math.hypot(Double.parseDouble(m.group(1)) - 1000.5, Double.parseDouble(m.group(2)) + 999.5);
        assertTrue(d >= 9 && d <= 21, out);
    }

    @Test
    void tprFailsAfterTheAttemptsAndLeavesNoCooldown() throws IOException {
        // The sea world is all water at 62, so Sam joins at y 63 and no column is safe.
        String out = play("tpr: {attempts: 3}\n", "world sea WATER 62", "join Sam sea", "perm Sam awd.tpa.tpr",
                "Sam /tpr", "wait 0.1", "where Sam", "wait 0.05", "Sam /tpr", "wait 0.5");
        // Sam's position at 0.1 s is printed before the first failure, so the search has neither
        // given up nor moved him by then.
        assertTrue(out.indexOf("Sam sea 0.5 63.0 0.5") < out.indexOf("[Sam] Kein sicherer Ort"), out);
        // Splitting gives one piece more than there are matches, and one more is subtracted, so 3
        // means four messages: a search and a failure for each /tpr. The second search shows the
        // failed one left no cooldown.
        assertEquals(3, out.split("\\[Sam\\] Kein sicherer Ort|\\[Sam\\] Suche").length - 1 - 1, out);
        // "warte" belongs to the cooldown reply, as in "Bitte warte noch".
        assertFalse(out.contains("warte"), out);
    }

    @Test
    void backReturnsToWhereTheLastTeleportStarted() throws IOException {
        // Bob has no saved spot yet. Alice's teleport to Bob stores where she started, 0.5 65 0.5,
        // and /back returns her there after its own delay.
        has(play("", "Bob /back", "move Bob 20 65 20", "Alice /tpa Bob", "Bob /tpaccept", "wait 1", "Alice /back", "wait 1", "where Alice"),
                "[Bob] Kein Ort zum Zurückkehren", "[Alice] Zurück zum letzten Ort", "Alice world 0.5 65.0 0.5");
    }

    @Test
    void delayedTeleportWaitsKeepsInsideTheBlockCancelsOutsideAndBypasses() throws IOException {
        // Four rounds are played. Moving from 0.5/0.5 to 0.9/0.1 stays in block 0,0, and the
        // teleport lands after the full second. Moving from 20 65 20 to 20 65 21 changes block and
        // cancels. Standing still, she is unmoved at 0.5 s and lands at 1 s. With bypassdelay, the
        // "where" right after the accept already shows Bob's spot. Cooldown 0 allows the repeated
        // requests.
        has(play("cooldown-seconds: 0\n", "move Bob 20 65 20", "Alice /tpa Bob", "Bob /tpaccept", "move Alice 0.9 65 0.1", "wait 0.9", "where Alice", "wait 0.1", "where Alice",
                        "move Bob 30 65 30", "Alice /tpa Bob", "Bob /tpaccept", "move Alice 20 65 21", "wait 0.5", "where Alice",
                        "move Bob 40 65 40", "Alice /tpa Bob", "Bob /tpaccept", "wait 0.5", "where Alice", "wait 0.5", "where Alice",
                        "move Bob 30 65 30", "perm Alice awd.tpa.bypassdelay", "Alice /tpa Bob", "Bob /tpaccept", "where Alice"),
                "[Alice] Teleport in 1s", "Alice world 0.9 65.0 0.1\n", "Alice world 20.0 65.0 20.0\n",
                "[Alice] Teleport abgebrochen", "Alice world 20.0 65.0 21.0\n",
                "nicht.\nAlice world 20.0 65.0 21.0\nAlice world 40.0 65.0 40.0\n",
                "Alice world 30.0 65.0 30.0\n");
    }

    @Test
    void teleportsByPluginOrCommandAndDeathsWithPermissionAreKeptForBack() throws IOException {
        // Alice holds back.death, so her death at 7 65 7 is kept; Bob lacks it, so his is not.
        play("", "perm Alice awd.tpa.back.death", "move Alice 7 65 7", "die Alice", "die Bob", "move Alice 9 65 9");
        Player bob = Bukkit.getPlayerExact("Bob");
        // An ender-pearl teleport is not kept, so Bob's /back below still finds nothing.
        Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(bob, bob.getLocation(), bob.getLocation(), TeleportCause.ENDER_PEARL));
        String out = then("Bob /back", "Alice /back", "wait 1", "where Alice");
        has(out, "[Bob] Kein Ort", "Alice world 7.0 65.0 7.0");
        // A command teleport is kept, so Bob's /back now succeeds.
        Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(bob, bob.getLocation(), bob.getLocation(), TeleportCause.COMMAND));
        has(then("Bob /back"), "[Bob] Zurück");
    }

    @Test
    void quitDropsEveryTraceOfThePlayer() throws IOException {
        // Alice quits while she holds Bob's request, has sent one to Bob, and has a stored death.
        // After she rejoins, /back and /tpaccept find nothing, and her new /tpa goes through, so
        // her cooldown from before quitting is gone as well.
        has(play("", "Bob /tpa Alice", "Alice /tpa Bob", "perm Alice awd.tpa.back.death", "die Alice", "quit Alice", "Bob /tpaccept",
                        "join Alice", "perm Alice" + ALL, "Alice /back", "Alice /tpaccept", "Alice /tpa Bob"),
                "[Bob] Keine offene", "[Alice] Kein Ort zum Zurückkehren gespeichert.\n[Alice] Keine offene Anfrage.\n[Alice] Anfrage an Bob");
    }

    @Test
    void targetCarriesTheRequesterAsMetadataWhileTheRequestIsValid() throws IOException {
        // With a 3 s timeout, Bob carries request=Alice at 2 s, and by 4 s the metadata is gone
        // although no command ran in between.
        String out = play("request-timeout-seconds: 3\n", "Alice /tpa Bob", "wait 2", "where Bob", "wait 2", "where Bob");
        has(out, "Bob world 0.5 65.0 0.5 request=Alice\nBob world 0.5 65.0 0.5\n");
    }

    @Test
    void tabCompletesPlayerNamesForTheFirstArgumentOfTpaAndTpahere() throws IOException {
        // "B" matches Bob and bea in join order, so matching ignores case. "a" would match only
        // the sender, Alice, and gives nothing. A second argument and /tpaccept give nothing
        // either.
        has(play("", "join bea", "tab Alice /tpa B", "tab Alice /tpahere a", "tab Alice /tpa Bob ", "tab Alice /tpaccept b"),
                "[Bob, bea]\n[]\n[]\n[]\n");
    }

    @Test
    void consoleGetsOnlyPlayers() throws IOException {
        // The console passes every permission check, so this reply comes from the addon itself.
        has(play("", "console /tpa Bob"), "[console] Nur Spieler");
    }

    @Test
    void cooldownsRoundUpAndBypassSkipsThem() throws IOException {
        // The repeats come 50 ms after the first commands, yet the full 10 s and 300 s are shown,
        // so the remaining time is rounded up. Bob holds bypasscooldown, so his repeated /tpa gets
        // no wait reply.
        String out = play("", "Alice /tpa Bob", "Alice /tpr", "wait 0.05", "Alice /tpa Bob", "Alice /tpr",
                "perm Bob awd.tpa.bypasscooldown", "Bob /tpa Alice", "Bob /tpa Alice");
        has(out, "[Alice] Bitte warte noch 10s", "[Alice] Bitte warte noch 300s");
        assertFalse(out.contains("[Bob] Bitte"), out);
    }

    @Test
    void requestTimeoutIsInclusiveAndRandomPointsLieInTheRing() {
        // A 60 s timeout accepts exactly 60 000 ms after creation, and one millisecond more fails.
        assertTrue(TpaLogic.valid(0, 60_000, 60));
        assertFalse(TpaLogic.valid(0, 60_001, 60));
        Random r = new Random(1);
        for (int i = 0; i < 100; i++) {
            // Centre 100,-100 with radii 200 to 300; the check allows one extra unit each way for
            // integer coordinates.
            int[] p = TpaLogic.randomPoint(r, 100, -100, 200, 300);
            double d = Math.hypot(p[0] - 100, p[1] + 100);
            assertTrue(d >= 199 && d <= 301, d + "");
            // With the minimum 50 above the maximum 10, every point lies within one of 50 from the
            // origin.
            int[] q = TpaLogic.randomPoint(r, 0, 0, 50, 10);
            assertEquals(50, Math.hypot(q[0], q[1]), 1);
        }
    }
}
