/*
 * Walks the file screen one job at a time in the test game, mostly by clicking drawn text through
 * Game and reading back the last frame, the screen class name, the session's ON state or the saved
 * config. Tests that need files OFF write the config through CONFIG before the game starts;
 * STONE_OFF gives a single warning, since stone also exists in the built-in assets. A few tests
 * call searchFor, openBreakdown or setScreen directly, then run "wait 0" so that a frame is drawn
 * before they look at it.
 */
package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bl.resourcepacksettings.screen.PackImageSettingsScreen;
import com.bl.resourcepacksettings.screen.RelatedFilePromptScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test a job of shared/JOBS.md, in the stand-in game. */
class JobsTest {
    /**
     * Path of the config file, relative to the game directory, passed to Game.start as an extra
     * file.
     */
    static final String CONFIG = "config/resourcepacksettings.json";
    static final String STONE_OFF = "{\"disabled\": {\"file/test\": [\"minecraft:textures/block/stone.png\"]}}";

    @TempDir
    Path dir;

    @Test
    void start_packScreenButtonOpensTheHighlightedPack() {
        // With no pack highlighted, the Pack files button must leave the pack screen as it is.
        Game g = Game.start(dir).click("Pack files");
        assertEquals("PackSelectionScreen", g.screenName());
        g.click("test").click("Pack files");
        assertEquals("PackImageSettingsScreen", g.screenName());
    }

    @Test
    void browse_headersCountsSummaryTagsAndThumbnails() {
        Game g = Game.start(dir).click("test").click("Pack files");
        // Both categories start collapsed, so the summary counts all six files as ON and no
        // thumbnail is drawn yet.
        assertTrue(g.shows("Textures 2/2 on   Other 4/4 on"));
        assertEquals(0, g.images());
        g.click("▶ Textures (2)").click("▶ Other files (4)");
        assertTrue(g.shows("[Oak Log]") && g.shows("[Stone]") && g.shows("[Model]") && g.shows("[Blockstate]"));
        // Two images: one thumbnail for each texture row once Textures is expanded.
        assertEquals(2, g.images());
        // Once the header animation has ended, a frame shows the header where a fresh init puts it.
        int settled = g.run("wait 150").find("▼ Textures (2)").y();
        // Opening and cancelling the Turn all on dialog re-inits the file screen, and the header
        // must come back at the settled y.
        assertEquals(settled, g.click("Turn all on").click("Cancel").find("▼ Textures (2)").y());
    }

    @Test
    void browse_emptyAndUnreadablePacksSaySo() throws IOException {
        // An empty map still writes pack.mcmeta, so the pack is listed but holds no files.
        Game g = Game.start(dir, Map.of()).click("test").click("Pack files");
        assertTrue(g.shows("This pack contains no files."));
        g.run("key esc");
        try (Stream<Path> files = Files.walk(dir.resolve("resourcepacks/test"))) {
            // Reverse order puts every child path before its parent, so each folder is empty by
            // the time it is deleted and the whole pack folder goes.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        g.click("test").click("Pack files");
        assertTrue(g.shows("This pack could not be read."));
    }

    @Test
    void search_byNameOrTypeWithNoMatchMessageAndBlankIsNoSearch() {
        // "oak" matches oak_log_top by name and the oak_log blockstate by path, but nothing named
        // stone.
        Game g = Game.start(dir).click("test").click("Pack files").click("Search by name or type").run("type oak");
        assertTrue(g.shows("oak_log_top") && g.shows("blockstates/oak_log.json"));
        assertFalse(g.shows("stone"));
        // Three backspaces clear "oak" before "model" is typed; model matches by type, so stone's
        // model is listed and neither texture is.
        g.run("key backspace", "key backspace", "key backspace", "type model");
        assertTrue(g.shows("models/block/stone.json") && !g.shows("oak_log_top"));
        g.run("type zzz");
        assertTrue(g.shows("No files match your search."));
        // A search of only spaces counts as no search: the no-match message goes and the
        // categories are back, collapsed, as at first.
        g.files().searchFor("   ");
        g.run("wait 0");
        assertFalse(g.shows("No files match"));
        assertTrue(g.shows("▶ Textures (2)"));
    }

    @Test
    void view_gridModeIsRemembered() {
        // After ▦ switches to the grid, the button shows ☰ instead.
        Game g = Game.start(dir).openFiles().click("▦");
        assertTrue(g.shows("☰"));
        // A cell toggles like a row: oak_log_top, the first cell, opens the error list.
        Drawn cell = Main.lastFrame().stream().filter(d -> d.texture() != null).findFirst().orElseThrow();
        g.run("click " + (cell.x() + 1) + " " + (cell.y() + 1));
        assertEquals("IssueListScreen", g.screenName());
        // A fresh game on the same dir reads the saved config, so grid mode is still on.
        assertTrue(Game.start(dir).click("test").click("Pack files").shows("☰"));
    }

    @Test
    void size_sliderIsKeptAndSavedOnClose() {
        Game g = Game.start(dir).click("test").click("Pack files").settle();
        Drawn label = g.find("Size 34");
        // Clicks 159 px right of the screen centre on the size label's row, a point the test
        // expects to set the size to 100.
        g.run("click " + (g.files().width / 2 + 78 + 81) + " " + (label.y() + 1));
        // Opening and cancelling a dialog re-inits the screen, which must keep the new size rather
        // than go back to 34.
        g.click("Turn all on").click("Cancel");
        assertTrue(g.shows("Size 100"));
        g.click("Done");
        // Done saves on close, so a new game on the same dir must load size 100.
        Game.start(dir);
        assertEquals(100, RpsConfig.uiSize());
    }

    @Test
    void toggle_errorListCancelRevertsAndFixAllFixes() {
        // Turning oak_log_top OFF while its ON model uses it, and no other pack provides it, opens
        // the error list.
        Game g = Game.start(dir).openFiles().click("oak_log_top");
        assertTrue(g.shows("Errors - consider also turning related files OFF"));
        g.click("Cancel");
        assertTrue(g.on("textures/block/oak_log_top.png"));
        // Fix all must turn OFF the model and, through it, the blockstate, then return to the file
        // screen.
        g.click("oak_log_top").click("Fix all (1)");
        assertEquals("PackImageSettingsScreen", g.screenName());
        assertFalse(g.on("models/block/oak_log.json") || g.on("blockstates/oak_log.json"));
    }

    @Test
    void issues_buttonOpensCombinedListWithCollapsibleSections() {
        // Both textures OFF give one error, oak_log_top, which has no other source, and one
        // warning, stone.
        Game g = Game.start(dir, CONFIG, "{\"disabled\": {\"file/test\": [\"minecraft:textures/block/oak_log_top.png\","
                + " \"minecraft:textures/block/stone.png\"]}}").click("test").click("Pack files").click("Issues 2");
        assertTrue(g.shows("▼ Errors (1)") && g.shows("▼ Warnings (1)") && g.shows("oak_log_top"));
        // Clicking the header collapses its section and hides oak_log_top.
        g.click("▼ Errors (1)");
        assertTrue(g.shows("▶ Errors (1)") && !g.shows("oak_log_top"));
    }

    @Test
    void autoFix_turnsWarningsOnAndCascadesWithoutDialogs() {
        // Switching auto-fix on clears the existing warning at once by turning stone back ON, and
        // stores the setting in RpsConfig.
        Game g = Game.start(dir, CONFIG, STONE_OFF).openFiles().click("Auto-fix");
        assertTrue(RpsConfig.autoFix() && g.on("textures/block/stone.png"));
        // With auto-fix on, turning oak_log_top OFF opens no dialog and turns its model and
        // blockstate OFF in one cascade.
        g.click("oak_log_top");
        assertEquals("PackImageSettingsScreen", g.screenName());
        assertFalse(g.on("models/block/oak_log.json") || g.on("blockstates/oak_log.json"));
    }

    @Test
    void prompt_fixFixAllAndEscReachTheOwner() {
        Game g = Game.start(dir).openFiles();
        PackImageSettingsScreen owner = g.files();
        // Fixing from the prompt must turn the model OFF in the owner's session.
        prompt(g, owner, "models/block/oak_log.json").click("Fix to prevent the error");
        assertFalse(g.on("models/block/oak_log.json"));
        g.click("readme");   // the blockstate now uses an OFF model: the error list opens
        // Esc on the prompt must reach the owner and revert the pending readme toggle, so
        // readme.txt stays ON.
        prompt(g, owner, "blockstates/oak_log.json").settle().run("key esc");
        assertTrue(g.on("readme.txt"));
        // Fix all errors must turn the blockstate OFF and close back to the file screen.
        prompt(g, owner, "blockstates/oak_log.json").click("Fix all errors");
        assertFalse(g.on("blockstates/oak_log.json"));
        assertEquals("PackImageSettingsScreen", g.screenName());
    }

    /** Nothing in the mod opens the prompt yet (see the note on the issue), so the test shows it over the file screen. */
    private static Game prompt(Game g, PackImageSettingsScreen owner, String path) {
        // The prompt goes over the owner's screen with the owner's session entry for path; wait 0
        // draws it before the caller clicks.
        g.mc.setScreen(new RelatedFilePromptScreen(owner,
                owner.session().byId(Identifier.fromNamespaceAndPath("minecraft", path)), 0, false));
        return g.run("wait 0");
    }

    @Test
    void related_linkListsRelatedFilesAndARowJumpsBack() {
        // The ⇄ link is picked by y on oak_log_top's row, since find alone would take the first ⇄
        // drawn.
        Game g = Game.start(dir).click("test").click("Pack files").click("▶ Textures (2)").clickOnRow("⇄", "oak_log_top");
        assertTrue(g.shows("Files related to oak_log_top") && g.shows("models/block/oak_log.json"));
        // Clicking the oak_log model row in the related list returns to the file screen at that
        // file.
        g.click("oak_log");
        // Other files was collapsed: the jump expands it to show the row.
        assertTrue(g.shows("▼ Other files (4)") && g.shows("models/block/oak_log.json"));
    }

    @Test
    void preview_rightClickWithBackAndHoverOnAThumbnail() {
        // Right-click opens a preview showing one image and a Back button.
        Game g = Game.start(dir).openFiles().rightClick("oak_log_top");
        assertTrue(g.shows("Back") && g.images() == 1);
        g.click("Back");
        assertFalse(g.shows("Back"));
        Drawn thumb = Main.lastFrame().stream().filter(d -> d.texture() != null).findFirst().orElseThrow();
        g.run("hover " + (thumb.x() + 1) + " " + (thumb.y() + 1));
        // Hover is checked by exactly one image in the frame and at least one element drawn wider
        // than 24 px.
        assertTrue(g.images() == 1 && Main.lastFrame().stream().anyMatch(d -> d.width() > 24));
    }

    @Test
    void turnAll_offAndOnAfterConfirmation() {
        // Each bulk action asks first: the first click opens the confirmation, and that dialog's
        // button of the same name carries it out.
        Game g = Game.start(dir).openFiles().click("Turn all off");
        assertTrue(g.shows("Turn all files OFF?"));
        g.click("Cancel");
        assertTrue(g.shows("Textures 2/2 on   Other 4/4 on"));
        g.click("Turn all off").click("Turn all off");
        // All six files OFF: 0 of 2 textures and 0 of 4 other files.
        assertTrue(g.shows("Textures 0/2 on   Other 0/4 on"));
        g.click("Turn all on").click("Turn all on");
        assertTrue(g.shows("Textures 2/2 on   Other 4/4 on"));
    }

    @Test
    void reset_afterConfirmation() {
        // Reset must bring every file back ON, including stone, which the config had OFF.
        Game g = Game.start(dir, CONFIG, STONE_OFF).click("test").click("Pack files").click("Reset");
        assertTrue(g.shows("Turn every file back ON?"));
        g.click("Reset");
        assertTrue(g.shows("Textures 2/2 on   Other 4/4 on"));
    }

    @Test
    void done_savesTheOffSetAndTheReloadedResourcesLackIt() {
        Game g = Game.start(dir).openFiles().click("readme").click("Done");
        // Done stores the OFF set under the pack id, as minecraft: ids.
        assertEquals(Set.of("minecraft:readme.txt"), RpsConfig.disabledFor("file/test"));
        // After the reload no pack provides readme.txt, while the blockstate, which only test has,
        // still has one entry.
        assertTrue(g.mc.getResourceManager().getResourceStack(Identifier.fromNamespaceAndPath("minecraft", "readme.txt")).isEmpty());
        assertEquals(1, g.mc.getResourceManager().getResourceStack(Identifier.fromNamespaceAndPath("minecraft", "blockstates/oak_log.json")).size());
        // The file screen still lists the OFF file, so it can be turned back on.
        assertTrue(g.click("test").click("Pack files").shows("Other 3/4 on"));
    }

    @Test
    void breakdown_listsWarningFilesWithTheOnFilesUsingThem() {
        Game g = Game.start(dir, CONFIG, STONE_OFF).openFiles();
        // openBreakdown is called directly with stone's session entry; wait 0 then draws it.
        g.files().openBreakdown(List.of(g.files().session().byId(Identifier.fromNamespaceAndPath("minecraft", "textures/block/stone.png"))), true);
        g.run("wait 0");
        // stone.png is still used by the ON stone model, which is listed by its name.
        assertTrue(g.shows("New warnings") && g.shows("Still used by: stone"));
        // settle waits out the new screen's click guard before Esc, which must return to the file
        // screen.
        g.settle().run("key esc");
        assertEquals("PackImageSettingsScreen", g.screenName());
    }

    @Test
    void language_japaneseWhenTheGameIsJapanese() {
        // options.txt set to lang:ja_jp makes the game Japanese, so buttons and headers are
        // clicked by their Japanese text and tags use the ja_jp names.
        Game g = Game.start(dir, "options.txt", "lang:ja_jp").click("test").click("ファイル設定").click("▶ テクスチャ (2)");
        assertTrue(g.shows("[オークの原木]") && g.shows("完了"));
    }
}
