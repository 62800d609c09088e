// Stand-in for Minecraft's PackRepository (stubs/ is not the game): the built-in pack and the folder packs, all selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

public class PackRepository {
    private final Map<String, Pack> packs = new LinkedHashMap<>();

    public PackRepository(Path builtIn, Path packsDir) {
        add("vanilla", "Default", builtIn);
        if (!Files.isDirectory(packsDir)) return;
        try (Stream<Path> list = Files.list(packsDir)) {
            list.filter(Files::isDirectory).sorted()
                    .forEach(dir -> add("file/" + dir.getFileName(), dir.getFileName().toString(), dir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void add(String id, String title, Path root) {
        packs.put(id, new Pack(id, Component.literal(title), () -> new PathPackResources(id, root)));
    }

    public Pack getPack(String id) { return packs.get(id); }

    /** Lowest priority first, the built-in pack at the bottom. */
    public List<Pack> getSelectedPacks() { return new ArrayList<>(packs.values()); }

    /** What a resource reload loads from; mods may hook its return (see FabricLoader). */
    public List<PackResources> openAllSelected() {
        List<PackResources> out = new ArrayList<>();
        for (Pack pack : packs.values()) out.add(pack.open());
        return FabricLoader.getInstance().applyReturnInjectors("openAllSelected", out);
    }
}
