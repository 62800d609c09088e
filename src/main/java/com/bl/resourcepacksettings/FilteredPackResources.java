/*
 * Hides chosen files of resource packs during a reload. wrap replaces each pack that has OFF ids
 * in RpsConfig with a wrapper. The wrapper answers lookups and listings from the inner pack, minus
 * those ids, matched on Identifier.toString (e.g. "minecraft:textures/block/stone.png").
 * Namespaces, pack id and close pass straight through.
 */
package com.bl.resourcepacksettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** One pack's resources with its OFF files hidden, so a resource reload loads as if they weren't there. */
public class FilteredPackResources implements PackResources {
    private final PackResources inner;
    /**
     * OFF ids in "namespace:path" form, held as given: a snapshot of the config at the time wrap
     * ran.
     */
    private final Set<String> hidden;

    public FilteredPackResources(PackResources inner, Set<String> hidden) {
        this.inner = inner;
        this.hidden = hidden;
    }

    /** Wraps each pack that has OFF files; the others stay as they are. */
    public static List<PackResources> wrap(List<PackResources> packs) {
        List<PackResources> out = new ArrayList<>(packs.size());
        for (PackResources pack : packs) {
            Set<String> off = RpsConfig.disabledFor(pack.packId());
            // Packs with no OFF ids go through unwrapped, so list order and size stay the same.
            out.add(off.isEmpty() ? pack : new FilteredPackResources(pack, off));
        }
        return out;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // A hidden id returns null, the same answer as a file the pack lacks.
        return hidden.contains(id.toString()) ? null : inner.getResource(type, id);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        inner.listResources(type, namespace, path, (id, supplier) -> {
            // Hidden ids are dropped before the caller's output ever sees them.
            if (!hidden.contains(id.toString())) output.accept(id, supplier);
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return inner.getNamespaces(type);
    }

    @Override
    public String packId() {
        return inner.packId();
    }

    @Override
    public void close() {
        inner.close();
    }
}
