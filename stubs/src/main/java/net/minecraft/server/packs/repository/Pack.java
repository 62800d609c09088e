// Stand-in for Minecraft's Pack (stubs/ is not the game): a known resource pack that can be opened.
package net.minecraft.server.packs.repository;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;

public class Pack {
    private final String id;
    private final Component title;
    private final Supplier<PackResources> opener;

    public Pack(String id, Component title, Supplier<PackResources> opener) {
        this.id = id;
        this.title = title;
        this.opener = opener;
    }

    public String getId() { return id; }
    public Component getTitle() { return title; }
    public PackResources open() { return opener.get(); }
}
