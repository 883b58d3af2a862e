/*
 * Drives the plug-in end to end through the stub server. Each test gives run a sequence of steps:
 * typed lines, arrays of lines such as FRIENDS, and Edit callbacks. run swaps System.in and
 * System.out, calls Server.main and returns everything printed. Assertions then check that output,
 * often by exact line position or by counting occurrences, and read the YAML files the plug-in
 * left under plugins/ZeusFriends. The @BeforeEach method deletes the whole plugins folder, so each
 * test starts without config, lang or player data.
 */
package com.zeus.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test starts the stand-in server with the plug-in from plugin.yml, as the README's start
 * command does, types the lines of shared/JOBS.md and reads what the server printed.
 */
class ZeusFriendsTest {
    private static final String[] FRIENDS = {"join Alice", "join Bob", "perm Alice zf.friends", "perm Bob zf.friends",
            "Alice /friends add Bob", "Bob /friends accept Alice"};
    /**
     * The stub Player derives its UUID from the name, so these match the UUIDs the server gives on
     * join and name each player's data/<uuid>.yml.
     */
    private static final String ALICE = uuid("Alice");
    private static final String BOB = uuid("Bob");
    private static final String CAROL = uuid("Carol");

    /** A change to the plug-in's files while the server runs. */
    interface Edit {
        void run() throws IOException;
    }

    @BeforeEach
    void emptyPluginsFolder() throws IOException {
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                // Reverse order puts each path after everything inside it, so files and subfolders
                // are deleted before the folder holding them. File.delete returns false on failure
                // rather than throwing.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    @Test
    void startWritesConfigAndLangAndStopDisables() throws IOException {
        // stop ends the input loop, so the plug-in is enabled and then disabled with nothing in
        // between.
        String out = run("stop");
        assertTrue(out.startsWith("[ZF] Zeus Friends System Enabled.\n"));
        assertTrue(out.endsWith("[ZF] Zeus Friends System Safely Disabled.\n"));
        // Starting writes config.yml with its default values.
        assertEquals("&7[&bZ&eF&7]&r", yml("config.yml").getString("prefix"));

        // lang.yml is overwritten with a single key. The next start must keep the edited value and
        // add back the missing keys.
        Files.writeString(Path.of("plugins/ZeusFriends/lang.yml"), "no-perms: Edited\n");
        // With no steps the input is empty at once, so this is a bare start and disable.
        run();
        assertEquals("Edited", yml("lang.yml").getString("no-perms"));
        assertEquals("&cYou have no Friends to remove.", yml("lang.yml").getString("no-friends-to-remove"));
    }

    @Test
    void helpForNoWordHelpOrAnyOtherWord() {
        // Four of these lines are commands: no argument, help, an unknown word and the /friend
        // label. The header is expected four times in total.
        String out = run("join Alice", "perm Alice zf.friends", "Alice /friends", "Alice /friends help", "Alice /friends dance", "Alice /friend");
        assertEquals(4, count(out, "[Alice] ----------- [ Zeus Friends System ] -----------"));
    }

    @Test
    void reloadRereadsConfig() {
        // The cast is needed because run takes Object..., which gives a lambda no target type. The
        // Edit rewrites config.yml between the two reloads with only a new prefix.
        String out = run("/friends reload", (Edit) () -> Files.writeString(Path.of("plugins/ZeusFriends/config.yml"), "prefix: '&c[New]'\n"),
                "/friends reload");
        // The first reload answers with the default prefix and the second with the edited one,
        // showing that reload rereads the file.
        assertTrue(out.contains("[console] [ZF] Zeus Friends System successfully reloaded.\n"));
        assertTrue(out.contains("[console] [New] Zeus Friends System successfully reloaded.\n"));
    }

    @Test
    void reloadNeedsAdminOrOp() {
        // Alice has only zf.admin, Olga is only op, and Bob has only zf.friends.
        String out = run("join Alice", "perm Alice zf.admin", "join Olga", "op Olga", "join Bob", "perm Bob zf.friends",
                "Alice /friends reload", "Olga /friends reload", "Bob /friends reload");
        assertTrue(out.contains("[Alice] [ZF] Zeus Friends System successfully reloaded."));
        assertTrue(out.contains("[Olga] [ZF] Zeus Friends System successfully reloaded."));
        assertFalse(out.contains("[Bob] [ZF] Zeus Friends System successfully reloaded."));
        // Bob is refused and, on the very next line, shown the help header.
        assertTrue(out.contains("[Bob] [ZF] You do not have the Permissions to run this command.\n[Bob] ----------- [ Zeus Friends System ]"));
    }

    @Test
    void permissionDeniedForEveryCommand() {
        // Alice joins without any permission. The last command has three arguments.
        String out = run("join Alice", "join Bob", "perm Bob zf.friends", "Alice /friends", "Alice /friends list",
                "Alice /friends add Bob", "Alice /friends add Bob now");
        assertEquals(4, count(out, "[Alice] [ZF] You do not have the Permissions to run this command.\n"));
        // Four [Alice] lines in all means each of the four commands prints only the refusal, with
        // no help or usage.
        assertEquals(4, count(out, "[Alice]"));
        // Nothing reaches Bob, so the refused add sends no request.
        assertFalse(out.contains("[Bob]"));
    }

    @Test
    void adminNeedsNoFriendsPermission() {
        String out = run("join Alice", "perm Alice zf.admin", "Alice /friends list");
        // Index 0 is the enable message, so index 1 is the answer to the list command.
        assertEquals("[Alice] [ZF] You have no Friends. Add Friends with /Friends Add <Name>.", lines(out).get(1));
    }

    @Test
    void addSendsRequest() {
        String out = run("join Alice", "join Bob", "perm Alice zf.friends", "Alice /friends add Bob");
        assertTrue(out.contains("[Bob] [ZF] Alice has sent you a friend request. Type /Friends Accept Alice to accept.\n"));
        assertTrue(out.contains("[Alice] [ZF] Friend request has been sent to Bob.\n"));
    }

    @Test
    void addErrors() {
        // Carol has been seen but is offline when added. Alice and Bob are ops with no friend
        // permissions.
        String out = run("join Alice", "join Bob", "join Carol", "quit Carol", "op Alice", "op Bob",
                "Alice /friends add Carol", "Alice /friends add Alice", "Alice /friends add Bob", "Alice /friends add Bob",
                "Bob /friends add Alice", "Bob /friends accept Alice", "Alice /friends add Bob");
        assertEquals(List.of("[Alice] [ZF] Player can not be found. Friend Add Failed.",
                "[Alice] [ZF] You can not add yourself!",
                "[Bob] [ZF] Alice has sent you a friend request. Type /Friends Accept Alice to accept.",
                "[Alice] [ZF] Friend request has been sent to Bob.",
                "[Alice] [ZF] You have already sent this player a request",
                "[Bob] [ZF] That player has already sent you a request.",
                "[Alice] [ZF] Bob has accepted your Friend Request.",
                "[Bob] [ZF] You have accepted Alice's Friend Request.",
                "[Alice] [ZF] You are already Friends with this player."), lines(out).subList(1, 10));
    }

    @Test
    void requestExpiresAfter2400Ticks() {
        // The request is sent at tick 0. After 2399 ticks nothing has expired, and one more tick
        // reaches 2400.
        String out = run("join Alice", "join Bob", "perm Alice zf.friends", "Alice /friends add Bob", "wait 2399", "/friends reload", "wait 1");
        // The expiry lines must follow the reload message directly. So they come at tick 2400 and
        // not earlier, and the pending request outlives the reload.
        assertTrue(out.contains("reloaded.\n[Alice] [ZF] Your Friend Request to Bob has expired.\n"
                + "[Bob] [ZF] Your Friend Request from Alice has expired.\n"));
    }

    @Test
    void expiryLeavesAcceptedAndReplacedRequests() {
        // Alice's requests to Bob (accepted) and to Carol are made at tick 0, and Bob's request to
        // Carol at tick 1200. The waits reach ticks 1200, 2400 and, after the reload, 3600.
        String out = run(FRIENDS, "join Carol", "Alice /friends add Carol", "wait 1200", "Bob /friends add Carol", "wait 1200",
                "/friends reload", "wait 1200");
        // Only two expiry lines in total: neither of Alice's requests prints anything when due at
        // tick 2400, and only Bob's request to Carol expires, at tick 3600.
        assertEquals(2, count(out, "expired"));
        assertTrue(out.contains("reloaded.\n[Bob] [ZF] Your Friend Request to Carol has expired.\n"
                + "[Carol] [ZF] Your Friend Request from Bob has expired.\n"));
    }

    @Test
    void acceptWritesBothFriendLists() {
        String out = run(FRIENDS);
        assertTrue(out.contains("[Alice] [ZF] Bob has accepted your Friend Request.\n[Bob] [ZF] You have accepted Alice's Friend Request.\n"));
        // Each player's file holds the friends' UUIDs under Friends and their names under Names.
        assertEquals(List.of(BOB), yml("data/" + ALICE + ".yml").getStringList("Friends"));
        assertEquals(List.of("Bob"), yml("data/" + ALICE + ".yml").getStringList("Names"));
        assertEquals(List.of(ALICE), yml("data/" + BOB + ".yml").getStringList("Friends"));
        assertEquals(List.of("Alice"), yml("data/" + BOB + ".yml").getStringList("Names"));
    }

    @Test
    void acceptErrors() {
        // Alice and Bob are ops. Bob first accepts with no request pending, then accepts Alice's
        // request after she has quit.
        String out = run("join Alice", "join Bob", "op Alice", "op Bob", "Bob /friends accept Alice",
                "Alice /friends add Bob", "quit Alice", "Bob /friends accept Alice");
        assertTrue(out.contains("[Bob] [ZF] You have no Friend Requests.\n"));
        assertTrue(out.contains("[Bob] [ZF] Player can not be found. Friend Accept Failed.\n"));
        // Neither the failed accepts nor the sent request create the data folder.
        assertFalse(new File("plugins/ZeusFriends/data").exists());
    }

    @Test
    void listShowsFriendsOrNone() {
        // Alice's list prints Bob's name on a line of its own. Carol joins with no friends.
        String out = run(FRIENDS, "Alice /friends list", "join Carol", "perm Carol zf.friends", "Carol /friends list");
        assertTrue(out.contains("[Alice] Bob\n"));
        assertTrue(out.contains("[Carol] [ZF] You have no Friends. Add Friends with /Friends Add <Name>.\n"));
    }

    @Test
    void removeOnlineFriendFromBothLists() {
        // Alice ends with two friends, Bob and Carol, before she removes Bob, who is online.
        String out = run(FRIENDS, "join Carol", "perm Carol zf.friends", "Carol /friends add Alice", "Alice /friends accept Carol",
                "Alice /friends remove Bob");
        assertTrue(out.contains("[Alice] [ZF] You have removed Bob from your Friends List.\n"
                + "[Bob] [ZF] Warning! Alice has removed you as a Friend. PvP is Enabled!\n"));
        // Only Carol remains in Alice's lists, and Bob's lists are emptied too.
        assertEquals(List.of(CAROL), yml("data/" + ALICE + ".yml").getStringList("Friends"));
        assertEquals(List.of("Carol"), yml("data/" + ALICE + ".yml").getStringList("Names"));
        assertEquals(List.of(), yml("data/" + BOB + ".yml").getStringList("Friends"));
        assertEquals(List.of(), yml("data/" + BOB + ".yml").getStringList("Names"));
    }

    @Test
    void removeOfflineFriendAppliedOnceOnJoin() {
        // Bob is offline when Alice and then Carol remove him. He then rejoins, quits and rejoins.
        String out = run(FRIENDS, "join Carol", "perm Carol zf.friends", "Carol /friends add Bob", "Bob /friends accept Carol",
                "quit Bob", "Alice /friends remove Bob", "Carol /friends remove Bob", "join Bob", "quit Bob", "join Bob");
        // Both warnings arrive on the first rejoin, in the order of removal. The line after them
        // is the disable message, so the second rejoin prints nothing.
        assertTrue(out.contains("[Bob] [ZF] Warning! Alice has removed you as a Friend. PvP is Enabled!\n"
                + "[Bob] [ZF] Warning! Carol has removed you as a Friend. PvP is Enabled!\n[ZF] Zeus Friends System Safely Disabled."));
        // Exactly two warnings, so neither one repeats.
        assertEquals(2, count(out, "Warning!"));
        assertEquals(List.of(), yml("data/" + BOB + ".yml").getStringList("Friends"));
        assertEquals(List.of(), yml("data/" + BOB + ".yml").getStringList("Names"));
    }

    @Test
    void removeOfflineFriendNoLongerInListIsClearedOnJoin() {
        // Bob's data file is deleted after Alice removes him while he is offline, and before he
        // rejoins.
        Edit deleteBobsFile = () -> Files.delete(Path.of("plugins/ZeusFriends/data/" + BOB + ".yml"));
        String out = run(FRIENDS, "quit Bob", "Alice /friends remove Bob", deleteBobsFile, "join Bob", "quit Bob", "join Bob");
        // He is still warned once, on the first rejoin only.
        assertEquals(1, count(out, "Warning!"));
        // The Removed list read from Bob's -offline.yml is expected to be empty after his joins.
        assertEquals(List.of(), yml("data/" + BOB + "-offline.yml").getStringList("Removed"));
    }

    @Test
    void removeErrors() {
        // The first remove runs before Alice has any friends. FRIENDS is flattened into the middle
        // of the steps, and Carol is never Alice's friend.
        String out = run("join Alice", "perm Alice zf.friends", "Alice /friends remove Bob", FRIENDS, "Alice /friends remove Carol");
        assertTrue(out.contains("[Alice] [ZF] You have no Friends to remove.\n"));
        assertTrue(out.contains("[Alice] [ZF] Could not find Player in your Friends List.\n"));
        // The failed remove leaves Bob in Alice's Names.
        assertEquals(List.of("Bob"), yml("data/" + ALICE + ".yml").getStringList("Names"));
    }

    @Test
    void noDamageBetweenFriends() {
        // hit is a direct blow, while shoot wraps Alice in a stub Projectile as its shooter. Carol
        // is not Bob's friend.
        String out = run(FRIENDS, "join Carol", "hit Alice Bob", "shoot Alice Bob", "hit Carol Bob");
        // Indexes 1 to 4 are the FRIENDS messages and Carol's join prints nothing here, so the
        // three events start at index 5. Each blocked attack gives two messages followed by the
        // stub server's verdict.
        assertEquals(List.of("[Alice] [ZF] You may not attack Bob as you are Friends.",
                "[Bob] [ZF] Alice just tried to attack you, but you are Friends.",
                "Damage cancelled",
                "[Alice] [ZF] You may not attack Bob as you are Friends.",
                "[Bob] [ZF] Alice just tried to attack you, but you are Friends.",
                "Damage cancelled",
                "Damage went through"), lines(out).subList(5, 12));
    }

    @Test
    void threeWordsShowUsage() {
        // Three arguments make the command return false, so the stub Command prints the plugin.yml
        // usage with <command> replaced by the label friend.
        String out = run("join Alice", "perm Alice zf.friends", "Alice /friend add Bob now");
        assertTrue(out.contains("[Alice] /friend [help|reload|list|add|accept|remove] [name]\n"));
    }

    @Test
    void consoleGetsNoAnswerButForReload() {
        // The console sends every command except reload, and none of them answers with a [console]
        // line.
        String out = run("/friends", "/friends list", "/friends add Bob", "/friends add Bob now");
        assertFalse(out.contains("[console]"));
    }

    /**
     * Starts the server and types each line; an Edit runs once the lines before it are handled.
     * Returns what the server printed.
     */
    private static String run(Object... steps) {
        // A String[] step such as FRIENDS is flattened into its lines, so a setup can be spliced
        // among other steps.
        Iterator<Object> next = Stream.of(steps).flatMap(step -> step instanceof String[] lines ? Stream.of(lines) : Stream.of(step)).iterator();
        Enumeration<InputStream> typed = new Enumeration<>() {
            public boolean hasMoreElements() {
                return next.hasNext();
            }

            public InputStream nextElement() {
                Object step = next.next();
                // The Edit runs when the input reaches this element. SequenceInputStream asks for
                // it only after the previous step's stream is used up.
                if (step instanceof Edit edit) {
                    try {
                        edit.run();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    // An empty stream types nothing, so the sequence moves on to the next step.
                    return InputStream.nullInputStream();
                }
                // The newline ends the line for the server's readLine.
                return new ByteArrayInputStream((step + "\n").getBytes(StandardCharsets.UTF_8));
            }
        };
        // Both standard streams are saved and restored in finally, so later tests and the test
        // runner print normally even if the server throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new SequenceInputStream(typed));
        // Encoded as UTF-8 to match the decoding of printed at the end.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // Returns when input ends or stop is typed. The stub loads the plug-in in a new class
            // loader each time, so no static state carries over between runs.
            Server.main(new String[0]);
        } catch (Exception e) {
            // Exceptions from typed lines are caught and printed inside Server.main. Only those
            // from loading, enabling or disabling reach here, and they fail the test.
            throw new IllegalStateException(e);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static YamlConfiguration yml(String name) {
        // Reads the file as it is on disk now. An absent file gives an empty configuration, so
        // getString returns null and getStringList an empty list.
        return YamlConfiguration.loadConfiguration(new File("plugins/ZeusFriends", name));
    }

    private static String uuid(String name) {
        // Builds a throwaway stub Player only for its name-derived UUID.
        return new Player(name).getUniqueId().toString();
    }

    private static List<String> lines(String out) {
        // split drops trailing empty strings, so the final newline adds no empty element: output
        // of two lines, each ending in a newline, gives a list of two.
        return List.of(out.split("\n"));
    }

    private static int count(String out, String text) {
        // Quoting makes brackets literal, and the limit -1 keeps trailing empty pieces, so pieces
        // minus one is the number of occurrences. For example, splitting "[A] x [A] y" on "[A]"
        // gives three pieces, so 2.
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
