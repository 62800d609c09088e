// Stand-in for Minecraft's EntityType (stubs/ is not the game): its translated name.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class EntityType {
    private final String descriptionId;

    public EntityType(String descriptionId) { this.descriptionId = descriptionId; }

    public Component getDescription() { return Component.translatable(descriptionId); }
}
