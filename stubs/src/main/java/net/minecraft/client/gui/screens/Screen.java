// Stand-in for Minecraft's Screen (stubs/ is not the game): widgets rebuilt on every init, clicks to the
// first child that takes them, keys and typed text to the focused child, Esc to onClose().
package net.minecraft.client.gui.screens;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public static final int KEY_ESCAPE = 256;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
    }

    protected void init() { }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() { return widgets; }

    /** The widget list as Fabric API's Screens.getButtons hands it out: adding adds a widget. */
    public List<AbstractWidget> fabricButtons() {
        return new AbstractList<>() {
            @Override public AbstractWidget get(int i) { return widgets.get(i); }
            @Override public int size() { return widgets.size(); }
            @Override public void add(int i, AbstractWidget w) { widgets.add(i, w); }
        };
    }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void tick() { }

    public void removed() { }

    public void onClose() { minecraft.setScreen(null); }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(widgets)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double x, double y, double amount) {
        for (GuiEventListener child : List.copyOf(widgets)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, amount)) return true;
        }
        return false;
    }

    public boolean keyPressed(int key) {
        // In this stub Esc always closes the screen, while the game's Screen first checks
        // shouldCloseOnEsc() and also moves focus on Tab and the arrow keys.
        if (key == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key);
    }

    public boolean charTyped(char c) { return focused != null && focused.charTyped(c); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
