// Stand-in for Minecraft's Registry (stubs/ is not the game): entries by id.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> entries = new HashMap<>();

    public boolean containsKey(Identifier id) { return entries.containsKey(id); }
    public T getValue(Identifier id) { return entries.get(id); }
    public void register(Identifier id, T value) { entries.put(id, value); }
    public void clear() { entries.clear(); }
}
