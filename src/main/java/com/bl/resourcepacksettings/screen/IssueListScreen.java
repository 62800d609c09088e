/*
 * Shows pack image files that have errors or warnings in a scrollable checkbox list, and lets the
 * user fix all of them, fix only the checked ones, or skip. Each choice is handed back to the
 * owning PackImageSettingsScreen. The constructors copy the incoming files and sort them by path
 * into the errors and warnings lists. init builds the IssueList and three buttons, and rebuildRows
 * turns the current lists and expansion flags into rows. Selection is a set of ids shared by the
 * rows, the "Fix selected" label and the skip hint. After a fix, files the owner reports as
 * resolved are dropped, and once both lists are empty proceed hands control back through
 * issueFlowNext or returnFromChild.
 */
package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;
import com.bl.resourcepacksettings.PackImageSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Scrollable list of files with errors or warnings.
 * Two modes:
 * <ul>
 *   <li>single mode: one list of either errors or warnings;
 *   <li>unified mode: one list with collapsible "Errors" and "Warnings"
 *       section headers.
 * </ul>
 * Rows are selectable for bulk fixing - click a row to toggle selection.
 * While nothing is selected, "(skip)" is shown above the "Fix selected" button.
 */
public class IssueListScreen extends Screen {
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFA0A0A0;
    private static final int COLOR_WARN = 0xFFFFC94D;
    private static final int COLOR_ERROR = 0xFFFF5555;
    /**
     * Selection accent used for a checked row's checkbox outline and its inner filled square.
     */
    private static final int COLOR_SELECT = 0xFF66C8F0;
    private static final int COLOR_HEADER_BG = 0xFF262626;
    private static final int COLOR_HEADER_BG_HOVER = 0xFF333333;

    /**
     * Every user action ends in a call on this screen: a fix, a revert, advancing the flow, or
     * returning.
     */
    private final PackImageSettingsScreen owner;
    /**
     * True only through the two-list constructor; it adds the collapsible section headers, and its
     * Back button always returns to the owner.
     */
    private final boolean unified;
    /**
     * When set, proceed continues the owner's issue flow instead of returning to it.
     */
    private final boolean fromToggle;
    /**
     * In single mode this picks which list holds the files, the row color and the title color;
     * unified mode forces it false.
     */
    private final boolean errorMode;
    /**
     * Routes fixes to fixByEnabling instead of fixIssues, and picks ON or OFF in the title.
     */
    private final boolean recommendOn;
    /**
     * Together with fromToggle, makes Back and Esc revert; on its own it only changes the left
     * button's label to Cancel.
     */
    private final boolean first;

    /**
     * These are mutable sorted copies; fix prunes resolved files from them, so the counts shown by
     * the headers shrink.
     */
    private final List<PackImageSession.PackImage> errors;
    private final List<PackImageSession.PackImage> warnings;
    /**
     * Keyed by id rather than by row object, so selection survives rebuildRows creating fresh
     * FileRow instances.
     */
    private final Set<Identifier> selected = new HashSet<>();
    /**
     * Expansion flags are read only when building unified rows and header labels.
     */
    private boolean errorsExpanded = true;
    private boolean warningsExpanded = true;

    /**
     * Clicks that arrive within 250 ms of construction are swallowed by mouseClicked, so they
     * never reach a button.
     */
    private final long openedAt = System.currentTimeMillis();
    private IssueList list;
    private Button fixSelectedButton;

    /** @param files issue files; they go to `errors` in error mode, otherwise to `warnings` */
    public IssueListScreen(PackImageSettingsScreen owner, List<PackImageSession.PackImage> files,
                           boolean errorMode, boolean fromToggle, boolean recommendOn, boolean first) {
        // The title component is empty; the visible title is drawn in extractRenderState.
        super(Component.literal(""));
        this.owner = owner;
        this.unified = false;
        this.errorMode = errorMode;
        this.fromToggle = fromToggle;
        this.recommendOn = recommendOn;
        this.first = first;
        // Example: with errorMode true, errors gets a sorted copy of files and warnings gets an
        // empty mutable list.
        this.errors = errorMode ? sorted(files) : new ArrayList<>();
        this.warnings = errorMode ? new ArrayList<>() : sorted(files);
    }

    /** Unified mode - shows both sections. */
    public IssueListScreen(PackImageSettingsScreen owner,
                           List<PackImageSession.PackImage> errors, List<PackImageSession.PackImage> warnings) {
        super(Component.literal(""));
        this.owner = owner;
        this.unified = true;
        this.errorMode = false;
        this.fromToggle = false;
        this.recommendOn = false;
        this.first = false;
        this.errors = sorted(errors);
        this.warnings = sorted(warnings);
    }

    /**
     * The files are copied before sorting, so the caller's list keeps its order and the result can
     * be shrunk by removeIf in fix. The comparison is a plain string order on path, so "a/z.png"
     * comes before "b/a.png".
     */
    private static List<PackImageSession.PackImage> sorted(List<PackImageSession.PackImage> files) {
        List<PackImageSession.PackImage> out = new ArrayList<>(files);
        out.sort(Comparator.comparing(PackImageSession.PackImage::path));
        return out;
    }

    @Override
    protected void init() {
        // The list is screen height minus 92 tall, but at least 20, and its top sits at y 52,
        // between the title at y 16 and the buttons. Example: a height of 240 gives a list 148 px
        // tall, running from y 52 to y 200.
        this.list = new IssueList(this.minecraft, this.width, Math.max(20, this.height - 92), 52);
        this.list.setX(0);
        this.addRenderableWidget(this.list);
        // rebuildRows creates rows through this.list, so it has to run after the list is assigned.
        rebuildRows();

        // The buttons sit 28 px above the bottom edge. The three 98 px buttons start at center
        // minus 152, minus 49 and plus 54, which leaves a 5 px gap between each pair.
        int by = this.height - 28;
        if (this.unified) {
            // Back - left; Fix all (green) - center; Fix selected - right; Esc also goes back
            this.addRenderableWidget(Button.builder(Lang.tr("Back", "戻る"),
                    b -> this.owner.returnFromChild()).bounds(this.width / 2 - 152, by, 98, 20).build());
            // The count in this label is taken once, when init runs; later fixes do not change it.
            this.addRenderableWidget(new GreenButton(this.width / 2 - 49, by, 98, 20,
                    Component.literal(Lang.fmt("Fix all (%1$d)", "すべて修正 (%1$d)", this.errors.size() + this.warnings.size())),
                    this::fixAllIssues));
            // The label starts empty and is filled in by updateFixSelectedLabel at the end of
            // init.
            this.fixSelectedButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> fixSelected())
                    .bounds(this.width / 2 + 54, by, 98, 20).build());
        } else {
            // This is the field's own list object, so the Fix all lambda sees whatever remains
            // after earlier fixes have pruned it.
            List<PackImageSession.PackImage> all = this.errorMode ? this.errors : this.warnings;
            Component backLabel = this.first ? Lang.tr("Cancel", "キャンセル") : Lang.tr("Back", "戻る");
            // Back/Cancel - left; Esc does the same
            this.addRenderableWidget(Button.builder(backLabel, b -> backOrCancel())
                    .bounds(this.width / 2 - 152, by, 98, 20).build());
            // Fix all (green) - center; Esc does NOT fix anything
            this.addRenderableWidget(new GreenButton(this.width / 2 - 49, by, 98, 20,
                    Component.literal(Lang.fmt("Fix all (%1$d)", "一括修正 (%1$d)", all.size())),
                    () -> fix(all)));
            this.fixSelectedButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> fixSelected())
                    .bounds(this.width / 2 + 54, by, 98, 20).build());
        }
        // This has to follow the button's creation, otherwise the null check would skip it.
        updateFixSelectedLabel();
    }

    private void updateFixSelectedLabel() {
        // The guard covers calls made before init has assigned the button.
        if (this.fixSelectedButton != null) {
            this.fixSelectedButton.setMessage(Component.literal(
                    Lang.str("Fix selected", "選択のみ修正") + " (" + selectedFiles().size() + ")"));
        }
    }

    /** Selected files in list order: errors then warnings. */
    private List<PackImageSession.PackImage> selectedFiles() {
        // Walking the sorted lists instead of the set keeps display order (errors first) and
        // ignores any id that is no longer listed.
        List<PackImageSession.PackImage> out = new ArrayList<>();
        for (PackImageSession.PackImage f : this.errors) {
            if (this.selected.contains(f.id())) {
                out.add(f);
            }
        }
        for (PackImageSession.PackImage f : this.warnings) {
            if (this.selected.contains(f.id())) {
                out.add(f);
            }
        }
        return out;
    }

    private void fixAllIssues() {
        // A new list, so the owner receives a snapshot separate from the fields that fix prunes
        // afterwards.
        List<PackImageSession.PackImage> all = new ArrayList<>(this.errors);
        all.addAll(this.warnings);
        fix(all);
    }

    private void fixSelected() {
        List<PackImageSession.PackImage> sel = selectedFiles();
        // An empty selection turns this button into a skip, matching the "(skip)" hint drawn above
        // it.
        if (sel.isEmpty()) {
            // Nothing selected: button skips ahead
            clickSound();
            proceed();
            return;
        }
        fix(sel);
    }

    private void fix(List<PackImageSession.PackImage> files) {
        // Empty input does nothing and plays no sound, for example Fix all with no files left.
        if (files.isEmpty()) {
            return;
        }
        clickSound();
        if (this.recommendOn) {
            this.owner.fixByEnabling(files);
        } else {
            this.owner.fixIssues(files);
        }
        // The selection is cleared after every fix, including the ids of files that stay
        // unresolved.
        this.selected.clear();
        // The owner is asked about each file after the fix; only unresolved files stay listed.
        this.errors.removeIf(this.owner::isResolved);
        this.warnings.removeIf(this.owner::isResolved);
        // Rows are not rebuilt in this branch, because control has already passed to the owner.
        if (this.errors.isEmpty() && this.warnings.isEmpty()) {
            // Everything is resolved - move on
            proceed();
            return;
        }
        updateFixSelectedLabel();
        rebuildRows();
    }

    /** Back/Cancel: the first step of a toggle flow reverts the toggle; otherwise moves on. */
    private void backOrCancel() {
        // Only the first screen of a toggle flow reverts. Any later or non-toggle screen treats
        // Back as a skip and proceeds.
        if (this.fromToggle && this.first) {
            this.owner.issueFlowRevert();
        } else {
            proceed();
        }
    }

    /** From a toggle, continues the issue flow; otherwise returns to the owner. */
    private void proceed() {
        if (this.fromToggle) {
            // Passes errorMode so the owner receives which kind of list this screen showed.
            this.owner.issueFlowNext(this.errorMode);
        } else {
            this.owner.returnFromChild();
        }
    }

    /**
     * Rows are rebuilt from scratch on each call; setRows keeps the scroll position.
     */
    private void rebuildRows() {
        List<Row> rows = new ArrayList<>();
        if (this.unified) {
            // Both section headers are always shown; collapsed sections hide their files
            rows.add(this.list.new SectionRow(true));
            if (this.errorsExpanded) {
                for (PackImageSession.PackImage f : this.errors) {
                    // The boolean sets the row's text color: red for errors, yellow for warnings.
                    rows.add(this.list.new FileRow(f, true));
                }
            }
            rows.add(this.list.new SectionRow(false));
            if (this.warningsExpanded) {
                for (PackImageSession.PackImage f : this.warnings) {
                    rows.add(this.list.new FileRow(f, false));
                }
            }
        } else {
            // Single mode has no headers, and every row takes its color from errorMode.
            List<PackImageSession.PackImage> all = this.errorMode ? this.errors : this.warnings;
            for (PackImageSession.PackImage f : all) {
                rows.add(this.list.new FileRow(f, this.errorMode));
            }
        }
        this.list.setRows(rows);
    }

    private void toggleSelect(PackImageSession.PackImage file) {
        // remove returns false when the id is absent, and the id is then added, so one call flips
        // the state either way.
        if (!this.selected.remove(file.id())) {
            this.selected.add(file.id());
        }
        updateFixSelectedLabel();
        clickSound();
    }

    /**
     * Plays the UI button click at pitch 1.0; the rows and this screen share it for non-widget
     * clicks.
     */
    static void clickSound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning true consumes the early click, so no widget receives it.
        if (System.currentTimeMillis() - this.openedAt < 250L) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Esc does the same as Back/Cancel. */
    @Override
    public void onClose() {
        // Same branching as backOrCancel, so Esc and the left button always agree.
        if (this.fromToggle && this.first) {
            this.owner.issueFlowRevert();
        } else {
            proceed();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title is white in unified mode, red for errors and yellow for warnings.
        int titleColor = this.unified ? COLOR_TEXT : (this.errorMode ? COLOR_ERROR : COLOR_WARN);
        String kind = this.unified ? Lang.str("Errors and warnings", "エラーと警告")
                : this.errorMode ? Lang.str("Errors", "エラー") : Lang.str("Warnings", "警告");
        String dir = this.recommendOn ? Lang.str("ON", "ON") : Lang.str("OFF", "OFF");
        // Example: single error mode with recommendOn false gives "Errors - consider also turning
        // related files OFF".
        String title = Lang.fmt("%1$s - consider also turning related files %2$s",
                "%1$s - 関連ファイルも合わせて%2$sにすることを推奨します", kind, dir);
        graphics.centeredText(this.font, title, this.width / 2, 16, titleColor);
        // Visible hint that an empty selection makes this button skip
        if (this.fixSelectedButton != null && selectedFiles().isEmpty()) {
            // The hint is drawn 10 px above the button in half-transparent white (alpha 0x80).
            graphics.centeredText(this.font, Lang.str("(skip)", "(スキップ)"),
                    this.fixSelectedButton.getX() + this.fixSelectedButton.getWidth() / 2,
                    this.fixSelectedButton.getY() - 10, 0x80FFFFFF);
        }
    }

    /** "Fix all" button with a green look. */
    private static class GreenButton extends Button {
        /**
         * Wraps the Runnable in a press handler that ignores the button argument.
         */
        GreenButton(int x, int y, int w, int h, Component msg, Runnable action) {
            super(x, y, w, h, msg, b -> action.run(), Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean over = isHoveredOrFocused();
            // The border is one fill 1 px larger on every side, then overdrawn by the body; the
            // body brightens when hovered or focused.
            graphics.fill(getX() - 1, getY() - 1, getX() + this.width + 1, getY() + this.height + 1, 0xFF8CF0A8);
            graphics.fill(getX(), getY(), getX() + this.width, getY() + this.height,
                    over ? 0xFF3BA862 : 0xFF2E8B4E);
            // Vertical centering assumes a text height of 8 px.
            graphics.centeredText(Minecraft.getInstance().font, getMessage(),
                    getX() + this.width / 2, getY() + (this.height - 8) / 2, COLOR_TEXT);
        }
    }

    /** Base type for list rows. */
    private static abstract class Row extends ObjectSelectionList.Entry<Row> {
    }

    /**
     * An inner class, so its rows can reach the screen's lists, flags and selection; 26 is the
     * default row height.
     */
    private class IssueList extends ObjectSelectionList<Row> {
        IssueList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, 26);
        }

        /** Replaces all rows, keeping the current scroll position. */
        void setRows(List<Row> rows) {
            // The scroll amount is saved before the entries are cleared and restored after
            // refilling, so toggling a section or fixing files does not move the view.
            double scroll = scrollAmount();
            clearEntries();
            for (Row row : rows) {
                // Section headers get 22 px and file rows get 26 px.
                addEntry(row, row instanceof SectionRow ? 22 : 26);
            }
            setScrollAmount(scroll);
        }

        @Override
        public int getRowWidth() {
            // Rows are 16 px narrower than the list, capped at 460 px; for example, a width of 320
            // gives 304.
            return Math.min(this.getWidth() - 16, 460);
        }

        /** Collapsible section header ("▼ Errors (2)"). */
        class SectionRow extends Row {
            private final boolean error;

            SectionRow(boolean error) {
                this.error = error;
            }

            private String label() {
                // The count is read live, so it drops after fixes. For example, two error files
                // with the section open give "▼ Errors (2)".
                int n = (this.error ? IssueListScreen.this.errors : IssueListScreen.this.warnings).size();
                boolean open = this.error ? IssueListScreen.this.errorsExpanded : IssueListScreen.this.warningsExpanded;
                String name = this.error ? Lang.str("Errors", "エラー") : Lang.str("Warnings", "警告");
                return (open ? "▼ " : "▶ ") + Lang.fmt("%1$s (%2$d)", "%1$s (%2$d件)", name, n);
            }

            @Override
            public Component getNarration() {
                return Component.literal(label());
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // Only the left button (0) toggles the section; any other button returns false so
                // the click passes on.
                if (event.button() == 0) {
                    if (this.error) {
                        IssueListScreen.this.errorsExpanded = !IssueListScreen.this.errorsExpanded;
                    } else {
                        IssueListScreen.this.warningsExpanded = !IssueListScreen.this.warningsExpanded;
                    }
                    clickSound();
                    rebuildRows();
                    return true;
                }
                return false;
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                // The background extends 2 px beyond the content horizontally and 1 px vertically;
                // it is lighter while hovered.
                graphics.fill(getContentX() - 2, getContentY() - 1, getContentRight() + 2,
                        getContentBottom() + 1, hovered ? COLOR_HEADER_BG_HOVER : COLOR_HEADER_BG);
                graphics.text(IssueList.this.minecraft.font, label(),
                        getContentX() + 4, getContentY() + (getContentHeight() - 8) / 2,
                        this.error ? COLOR_ERROR : COLOR_WARN);
            }
        }

        class FileRow extends Row {
            private final PackImageSession.PackImage file;
            private final boolean error;

            FileRow(PackImageSession.PackImage file, boolean error) {
                this.file = file;
                this.error = error;
            }

            @Override
            public Component getNarration() {
                return Component.literal(this.file.fileName());
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                if (event.button() == 0) {
                    // Whole row is a click target
                    toggleSelect(this.file);
                    return true;
                }
                return false;
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Selection is read from the screen's set on every frame, so toggling shows
                // without rebuilding rows.
                boolean sel = IssueListScreen.this.selected.contains(this.file.id());
                if (hovered || sel) {
                    graphics.fill(getContentX() - 2, getContentY() - 1, getContentRight() + 2,
                            getContentBottom() + 1, sel ? 0x3066C8F0 : 0x30FFFFFF);
                }
                // Checkbox: outlined square, filled when selected
                int box = 12;
                int bx = getContentX() + 2;
                // The 12 px box is centered vertically within the row's content height.
                int by = getContentY() + (getContentHeight() - box) / 2;
                int color = sel ? COLOR_SELECT : 0xFFAAAAAA;
                // Four 1 px fills draw the outline: top, bottom, left and right edges.
                graphics.fill(bx, by, bx + box, by + 1, color);
                graphics.fill(bx, by + box - 1, bx + box, by + box, color);
                graphics.fill(bx, by, bx + 1, by + box, color);
                graphics.fill(bx + box - 1, by, bx + box, by + box, color);
                if (sel) {
                    // Inset by 3 px on each side, the filled mark is a 6 by 6 square.
                    graphics.fill(bx + 3, by + 3, bx + box - 3, by + box - 3, COLOR_SELECT);
                }

                // Text starts 6 px right of the box; the file name sits at +3 and the gray path at
                // +14.
                int tx = bx + box + 6;
                int c = this.error ? COLOR_ERROR : COLOR_WARN;
                graphics.text(IssueList.this.minecraft.font, this.file.fileName(), tx, getContentY() + 3, c);
                graphics.text(IssueList.this.minecraft.font, this.file.path(), tx, getContentY() + 14, COLOR_MUTED);
            }
        }
    }
}
