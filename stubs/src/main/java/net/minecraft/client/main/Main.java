// Stand-in for the game's start (stubs/ is not the game): builds the game, loads the mods the way Fabric
// Loader does, opens the resource pack screen, then reads console commands, one a line:
//   click X Y [right] | hover X Y | scroll X Y AMOUNT | type TEXT | key esc|enter|backspace | wait MS | show | quit
// After every command it ticks the current screen and renders one frame, as the game does every frame.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.input.MouseButtonEvent;

public final class Main {
    private static final Map<String, Integer> KEYS = Map.of("esc", Screen.KEY_ESCAPE, "enter", 257, "backspace", EditBox.KEY_BACKSPACE);

    private static int mouseX;
    private static int mouseY;
    private static GuiGraphicsExtractor frame = new GuiGraphicsExtractor();

    private Main() { }

    public static void main(String[] args) throws IOException, InterruptedException {
        Minecraft minecraft = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.print(run(minecraft, line));
            System.out.flush();
        }
    }

    /** {@code --gameDir DIR --assetsDir DIR [--width W --height H]}: the game, on its pack screen. */
    public static Minecraft start(String... args) {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        Path gameDir = Path.of(opts.getOrDefault("--gameDir", "."));
        FabricLoader.getInstance().setup(gameDir);
        Minecraft minecraft = new Minecraft(gameDir, Path.of(opts.getOrDefault("--assetsDir", "assets")),
                Integer.parseInt(opts.getOrDefault("--width", "427")), Integer.parseInt(opts.getOrDefault("--height", "240")));
        minecraft.setScreen(new PackSelectionScreen(minecraft.getResourcePackRepository()));
        frame = render(minecraft);
        return minecraft;
    }

    /** Runs one command, then one tick and one frame; returns what {@code show} prints, else "". */
    public static String run(Minecraft minecraft, String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        Screen screen = minecraft.screen;
        String out = "";
        switch (w[0]) {
            case "click", "hover", "scroll" -> {
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                if (screen == null) break;
                if (w[0].equals("click")) screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, w.length > 3 && w[3].equals("right") ? 1 : 0), false);
                if (w[0].equals("scroll")) screen.mouseScrolled(mouseX, mouseY, Double.parseDouble(w[3]));
            }
            case "type" -> {
                String text = line.stripLeading().length() > 5 ? line.stripLeading().substring(5) : "";
                if (screen != null) for (char c : text.toCharArray()) screen.charTyped(c);
            }
            case "key" -> {
                if (screen != null) screen.keyPressed(KEYS.getOrDefault(w[1], -1));
            }
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            case "show" -> out = show(minecraft);
            case "" -> { }
            default -> out = "unknown command: " + w[0] + "\n";
        }
        if (minecraft.screen != null) minecraft.screen.tick();
        frame = render(minecraft);
        return out;
    }

    private static GuiGraphicsExtractor render(Minecraft minecraft) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (minecraft.screen != null) minecraft.screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** The last frame's texts and images, by y, then x. */
    public static List<GuiGraphicsExtractor.Drawn> lastFrame() { return frame.drawn(); }

    /** The current screen's class and the last frame. */
    public static String show(Minecraft minecraft) {
        StringBuilder sb = new StringBuilder("== " + (minecraft.screen == null ? "(no screen)" : minecraft.screen.getClass().getSimpleName()) + "\n");
        for (GuiGraphicsExtractor.Drawn d : lastFrame()) sb.append(d).append('\n');
        return sb.toString();
    }
}
