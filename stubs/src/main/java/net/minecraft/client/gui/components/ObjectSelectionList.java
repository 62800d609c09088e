// Stand-in for Minecraft's ObjectSelectionList (stubs/ is not the game): a scrolling list of rows, each
// row with its own height, rows stacked from the top and drawn with their hovered flag.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int PADDING = 4;

    protected final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return Collections.unmodifiableList(children); }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected int addEntry(E entry) { return addEntry(entry, itemHeight); }

    protected int addEntry(E entry, int height) {
        entry.setBounds(getRowLeft(), getNextY(), getRowWidth(), height);
        children.add(entry);
        return children.size() - 1;
    }

    /** Where the next row goes: below the last one. */
    public int getNextY() {
        if (children.isEmpty()) return getY() + PADDING - (int) scrollAmount;
        E last = children.get(children.size() - 1);
        return last.getY() + last.getHeight();
    }

    public int getRowWidth() { return 220; }
    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2; }
    protected int scrollBarX() { return getRowLeft() + getRowWidth() + 6; }
    public int getRowTop(int index) { return children.get(index).getY(); }

    public E getSelected() { return selected; }
    public void setSelected(E entry) { selected = entry; }

    public double scrollAmount() { return scrollAmount; }

    public int maxScrollAmount() {
        int content = 2 * PADDING;
        for (E e : children) content += e.getHeight();
        return Math.max(0, content - height);
    }

    /** Clamped to the content; every row is laid out again from the top. */
    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
        int y = getY() + PADDING - (int) scrollAmount;
        for (E e : children) {
            e.setBounds(getRowLeft(), y, getRowWidth(), e.getHeight());
            y += e.getHeight();
        }
    }

    protected void centerScrollOn(E entry) {
        double top = entry.getY() + scrollAmount - (getY() + PADDING);
        setScrollAmount(top + entry.getHeight() / 2.0 - height / 2.0);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        for (E e : children) {
            if (e.isMouseOver(event.x(), event.y()) && e.mouseClicked(event, doubleClick)) {
                setSelected(e);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount) {
        setScrollAmount(scrollAmount - amount * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws only the rows, while the game's list also draws a highlight on the
        // selected row and a scrollbar when the content is taller than the list.
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        for (E e : children) {
            if (e.getY() + e.getHeight() <= getY() || e.getY() >= getBottom()) continue;
            boolean hovered = isMouseOver(mouseX, mouseY) && e.isMouseOver(mouseX, mouseY);
            e.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
        }
        graphics.disableScissor();
    }

    /** One row; its content box sits 2 px in from the sides and 4 px from top and bottom. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x, y, width, height;

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getContentX() { return x + 2; }
        public int getContentY() { return y + 4; }
        public int getContentWidth() { return width - 4; }
        public int getContentHeight() { return height - 8; }
        public int getContentRight() { return getContentX() + getContentWidth(); }
        public int getContentBottom() { return getContentY() + getContentHeight(); }

        @Override
        public boolean isMouseOver(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
