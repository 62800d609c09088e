// Stand-in for Minecraft's Block (stubs/ is not the game): its translated name.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;

public class Block {
    private final String descriptionId;

    public Block(String descriptionId) { this.descriptionId = descriptionId; }

    public Component getName() { return Component.translatable(descriptionId); }
}
