// Stand-in for Minecraft's resource manager (stubs/ is not the game): the loaded packs, lowest first.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ResourceManager {
    private final List<PackResources> packs;

    public ResourceManager(List<PackResources> packs) { this.packs = List.copyOf(packs); }

    /** Every loaded pack's copy of the file, lowest priority first. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<InputStream> supplier = pack.getResource(PackType.CLIENT_RESOURCES, id);
            if (supplier != null) out.add(new Resource(pack.packId(), supplier));
        }
        return out;
    }
}
