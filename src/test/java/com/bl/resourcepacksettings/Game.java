package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.fail;

import com.bl.resourcepacksettings.screen.PackImageSettingsScreen;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;

/** The stand-in game in a temporary folder, on a pack "test" written for the purpose, driven by console commands. */
final class Game {
    /** The default pack: oak_log_top is used by an ON model and has no fallback; stone is used and overrides the built-in one. */
    static final Map<String, String> PACK = Map.of(
            "textures/block/oak_log_top.png", "PNG",
            "textures/block/stone.png", "PNG",
            "models/block/oak_log.json", "{\"textures\": {\"end\": \"block/oak_log_top\"}}",
            "models/block/stone.json", "{\"textures\": {\"all\": \"block/stone\"}}",
            "blockstates/oak_log.json", "{\"variants\": {\"\": {\"model\": \"block/oak_log\"}}}",
            "readme.txt", "hello");

    final Path dir;
    final Minecraft mc;
    private Object generation;
    private PackImageSettingsScreen fileScreen;

    private Game(Path dir) {
        this.dir = dir;
        this.mc = Main.start("--gameDir", dir.toString(), "--assetsDir", dir.resolve("vanilla").toString(), "--height", "400");
    }

    /** A game on {@code pack} (null: no pack folder at all); {@code extra} are more files, path relative to the game dir. */
    static Game start(Path dir, Map<String, String> pack, String... extra) {
        Map<String, String> files = new TreeMap<>(Map.of(
                "vanilla/assets/minecraft/textures/block/stone.png", "PNG",
                "vanilla/assets/minecraft/lang/en_us.json",
                "{\"block.minecraft.oak_log\": \"Oak Log\", \"block.minecraft.stone\": \"Stone\", \"entity.minecraft.cow\": \"Cow\", \"item.minecraft.apple\": \"Apple\", \"effect.minecraft.speed\": \"Speed\"}",
                "vanilla/assets/minecraft/lang/ja_jp.json", "{\"block.minecraft.oak_log\": \"オークの原木\"}"));
        if (pack != null) {
            files.put("resourcepacks/test/pack.mcmeta", "{}");
            pack.forEach((path, text) -> files.put("resourcepacks/test/assets/minecraft/" + path, text));
        }
        for (int i = 0; i + 1 < extra.length; i += 2) files.put(extra[i], extra[i + 1]);
        try {
            for (Map.Entry<String, String> f : files.entrySet()) {
                Path file = dir.resolve(f.getKey());
                Files.createDirectories(file.getParent());
                if (f.getValue().equals("PNG")) ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
                else Files.writeString(file, f.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Game(dir);
    }

    static Game start(Path dir, String... extra) {
        return start(dir, PACK, extra);
    }

    /** Highlights the pack and opens its file screen with both categories expanded. */
    Game openFiles() {
        click("test").click("Pack files");
        return click("▶ Textures (2)").click("▶ Other files (4)");
    }

    Game run(String... commands) {
        try {
            for (String command : commands) Main.run(mc, command);
            files();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Clicks the text drawn exactly so; first waits out the 250 ms click guard of a screen that just opened. */
    Game click(String text) {
        return click(text, "");
    }

    Game rightClick(String text) {
        return click(text, " right");
    }

    private Game click(String text, String button) {
        Drawn d = settle().find(text);
        return run("click " + (d.x() + 1) + " " + (d.y() + 1) + button);
    }

    /** Clicks {@code text} drawn on the same line as {@code rowText}. */
    Game clickOnRow(String text, String rowText) {
        int y = settle().find(rowText).y();
        Drawn d = Main.lastFrame().stream().filter(e -> text.equals(e.text()) && e.y() == y).findFirst().orElseThrow();
        return run("click " + (d.x() + 1) + " " + (d.y() + 1));
    }

    /** Waits out the 250 ms click guard when the screen was (re)opened since the last click. */
    Game settle() {
        // A screen's first widget is new after every init.
        Object now = mc.screen == null || mc.screen.children().isEmpty() ? null : mc.screen.children().get(0);
        if (now != generation) run("wait 260");
        generation = now;
        return this;
    }

    Drawn find(String text) {
        for (Drawn d : Main.lastFrame()) if (text.equals(d.text())) return d;
        fail("Not on screen: " + text + "\n" + Main.show(mc));
        return null;
    }

    /** Whether the last frame drew a text containing {@code text}. */
    boolean shows(String text) {
        return Main.lastFrame().stream().anyMatch(d -> d.text() != null && d.text().contains(text));
    }

    long images() {
        return Main.lastFrame().stream().filter(d -> d.texture() != null).count();
    }

    /** The file screen, also while one of its dialogs is up. */
    PackImageSettingsScreen files() {
        if (mc.screen instanceof PackImageSettingsScreen screen) fileScreen = screen;
        return fileScreen;
    }

    /** Whether the file screen has {@code path} ON. */
    boolean on(String path) {
        return files().isEnabledId(Identifier.fromNamespaceAndPath("minecraft", path));
    }

    String screenName() {
        return mc.screen == null ? "none" : mc.screen.getClass().getSimpleName();
    }
}
