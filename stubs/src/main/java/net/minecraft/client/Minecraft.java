// Stand-in for the Minecraft client (stubs/ is not the game): options, the resource packs and their
// reload, the language, textures, and the current screen. It draws nothing; see Main for the game loop.
package net.minecraft.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options;
    public final Path gameDirectory;
    public Screen screen;
    private final int width;
    private final int height;
    private final PackRepository resourcePackRepository;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private ResourceManager resourceManager;

    /** {@code width} and {@code height} are the GUI-scaled window size. */
    public Minecraft(Path gameDirectory, Path assetsDir, int width, int height) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.width = width;
        this.height = height;
        this.options = new Options(gameDirectory.resolve("options.txt"));
        // As in the game, client mods start before the first resource load.
        FabricLoader.getInstance().invokeClientEntrypoints();
        this.resourcePackRepository = new PackRepository(assetsDir, gameDirectory.resolve("resourcepacks"));
        reloadResourcePacks();
        BuiltInRegistries.bootstrap(readLang(resourceManager.getResourceStack(langFile("en_us")).stream()
                .filter(r -> r.sourcePackId().equals("vanilla")).toList()));
    }

    public static Minecraft getInstance() { return instance; }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }

    /** Loads the selected packs again, and the language from them. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager = new ResourceManager(resourcePackRepository.openAllSelected());
        Map<String, String> lang = readLang(resourceManager.getResourceStack(langFile("en_us")));
        if (!options.languageCode.equals("en_us")) lang.putAll(readLang(resourceManager.getResourceStack(langFile(options.languageCode))));
        Language.inject(new Language(lang));
        return CompletableFuture.completedFuture(null);
    }

    private static Identifier langFile(String code) {
        return Identifier.fromNamespaceAndPath("minecraft", "lang/" + code + ".json");
    }

    /** The entries of the given language files, later files winning. */
    private static Map<String, String> readLang(List<Resource> files) {
        Map<String, String> out = new HashMap<>();
        for (Resource file : files) {
            try (Reader reader = new InputStreamReader(file.open(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    out.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Could not read a language file of " + file.sourcePackId() + ": " + e);
            }
        }
        return out;
    }

    /** Calls removed() on the old screen, then init on the new one, then Fabric's AFTER_INIT listeners. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen == null) return;
        screen.init(this, width, height);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, width, height);
    }
}
