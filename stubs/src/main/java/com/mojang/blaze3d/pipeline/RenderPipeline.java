// Stand-in for the game's RenderPipeline (stubs/ is not the game): a name only, nothing is rendered.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
