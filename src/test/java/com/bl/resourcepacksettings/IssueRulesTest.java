/*
 * Drives the file screen of the test game, with OFF lists written into the config, to pin down how
 * issues are classified and fixed. An OFF file that an ON file still uses is an error when no
 * other pack provides it, and a warning when one does. Fix all and Fix selected change which
 * related files are ON, Esc reverts the toggle that opened the flow, and row tags come from
 * registry names or from the file's kind.
 */
package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bl.resourcepacksettings.screen.ImageEntryList;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the issue flow rests on. */
class IssueRulesTest {
    @TempDir
    Path dir;

    /**
     * Builds config JSON that marks each path OFF for file/test; e.g. off("a", "b") gives
     * {"disabled": {"file/test": ["minecraft:a", "minecraft:b"]}}.
     */
    private static String off(String... paths) {
        return "{\"disabled\": {\"file/test\": [\"minecraft:" + String.join("\", \"minecraft:", paths) + "\"]}}";
    }

    @Test
    void offFileIsAnErrorWithoutFallbackAWarningWithOneAndNeitherWhenItsUsersAreOff() {
        // stone.png also exists in the built-in assets, so turning it OFF is only a warning, while
        // oak_log_top has no other source and is an error; each case is checked by the colour its
        // row name is drawn in.
        Game g = Game.start(dir.resolve("a"), JobsTest.CONFIG, off("textures/block/oak_log_top.png", "textures/block/stone.png")).openFiles();
        assertEquals(0xFFFF5555, g.find("oak_log_top").color());
        assertEquals(0xFFFFC94D, g.find("stone").color());
        // With the model and blockstate that use oak_log_top also OFF, nothing ON uses it, so its
        // row takes a third colour and no Issues button is drawn.
        g = Game.start(dir.resolve("b"), JobsTest.CONFIG, off("textures/block/oak_log_top.png", "models/block/oak_log.json",
                "blockstates/oak_log.json")).openFiles();
        assertEquals(0xFF808080, g.find("oak_log_top").color());
        assertFalse(g.shows("Issues"));
    }

    @Test
    void fixAllTurnsUsersOffTransitivelyAndStopsOnACycle() {
        // a names b as parent and b names a back through a namespaced id, making a cycle; a also
        // uses texture t.
        Map<String, String> pack = Map.of("textures/block/t.png", "PNG",
                "models/block/a.json", "{\"parent\": \"block/b\", \"textures\": {\"x\": \"block/t\"}}",
                "models/block/b.json", "{\"parent\": \"minecraft:block/a\"}");
        // Turning t OFF while a uses it opens the error list; Fix all must turn a OFF, then b,
        // which uses a, and stop when the walk comes back round to a.
        Game g = Game.start(dir, pack).click("test").click("Pack files").click("▶ Textures (1)").click("t").click("Fix all (1)");
        assertFalse(g.on("models/block/a.json") || g.on("models/block/b.json"));
    }

    @Test
    void turningOnFixesByEnablingUsedFilesButLeavesThoseWithAFallbackOff() {
        // m uses both textures, plus the variable #a, which is not a file; the blockstate lists
        // its model inside an array.
        Map<String, String> pack = Map.of("textures/block/oak_log_top.png", "PNG", "textures/block/stone.png", "PNG", "readme.txt", "",
                "models/block/m.json", "{\"textures\": {\"a\": \"block/oak_log_top\", \"b\": \"block/stone\", \"c\": \"#a\"}}",
                "blockstates/m.json", "{\"variants\": {\"\": [{\"model\": \"block/m\"}]}}");
        // readme.txt starts OFF, so clicking it turns it ON; the ON blockstate already uses the
        // OFF model m, so the list that opens asks to turn related files ON.
        Game g = Game.start(dir, pack, JobsTest.CONFIG, off("models/block/m.json", "textures/block/oak_log_top.png",
                "textures/block/stone.png", "readme.txt")).click("test").click("Pack files").click("▶ Other files (3)").click("readme");
        assertTrue(g.shows("Errors - consider also turning related files ON"));
        // Fix all turns m ON and then oak_log_top, which m uses and no other pack provides, but
        // leaves stone OFF because the built-in assets have it, so stone moves on to the warnings
        // step.
        g.click("Fix all (1)");
        assertTrue(g.on("models/block/m.json") && g.on("textures/block/oak_log_top.png"));
        assertFalse(g.on("textures/block/stone.png"));
        assertTrue(g.shows("Warnings - consider also turning related files ON") && g.shows("Back"));
    }

    @Test
    void fixSelectedSkipsWithNothingSelectedAndFixesOnlyTheSelection() {
        // oak_log_top and stone start OFF while their models are ON, so toggling readme opens the
        // flow on the error step with nothing selected.
        Game g = Game.start(dir, JobsTest.CONFIG, off("textures/block/oak_log_top.png", "textures/block/stone.png")).openFiles().click("readme");
        assertTrue(g.shows("(skip)"));
        // Fix selected with zero chosen skips the error step, which leaves oak_log's model ON, and
        // moves on to the warnings.
        g.click("Fix selected (0)");
        assertTrue(g.shows("Warnings - consider also turning related files OFF"));
        // Selecting stone fixes only that warning, by turning its user stone.json OFF, and then
        // closes the flow back to the file screen.
        g.click("stone").click("Fix selected (1)");
        assertEquals("PackImageSettingsScreen", g.screenName());
        assertTrue(g.on("models/block/oak_log.json"));
        assertFalse(g.on("models/block/stone.json"));
    }

    @Test
    void escOnTheFirstStepRevertsTheToggle() {
        // Turning oak_log_top OFF opens the error list; settle waits out the new screen's click
        // guard before Esc, which must put the texture back ON.
        Game g = Game.start(dir).openFiles().click("oak_log_top").settle().run("key esc");
        assertTrue(g.on("textures/block/oak_log_top.png"));
    }

    @Test
    void tagsComeFromTheRegistriesOrTheFileKind() {
        // Starting the game loads the en_us names that the tags are looked up in; the Game object
        // itself is not needed.
        Game.start(dir);
        assertEquals("Oak Log", tag("textures/block/oak_log_top.png", true));
        assertEquals("Apple", tag("textures/block/apple.png", true));
        assertEquals("Block", tag("textures/block/unknown.png", true));
        assertEquals("Cow", tag("textures/entity/cow/brown.png", true));
        assertEquals("Speed", tag("textures/mob_effect/speed.png", true));
        assertEquals("Animation", tag("textures/block/oak_log_top.png.mcmeta", false));
        assertEquals("Sound map", tag("sounds.json", false));
        assertEquals("Language", tag("lang/en_us.json", false));
        assertEquals("Other", tag("credits.txt", false));
    }

    /**
     * Builds a PackImage from the id, the full path and the file name up to its last dot, e.g.
     * textures/block/oak_log_top.png.mcmeta gives oak_log_top.png, and asks FileRow.tagFor for the
     * tag; every path here has a dot, and a name without one would make substring throw.
     */
    private static String tag(String path, boolean image) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return ImageEntryList.FileRow.tagFor(new PackImageSession.PackImage(Identifier.fromNamespaceAndPath("minecraft", path),
                path, name.substring(0, name.lastIndexOf('.'))), image);
    }
}
