// Stand-in for Minecraft's GuiEventListener (stubs/ is not the game): what a screen hands input to.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseScrolled(double x, double y, double amount) { return false; }
    default boolean keyPressed(int key) { return false; }
    default boolean charTyped(char c) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    default void setFocused(boolean focused) { }
}
