// Stand-in for Minecraft's MouseButtonEvent (stubs/ is not the game): button 0 is left, 1 right.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
