// Stand-in for Minecraft's IoSupplier (stubs/ is not the game).
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
