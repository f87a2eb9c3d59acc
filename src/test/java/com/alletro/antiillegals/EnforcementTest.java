/*
 * Checks when and how rules are enforced on a running server: which events trigger a check, the
 * timed scan, each rule action, staff notices, the bypass permission, the master switch and
 * world-scoped rules. Each test builds its own TestServer with a small config, most often a single
 * rule named stack with an empty body. Results are read back through console listings of
 * inventories and ground items rather than plugin internals, so each assertion tests what a player
 * would see.
 */
package com.alletro.antiillegals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event checks, the periodic scan, actions, staff notices, bypass and world rules. */
class EnforcementTest {
    /**
     * One over the 64 stack limit, which the empty stack rule flags as these tests show.
     */
    private static final String STONE = "{type: STONE, amount: 65}";

    @TempDir
    Path root;

    /**
     * Reads the console inventory listing; a true result means the oversized stone was not
     * removed.
     */
    private boolean holdsStone(TestServer s, String player) {
        return s.run("inv " + player).contains("STONE");
    }

    @Test
    void eachEventScansUnlessItsCheckIsOff() throws Exception {
        // Only ground-item spawn checks are switched on here, which shows that the other event
        // checks are on by default.
        TestServer on = new TestServer(root.resolve("on"), "checks: {on-ground-item-spawn: true}\nrules:\n  stack: {}\n");
        // This server turns the six player-event checks off and leaves ground-item spawn checks at
        // their default of off.
        TestServer off = new TestServer(root.resolve("off"), """
                checks: {on-join: false, on-inventory-click: false, on-inventory-drag: false, on-item-pickup: false,
                         on-inventory-open: false, on-crafting: false}
                rules:
                  stack: {}
                """);
        for (TestServer s : new TestServer[]{on, off}) {
            // Every event must remove the stone on the "on" server and none may on the "off"
            // server.
            boolean scans = s == on;
            // The server keeps an inventory by name while its player is offline, so rejoining
            // fires PlayerJoinEvent with the stone still held.
            s.run("join Alex world", "give Alex " + STONE, "quit Alex", "join Alex world");
            assertEquals(scans, !holdsStone(s, "Alex"), "join");
            // Fresh stone is given before each event; even the pickup of legal dirt removes the
            // stone, so each check covers more than the single item involved.
            for (String event : new String[]{"click Alex", "drag Alex", "craft Alex", "pickup Alex {type: DIRT}"}) {
                s.run("give Alex " + STONE, event);
                assertEquals(scans, !holdsStone(s, "Alex"), event);
            }
            // Opening a container holding stone and dirt removes the stone from the opened view
            // only when checks are on.
            assertEquals(scans, !s.run("open Alex " + STONE + " {type: DIRT}").contains("STONE"), "open");
            // A dropped stack is removed on spawn only on the server with on-ground-item-spawn
            // enabled.
            assertEquals(scans, s.run("drop world 0 0 0 " + STONE, "ground world").contains("0 item(s)"), "spawn");
        }
    }

    @Test
    void groundSpawnIsNotCheckedByDefault() throws Exception {
        TestServer s = new TestServer(root, "rules:\n  stack: {}\n");
        assertTrue(s.run("drop world 0 0 0 " + STONE, "ground world").contains("1 item(s)"));
    }

    @Test
    void periodicScanRunsEveryInterval() throws Exception {
        // 2 seconds at 20 ticks a second is a 40-tick interval.
        TestServer s = new TestServer(root, "settings: {scan-interval-seconds: 2}\nrules:\n  stack: {}\n");
        // After 39 ticks the first scan has not run yet.
        s.run("join Alex world", "give Alex " + STONE, "tick 39");
        assertTrue(holdsStone(s, "Alex"));
        // The 40th tick runs the scan.
        s.run("tick 1");
        assertFalse(holdsStone(s, "Alex"));
        // A further 40 ticks removes the new stone too, so the scan repeats rather than running
        // once.
        s.run("give Alex " + STONE, "tick 40");
        assertFalse(holdsStone(s, "Alex"));
    }

    @Test
    void actionsRunAsTheRuleLists() throws Exception {
        // Cooldown 0 keeps alerts from being held back; the command action fills %player%, %rule%
        // and %world%.
        TestServer s = new TestServer(root, """
                settings: {alert-cooldown-seconds: 0}
                enforcement:
                  command-action: {enabled: true, command: "say %player% broke %rule% in %world%"}
                rules:
                  remove: {materials: [STONE], actions: [REMOVE]}
                  clear: {materials: [DIRT], actions: [CLEAR_INVENTORY]}
                  warn: {materials: [COBBLESTONE], actions: [WARN, LOG, COMMAND]}
                  kick: {materials: [TNT], actions: [KICK]}
                """);
        s.run("join Alex world", "give Alex " + STONE, "give Alex {type: DIAMOND}");
        // REMOVE takes the whole 65 stack and leaves the legal diamond.
        assertTrue(s.run("antiillegal scan Alex").contains("Scanned Alex: 65 removed."));
        assertEquals("Alex: 1 stack(s)\n  slot 1: {type: DIAMOND, amount: 1}\n", s.run("inv Alex"));

        // The warn rule has WARN, LOG and COMMAND but no REMOVE, so the cobblestone stays and 0 is
        // reported.
        String out = s.run("give Alex {type: COBBLESTONE, amount: 65}", "antiillegal scan Alex");
        assertTrue(out.contains("[to Alex] An illegal item was taken from you (warn)."), out);
        // The log context joins the scan kind and the detection reason with a colon.
        assertTrue(out.contains("[AntiIllegals] [IllegalItem] player=Alex rule=warn context=manual-player:stack-size"), out);
        // No plugin registers say, so the dispatch prints Unknown command, which shows the filled
        // command was run.
        assertTrue(out.contains("Unknown command: say Alex broke warn in world"), out);
        assertTrue(out.contains("Scanned Alex: 0 removed."), out);

        s.run("give Alex {type: DIRT, amount: 65}");
        // CLEAR_INVENTORY empties the whole inventory, kept cobblestone included, yet the report
        // counts 1.
        assertTrue(s.run("antiillegal scan Alex").contains("Scanned Alex: 1 removed."));
        assertTrue(s.run("inv Alex").startsWith("Alex: 0 stack(s)"));

        // Online players are kept in join order and the server hands out a copy, so Alex is kicked
        // first and the loop carries on to Bob.
        s.run("join Bob world", "give Bob {type: TNT, amount: 65}", "give Alex {type: TNT, amount: 65}");
        assertTrue(s.run("antiillegal scan all").contains("Alex was kicked: Illegal items detected (kick)\nAlex left\n"
                + "Bob was kicked: Illegal items detected (kick)"));
        // A kicked player is no longer online.
        assertNull(s.server.getPlayerExact("Bob"));
    }

    @Test
    void staffNoticeHasAPerOffenderCooldown() throws Exception {
        TestServer s = new TestServer(root, "rules:\n  stack: {}\n");
        // Only Staff holds antiillegals.notify, so only Staff receives notices.
        s.run("join Staff world antiillegals.notify", "join Alex world", "join Bob world");
        String notice = "[to Staff] [AntiIllegals] Alex had an illegal item (stack).";
        assertTrue(s.run("give Alex " + STONE, "antiillegal scan Alex").contains(notice));
        // A second detection for Alex within the default cooldown sends no notice.
        assertFalse(s.run("give Alex " + STONE, "antiillegal scan Alex").contains(notice));
        String bob = s.run("give Bob " + STONE, "antiillegal scan Bob");
        // Bob still triggers a notice, so the cooldown is kept per offender, and nothing is sent
        // to Alex.
        assertTrue(bob.contains("[to Staff] [AntiIllegals] Bob had an illegal item (stack).") && !bob.contains("[to Alex]"), bob);
    }

    @Test
    void bypassAndMasterSwitch() throws Exception {
        TestServer s = new TestServer(root, "rules:\n  stack: {}\n");
        // By default a player with antiillegals.bypass is skipped, even by a manual scan.
        s.run("join Vip world antiillegals.bypass", "give Vip " + STONE, "antiillegal scan Vip");
        assertTrue(holdsStone(s, "Vip"));
        // With ignore-players-with-bypass-permission false, bypass holders are checked like anyone
        // else.
        s.write("config.yml", "settings: {ignore-players-with-bypass-permission: false}\nrules:\n  stack: {}\n");
        s.run("antiillegal reload", "antiillegal scan Vip");
        assertFalse(holdsStone(s, "Vip"));
        // enabled: false stops both manual scans and event checks, as the open check below shows.
        s.write("config.yml", "settings: {enabled: false, ignore-players-with-bypass-permission: false}\nrules:\n  stack: {}\n");
        s.run("antiillegal reload", "give Vip " + STONE, "antiillegal scan Vip");
        assertTrue(holdsStone(s, "Vip"));
        assertTrue(s.run("open Vip " + STONE).contains("STONE"));
    }

    @Test
    void worldRuleSetsAndRuleWorlds() throws Exception {
        String rules = """
                rules:
                  stone: {materials: [STONE]}
                  dirt: {materials: [DIRT]}
                  nether-only: {materials: [TNT], worlds: [nether]}
                """;
        // With world-rules on, unlisted worlds use the default set [stone] and world other uses
        // only [dirt].
        TestServer s = new TestServer(root, "world-rules: {enabled: true, default: [stone], worlds: {other: [dirt]}}\n" + rules);
        s.run("join A world", "join B other");
        for (String player : new String[]{"A", "B"}) {
            s.run("give " + player + " " + STONE, "give " + player + " {type: DIRT, amount: 65}");
        }
        s.run("antiillegal scan all");
        // A in world lost only the stone, so the dirt stays at slot 1.
        assertEquals("A: 1 stack(s)\n  slot 1: {type: DIRT, amount: 65}\n", s.run("inv A"));
        // B in other lost only the dirt.
        assertEquals("B: 1 stack(s)\n  slot 0: {type: STONE, amount: 65}\n", s.run("inv B"));

        // Without world-rules every rule applies in every world, except where the rule lists its
        // own worlds.
        s.write("config.yml", rules);
        s.run("antiillegal reload", "join C nether", "give A {type: TNT, amount: 65}", "give C {type: TNT, amount: 65}");
        s.run("antiillegal scan all");
        // nether-only does not apply in world, so A keeps the TNT.
        assertTrue(s.run("inv A").contains("TNT"));
        // C is in nether, where nether-only applies.
        assertFalse(s.run("inv C").contains("TNT"));
    }
}
