package com.bl.resourcepacksettings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;

/**
 * One pack's files, opened while its settings screen is up: the files themselves, which of them
 * reference which (built in the background), whether another loaded pack provides the same file,
 * and preview textures for the PNGs.
 */
public final class PackImageSession {
    /** One file of the pack. {@code path} is relative to the namespace folder; {@code fileName} is
     * its last segment without the final extension. */
    public record PackImage(Identifier id, String path, String fileName) {
    }

    private record Preview(Identifier texture, int width, int height) {
    }

    private static int previewCounter;

    private final Pack pack;
    private final PackResources resources;
    private final List<PackImage> images;
    private final List<PackImage> others;
    private final Map<Identifier, PackImage> byId = new HashMap<>();
    /** Edges between this pack's files: file -> the files it uses, and back. Written only by the graph task. */
    private final Map<Identifier, Set<Identifier>> references = new HashMap<>();
    private final Map<Identifier, Set<Identifier>> referencers = new HashMap<>();
    private final CompletableFuture<Void> graph;
    private final Map<Identifier, Boolean> fallbackCache = new HashMap<>();
    private final Map<Identifier, Optional<Preview>> previews = new HashMap<>();

    private PackImageSession(Pack pack, PackResources resources, List<PackImage> files) {
        this.pack = pack;
        this.resources = resources;
        List<PackImage> pngs = new ArrayList<>();
        List<PackImage> rest = new ArrayList<>();
        for (PackImage file : files) {
            byId.put(file.id(), file);
            (file.path().endsWith(".png") ? pngs : rest).add(file);
        }
        Comparator<PackImage> order = Comparator.comparing(PackImage::path).thenComparing(f -> f.id().toString());
        pngs.sort(order);
        rest.sort(order);
        this.images = List.copyOf(pngs);
        this.others = List.copyOf(rest);
        // A large pack must not hold up the screen, so the graph is built off-thread.
        this.graph = CompletableFuture.runAsync(this::buildGraph);
    }

    /** Lists every client-resource file of the pack; null when the pack can't be opened or read. */
    public static PackImageSession open(Pack pack) {
        PackResources resources = null;
        try {
            resources = pack.open();
            List<PackImage> files = new ArrayList<>();
            for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES)) {
                resources.listResources(PackType.CLIENT_RESOURCES, namespace, "", (id, supplier) -> {
                    String path = id.getPath();
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    int dot = name.lastIndexOf('.');
                    files.add(new PackImage(id, path, dot > 0 ? name.substring(0, dot) : name));
                });
            }
            return new PackImageSession(pack, resources, files);
        } catch (RuntimeException e) {
            ResourcePackSettingsClient.LOGGER.warn("Could not read pack {}", pack.getId(), e);
            if (resources != null) resources.close();
            return null;
        }
    }

    public List<PackImage> images() {
        return images;
    }

    public List<PackImage> others() {
        return others;
    }

    public PackImage byId(Identifier id) {
        return byId.get(id);
    }

    // ---- The reference graph ----

    private void buildGraph() {
        for (PackImage file : byId.values()) {
            String path = file.path();
            if (path.endsWith(".png.mcmeta")) {
                link(file, Identifier.tryBuild(file.id().getNamespace(), path.substring(0, path.length() - ".mcmeta".length())));
                continue;
            }
            boolean model = path.startsWith("models/");
            boolean usesModels = path.startsWith("blockstates/") || path.startsWith("items/");
            boolean sounds = path.equals("sounds.json");
            if (!path.endsWith(".json") || !(model || usesModels || sounds)) continue;
            JsonElement json = readJson(file);
            if (json == null || !json.isJsonObject()) continue;
            JsonObject root = json.getAsJsonObject();
            if (model) {
                if (isString(root.get("parent"))) link(file, location(root.get("parent").getAsString(), "models/", ".json"));
                if (root.get("textures") instanceof JsonObject textures) {
                    for (Map.Entry<String, JsonElement> e : textures.entrySet()) {
                        if (isString(e.getValue()) && !e.getValue().getAsString().startsWith("#")) {
                            link(file, location(e.getValue().getAsString(), "textures/", ".png"));
                        }
                    }
                }
            } else if (usesModels) {
                linkModels(file, root);
            } else {
                for (Map.Entry<String, JsonElement> event : root.entrySet()) {
                    if (!(event.getValue() instanceof JsonObject eventJson) || !eventJson.has("sounds")
                            || !eventJson.get("sounds").isJsonArray()) continue;
                    for (JsonElement sound : eventJson.getAsJsonArray("sounds")) {
                        JsonElement name = sound instanceof JsonObject o ? o.get("name") : sound;
                        if (isString(name)) link(file, location(name.getAsString(), "sounds/", ".ogg"));
                    }
                }
            }
        }
    }

    /** Each "model" string anywhere in a blockstate or item definition. */
    private void linkModels(PackImage file, JsonElement json) {
        if (json instanceof JsonObject object) {
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if (e.getKey().equals("model") && isString(e.getValue())) link(file, location(e.getValue().getAsString(), "models/", ".json"));
                else linkModels(file, e.getValue());
            }
        } else if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) linkModels(file, e);
        }
    }

    private static boolean isString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    /** "ns:p" or "p" (minecraft) as the file {@code prefix + p + suffix}; null when not a valid id. */
    private static Identifier location(String value, String prefix, String suffix) {
        int colon = value.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : value.substring(0, colon);
        return Identifier.tryBuild(namespace, prefix + value.substring(colon + 1) + suffix);
    }

    /** Adds an edge when the target is one of this pack's files. */
    private void link(PackImage from, Identifier to) {
        if (to == null || !byId.containsKey(to) || to.equals(from.id())) return;
        references.computeIfAbsent(from.id(), k -> new LinkedHashSet<>()).add(to);
        referencers.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from.id());
    }

    private JsonElement readJson(PackImage file) {
        IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, file.id());
        if (supplier == null) return null;
        try (Reader reader = new InputStreamReader(supplier.get(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            ResourcePackSettingsClient.LOGGER.warn("Not valid JSON, no references read: {} ({})", file.id(), e.getMessage());
            return null;
        }
    }

    public boolean isGraphReady() {
        return graph.isDone();
    }

    /** The files {@code id} uses; waits for the graph. */
    public Set<Identifier> referencesOf(Identifier id) {
        graph.join();
        return references.getOrDefault(id, Set.of());
    }

    /** The files that use {@code id}; waits for the graph. */
    public Set<Identifier> referencersOf(Identifier id) {
        graph.join();
        return referencers.getOrDefault(id, Set.of());
    }

    /** Both directions, without repeats; waits for the graph. */
    public Set<Identifier> relatedTo(Identifier id) {
        Set<Identifier> out = new LinkedHashSet<>(referencesOf(id));
        out.addAll(referencersOf(id));
        return out;
    }

    /** Like {@link #referencersOf} but never waits (called while rendering): empty until the graph is ready. */
    public Set<Identifier> referencersOfNow(Identifier id) {
        return isGraphReady() ? referencersOf(id) : Set.of();
    }

    /** Like {@link #relatedTo} but never waits: empty until the graph is ready. */
    public Set<Identifier> relatedToNow(Identifier id) {
        return isGraphReady() ? relatedTo(id) : Set.of();
    }

    /** Whether another loaded pack provides the same file, so something still shows while it's OFF. */
    public boolean hasFallbackProvider(PackImage file) {
        // The loaded resources don't change while the screen is open; rows ask every frame.
        return fallbackCache.computeIfAbsent(file.id(), id -> {
            for (Resource resource : Minecraft.getInstance().getResourceManager().getResourceStack(id)) {
                if (!resource.sourcePackId().equals(pack.getId())) return true;
            }
            return false;
        });
    }

    // ---- Previews ----

    /** The file's image as a registered texture, decoded once; null when it isn't a readable image. */
    public Identifier previewTexture(PackImage file) {
        return preview(file).map(Preview::texture).orElse(null);
    }

    public int previewWidth(PackImage file) {
        return preview(file).map(Preview::width).orElse(0);
    }

    public int previewHeight(PackImage file) {
        return preview(file).map(Preview::height).orElse(0);
    }

    private Optional<Preview> preview(PackImage file) {
        return previews.computeIfAbsent(file.id(), id -> {
            IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
            if (supplier == null) return Optional.empty();
            try (InputStream in = supplier.get()) {
                NativeImage image = NativeImage.read(in);
                Identifier texture = Identifier.fromNamespaceAndPath("resourcepacksettings", "preview/" + previewCounter++);
                Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(id::toString, image));
                return Optional.of(new Preview(texture, image.getWidth(), image.getHeight()));
            } catch (IOException | RuntimeException e) {
                ResourcePackSettingsClient.LOGGER.debug("No preview for {}: {}", id, e.getMessage());
                return Optional.empty();
            }
        });
    }

    /** Releases every preview texture and closes the pack's resources. */
    public void close() {
        for (Optional<Preview> preview : previews.values()) {
            preview.ifPresent(p -> Minecraft.getInstance().getTextureManager().release(p.texture()));
        }
        previews.clear();
        resources.close();
    }
}
