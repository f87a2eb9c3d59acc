/*
 * Drives the /antiillegal command through console lines on a fresh TestServer per test and
 * compares the printed text. No config is passed in, so the plugin starts from the config.yml and
 * messages.yml it writes itself. Admin joins with antiillegals.admin and Alex with no permissions
 * before each test. run() clears captured output after each call, so every assertion sees only
 * what its own lines printed.
 */
package com.alletro.antiillegals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /antiillegal and enabling, on the shipped config.yml and messages.yml. */
class CommandTest {
    /**
     * A non-static TempDir gives each test method its own folder, so files written by one test
     * never reach another.
     */
    @TempDir
    Path root;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        // A null config writes nothing before enabling, so the plugin writes and uses its own
        // default files.
        s = new TestServer(root, null);
        // Alex has no permissions, which serves the refusal case and makes him a plain scan
        // target.
        s.run("join Admin world antiillegals.admin", "join Alex world");
    }

    @Test
    void enableWritesFilesLoadsRulesRegistersCommandAndDisableLogs() {
        assertTrue(new File(s.dataFolder, "config.yml").isFile());
        assertTrue(new File(s.dataFolder, "messages.yml").isFile());
        // startup holds everything printed while the plugin loaded and enabled.
        assertTrue(s.startup.contains("[AntiIllegals] AntiIllegals enabled."), s.startup);
        String list = s.run("antiillegal list");
        // The default config holds nine rules, with overstacked among them and enabled.
        assertTrue(list.contains("9 rule(s):") && list.contains("- overstacked: enabled=true"), list);
        s.server.stop();
        // stop() calls onDisable on each loaded plugin, and run() with no lines only collects that
        // output, so the disable line must be all that was printed.
        assertEquals("[AntiIllegals] AntiIllegals disabled.\n", s.run());
    }

    @Test
    void helpUnknownSubcommandAndNoPermission() {
        assertTrue(s.run("antiillegal").contains("/antiillegal purgeground [radius]"));
        // dispatchCommand strips a leading '/', so this reaches the plugin, and the unknown
        // subcommand gets the usage line.
        assertTrue(s.run("/antiillegal nope").contains("/antiillegal reload|scan|inspect|list|toggle|purgeground"));
        // Messages sent to a player print with a "[to name]" prefix; the console has every
        // permission, but Alex lacks antiillegals.admin.
        assertEquals("[to Alex] You do not have permission to do that.\n", s.run("as Alex antiillegal list"));
    }

    @Test
    void reloadReadsEditedConfigAndMessages() throws Exception {
        s.write("config.yml", "rules:\n  only: {max-stack: 10}\n");
        // Only two keys are given, and %x% is never supplied as a placeholder.
        s.write("messages.yml", "reloaded: Done %x%\nrule-list-header: \"%count% now\"\n");
        // A placeholder with no supplied value stays in the text as written.
        assertEquals("Done %x%\n", s.run("antiillegal reload"));
        // A key the file lacks gives the key itself.
        assertEquals("1 now\nrule-list-entry\n", s.run("antiillegal list"));
    }

    @Test
    void scanPlayerAndAllRemovesIllegalItemsAndReportsCount() {
        s.run("give Alex {type: STONE, amount: 65}", "give Alex {type: DIAMOND, amount: 3}");
        // The count is in items, not stacks: the single 65-stone stack counts as 65.
        assertTrue(s.run("antiillegal scan Alex").contains("Scanned Alex: 65 removed."));
        assertTrue(s.run("inv Alex").equals("Alex: 1 stack(s)\n  slot 1: {type: DIAMOND, amount: 3}\n"));
        // 70 dirt on Alex plus 1 bedrock on Admin gives 71, so "all" covers every online player,
        // staff included.
        s.run("give Alex {type: DIRT, amount: 70}", "give Admin {type: BEDROCK}");
        assertTrue(s.run("antiillegal scan all").contains("Scanned all: 71 removed."));
        assertEquals("That player is not online.\n", s.run("antiillegal scan Bob"));
        assertEquals("/antiillegal scan <player|all>\n", s.run("antiillegal scan"));
    }

    @Test
    void inspectListsDetectionsPerRule() {
        // The first scan records the detections that inspect later reports, one per rule.
        s.run("give Alex {type: STONE, amount: 65}", "give Alex {type: BARRIER}", "antiillegal scan Alex");
        String out = s.run("antiillegal inspect Alex");
        assertTrue(out.startsWith("Detections by rule (inspecting Alex):"), out);
        assertTrue(out.contains("- overstacked: 1") && out.contains("- unobtainable-blocks: 1"), out);
        assertEquals("That player is not online.\n", s.run("antiillegal inspect Bob"));
    }

    @Test
    void toggleSwitchesARuleInMemory() throws Exception {
        // The file is read first so the last line can prove that toggle never writes it.
        String config = Files.readString(new File(s.dataFolder, "config.yml").toPath());
        // The uppercase id still finds the rule, and the reply uses the stored lowercase id.
        assertEquals("Rule overstacked is now enabled=false until the next reload.\n",
                s.run("antiillegal toggle OVERSTACKED false"));
        s.run("give Alex {type: STONE, amount: 65}");
        assertTrue(s.run("antiillegal scan Alex").contains("0 removed"));
        assertEquals("Rule not found.\n", s.run("antiillegal toggle nope true"));
        assertEquals(config, Files.readString(new File(s.dataFolder, "config.yml").toPath()));
    }

    @Test
    void purgeGroundRemovesIllegalItemsWithinRadius() throws Exception {
        // Admin stands at 0 64 0, so the bedrock items are 3 and 20 blocks away; radius 10 reaches
        // only the first, and the dirt at 1 block is legal.
        s.run("drop world 3 64 0 {type: BEDROCK}", "drop world 20 64 0 {type: BEDROCK}", "drop world 1 64 0 {type: DIRT}");
        assertTrue(s.run("as Admin antiillegal purgeground 10").contains("[to Admin] Dealt with 1 illegal ground item(s)."));
        String ground = s.run("ground world");
        assertTrue(ground.startsWith("world: 2 item(s)") && ground.contains("20.0 64.0") && ground.contains("DIRT"), ground);
        // The console has no location, so purgeground is refused.
        assertEquals("Only players can use this command.\n", s.run("antiillegal purgeground"));
        s.write("config.yml", "settings: {scan-ground-items: false}\n");
        s.run("antiillegal reload");
        // After the reload with scan-ground-items false, purgeground declines instead of scanning.
        assertTrue(s.run("as Admin antiillegal purgeground").contains("Ground item scanning is off"));
    }

    @Test
    void tabCompletion() {
        assertEquals("scan\n", s.run("tab antiillegal SC"));
        // "all" is offered before player names, and "AL" matches Alex regardless of case.
        assertEquals("all, Alex\n", s.run("tab antiillegal inspect AL"));
        // Rule ids are offered in config order, starting with overstacked.
        assertTrue(s.run("tab antiillegal toggle x").startsWith("overstacked, unstackable,"));
        // The trailing space makes an empty last word, so both boolean values are offered.
        assertEquals("true, false\n", s.run("tab antiillegal toggle overstacked "));
    }
}
