// Stand-in for Minecraft's BuiltInRegistries (stubs/ is not the game): filled from the keys of the
// built-in pack's en_us language file (block.minecraft.x, item.minecraft.x, entity.minecraft.x, effect.minecraft.x).
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>();
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>();

    private BuiltInRegistries() { }

    /**
     * Filled from language keys rather than by the game's own code, so any three-part key with a
     * valid id counts: block.minecraft.a.b registers block minecraft:a.b.
     */
    public static void bootstrap(Map<String, String> builtInLang) {
        BLOCK.clear(); ITEM.clear(); ENTITY_TYPE.clear(); MOB_EFFECT.clear();
        for (String key : builtInLang.keySet()) {
            String[] part = key.split("\\.", 3);
            if (part.length != 3) continue;
            Identifier id = Identifier.tryBuild(part[1], part[2]);
            if (id == null) continue;
            switch (part[0]) {
                case "block" -> BLOCK.register(id, new Block(key));
                case "item" -> ITEM.register(id, new Item(key));
                case "entity" -> ENTITY_TYPE.register(id, new EntityType(key));
                case "effect" -> MOB_EFFECT.register(id, new MobEffect(key));
                default -> { }
            }
        }
    }
}
