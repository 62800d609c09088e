/*
 * Opens a PackImageSession directly on pack file/test of a freshly started game and checks the
 * reference graph it builds. It covers which files a model, blockstate, item definition,
 * sounds.json or .mcmeta uses, and that unparsable JSON uses nothing. It also checks that
 * hasFallbackProvider finds the same file in another loaded pack.
 */
package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reference graph's rules and the fallback check. */
class PackImageSessionTest {
    @TempDir
    Path dir;

    private PackImageSession open(Map<String, String> pack) {
        // file/test is the pack Game.start writes under resourcepacks/test.
        return PackImageSession.open(Game.start(dir, pack).mc.getResourcePackRepository().getPack("file/test"));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    @Test
    void modelsUseTheirParentAndTexturesButNotTextureVariables() {
        // #x is a texture variable, so y adds no reference and textures/block/x.png stays unused,
        // while the parent block/b and minecraft:block/t resolve to a model and a texture file.
        PackImageSession s = open(Map.of("models/block/a.json", "{\"parent\": \"block/b\", \"textures\": {\"x\": \"minecraft:block/t\", \"y\": \"#x\"}}",
                "models/block/b.json", "{}", "textures/block/t.png", "PNG", "textures/block/x.png", "PNG"));
        assertEquals(Set.of(id("models/block/b.json"), id("textures/block/t.png")), s.referencesOf(id("models/block/a.json")));
        assertEquals(Set.of(id("models/block/a.json")), s.referencersOf(id("textures/block/t.png")));
    }

    @Test
    void blockstatesAndItemsUseEachModelStringAnywhere() {
        // The model strings sit inside multipart apply and inside a nested model object, and both
        // must be found.
        PackImageSession s = open(Map.of("blockstates/a.json", "{\"multipart\": [{\"apply\": {\"model\": \"block/m\"}}]}",
                "items/i.json", "{\"model\": {\"type\": \"minecraft:model\", \"model\": \"item/n\"}}",
                "models/block/m.json", "{}", "models/item/n.json", "{}"));
        assertEquals(Set.of(id("models/block/m.json")), s.referencesOf(id("blockstates/a.json")));
        assertEquals(Set.of(id("models/item/n.json")), s.referencesOf(id("items/i.json")));
    }

    @Test
    void soundsJsonUsesNamesAndPlainStringsInNamespaces() {
        // x/one and minecraft:x/two resolve to minecraft sounds, but other:x/three names another
        // namespace, so this pack's sounds/x/three.ogg is not used.
        PackImageSession s = open(Map.of("sounds.json", "{\"a\": {\"sounds\": [\"x/one\", {\"name\": \"minecraft:x/two\"}, {\"name\": \"other:x/three\"}]}}",
                "sounds/x/one.ogg", "", "sounds/x/two.ogg", "", "sounds/x/three.ogg", ""));
        assertEquals(Set.of(id("sounds/x/one.ogg"), id("sounds/x/two.ogg")), s.referencesOf(id("sounds.json")));
    }

    @Test
    void mcmetaUsesItsImageAndInvalidJsonUsesNothing() {
        PackImageSession s = open(Map.of("textures/block/t.png", "PNG", "textures/block/t.png.mcmeta", "{}",
                "models/block/bad.json", "{\"textures\": {\"x\": \"block/t\"", "readme.txt", ""));
        // The .mcmeta holds only {}, so it is linked to t.png by its file name alone.
        assertEquals(Set.of(id("textures/block/t.png.mcmeta")), s.relatedTo(id("textures/block/t.png")));
        assertTrue(s.referencesOf(id("models/block/bad.json")).isEmpty());
        // The .mcmeta's fileName is that of the image it belongs to, t.png.
        assertEquals("t.png", s.byId(id("textures/block/t.png.mcmeta")).fileName());
    }

    @Test
    void fallbackIsAnotherLoadedPackWithTheSameFile() {
        PackImageSession s = open(Game.PACK);
        // stone.png also exists in the game's built-in assets, while oak_log_top.png exists only
        // in test.
        assertTrue(s.hasFallbackProvider(s.byId(id("textures/block/stone.png"))));
        assertFalse(s.hasFallbackProvider(s.byId(id("textures/block/oak_log_top.png"))));
    }
}
