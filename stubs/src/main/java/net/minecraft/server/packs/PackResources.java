// Stand-in for Minecraft's PackResources (stubs/ is not the game): the members the game and the mod call.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** Null when the pack has no such file. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file under {@code <type dir>/<namespace>/<path>}. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
