/*
 * Keeps the settings in one static Data object, loaded at client start and written as
 * pretty-printed JSON with Gson. Per-pack OFF sets and uiSize change in memory only and need an
 * explicit save, while autoFix and gridMode are written on every change.
 */
package com.bl.resourcepacksettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;

/** The mod's settings, one JSON file in the game's config folder. */
public final class RpsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Field defaults are the settings' defaults: Auto-fix off, list view, size 34 (the list's scale 1.0). */
    private static class Data {
        /**
         * Pack id mapped to that pack's OFF file ids in "namespace:path" form.
         */
        Map<String, Set<String>> disabled = new HashMap<>();
        boolean autoFix;
        boolean gridMode;
        int uiSize = 34;
    }

    private static Data data = new Data();

    private RpsConfig() {
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("resourcepacksettings.json");
    }

    /** Reads the file; a missing or unreadable one gives the defaults. */
    public static void load() {
        // Reset first, so a failed read leaves the defaults rather than values from an earlier
        // load.
        data = new Data();
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            Data read = GSON.fromJson(reader, Data.class);
            // Gson gives null for an empty file, and a key missing from the JSON keeps its field
            // default; an explicit "disabled": null would still leave the map null, which the next
            // line covers.
            if (read != null) data = read;
            if (data.disabled == null) data.disabled = new HashMap<>();
        } catch (NoSuchFileException e) {
            ResourcePackSettingsClient.LOGGER.info("No config yet at {}; using the defaults", file());
        } catch (IOException | JsonParseException e) {
            ResourcePackSettingsClient.LOGGER.warn("Could not read {}; using the defaults", file(), e);
        }
    }

    public static void save() {
        try {
            // Creates the config folder if needed; a write failure is only logged, so nothing is
            // thrown and the in-memory settings stay as they are.
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            ResourcePackSettingsClient.LOGGER.warn("Could not write {}", file(), e);
        }
    }

    /** The pack's OFF file ids, a copy; empty when none. */
    public static Set<String> disabledFor(String packId) {
        // Changing the returned set has no effect until it is passed to setDisabledFor.
        return new HashSet<>(data.disabled.getOrDefault(packId, Set.of()));
    }

    public static void setDisabledFor(String packId, Set<String> ids) {
        // An empty set removes the pack's key so the file keeps no empty entries, and a non-empty
        // one is stored as a sorted TreeSet copy; neither writes the file, so callers must call
        // save().
        if (ids.isEmpty()) data.disabled.remove(packId);
        else data.disabled.put(packId, new TreeSet<>(ids));
    }

    public static boolean autoFix() {
        return data.autoFix;
    }

    public static void setAutoFix(boolean on) {
        data.autoFix = on;
        save();
    }

    public static boolean gridMode() {
        return data.gridMode;
    }

    public static void setGridMode(boolean grid) {
        data.gridMode = grid;
        save();
    }

    public static int uiSize() {
        return data.uiSize;
    }

    /** In memory only; {@link #saveUiSize()} writes it. */
    public static void setUiSize(int size) {
        data.uiSize = size;
    }

    public static void saveUiSize() {
        save();
    }
}
