// Stand-in for Minecraft's GuiGraphicsExtractor (stubs/ is not the game): draws no pixels, but records
// each text and each texture drawn in a frame, at its position after the pose, so a frame can be printed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One drawn text (texture null) or texture (text null). */
    public record Drawn(int x, int y, int color, String text, Identifier texture, int width, int height) {
        @Override public String toString() {
            return text != null ? String.format("%4d,%-4d #%08X %s", x, y, color, text)
                    : String.format("%4d,%-4d [image %s %dx%d]", x, y, texture, width, height);
        }
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();
    private int[] scissor;

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) { }

    public void text(Font font, String text, int x, int y, int color) { record(x, y, color, text, null, 0, 0); }

    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }

    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record(x, y, 0, null, texture, width, height);
    }

    /** Only what starts inside the box is kept until {@link #disableScissor()}. */
    public void enableScissor(int x1, int y1, int x2, int y2) { scissor = new int[] {x1, y1, x2, y2}; }
    public void disableScissor() { scissor = null; }

    private void record(int x, int y, int color, String text, Identifier texture, int w, int h) {
        if (scissor != null && (x < scissor[0] || x >= scissor[2] || y < scissor[1] || y >= scissor[3])) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawn.add(new Drawn(Math.round(at.x), Math.round(at.y), color, text, texture, w, h));
    }

    /** What this frame drew, by y, then x. */
    public List<Drawn> drawn() {
        List<Drawn> out = new ArrayList<>(drawn);
        out.sort(Comparator.comparingInt(Drawn::y).thenComparingInt(Drawn::x));
        return out;
    }
}
