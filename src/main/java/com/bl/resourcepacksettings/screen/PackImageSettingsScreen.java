package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;
import com.bl.resourcepacksettings.PackImageSession;
import com.bl.resourcepacksettings.RpsConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

/**
 * Per-file ON/OFF picker for one pack; the toggles are saved when the screen closes.
 * Flags disabled files that enabled files still reference - an error when the file has
 * no fallback provider, a warning when it has one - opening prompt / issue list dialogs,
 * with an "Auto-fix" toggle in the corner that resolves them without prompting.
 */
public class PackImageSettingsScreen extends Screen {
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_SUBTITLE = 0xFFA0A0A0;

    private final Screen parent;
    private final Pack pack;
    /** Ids of files turned off - everything else stays on. Edited live; saved on close. */
    private final Set<String> disabled;
    private final Set<String> originalDisabled;

    /** Collapsible categories shown above the file rows. */
    public enum Category {
        TEXTURES, OTHERS
    }

    /** The categories expanded right now - starts empty, so nothing is listed by default. */
    private final Set<Category> expandedCategories = EnumSet.noneOf(Category.class);

    /** When each header last toggled - drives its short height animation. */
    private final EnumMap<Category, Long> catAnimStart = new EnumMap<>(Category.class);

    /** One queued cascade step - only on/off: whether to force that file OFF, or ON. */
    private record PromptEntry(PackImageSession.PackImage target, boolean turningOn) {
    }

    /**
     * A chain of "you turned X off - also turn Y off?" prompts, worked through in
     * order (newly added ones queue up behind). Cancelling rolls the whole chain back
     * via {@link #chainSnapshot}.
     */
    private final Deque<PromptEntry> promptQueue = new ArrayDeque<>();
    /** Files already put in the queue this chain, so cycles can't loop. */
    private final Set<Identifier> promptSeen = new HashSet<>();
    /** Snapshot of the OFF set taken when a chain starts, for Cancel / revert. */
    private Set<String> chainSnapshot = Set.of();

    /** True while we hand off to a child screen (so {@link #removed()} doesn't close the session). */
    private boolean keepSessionOnRemove;

    /** Last-known scroll position of the file list - kept across screen hand-offs so returning
     * doesn't snap the list back to the top. {@code < 0} = nothing to restore yet. */
    private double savedScroll = -1.0;
    /** Scroll to keep re-asserting for a short while after returning to this screen, in case the
     * list snaps back to the top. {@code < 0} disables it. */
    private double reassertScroll = -1.0;
    private long reassertUntil;

    /** A row to scroll into view on the next {@code init}. */
    private Identifier pendingFocus;
    /** Ignore clicks until this time - set right after returning to this screen. */
    private long clickGraceUntil;

    /** Current warning files, shown in the Issues button count. */
    private List<PackImageSession.PackImage> currentWarnings = List.of();
    /** Warning ids captured by {@link #beginChange()}. */
    private Set<Identifier> warningsBefore;

    /** Files listed in the warning toast and when it expires. */
    private List<PackImageSession.PackImage> toastFiles = List.of();
    private long toastUntil;
    private int toastX;
    private int toastY;
    private int toastWidth;
    private Button warnButton;

    /** Auto-fix toggle hit area (drawn by hand, bottom-left). */
    private int afX, afY, afW, afH;
    private Button viewButton;          // toggles the file-list layout (grid <-> list)
    private ImageEntryList.ListMode viewMode =
            RpsConfig.gridMode() ? ImageEntryList.ListMode.GRID : ImageEntryList.ListMode.LIST;
    private int viewScale = RpsConfig.uiSize(); // file-list size setting

    /** Right-clicked file being browsed full-size; {@code null} when not previewing. */
    private PackImageSession.PackImage previewFile;
    /** File the list reports for hover preview under the cursor. */
    private PackImageSession.PackImage hoverPreview;
    /** Back button rect for the fullscreen preview, set each render. */
    private int pbX, pbY, pbW, pbH;
    /** Whether the last toggle turned a file ON. */
    private boolean lastToggleTurningOn;
    /** Whether warnings have been computed against a ready reference graph. */
    private boolean warningsSynced;

    private PackImageSession session;
    private ImageEntryList list;
    private EditBox search;
    /** Current search text - files whose name or type matches are listed, others aren't. */
    private String filter = "";
    /** Search box matched nothing (and it isn't blank) - drives the empty-state message. */
    private boolean hasNoMatches;
    /** On / total counts, tracked live. */
    private int imagesOnCount;
    private int imageTotalCount;
    private int othersOnCount;
    private int otherTotalCount;

    public PackImageSettingsScreen(Screen parent, Pack pack) {
        super(Component.literal(""));
        this.parent = parent;
        this.pack = pack;
        // The screen edits a private copy. The config is only touched in onClose.
        this.disabled = new HashSet<>(RpsConfig.disabledFor(pack.getId()));
        // This is an immutable copy of the loaded state. onClose compares against it to decide
        // whether to save and reload.
        this.originalDisabled = Set.copyOf(disabled);
    }

    @Override
    protected void init() {
        Lang.detect();   // (re)resolve the UI language whenever this editor is entered
        // init runs again on resize and after every child screen. The session survives those via
        // keepSessionOnRemove, so it is opened only once.
        if (session == null) {
            session = PackImageSession.open(pack);
        }

        // ---- File list - full width, leaving room for the bottom button rows. ----
        int listTop = 56;
        int bottomClear = 114;
        list = new ImageEntryList(minecraft, this, width, Math.max(20, height - bottomClear), listTop);
        list.setX(0);
        list.setListMode(viewMode);
        list.setUiScale(viewScale);
        addRenderableWidget(list);

        // ---- Search - in the top row. ----
        search = new EditBox(font, width / 2 - 160, 22, 210, 20,
                Lang.tr("Search by file name", "ファイル名で検索"));
        search.setHint(Lang.tr("Search by name or type", "名前・種類で検索"));
        search.setValue(filter);
        search.setResponder(value -> {
            // This guard skips the rebuild and the scroll reset when searchFor sets the text
            // already in use. init sets the value before attaching this responder, so it does not
            // fire there.
            if (value.equals(filter)) return;
            filter = value;
            refreshList();
            list.setScrollAmount(0.0);
        });
        addRenderableWidget(search);

        // ---- File-view toggle (grid <-> list) + a Size slider to its right. ----
        viewButton = addRenderableWidget(Button.builder(viewButtonLabel(), b -> toggleListMode())
                .bounds(width / 2 + 54, 22, 20, 20).build());
        addRenderableWidget(new UiSizeSlider(width / 2 + 78, 22, 82, 20));

        // ---- Bottom strip (above Done): compact Turn all on / Turn all off / Reset row. ----
        int buttonY = height - 52;
        addRenderableWidget(Button.builder(Lang.tr("Turn all on", "すべてオン"),
                b -> handOff(new ConfirmActionScreen(this, Lang.str("Turn all files ON?", "すべてのファイルをONにしますか？"),
                        Lang.tr("Turn all on", "すべてオン"), () -> performSetAll(true)))).bounds(width / 2 - 121, buttonY, 78, 20).build());
        addRenderableWidget(Button.builder(Lang.tr("Turn all off", "すべてオフ"),
                b -> handOff(new ConfirmActionScreen(this, Lang.str("Turn all files OFF?", "すべてのファイルをOFFにしますか？"),
                        Lang.tr("Turn all off", "すべてオフ"), () -> performSetAll(false)))).bounds(width / 2 - 39, buttonY, 78, 20).build());
        addRenderableWidget(Button.builder(Lang.tr("Reset", "リセット"), b -> openConfirmReset())
                .bounds(width / 2 + 43, buttonY, 78, 20).build());

        // ---- Done - bottom-centre; saves + closes. The Issues button sits in the bottom-right. ----
        addRenderableWidget(Button.builder(Lang.tr("Done", "完了"), b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
        warnButton = addRenderableWidget(Button.builder(Component.literal(""), b -> openIssues())
                .bounds(width - 95, height - 24, 90, 20).build());

        refreshList();
        // Issue indicators need the reference graph; if it isn't ready yet, tick() recomputes them later.
        recomputeWarnings();
        updateWarnButton();
        // This is set after the recompute. If the graph was not ready yet, tick() recomputes once
        // it is.
        warningsSynced = session != null && session.isGraphReady();

        // A jump target takes priority over the saved scroll. If the row cannot be found even
        // after expanding both categories, fall back to the saved position.
        if (pendingFocus != null) {
            boolean found = list.focusFile(pendingFocus);
            if (!found) {
                // The target's category may be collapsed; expand both and try again.
                expandedCategories.add(Category.TEXTURES);
                expandedCategories.add(Category.OTHERS);
                refreshList();
                found = list.focusFile(pendingFocus);
            }
            if (found) armScrollReassert(list.scrollAmount());
            else {
                com.bl.resourcepacksettings.ResourcePackSettingsClient.LOGGER
                        .warn("Jump target row not found: {}", pendingFocus);
                if (savedScroll >= 0.0) {
                    list.setScrollAmount(savedScroll);
                    armScrollReassert(savedScroll);
                }
            }
            pendingFocus = null;
            // The saved scroll is used only once. The next hand-off records a new one.
            savedScroll = -1.0;
            // This swallows clicks for 250 ms, so the click that closed the child screen cannot
            // also land on this list.
            clickGraceUntil = System.currentTimeMillis() + 250L;
        } else if (savedScroll >= 0.0) {
            list.setScrollAmount(savedScroll);
            armScrollReassert(savedScroll);
            savedScroll = -1.0;
            clickGraceUntil = System.currentTimeMillis() + 250L;
        }
        setInitialFocus(search);
    }

    @Override
    public void tick() {
        super.tick();
        // This runs at most once per init. warningsSynced stays true until init runs again.
        if (!warningsSynced && session != null && session.isGraphReady()) {
            warningsSynced = true;
            recomputeWarnings();
            updateWarnButton();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Swallow clicks for a short grace period after returning to this screen.
        if (System.currentTimeMillis() < clickGraceUntil) return true;
        // The fullscreen preview overlay is modal: its Back button closes it. Swallow every
        // click while it's up so it can't also hit the file list or a button underneath.
        if (previewFile != null) {
            // This uses a half-open hit test. pbX..pbH are written by renderPreviewOverlay, so
            // they describe the Back button as last drawn.
            if (event.button() == 0 && event.x() >= pbX && event.x() < pbX + pbW
                    && event.y() >= pbY && event.y() < pbY + pbH) {
                previewFile = null;
                Minecraft.getInstance().getSoundManager()
                        .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                                .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
            }
            return true;
        }
        // Right-click a file -> view the image full-size.
        if (event.button() == 1 && list != null) {
            PackImageSession.PackImage f = list.fileAt(event.x(), event.y());
            if (f != null) {
                openPreview(f);
                return true;
            }
        }
        // Auto-fix checkbox: a single left-click toggles it.
        if (event.button() == 0 && event.x() >= afX && event.x() < afX + afW
                && event.y() >= afY && event.y() < afY + afH) {
            toggleAutoFix();
            Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Rebuilds the list rows from the current session, expanded categories, and search. */
    private void refreshList() {
        if (list == null) return;
        List<ImageEntryList.Row> rows = new ArrayList<>();
        List<PackImageSession.PackImage> images = matching(session == null ? List.of() : session.images(), true);
        List<PackImageSession.PackImage> others = matching(session == null ? List.of() : session.others(), false);
        // A blank or whitespace-only search never counts as "no matches", even for an empty pack.
        hasNoMatches = !filter.trim().isEmpty() && images.isEmpty() && others.isEmpty();
        recomputeSummaryCounts();     // live, for the summary line
        // Each category gets a header row, followed by its file rows while expanded.
        rows.add(list.headerRow(Category.TEXTURES, images.size(), isExpanded(Category.TEXTURES), headerHeightFor(Category.TEXTURES)));
        if (isExpanded(Category.TEXTURES)) addFileRows(rows, images, true);
        rows.add(list.headerRow(Category.OTHERS, others.size(), isExpanded(Category.OTHERS), headerHeightFor(Category.OTHERS)));
        if (isExpanded(Category.OTHERS)) addFileRows(rows, others, false);
        list.setRows(rows);
    }

    /** Updates on/total for the summary line. */
    private void recomputeSummaryCounts() {
        // The totals count every file, not just those matching the search.
        imageTotalCount = session == null ? 0 : session.images().size();
        otherTotalCount = session == null ? 0 : session.others().size();
        int imagesOff = 0, othersOff = 0;
        if (session != null) {
            for (PackImageSession.PackImage f : session.images()) if (disabled.contains(f.id().toString())) imagesOff++;
            for (PackImageSession.PackImage f : session.others()) if (disabled.contains(f.id().toString())) othersOff++;
        }
        imagesOnCount = imageTotalCount - imagesOff;
        othersOnCount = otherTotalCount - othersOff;
    }

    /** Label for the view-mode button = the OTHER layout glyph (what it switches to). */
    private Component viewButtonLabel() {
        return Component.literal(viewMode == ImageEntryList.ListMode.GRID ? "☰" : "▦");
    }

    /** The file-list size slider (top bar), 1..100. Saves the value to the config and keeps the
     * file at the list's centre in place while resizing. */
    private class UiSizeSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        UiSizeSlider(int x, int y, int w, int h) {
            // Maps size 1..100 onto the slider's 0..1. For example, size 50 gives 49/99 ≈ 0.495,
            // and applyValue turns that back into 1 + round(0.495 × 99) = 50.
            super(x, y, w, h, Component.empty(), (viewScale - 1) / 99.0);
            updateMessage();
        }
        @Override protected void updateMessage() { setMessage(Component.literal(Lang.str("Size", "大きさ") + " " + viewScale)); }
        @Override protected void applyValue() {
            int centreX = PackImageSettingsScreen.this.width / 2;
            // This must match the list geometry in init (top 56, height minus 114, at least 20).
            // For example, a height of 240 gives a list 126 tall, centred at y = 56 + 63 = 119.
            int centreY = 56 + Math.max(20, PackImageSettingsScreen.this.height - 114) / 2;
            // The file under the centre is sampled at the old size, before the scale changes, so
            // the same file can be re-anchored at that y afterwards.
            PackImageSession.PackImage keep = list == null ? null : list.fileAtCenter(centreX, centreY);
            viewScale = 1 + (int) Math.round(value * 99.0);
            RpsConfig.setUiSize(viewScale);
            if (list != null) {
                list.setUiScale(viewScale);
                refreshList();
                if (keep != null) list.anchorRowFocal(keep.id(), centreY);
            }
        }
    }

    /** Toggle + persist the list layout (remembered), rebuild rows, scroll back to top. */
    private void toggleListMode() {
        viewMode = viewMode == ImageEntryList.ListMode.GRID
                ? ImageEntryList.ListMode.LIST : ImageEntryList.ListMode.GRID;
        RpsConfig.setGridMode(viewMode == ImageEntryList.ListMode.GRID);
        list.setListMode(viewMode);
        if (viewButton != null) viewButton.setMessage(viewButtonLabel());
        refreshList();
        // Row geometry changes with the layout, so the old scroll offset no longer points at the
        // same rows.
        list.setScrollAmount(0.0);
    }

    /** Append file rows for {@code files} in the current layout: one row each (LIST) or rows of
     * {@code gridColumns()} cells (GRID). {@code image} just tags the row's type. */
    private void addFileRows(List<ImageEntryList.Row> rows, List<PackImageSession.PackImage> files, boolean image) {
        if (list.listMode() == ImageEntryList.ListMode.GRID) {
            int cols = list.gridColumns();
            // This chunks the files into rows of cols. For example, 10 files in 4 columns gives
            // rows of 4, 4 and 2. Each chunk is copied because the files list may be the session's
            // own list, returned as-is by matching().
            for (int i = 0; i < files.size(); i += cols) rows.add(list.gridRow(new ArrayList<>(
                    files.subList(i, Math.min(i + cols, files.size())))));
        } else {
            for (PackImageSession.PackImage file : files) rows.add(list.fileRow(file, image));
        }
    }

    /** Headers stay expanded all the time when a search is active (otherwise matching files are hidden). */
    private boolean isExpanded(Category category) {
        // An active search forces every category open, whatever expandedCategories holds.
        return expandedCategories.contains(category) || !filter.trim().isEmpty();
    }

    /** Sets the search box text (its responder rebuilds the list). */
    public void searchFor(String text) {
        if (search != null) search.setValue(text);
    }

    /** Opens/closes a category and rebuilds the list. Starts the header animation. */
    public void toggleCategory(Category category) {
        // remove returns false when the category was collapsed; it is then added. Either way the
        // state flips.
        if (!expandedCategories.remove(category)) expandedCategories.add(category);
        catAnimStart.put(category, System.currentTimeMillis());
        refreshList();
    }

    /** Category header height (px): 22 while collapsed, 3/5 of that while expanded, eased
     * over 100 ms after a toggle. */
    int headerHeightFor(Category category) {
        int full = 22;                                // collapsed
        // The integer math gives 22 × 3 / 5 = 13 px while expanded.
        int small = full * 3 / 5;                     // expanded
        int target = isExpanded(category) ? small : full;
        Long start = catAnimStart.get(category);
        if (start == null) return target;
        long e = System.currentTimeMillis() - start;
        if (e >= 100) return target;
        int from = isExpanded(category) ? full : small;
        // This is a linear ease. For example, 50 ms after expanding it gives 22 + (13 − 22) × 0.5
        // = 17.5, rounded to 18.
        return Math.round(from + (target - from) * (e / 100f));
    }

    /** Is any category header still mid-animation? - drives a per-frame list rebuild only
     * while the (short) animation is live, and once more as it ends. */
    private boolean headersAnimating() {
        long now = System.currentTimeMillis();
        for (Category c : Category.values()) {
            Long s = catAnimStart.get(c);
            // The 100 ms must match the duration in headerHeightFor, or rebuilding stops before
            // the animation ends.
            if (s != null && now - s < 100) return true;
        }
        // One more rebuild once an animation has ended, so its header settles at the final height.
        return catAnimStart.values().removeIf(s -> now - s >= 100);
    }

    /** Header title text. */
    public Component categoryLabel(Category category) {
        return category == Category.TEXTURES ? Lang.tr("Textures", "テクスチャ")
                : Lang.tr("Other files", "その他");
    }

    /** Lowercase name+type for case-insensitive matching, built once per file. */
    private final Map<PackImageSession.PackImage, String> searchTextCache = new HashMap<>();

    private String searchText(PackImageSession.PackImage file, boolean image) {
        // Cached once per file for the screen's lifetime, using the image flag of the first
        // lookup.
        return searchTextCache.computeIfAbsent(file,
                k -> (file.fileName() + " " + ImageEntryList.FileRow.tagFor(file, image)).toLowerCase(Locale.ROOT));
    }

    /** Files whose name or type matches the current filter (all of them when blank). */
    private List<PackImageSession.PackImage> matching(List<PackImageSession.PackImage> files, boolean image) {
        String needle = filter.trim().toLowerCase(Locale.ROOT);
        // This returns the caller's list itself, not a copy, so callers must not modify it.
        if (needle.isEmpty()) return files;   // nothing to do - full list, no per-file work
        List<PackImageSession.PackImage> matches = new ArrayList<>();
        for (PackImageSession.PackImage file : files) {
            if (searchText(file, image).contains(needle)) matches.add(file);
        }
        return matches;
    }

    /** Turn every file in the pack on / off - plain, no cascade prompts. */
    private void setAll(boolean enabled) {
        if (session == null) return;
        beginChange();
        List<PackImageSession.PackImage> targets = new ArrayList<>(session.images());
        targets.addAll(session.others());
        for (PackImageSession.PackImage file : targets) {
            if (enabled) disabled.remove(file.id().toString());
            else disabled.add(file.id().toString());
        }
        endChange();
    }

    /** Valid while the session is open (the screen is visible). */
    public PackImageSession session() {
        return session;
    }

    public boolean isEnabled(PackImageSession.PackImage image) {
        // Ids are stored as strings, so every lookup must go through id().toString().
        return !disabled.contains(image.id().toString());
    }

    /** On/off by raw id. Anything not marked disabled counts as enabled. */
    public boolean isEnabledId(Identifier id) {
        return !disabled.contains(id.toString());
    }

    /**
     * Swaps to a child screen. {@link #removed()} would normally close the session
     * here - so mark it to survive this one hand-off.
     */
    private void handOff(Screen child) {
        // Only flag the hand-off while this screen is the current one. Otherwise setScreen won't
        // call our removed(), and the flag would stay set and skip closing the session on the next
        // real close.
        if (minecraft.screen == this) {
            keepSessionOnRemove = true;
            savedScroll = list == null ? -1.0 : list.scrollAmount();   // remember where we were
        }
        minecraft.setScreen(child);
    }

    /**
     * Warning: the file is OFF, an enabled file still references it, and it has a
     * fallback provider.
     */
    private boolean isWarning(PackImageSession.PackImage file) {
        if (session == null || !disabled.contains(file.id().toString())) return false;
        boolean referencedByOn = false;
        for (Identifier referencer : session.referencersOfNow(file.id())) {
            if (isEnabledId(referencer)) {
                referencedByOn = true;
                break;
            }
        }
        // No enabled file references it, so being OFF affects nothing.
        if (!referencedByOn) return false;   // orphan - harmless
        return session.hasFallbackProvider(file);
    }

    /** Computes the warning set for the current on/off state. */
    private void recomputeWarnings() {
        // No session = an unreadable/missing pack: there is nothing to flag.
        if (session == null) {
            currentWarnings = List.of();
            return;
        }
        List<PackImageSession.PackImage> warnings = new ArrayList<>();
        for (PackImageSession.PackImage file : session.images()) {
            if (isWarning(file)) warnings.add(file);
        }
        for (PackImageSession.PackImage file : session.others()) {
            if (isWarning(file)) warnings.add(file);
        }
        currentWarnings = warnings;
    }

    private void updateWarnButton() {
        if (warnButton == null) return;
        int e = currentErrors().size(), w = currentWarnings.size();
        // The button is hidden while there are no errors or warnings.
        warnButton.visible = e + w > 0;
        warnButton.setMessage(Component.literal(
                Lang.fmt("Issues %1$d", "問題 %1$d件", e + w)));
    }

    /** Toggles the "Auto-fix" checkbox and persists it; switching it ON resolves every
     * outstanding warning at once. */
    private void toggleAutoFix() {
        RpsConfig.setAutoFix(!RpsConfig.autoFix());
        // Only switching Auto-fix ON resolves warnings. Switching it OFF leaves the state
        // unchanged.
        if (RpsConfig.autoFix()) resolveAllWarnings();
    }

    /** Turns the given files back ON, then resolves any warnings that remain. */
    public void fixAll(List<PackImageSession.PackImage> files) {
        if (session == null || files.isEmpty()) return;
        for (PackImageSession.PackImage file : files) {
            disabled.remove(file.id().toString());
        }
        resolveAllWarnings();
    }

    /** Turns every warning file back ON until no warnings remain (turning one on can change
     * other files' warnings, so loop, with a guard). */
    private void resolveAllWarnings() {
        if (session == null) return;
        recomputeWarnings();
        int guard = 0;
        // Each non-empty pass only removes ids from disabled, and a warning needs its file
        // disabled, so the set shrinks every pass. The 4096 cap is a backstop only.
        while (!currentWarnings.isEmpty() && guard++ < 4096) {
            for (PackImageSession.PackImage file : new ArrayList<>(currentWarnings)) {
                disabled.remove(file.id().toString());
            }
            recomputeWarnings();
        }
        updateWarnButton();
        refreshList();
    }

    /** Snapshots the current warning set - call just before a change. */
    private void beginChange() {
        recomputeWarnings();
        Set<Identifier> before = new HashSet<>();
        for (PackImageSession.PackImage file : currentWarnings) before.add(file.id());
        warningsBefore = before;
    }

    /** After a change settles: recomputes warnings, the Issues button and the summary counts. */
    private void endChange() {
        recomputeWarnings();
        updateWarnButton();
        recomputeSummaryCounts();   // toggling changes on/off, so the summary must track
    }

    /** True while the warning toast should show - only while its files are still warnings. */
    private boolean toastActive() {
        return toastUntil > System.currentTimeMillis() && !liveToastFiles().isEmpty();
    }

    /** Toast files that are still warnings. */
    private List<PackImageSession.PackImage> liveToastFiles() {
        List<PackImageSession.PackImage> live = new ArrayList<>();
        for (PackImageSession.PackImage file : toastFiles) {
            if (isWarning(file)) live.add(file);
        }
        return live;
    }

    /** Asks for confirmation before resetting every file to ON. */
    public void openConfirmReset() { handOff(new ConfirmResetScreen(this)); }

    /** Resets every file to enabled - plain. */
    public void performReset() {
        beginChange();
        disabled.clear();
        endChange();
        // The user is coming back from the confirm screen. handOff kept the session alive, and
        // init rebuilds the list.
        minecraft.setScreen(this);
    }

    /** Turns every file on / off - plain, no cascade prompts (bulk). */
    public void performSetAll(boolean on) {
        setAll(on);
        minecraft.setScreen(this);
    }

    /** Opens the read-only breakdown of those given files that are still warnings.
     * {@code recentOnly} is passed on to the breakdown screen. */
    public void openBreakdown(List<PackImageSession.PackImage> files, boolean recentOnly) {
        if (session == null) return;
        List<PackImageSession.PackImage> live = new ArrayList<>();
        for (PackImageSession.PackImage file : files) {
            // Files resolved since the list was captured are dropped. If none remain, nothing
            // opens.
            if (isWarning(file)) live.add(file);   // some may have been resolved since
        }
        if (live.isEmpty()) return;
        handOff(new WarningBreakdownScreen(this, session, live, recentOnly));
    }

    /**
     * Flips one file. With Auto-fix on, the related changes are applied through the prompt
     * chain without dialogs; otherwise the issue list opens if the change left any issues.
     */
    public void toggle(PackImageSession.PackImage file) {
        // The snapshot is taken before the flip, so Cancel restores exactly the state from before
        // this click, including the clicked file itself.
        chainSnapshot = new HashSet<>(disabled);   // for cancel / revert
        String key = file.id().toString();
        // Set.remove returns true only when the id was present, i.e. the file was OFF and is now
        // ON. Otherwise it was ON and gets added as OFF below.
        boolean turningOn = disabled.remove(key);   // was off -> now on
        if (!turningOn) disabled.add(key);
        lastToggleTurningOn = turningOn;
        if (RpsConfig.autoFix()) {
            queueRelatedPrompts(file, turningOn);
            showNextPrompt();
            return;
        }
        endChange();
        openIssueFlow();   // and pop the issue list right away
    }

    /** Opens the issue list after a toggle: errors first if there are any, otherwise warnings. */
    private void openIssueFlow() {
        List<PackImageSession.PackImage> errs = currentErrors();
        if (!errs.isEmpty()) {
            handOff(new IssueListScreen(this, errs, true, true, lastToggleTurningOn, true));
            return;
        }
        List<PackImageSession.PackImage> warns = new ArrayList<>(currentWarnings);
        if (!warns.isEmpty()) handOff(new IssueListScreen(this, warns, false, true, lastToggleTurningOn, true));
    }

    /** "Next" from an issue list. After the error list, the warning list follows if there are
     * any warnings; otherwise returns to this screen. */
    public void issueFlowNext(boolean cameFromError) {
        if (cameFromError) {
            recomputeWarnings();
            List<PackImageSession.PackImage> warns = new ArrayList<>(currentWarnings);
            if (!warns.isEmpty()) {
                handOff(new IssueListScreen(this, warns, false, true, lastToggleTurningOn, false));
                return;
            }
        }
        endChange();
        returnFromChild();
    }

    /** "Cancel": restores the on/off state from before the chain started. */
    public void issueFlowRevert() {
        disabled.clear();
        disabled.addAll(chainSnapshot);
        recomputeWarnings();
        updateWarnButton();
        recomputeSummaryCounts();
        returnFromChild();
    }

    /** Issues button → the combined issue list (errors and warnings). */
    public void openIssues() {
        if (session == null) return;
        List<PackImageSession.PackImage> errs = currentErrors();
        recomputeWarnings();
        List<PackImageSession.PackImage> warns = new ArrayList<>(currentWarnings);
        if (errs.isEmpty() && warns.isEmpty()) return;
        handOff(new IssueListScreen(this, errs, warns));
    }

    /** Fixes the given files' issues by turning OFF every enabled file that references them,
     * following the referencers transitively (cycle-safe via {@code promptSeen}). */
    public void fixIssues(List<PackImageSession.PackImage> files) {
        if (session == null || files.isEmpty()) return;
        promptSeen.clear();
        promptQueue.clear();
        for (PackImageSession.PackImage f : files) {
            seedReferencerFixes(f);
        }
        int guard = 0;
        // This is a breadth-first walk up the referencer graph. The 100000 cap only bounds the
        // loop; promptSeen already keeps each id to one entry.
        while (!promptQueue.isEmpty() && guard++ < 100000) {
            PromptEntry entry = promptQueue.poll();
            String k = entry.target().id().toString();
            // Skipping files that are already OFF also stops their referencers from being followed
            // a second time. promptSeen already keeps each id to one queue entry.
            if (disabled.contains(k)) continue;   // already off
            disabled.add(k);
            seedReferencerFixes(entry.target());
        }
        promptSeen.clear();
        recomputeWarnings();
        updateWarnButton();
        recomputeSummaryCounts();
    }

    /** Fixes the given files by turning them ON, together with the disabled files they
     * reference that have no fallback provider, transitively (cycle-safe via {@code promptSeen}). */
    public void fixByEnabling(List<PackImageSession.PackImage> files) {
        if (session == null || files.isEmpty()) return;
        promptSeen.clear();
        promptQueue.clear();
        for (PackImageSession.PackImage f : files) {
            disabled.remove(f.id().toString());
            seedReferencedFixesOn(f);
        }
        int guard = 0;
        while (!promptQueue.isEmpty() && guard++ < 100000) {
            PromptEntry entry = promptQueue.poll();
            String k = entry.target().id().toString();
            // Another branch of the walk may have enabled this file already. Skipping it also
            // avoids re-seeding its references.
            if (!disabled.contains(k)) continue;   // already enabled by another branch
            disabled.remove(k);
            seedReferencedFixesOn(entry.target());
        }
        promptSeen.clear();
        recomputeWarnings();
        updateWarnButton();
        recomputeSummaryCounts();
    }

    /** Queues the disabled files {@code file} references that have no fallback provider, to be turned ON. */
    private void seedReferencedFixesOn(PackImageSession.PackImage file) {
        for (Identifier referenced : session.referencesOf(file.id())) {
            // Short-circuit order matters here. promptSeen is only marked for files that are still
            // OFF, so files already ON are never recorded as seen.
            if (!disabled.contains(referenced.toString()) || !promptSeen.add(referenced)) continue;
            PackImageSession.PackImage target = session.byId(referenced);
            // Files with a fallback provider are marked seen but not queued. They stay OFF, and
            // their own references are not followed.
            if (target != null && !session.hasFallbackProvider(target)) promptQueue.add(new PromptEntry(target, true));
        }
    }

    /** Queues the enabled files that reference {@code file}, to be turned OFF. */
    private void seedReferencerFixes(PackImageSession.PackImage file) {
        for (Identifier referencer : session.referencersOf(file.id())) {
            // Referencers already OFF are skipped without being marked seen. Only enabled ones
            // enter the queue, each once per fix.
            if (disabled.contains(referencer.toString()) || !promptSeen.add(referencer)) continue;
            PackImageSession.PackImage target = session.byId(referencer);
            if (target != null) promptQueue.add(new PromptEntry(target, false));
        }
    }

    /** Error: the file is OFF, has no fallback provider, and an enabled file still references it. */
    private boolean isError(PackImageSession.PackImage file) {
        if (session == null || !disabled.contains(file.id().toString())) return false;
        // A fallback provider turns an error into a warning. isError requires no provider and
        // isWarning requires one, so a file is never both.
        if (session.hasFallbackProvider(file)) return false;
        for (Identifier referencer : session.referencersOfNow(file.id())) {
            if (isEnabledId(referencer)) return true;
        }
        return false;
    }

    /** The current error files, recomputed live. */
    private List<PackImageSession.PackImage> currentErrors() {
        List<PackImageSession.PackImage> out = new ArrayList<>();
        if (session == null) return out;
        for (PackImageSession.PackImage f : session.images()) if (isError(f)) out.add(f);
        for (PackImageSession.PackImage f : session.others()) if (isError(f)) out.add(f);
        return out;
    }

    /** Whether this file currently raises neither an error nor a warning. */
    public boolean isResolved(PackImageSession.PackImage file) {
        return !isError(file) && !isWarning(file);
    }

    /** Seeds the prompt queue after {@code file} was toggled. Turning ON queues the disabled
     * files it references (without Auto-fix only those with no fallback provider) to be turned
     * ON; turning OFF queues its enabled referencers to be turned OFF (without Auto-fix, skipped
     * when the file has a fallback provider). */
    private void queueRelatedPrompts(PackImageSession.PackImage file, boolean turningOn) {
        if (session == null) return;
        boolean auto = RpsConfig.autoFix();
        if (turningOn) {
            for (Identifier referenced : session.referencesOf(file.id())) {
                if (!disabled.contains(referenced.toString())) continue;   // already on - fine
                if (!promptSeen.add(referenced)) continue;
                PackImageSession.PackImage target = session.byId(referenced);
                if (target == null) continue;
                // With Auto-fix, referenced files are queued even when they have a fallback
                // provider. Without it, only those with no provider are queued.
                if (auto || !session.hasFallbackProvider(target)) promptQueue.add(new PromptEntry(target, true));
            }
        } else {
            // Without Auto-fix, turning OFF a file that has a fallback provider starts no chain.
            // Its enabled referencers keep working and only raise a warning.
            if (!auto && session.hasFallbackProvider(file)) return;   // safe fallback: no prompt
            for (Identifier referencer : session.referencersOf(file.id())) {
                if (disabled.contains(referencer.toString())) continue;
                if (!promptSeen.add(referencer)) continue;
                PackImageSession.PackImage target = session.byId(referencer);
                if (target != null) promptQueue.add(new PromptEntry(target, false));
            }
        }
    }

    /** Pops the next prompt. A step whose target already matches its goal is skipped silently.
     * With Auto-fix it's applied instantly and the chain continues (no dialog); otherwise the
     * prompt dialog opens. When nothing is left, settles and returns to this screen. */
    private void showNextPrompt() {
        while (!promptQueue.isEmpty()) {
            PromptEntry entry = promptQueue.poll();
            boolean targetOff = disabled.contains(entry.target().id().toString());
            // A step is still actionable only if its target is in the state it would change.
            // Turning ON needs the target OFF, and turning OFF needs it ON. Entries already
            // settled by another branch of the chain are dropped without a dialog.
            if (targetOff != entry.turningOn()) continue;
            if (RpsConfig.autoFix()) {   // auto: apply now, keep cascading
                String fixKey = entry.target().id().toString();
                if (entry.turningOn()) disabled.remove(fixKey); else disabled.add(fixKey);
                queueRelatedPrompts(entry.target(), entry.turningOn());
                continue;
            }
            // The size is taken after poll, so it counts the steps still waiting behind this one.
            handOff(new RelatedFilePromptScreen(this, entry.target(), promptQueue.size(), entry.turningOn()));
            return;
        }
        // Clearing the seen set at chain end lets the next toggle revisit the same files.
        promptSeen.clear();
        endChange();
        // With Auto-fix the chain runs while this screen is still shown. Calling setScreen(this)
        // then would rerun init and rebuild every widget, so only switch back when a dialog is up.
        if (minecraft.screen != this) minecraft.setScreen(this);
    }

    /** Opens the list of files related to {@code file}, sorted by path. */
    public void openRelatedFiles(PackImageSession.PackImage file) {
        if (session == null) return;
        List<PackImageSession.PackImage> related = new ArrayList<>();
        for (Identifier id : session.relatedTo(file.id())) {
            PackImageSession.PackImage target = session.byId(id);
            if (target != null) related.add(target);
        }
        if (related.isEmpty()) return;
        // Sorted by path, so the list order does not depend on the graph's iteration order.
        related.sort((a, b) -> a.path().compareTo(b.path()));
        handOff(new RelatedFilesScreen(this, file, related));
    }

    /** "Jump": clear the search, expand the target's category, and scroll to its row on return. */
    public void jumpToRelated(PackImageSession.PackImage target) {
        // The field is set directly. init copies it into the search box before attaching the
        // responder.
        filter = "";
        pendingFocus = target.id();
        Category cat = Category.TEXTURES;   // images vs other
        if (session != null) for (PackImageSession.PackImage f : session.others()) if (f.id().equals(target.id())) { cat = Category.OTHERS; break; }
        expandedCategories.add(cat);
        // Called from a child screen. Showing this screen again runs init, which scrolls to
        // pendingFocus.
        minecraft.setScreen(this);   // on return, init focuses the row
    }

    /** Keep re-applying {@code scroll} for the next 500 ms if the list snaps to the top. */
    private void armScrollReassert(double scroll) {
        reassertScroll = scroll;
        // The saved scroll is re-asserted for 500 ms after returning.
        reassertUntil = System.currentTimeMillis() + 500;
    }

    /** Return to this screen from a child screen. */
    public void returnFromChild() {
        minecraft.setScreen(this);
    }

    /** Set/clear the hover preview file. */
    public void setHoverPreview(PackImageSession.PackImage file) {
        hoverPreview = file;
    }

    /** Open the full-size preview for a right-clicked file. */
    public void openPreview(PackImageSession.PackImage file) {
        previewFile = file;
    }

    /** The file to show in the fullscreen preview overlay, or null when none. */
    private PackImageSession.PackImage activePreview() {
        return previewFile != null ? previewFile : hoverPreview;
    }

    /** Renders the fullscreen preview overlay: a dark translucent wash, the image centred on a
     * card with its file name below, and a Back button for the explicit (right-click) preview. */
    private void renderPreviewOverlay(GuiGraphicsExtractor graphics) {
        PackImageSession.PackImage file = activePreview();
        if (file == null || session == null) return;
        graphics.fill(0, 0, width, height, 0xE6101018);
        // Falls back to "?" when the file has no preview texture.
        Identifier tex = session.previewTexture(file);
        int py = height / 2;
        int dh = 0;
        if (tex != null) {
            int iw = session.previewWidth(file);
            int ih = session.previewHeight(file);
            int maxW = width * 3 / 5;
            int maxH = height / 2;
            // This scales to fit 3/5 of the width and half the height. For example, a 16×16 image
            // on a 400×240 screen gives min(240/16, 120/16) = 7.5, so it is drawn at 120×120.
            float s = Math.min((float) maxW / iw, (float) maxH / ih);
            int dw = Math.max(1, (int) (iw * s));
            dh = Math.max(1, (int) (ih * s));
            int px = (width - dw) / 2;
            // The image is lifted 18 px above centre to leave room for the file name and Back
            // button below it.
            py = (height - dh) / 2 - 18;
            // A background card carries both the image and (for the explicit preview) the button row.
            int cardL = Math.min(px, width / 2 - 52) - 12;
            int cardR = Math.max(px + dw, width / 2 + 52) + 12;
            int cardTop = py - 12;
            // With the Back button the card extends 44 px below the image: the name at +4 and the
            // button from +16 to +36. Without it, 20 px covers the name only.
            int cardBot = py + dh + (previewFile != null ? 44 : 20);
            graphics.fill(cardL - 2, cardTop - 2, cardR + 2, cardBot + 2, 0xFFB0B0B0);
            graphics.fill(cardL, cardTop, cardR, cardBot, 0xFF141420);
            graphics.fill(px - 3, py - 3, px + dw + 3, py + dh + 3, 0xFFCFCFCF);
            graphics.fill(px - 2, py - 2, px + dw + 2, py + dh + 2, 0xFF1A1A1A);
            graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, tex, px, py,
                    0.0F, 0.0F, dw, dh, iw, ih, iw, ih);
        } else {
            // With no texture, py stays at the centre and dh at 0, so the name is drawn 4 px below
            // the "?".
            graphics.centeredText(font, "?", width / 2, height / 2, COLOR_TEXT);
        }
        graphics.centeredText(font, file.fileName(), width / 2, py + dh + 4, COLOR_TEXT);
        // Back button below the image - only for the explicit preview.
        if (previewFile != null) {
            pbW = 90;
            pbH = 20;
            pbX = width / 2 - pbW / 2;
            pbY = py + dh + 16;
            graphics.fill(pbX - 1, pbY - 1, pbX + pbW + 1, pbY + pbH + 1, 0xFF8CF0A8);
            graphics.fill(pbX, pbY, pbX + pbW, pbY + pbH, 0xFF2E8B4E);
            graphics.centeredText(font, Lang.str("Back", "戻る"), width / 2, pbY + (pbH - 8) / 2, COLOR_TEXT);
        }
    }

    /** Answer to one prompt: with {@code fix}, applies the suggested change to {@code target}
     * and queues what follows from it. Advances to the next step either way. */
    public void promptAnswer(PackImageSession.PackImage target, boolean fix, boolean turningOn) {
        if (fix) {
            String key = target.id().toString();
            // remove and add report whether the set actually changed. Follow-up steps are queued
            // only for a real change, so re-answering a settled file adds nothing.
            boolean changed = turningOn ? disabled.remove(key) : disabled.add(key);
            if (changed) queueRelatedPrompts(target, turningOn);
        }
        showNextPrompt();
    }

    /** Applies this answer and every remaining suggestion in the chain without further prompts. */
    public void promptAnswerAll(PackImageSession.PackImage target, boolean turningOn) {
        String key = target.id().toString();   // apply the current suggestion first
        boolean changed = turningOn ? disabled.remove(key) : disabled.add(key);
        if (changed) queueRelatedPrompts(target, turningOn);
        // Resolve the rest of the chain headlessly, with the same skip as showNextPrompt.
        while (!promptQueue.isEmpty()) {
            PromptEntry entry = promptQueue.poll();
            boolean targetOff = disabled.contains(entry.target().id().toString());
            if (targetOff != entry.turningOn()) continue;
            String k = entry.target().id().toString();
            if (entry.turningOn()) disabled.remove(k); else disabled.add(k);
            queueRelatedPrompts(entry.target(), entry.turningOn());
        }
        promptSeen.clear();
        endChange();
        returnFromChild();
    }

    /** Cancel: rolls the whole chain back to the pre-chain state and drops still-queued steps. */
    public void promptCancel() {
        // This restores the snapshot from toggle() and drops every queued step, so the next chain
        // starts empty.
        disabled.clear();
        disabled.addAll(chainSnapshot);
        promptQueue.clear();
        promptSeen.clear();
        warningsBefore = null;
        recomputeWarnings();
        updateWarnButton();
        minecraft.setScreen(this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Shortly after returning to this screen, restore the saved scroll if the list snapped to the top.
        if (reassertScroll > 0 && list != null) {
            if (System.currentTimeMillis() > reassertUntil) {
                reassertScroll = -1.0;
            } else if (list.scrollAmount() <= 0.5) {
                com.bl.resourcepacksettings.ResourcePackSettingsClient.LOGGER
                        .info("Scroll snapped to top after a screen return; restoring to {}", (int) reassertScroll);
                list.setScrollAmount(reassertScroll);
            }
        }
        // Rebuild rows only while a header is animating.
        if (headersAnimating()) refreshList();
        // The hover preview is recomputed every frame and suppressed while an explicit preview is
        // open.
        hoverPreview = null;
        if (previewFile == null && list != null) hoverPreview = list.hoverPreviewFileAt(mouseX, mouseY);
        // Fullscreen image preview (hover or right-click) takes over the whole screen.
        if (activePreview() != null) {
            // An opaque backdrop, then an early return, so no list rows or widgets are drawn under
            // the preview.
            graphics.fill(0, 0, width, height, 0xFF0E0E16);
            renderPreviewOverlay(graphics);
            return;
        }
        // List + widgets first...
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Auto-fix checkbox (bottom-left): a square box + label, the box filled while ON,
        // drawn by hand. Left-click toggles it.
        boolean afOn = RpsConfig.autoFix();
        int afBox = 14;
        afX = 6;
        afY = height - 22;
        String afLabel = Lang.str("Auto-fix", "自動修正");
        // The hit area is recorded during render and read by mouseClicked. Before the first frame
        // it is 0×0 and matches nothing.
        afW = afBox + 5 + font.width(afLabel);
        afH = afBox;
        int afColor = afOn ? 0xFF66C8F0 : 0xFFAAAAAA;
        graphics.fill(afX, afY, afX + afBox, afY + 1, afColor);                 // top
        graphics.fill(afX, afY + afBox - 1, afX + afBox, afY + afBox, afColor); // bottom
        graphics.fill(afX, afY, afX + 1, afY + afBox, afColor);                 // left
        graphics.fill(afX + afBox - 1, afY, afX + afBox, afY + afBox, afColor); // right
        if (afOn) graphics.fill(afX + 4, afY + 4, afX + afBox - 4, afY + afBox - 4, 0xFF66C8F0); // filled
        graphics.text(font, afLabel, afX + afBox + 5, afY + (afBox - 8) / 2, afOn ? 0xFF66C8F0 : COLOR_SUBTITLE);

        graphics.centeredText(font, pack.getTitle(), width / 2, 6, COLOR_TEXT);
        // On/total counts for textures and for other files, each out of its own total.
        String summary = Lang.fmt("Textures %1$d/%2$d on   Other %3$d/%4$d on",
                "テクスチャ 有効 %1$d/%2$d   その他 有効 %3$d/%4$d", imagesOnCount, imageTotalCount, othersOnCount, otherTotalCount);
        graphics.centeredText(font, Component.literal(summary), width / 2, 46, COLOR_SUBTITLE);

        if (session == null) {
            graphics.centeredText(font, Lang.tr("This pack could not be read.", "このリソースパックを読み込めませんでした。"), width / 2, height / 2, 0xFFFF5555);
        } else if (imageTotalCount + otherTotalCount == 0) {
            graphics.centeredText(font, Lang.tr("This pack contains no files.", "このリソースパックにファイルはありません。"), width / 2, height / 2, COLOR_SUBTITLE);
        } else if (hasNoMatches) {
            graphics.centeredText(font, Lang.tr("No files match your search.", "検索に一致するファイルがありません。"), width / 2, height / 2, COLOR_SUBTITLE);
        }
        renderPreviewOverlay(graphics);
    }

    /** Done = hand back to the pack list, saving the toggles if they changed,
     * and reload resource packs so the on/off state applies. */
    @Override
    public void onClose() {
        // With a preview open, Esc only closes the preview, and nothing is saved.
        if (previewFile != null) {   // Esc closes just the preview
            previewFile = null;
            return;
        }
        // The Size setting is written on every close. The toggles are written only when they
        // changed.
        RpsConfig.saveUiSize();   // persist the Size setting
        boolean changed = !disabled.equals(originalDisabled);
        if (changed) {
            RpsConfig.setDisabledFor(pack.getId(), disabled);
            RpsConfig.save();
        }
        // The parent screen is shown first, so removed() closes the session before the reload.
        // Resources are reloaded only when the OFF set differs from the one loaded at
        // construction.
        minecraft.setScreen(parent);
        if (changed) minecraft.reloadResourcePacks();
    }

    @Override
    public void removed() {
        // The flag is one-shot. It is cleared here so the next removal without a hand-off does
        // close the session.
        if (keepSessionOnRemove) {   // handing off to a child screen - keep the session
            keepSessionOnRemove = false;
            return;
        }
        if (session != null) {
            // The session is cleared to null so that showing this screen again makes init open a
            // fresh one.
            session.close();
            session = null;
        }
    }
}
