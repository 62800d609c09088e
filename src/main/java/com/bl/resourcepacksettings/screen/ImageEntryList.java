/*
 * Shows a resource pack's files as one scrolling list that mixes three kinds of entries: category
 * header rows, one-file rows and grid rows that hold several files side by side. The screen builds
 * the rows and passes them to setRows, which places each one at a running total of heights so that
 * entries of different heights stack correctly. entryHeight and rowBottom later recompute those
 * heights for hit tests and scrolling. When they draw or are clicked, rows ask the owning screen
 * and its session for enabled state, referencers, fallbacks and preview textures, and they report
 * clicks back as toggle, category-toggle or open-related calls. A UI scale and a short flash timer
 * live on the list and are shared by all rows.
 */
package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.PackImageSession;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/**
 * 分類ごとのグループヘッダーと行を持つスクロールリスト。
 * 各行は種類アイコン・ファイル名・パス・ON/OFFトグルを表示する。
 *
 * <p>ヘッダー行の押下で、その分類の開閉を切り替える。ヘッダーと
 * ファイル行をまとめて {@link ObjectSelectionList.Entry} として持つことで、
 * リスト標準のスクロールバー・ホイールスクロールをそのまま使う。
 */
public class ImageEntryList extends ObjectSelectionList<ImageEntryList.Row> {

    /** 左パネルでの表示形式。 */
    public enum ListMode { LIST, GRID }

    /**
     * Read by getRowWidth and hoverPreviewFileAt. Setting it does not rebuild anything, so rows
     * built for the other mode stay until setRows is called again.
     */
    private ListMode listMode = ListMode.LIST;
    public ListMode listMode() { return listMode; }
    public void setListMode(ListMode mode) { this.listMode = mode; }
    /** UI拡大率(%)を反映。行/セル/プレビューのサイズはすべてこれに追従する。 */
    public void setUiScale(int percent) {
        // Clamps the percentage to 1..100 and maps it linearly onto 0.6..1.8. For example, 50
        // gives 0.6 + 49/99 × 1.2 ≈ 1.19, so a 38-pixel row becomes round(45.4) = 45. Entries that
        // already exist keep the heights they were added with until setRows runs again.
        int p = Math.max(1, Math.min(100, percent));
        this.uiScale = 0.6 + (p - 1) / 99.0 * 1.2;   // 1%で0.6倍 ～ 100%で1.8倍
    }
    /**
     * Stays 1.0 until setUiScale is called, so sc returns the unscaled sizes.
     */
    private double uiScale = 1.0;

    /** 最後に「場所を示す」で移動したファイルと、その開始時刻(点滅用)。 */
    private net.minecraft.resources.Identifier flashId;
    /**
     * Wall-clock milliseconds when flash was last called; flashColor measures elapsed time from
     * it. Only one file can flash at a time, because a new flash replaces both fields.
     */
    private long flashStart;
    /**
     * No timer runs. The fade moves forward only because rows call flashColor whenever they draw.
     */
    void flash(net.minecraft.resources.Identifier id) { this.flashId = id; this.flashStart = System.currentTimeMillis(); }
    /** その行/セルが点滅中かなら点滅色、そうでなければ0を返す。 */
    int flashColor(net.minecraft.resources.Identifier id) {
        // Returns 0 for a null id and for any file other than the flashing one; callers treat 0 as
        // no flash frame.
        if (id == null || !id.equals(flashId)) return 0;
        long e = System.currentTimeMillis() - flashStart;
        // Negative elapsed time (the clock set backwards) and anything past 1800 ms end the
        // effect.
        if (e < 0 || e > 1800) return 0;
        // 緑を600ms保持し、続く1200msで暗い灰色へフェード
        float k = e < 600 ? 0 : (float) ((e - 600) / 1200.0);
        // k runs from 0 to 1 across the fade and moves each channel from its green start toward
        // 0x4D. At 1200 ms elapsed, k = 0.5, so red is (int)(102 − 25 × 0.5) = 89.
        int r = (int) (0x66 + (0x4D - 0x66) * k);
        int g = (int) (0xFF + (0x4D - 0xFF) * k);
        int b = (int) (0x99 + (0x4D - 0x99) * k);
        // Packs the three channels with full alpha, so the frame is opaque for the whole effect.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /** スケールを掛けたピクセル寸法。レイアウトに使う値はこれで求める。 */
    int sc(int v) { return (int) Math.round(v * uiScale); }
    /**
     * These sizes are recomputed from uiScale on every call. Drawing and hit tests therefore
     * follow a scale change at once, while entry heights only change at the next setRows.
     */
    int cellSize() { return sc(GRID_CELL); }
    int thumbSize() { return sc(GRID_THUMB); }
    int rowHeight() { return sc(FILE_ROW_HEIGHT); }
    int previewSize() { return sc(PREVIEW_SIZE); }

    /** 現在の幅に収まる画像グリッドの列数。 */
    public int gridColumns() {
        // Adds one gap back so that n cells and n gaps fit. At scale 1 a 300-pixel row gives (300
        // + 6) / (50 + 6) = 5 columns. The result is never below 1, so a very narrow list still
        // shows one column.
        return Math.max(1, (getRowWidth() + GRID_GAP) / (cellSize() + GRID_GAP));
    }

    // --- 寸法と配色 -----------------------------------------------
    private static final int FILE_ROW_HEIGHT = 38;
    private static final int HEADER_ROW_HEIGHT = 22;
    private static final int PREVIEW_SIZE = 32;

    private static final int TOGGLE_WIDTH = 40;
    private static final int TOGGLE_HEIGHT = 16;
    private static final int LINK_SIZE = 16;
    /**
     * LINK_BTN is the unscaled side of the related-files button in list rows. renderLinkButton and
     * isOverLink both use it, so the drawn square and the clickable square match.
     */
    private static final int LINK_BTN = 11;

    // グリッド表示
    private static final int GRID_CELL = 50;   // セルの大きさ(正方形)
    /**
     * GRID_GAP is only the minimum spacing assumed when counting columns. The actual space between
     * cells is recomputed by GridRow.gap, which spreads the cells across the row.
     */
    private static final int GRID_GAP = 6;
    private static final int GRID_THUMB = 34;

    private static final int COLOR_NAME = 0xFFFFFFFF;
    private static final int COLOR_NAME_OFF = 0xFF808080;
    private static final int COLOR_PATH = 0xFF808080;
    private static final int COLOR_TAG = 0xFF7FB2E5;
    private static final int COLOR_WARN = 0xFFFFC94D;   // 警告(OFF対応が必要/フォールバック未対応)
    private static final int COLOR_ERROR = 0xFFFF5555;   // エラー(有効idの参照者が解決できず欠損)
    private static final int COLOR_ON = 0xFF3B8C4D;
    private static final int COLOR_OFF = 0xFF8C3B3B;
    private static final int COLOR_PREVIEW_BG = 0xFF1A1A1A;
    private static final int COLOR_PREVIEW_BORDER = 0xFF4D4D4D;
    /**
     * The 0xB0 alpha darkens the previews of disabled files without hiding them completely.
     */
    private static final int COLOR_OFF_VEIL = 0xB0101010;
    private static final int COLOR_HEADER_BG = 0xFF262626;
    private static final int COLOR_HEADER_BG_HOVER = 0xFF333333;
    private static final int COLOR_HEADER_BORDER = 0xFF555555;

    /**
     * Owning screen. It supplies the session, enabled state and category labels, and it receives
     * toggle, category and related-file actions.
     */
    private final PackImageSettingsScreen screen;

    // setRows で行をまとめて追加する間、getNextY が返す次の行位置。
    // 行ごとの高さを積み上げて配置する。
    private boolean bulkMode;
    private int bulkNextY;

    public ImageEntryList(Minecraft minecraft, PackImageSettingsScreen screen,
                          int width, int height, int y) {
        // FILE_ROW_HEIGHT is only the unscaled default handed to the parent; setRows gives every
        // entry its own explicit height.
        super(minecraft, width, height, y, FILE_ROW_HEIGHT);
        this.screen = screen;
    }

    @Override
    public int getNextY() {
        // Outside setRows the parent's own next position is used.
        return bulkMode ? bulkNextY : super.getNextY();
    }

    /** 行リストを差し替える。グループ化・ヘッダー生成は画面側で行う。 */
    public void setRows(List<Row> rows) {
        // クリア前のスクロール値を退避し、再構築後に復元する。
        double scroll = scrollAmount();
        // bulkNextY is seeded from the parent's getNextY after clearing, so the first row starts
        // where the parent would have placed it.
        clearEntries();
        // 追加の間は次の行位置を自前で積み上げる。
        bulkNextY = getNextY();
        // getNextY returns the running total only while this flag is set. The finally block clears
        // it even if addEntry throws, so later additions go back to the parent's layout.
        bulkMode = true;
        try {
            for (Row row : rows) {
                // Must stay equal to entryHeight. Headers use their stored height, grid rows use
                // the scaled cell plus 18 pixels for the file name below it, and file rows use the
                // scaled row height. At scale 1 a grid row is 68 pixels and a file row is 38.
                int h = row instanceof HeaderRow hdr ? hdr.height
                        : (row instanceof GridRow ? cellSize() + 18 : rowHeight());
                addEntry(row, h);
                // Moves the running position so the next row starts directly below this one.
                bulkNextY += h;
            }
        } finally {
            bulkMode = false;
        }
        // Restores the saved offset so that rebuilding the rows does not jump the view back to the
        // top.
        setScrollAmount(scroll);
    }

    /**
     * HeaderRow, FileRow and GridRow are inner classes that need an enclosing list, so outside
     * code creates them through these factories.
     */
    public HeaderRow headerRow(PackImageSettingsScreen.Category category, int count, boolean expanded, int height) {
        return new HeaderRow(category, count, expanded, height);
    }

    public GridRow gridRow(List<PackImageSession.PackImage> files) { return new GridRow(files); }

    public PackImageSession.PackImage hoverPreviewFileAt(double mouseX, double mouseY) {
        // 一覧モードで、各行左の正方形サムネイル上にあるときだけ返す。
        if (listMode != ListMode.LIST || !isMouseOver(mouseX, mouseY)) return null;
        // Each FileRow tests its own preview square at its current position.
        for (Row row : children()) {
            if (row instanceof FileRow fr && fr.overThumbnail(mouseX, mouseY)) return fr.file();
        }
        return null;
    }

    /**
     * Header rows never match. In a grid row the cell under the pointer is returned; in a file row
     * the whole content area counts.
     */
    public PackImageSession.PackImage fileAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return null;
        for (Row row : children()) {
            if (row instanceof GridRow gr) {
                PackImageSession.PackImage f = gr.fileAt(mouseX, mouseY);
                if (f != null) return f;
            } else if (row instanceof FileRow fr && fr.hit(mouseX, mouseY)) {
                return fr.file();
            }
        }
        return null;
    }

    /**
     * ファイルのステータス色(エラー赤/要注意黄/なし0)。
     * OFFのファイルを有効な項目が参照しているとき、代替提供元があれば黄、なければ赤。
     */
    int fileStatusColor(PackImageSession.PackImage file, boolean enabled) {
        // Gives the same result as FileRow.statusColor. Grid cells have no FileRow, so they use
        // this method instead.
        PackImageSession session = screen.session();
        // An enabled file, or a missing session, is always neutral.
        if (enabled || session == null) return 0;
        boolean onReferencer = false;
        for (net.minecraft.resources.Identifier r : session.referencersOfNow(file.id()))
            if (screen.isEnabledId(r)) { onReferencer = true; break; }
        if (!onReferencer) return 0;                  // 参照者が全部OFF/未参照 → 中立
        // Yellow when another provider can stand in for the disabled file, red when none can.
        return session.hasFallbackProvider(file) ? COLOR_WARN : COLOR_ERROR;
    }

    /** 指定ファイルの位置までスクロールし(一覧では選択も)、点滅させる。 */
    public boolean focusFile(net.minecraft.resources.Identifier id) {
        // Walks the rows in display order and stops at the first match. A matching file row is
        // also selected; a grid row is only scrolled to, because selection belongs to a whole row,
        // not a cell. Returns false when no current row holds the id.
        for (Row row : children()) {
            if (row instanceof FileRow fr && fr.file().id().equals(id)) {
                setSelected(fr);
                centerScrollOn(fr);
                flash(id);
                return true;
            }
            if (row instanceof GridRow gr && gr.contains(id)) {
                centerScrollOn(gr);
                flash(id);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the height formula in setRows. A change to one must be made in the other, or
     * rowBottom and the hit tests drift away from the drawn rows.
     */
    private int entryHeight(Row row) {
        return row instanceof HeaderRow hdr ? hdr.height
                : (row instanceof GridRow ? cellSize() + 18 : rowHeight());
    }

    private int rowBottom(int i) {
        List<Row> rows = children();
        // Uses the next row's top when there is one, so any spacing between entries counts as part
        // of this row. The last row falls back to its computed height.
        return i + 1 < rows.size() ? getRowTop(i + 1) : getRowTop(i) + entryHeight(rows.get(i));
    }

    /**
     * 中央ライン(x,y)にあるファイルを返す。
     * 上下はyを含む行、左右は一覧=その行、グリッド=セルの中心x最寄り。
     */
    public PackImageSession.PackImage fileAtCenter(int x, int y) {
        List<Row> rows = children();
        for (int i = 0; i < rows.size(); i++) {
            // The range is half-open, so a y exactly on a boundary belongs to the lower row.
            // Header rows fall through and the search continues; because rows do not overlap, that
            // ends in null.
            if (y < getRowTop(i) || y >= rowBottom(i)) continue;
            Row row = rows.get(i);
            if (row instanceof FileRow fr) return fr.file();
            if (row instanceof GridRow gr) return gr.fileNearX(x);
        }
        return null;
    }

    /** 行iの焦点が行の上端から何pxか(一覧=行中央、グリッド=セル中心)。 */
    private int rowFocalOffset(int i) {
        // For a grid row the focus is the middle of a cell, not of the row, because the extra 18
        // pixels below hold the file name. At scale 1 that is 25 for a grid row and 19 for a
        // 38-pixel file row.
        return children().get(i) instanceof GridRow ? cellSize() / 2
                : (rowBottom(i) - getRowTop(i)) / 2;
    }

    /** 指定項目を含む行の焦点が y に来るようにスクロールする。 */
    public void anchorRowFocal(net.minecraft.resources.Identifier id, int y) {
        List<Row> rows = children();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if ((row instanceof FileRow fr && fr.file().id().equals(id))
                    || (row instanceof GridRow gr && gr.contains(id))) {
                // Shifts the scroll by the distance between the focal point's current position and
                // y. A row top of 200 with offset 19 and y = 150 adds 69 to the scroll amount.
                // Unknown ids leave the scroll untouched.
                setScrollAmount(scrollAmount() + (getRowTop(i) + rowFocalOffset(i) - y));
                return;
            }
        }
    }

    /**
     * Factory for the enclosing-instance inner class; image decides between a texture preview and
     * an extension box.
     */
    public FileRow fileRow(PackImageSession.PackImage file, boolean image) {
        return new FileRow(file, image);
    }

    /** スクロールバーをリストの右端に置く。 */
    private static final int SCROLLBAR_W = 6;
    @Override
    protected int scrollBarX() {
        // Pinned to the right edge of the whole widget, not next to the row content.
        return getX() + getWidth() - SCROLLBAR_W;
    }

    /** 行の内容幅。 */
    @Override
    public int getRowWidth() {
        // Reserves 20 pixels of the widget width. List mode caps the row at 460 pixels, while grid
        // mode takes the full remainder so that gridColumns grows with the window.
        int usable = getWidth() - 20;
        // 一覧は最大460に抑え、グリッドは列数を幅に追従させるため全幅を使う。
        return listMode == ListMode.GRID ? usable : Math.min(usable, 460);
    }

    private static void clickSound() {
        // Plays the standard UI click; each handled click calls it once.
        Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * 文字列を指定幅に収める(はみ出すときだけ縮小)で中央揃えに描く。
     */
    private static void drawFitCentered(GuiGraphicsExtractor g,
                                        String s, int cx, int cy, int maxW, int color) {
        Font font = Minecraft.getInstance().font;
        int w = font.width(s);
        // Only shrinks, never enlarges. The w != 0 test keeps the ratio finite when maxW is
        // negative and the string is empty.
        if (w > maxW && w != 0) {
            // Example: a 40-pixel label with maxW 28 gives a scale of 0.7.
            float scl = (float) maxW / w;
            org.joml.Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // Coordinates passed after this are multiplied by scl, so cx is divided by it. The
            // vertical shift of 4 × scl is the scaled form of the 4 pixels the unscaled branch
            // subtracts.
            pose.scale(scl, scl);
            // スケール後も中央に居るよう、座標もスケールで割る
            g.centeredText(font, s, Math.round(cx / scl),
                    Math.round((cy - 4 * scl) / scl), color);
            // Popping the matrix restores the pose, so later drawing is unscaled again.
            pose.popMatrix();
        } else {
            g.centeredText(font, s, cx, cy - 4, color);
        }
    }

    /**
     * Common base that lets headers, file rows and grid rows share one selection list.
     */
    public abstract static class Row extends ObjectSelectionList.Entry<Row> {}

    /** 分類ごとのグループ見出し行。押下でその分類の開閉を切り替える。 */
    public class HeaderRow extends Row {
        private final PackImageSettingsScreen.Category category;
        private final int count;
        private final boolean expanded;
        /**
         * Height chosen by the caller; setRows and entryHeight read it directly instead of a
         * scaled constant.
         */
        final int height;

        HeaderRow(PackImageSettingsScreen.Category category, int count, boolean expanded, int height) {
            this.category = category;
            this.count = count;
            this.expanded = expanded;
            this.height = height;
        }

        /**
         * Made of an arrow marker for the open or closed state, the screen's label for the
         * category and the file count in parentheses.
         */
        private String label() {
            return (expanded ? "\u25BC " : "\u25B6 ")
                    + screen.categoryLabel(category).getString() + " (" + count + ")";
        }

        @Override
        public Component getNarration() {
            return Component.literal(label());
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Left button only; other buttons are not consumed, so they pass on to other handlers.
            if (event.button() == 0) {
                screen.toggleCategory(category);
                clickSound();
                return true;
            }
            return false;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   boolean hovered, float partialTick) {
            int x = getContentX();
            int y = getContentY();
            int right = getContentRight();
            int bottom = getContentBottom();

            // The background reaches 2 pixels past the content on each side and 1 pixel above and
            // below, with a one-pixel border along the bottom edge.
            graphics.fill(x - 2, y - 1, right + 2, bottom + 1,
                    hovered ? COLOR_HEADER_BG_HOVER : COLOR_HEADER_BG);
            graphics.fill(x - 2, bottom, right + 2, bottom + 1, COLOR_HEADER_BORDER);

            Font font = Minecraft.getInstance().font;
            // Centres 8-pixel text vertically within the content height.
            graphics.text(font, label(), x + 4, y + (getContentHeight() - 8) / 2, COLOR_NAME);
        }
    }

    public class FileRow extends Row {
        private final PackImageSession.PackImage file;
        /**
         * True for image entries. These get a texture preview, a usage tag and the fallback
         * warning; other entries get an extension box and a path-based tag.
         */
        private final boolean image;

        FileRow(PackImageSession.PackImage file, boolean image) {
            this.file = file;
            this.image = image;
        }

        PackImageSession.PackImage file() { return file; }

        /**
         * Tests the whole content rectangle, half-open on the right and bottom like the other hit
         * tests.
         */
        boolean hit(double mx, double my) {
            return mx >= getContentX() && mx < getContentRight()
                    && my >= getContentY() && my < getContentBottom();
        }

        /** マウスが左のテクスチャ正方形プレビュー上にあるか。 */
        boolean overThumbnail(double mx, double my) {
            if (!image) return false;
            int rowH = getContentHeight();
            // Uses the same size and position formula as extractContent, so the hover area matches
            // the drawn preview. At scale 1 a 38-pixel row gives min(32, 32) = 32.
            int ps = Math.min(previewSize(), rowH - 6);
            int px = getContentX() + 2;
            int py = getContentY() + (rowH - ps) / 2;
            return mx >= px && mx < px + ps && my >= py && my < py + ps;
        }

        /** 関連ファイルがあるか=リンクボタンを出す判定。 */
        private boolean hasRelated() {
            PackImageSession s = screen.session();
            // Asked on every draw and click, so the link button appears or disappears as soon as
            // the session's relations change.
            return s != null && !s.relatedToNow(file.id()).isEmpty();
        }

        /**
         * エラー原因: OFFで代替提供元が無く、有効な項目から参照されている。
         */
        private boolean isErrorCause(boolean enabled) {
            // An error cause is a file that is disabled, has no fallback provider and is still
            // referenced by at least one enabled item. An enabled file is never an error cause.
            if (enabled) return false;
            PackImageSession s = screen.session();
            if (s == null || s.hasFallbackProvider(file)) return false;   // フォールバック有は対策済み
            // 有効な参照者が1つでも残っているときだけ赤にする。
            for (net.minecraft.resources.Identifier r : s.referencersOfNow(file.id()))
                if (screen.isEnabledId(r)) return true;
            return false;
        }

        /** このファイルを参照する項目のうち、有効なものがあるか。 */
        private boolean anyRelatedOn() {
            // Walks the same referencers as isErrorCause but without the fallback test, so it is
            // true for any disabled file that could be a warning or an error.
            PackImageSession s = screen.session();
            if (s == null) return false;
            for (net.minecraft.resources.Identifier r : s.referencersOfNow(file.id()))
                if (screen.isEnabledId(r)) return true;
            return false;
        }

        /** 状態色: エラー(赤)＞注意(黄)＞無し。呼び出し側は事前に取得したenabledを渡す。 */
        private int statusColor(boolean enabled) {
            // The error test comes first. A disabled file with enabled referencers is therefore
            // red without a fallback and yellow with one, which matches fileStatusColor.
            if (isErrorCause(enabled)) return COLOR_ERROR;
            if (!enabled && anyRelatedOn()) return COLOR_WARN;
            return 0;
        }

        /** このフレーム描画したリンクボタンの矩形(クリック判定用)。 */
        private int linkBtnX = -999, linkBtnY = -999;
        /** マウスがリンクボタン上にあるか＝ON/OFFを切替えず関連一覧を開く操作か。 */
        private boolean isOverLink(double mx, double my) {
            // Uses the rectangle recorded by the last draw; before the first draw, the -999
            // position keeps clicks from matching. hasRelated is checked again so that a button
            // which vanished since that draw cannot be clicked.
            return hasRelated() && mx >= linkBtnX && mx < linkBtnX + LINK_BTN
                    && my >= linkBtnY && my < linkBtnY + LINK_BTN;
        }

        @Override
        public Component getNarration() {
            // 読み上げ(スクリーンリーダー)用：選択した項目の現在状態を言葉で伝える。
            boolean en = screen.isEnabled(file);
            String tag = tagText();
            int st = statusColor(en);
            // Only error and warning add a phrase here. The general fallback warning is appended
            // separately, for image rows without a fallback provider.
            String extra = st == COLOR_ERROR
                    ? ", " + com.bl.resourcepacksettings.Lang.str("causing an error", "エラーの原因")
                    : st == COLOR_WARN
                    ? ", " + com.bl.resourcepacksettings.Lang.str("may not display as intended", "正しく表示されない可能性") : "";
            return Component.literal(file.fileName() + ", "
                    + (tag.isEmpty() ? "" : tag + ", ")
                    + (en ? com.bl.resourcepacksettings.Lang.str("on", "オン")
                                  : com.bl.resourcepacksettings.Lang.str("off", "オフ")) + extra
                    + (showWarning() ? ", " + warningText() : ""));
        }

        /**
         * 名前脇の小さなタグ文字列。
         * 画像 → 使われ先の表示名や種類。画像以外 → パス・拡張子からの分類名。
         */
        private String tagText() {
            return tagFor(file, image);
        }

        /** 行タグの文字列(ファイルだけから呼べる静的版)。 */
        public static String tagFor(PackImageSession.PackImage file, boolean image) {
            // Static, so code without a row instance can compute the same tag.
            return image ? appliesToTag(file) : categoryTag(file);
        }

        /**
         * 画像ファイルが何に使われるかを、パスとレジストリから表示名で返す。
         */
        private static String appliesToTag(PackImageSession.PackImage file) {
            String path = file.path();
            String namespace = file.id().getNamespace();

            // optifine/ と mcpatcher/ 下はすべてOptiFineのもの。
            if (path.startsWith("optifine/") || path.startsWith("mcpatcher/")) return "OptiFine";
            if (path.startsWith("font/")) return com.bl.resourcepacksettings.Lang.str("Font", "フォント");

            // textures/ 下はディレクトリとファイル名から判定する。判定できなければ空。
            if (!path.startsWith("textures/")) return "";
            // Splits the part after textures/ into folders plus the file. A file lying directly
            // under textures/ has only one part and gets no tag.
            String[] p = path.substring("textures/".length()).split("/");
            if (p.length < 2) return "";
            String dir = p[0];
            String base = file.fileName();
            switch (dir) {
                case "block" -> {
                    // Block textures try the block registry first and the item registry second;
                    // item textures use the reverse order. Each falls back to a generic word when
                    // neither registry has a matching id.
                    String r = registryName(net.minecraft.core.registries.BuiltInRegistries.BLOCK, namespace, base,
                            net.minecraft.world.level.block.Block::getName);
                    if (r == null) r = registryName(net.minecraft.core.registries.BuiltInRegistries.ITEM, namespace, base,
                            i -> net.minecraft.network.chat.Component.translatable(i.getDescriptionId()));
                    return r != null ? r : com.bl.resourcepacksettings.Lang.str("Block", "ブロック");
                }
                case "item" -> {
                    String r = registryName(net.minecraft.core.registries.BuiltInRegistries.ITEM, namespace, base,
                            i -> net.minecraft.network.chat.Component.translatable(i.getDescriptionId()));
                    if (r == null) r = registryName(net.minecraft.core.registries.BuiltInRegistries.BLOCK, namespace, base,
                            net.minecraft.world.level.block.Block::getName);
                    return r != null ? r : com.bl.resourcepacksettings.Lang.str("Item", "アイテム");
                }
                case "entity" -> {
                    // Tries the file's base name first, then each parent folder moving up toward
                    // entity. It stops at index 1, so entity itself is never looked up. For
                    // example, textures/entity/a/b.png tries b's base name, then a.
                    for (int i = p.length - 1; i >= 1; i--) {
                        String part = (i == p.length - 1) ? base : p[i];
                        String r = registryName(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, namespace, part,
                                net.minecraft.world.entity.EntityType::getDescription);
                        if (r != null) return r;
                    }
                    return com.bl.resourcepacksettings.Lang.str("Entity", "エンティティ");
                }
                case "mob_effect" -> {
                    String r = registryName(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT, namespace, base,
                            net.minecraft.world.effect.MobEffect::getDisplayName);
                    return r != null ? r : com.bl.resourcepacksettings.Lang.str("Effect", "エフェクト");
                }
                case "painting" -> { return com.bl.resourcepacksettings.Lang.str("Painting", "絵画"); }
                case "particle" -> { return com.bl.resourcepacksettings.Lang.str("Particle", "パーティクル"); }
                case "gui" -> { return "GUI"; }
                case "environment" -> { return com.bl.resourcepacksettings.Lang.str("Sky & weather", "空・天候"); }
                case "misc" -> { return com.bl.resourcepacksettings.Lang.str("Screen overlay", "画面効果"); }
                case "colormap" -> { return com.bl.resourcepacksettings.Lang.str("Colormap", "色マップ"); }
                case "map" -> { return com.bl.resourcepacksettings.Lang.str("Map", "地図"); }
                case "trims", "armor", "models" -> { return com.bl.resourcepacksettings.Lang.str("Armor", "防具"); }
                case "effect" -> { return com.bl.resourcepacksettings.Lang.str("Screen effect", "画面効果"); }
                // Unknown texture folders get an empty tag, which extractContent and getNarration
                // skip.
                default -> { return ""; }
            }
        }

        /** ファイル名からレジストリの表示名を引く。見つからなければnull。 */
        private static <T> String registryName(net.minecraft.core.Registry<T> registry, String namespace,
                                               String base, java.util.function.Function<T, net.minecraft.network.chat.Component> name) {
            // 末尾の「_xxx」を順に剥がしながら、登録済みのidに当たるまで探す。
            String candidate = base;
            // Example: a base of oak_log_top is tried as oak_log_top, then oak_log, then oak, and
            // the first registered id's display name is returned.
            for (;;) {
                net.minecraft.resources.Identifier id =
                        net.minecraft.resources.Identifier.tryBuild(namespace, candidate);
                // A null from tryBuild, meaning a name that is not a valid id, is skipped instead
                // of ending the search.
                if (id != null && registry.containsKey(id)) {
                    return name.apply(registry.getValue(id)).getString();
                }
                int cut = candidate.lastIndexOf('_');
                // Stops when there is no underscore or only one at position 0, since cutting there
                // would leave an empty name.
                if (cut <= 0) break;
                candidate = candidate.substring(0, cut);
            }
            return null;
        }

        /** パス/拡張子から決め打ち(画像以外・OFの.properties全タイプなど)。 */
        private static String categoryTag(PackImageSession.PackImage file) {
            String path = file.path();

            // 拡張子・特定ファイルで決め打ち
            if (path.endsWith(".mcmeta")) return com.bl.resourcepacksettings.Lang.str("Animation", "アニメ定義");
            if (path.endsWith(".properties")) return com.bl.resourcepacksettings.Lang.str("OptiFine", "OptiFine設定");
            if (path.equals("sounds.json")) return com.bl.resourcepacksettings.Lang.str("Sound map", "音の割り当て");

            int slash = path.indexOf('/');
            // A path with no slash gets an empty top folder and falls to the default tag;
            // sounds.json is the one such path caught above.
            String top = slash < 0 ? "" : path.substring(0, slash);
            return switch (top) {
                case "models" -> com.bl.resourcepacksettings.Lang.str("Model", "モデル");
                case "blockstates" -> com.bl.resourcepacksettings.Lang.str("Blockstate", "ブロック状態");
                case "lang" -> com.bl.resourcepacksettings.Lang.str("Language", "翻訳");
                case "sounds" -> com.bl.resourcepacksettings.Lang.str("Sound", "音");
                case "particles" -> com.bl.resourcepacksettings.Lang.str("Particle", "パーティクル");
                case "font" -> com.bl.resourcepacksettings.Lang.str("Font", "フォント");
                case "texts" -> com.bl.resourcepacksettings.Lang.str("Text", "テキスト");
                case "shaders", "post_effect" -> com.bl.resourcepacksettings.Lang.str("Shader", "シェーダー");
                case "atlases" -> com.bl.resourcepacksettings.Lang.str("Atlas", "アトラス");
                case "items" -> com.bl.resourcepacksettings.Lang.str("Item model", "アイテム表示");
                case "equipment" -> com.bl.resourcepacksettings.Lang.str("Equipment", "装備表示");
                case "waypoint_style" -> com.bl.resourcepacksettings.Lang.str("Waypoint", "ウェイポイント");
                case "optifine", "mcpatcher" -> "OptiFine";
                case "textures" -> com.bl.resourcepacksettings.Lang.str("Texture extra", "テクスチャ関連");
                default -> com.bl.resourcepacksettings.Lang.str("Other", "その他");
            };
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Left button only. The link test runs before the toggle because the link button is
            // drawn inside the row, and any other left click on the row toggles the file.
            if (event.button() != 0) return false;
            // リンクボタン上は別操作=ON/OFFを動かさず、関連一覧を開くだけ。
            if (isOverLink(event.x(), event.y())) {
                clickSound();
                screen.openRelatedFiles(file);
                return true;
            }
            // Toggles from anywhere in the row, not only from the ON/OFF widget.
            screen.toggle(file);
            clickSound();
            return true;
        }

        /** 画像で代替提供元が無い項目にだけ警告を出す。 */
        private boolean showWarning() {
            PackImageSession s = screen.session();
            // Depends only on the image flag and the fallback provider, not on whether the file is
            // enabled.
            return image && s != null && !s.hasFallbackProvider(file);
        }

        private String warningText() {
            return com.bl.resourcepacksettings.Lang.str("If a warning shows, ignoring it may cause missing display",
                    "警告が出た場合、従わないと欠損表示になる場合があります");
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   boolean hovered, float partialTick) {
            int x = getContentX();
            int y = getContentY();
            int rowH = getContentHeight();
            int px = x + 2;
            // Caps the preview at the row height minus 6. At scale 0.6 the row is 23 pixels, so
            // the preview becomes min(19, 17) = 17.
            int ps = Math.min(previewSize(), rowH - 6);
            int tw = sc(TOGGLE_WIDTH);
            int th = sc(TOGGLE_HEIGHT);
            // Read once and passed to every helper, so the whole row draws one consistent state.
            boolean enabled = screen.isEnabled(file);
            int st = statusColor(enabled);   // エラー赤/注意黄/無し0

            // 状態色の枠(内側もうっすら塗る)
            if (st != 0) {
                int fx1 = x - 2, fy1 = y - 1;
                int fx2 = getContentRight() + 2, fy2 = getContentBottom() + 1;
                // The same hue at alpha 0x40 tints the whole row; four one-pixel lines then draw
                // the frame in the full colour.
                graphics.fill(fx1, fy1, fx2, fy2, (st & 0xFFFFFF) | 0x40000000); // 内側うっすら
                graphics.fill(fx1, fy1, fx2, fy1 + 1, st);
                graphics.fill(fx1, fy2 - 1, fx2, fy2, st);
                graphics.fill(fx1, fy1, fx1 + 1, fy2, st);
                graphics.fill(fx2 - 1, fy1, fx2, fy2, st);
            }

            // focusFile で移動したときの点滅枠(0.6秒くっきり→1.2秒でフェード)
            int flash = flashColor(file.id());
            if (flash != 0) {
                int fx1 = x - 2, fy1 = y - 1;
                int fx2 = getContentRight() + 2, fy2 = getContentBottom() + 1;
                // The flash frame is three pixels thick, wider than the status frame, and is drawn
                // after it so that it covers it.
                int t = 3;
                graphics.fill(fx1, fy1, fx2, fy1 + t, flash);
                graphics.fill(fx1, fy2 - t, fx2, fy2, flash);
                graphics.fill(fx1, fy1, fx1 + t, fy2, flash);
                graphics.fill(fx2 - t, fy1, fx2, fy2, flash);
            }

            // 種類ごとのアイコン位置: 画像ならテクスチャプレビュー、それ以外は拡張子表示ボックス
            int py = y + (rowH - ps) / 2;
            // The icon is centred vertically; at scale 1 that puts it (38 − 32) / 2 = 3 pixels
            // below the top.
            if (image) {
                renderPreview(graphics, px, py, ps, enabled);
            } else {
                renderExtensionBox(graphics, px, py, ps, enabled);
            }

            // 警告・関連リンク⇄・カテゴリタグ
            boolean warned = showWarning();
            boolean linked = hasRelated();
            int textX = px + ps + 6;
            int toggleX = getContentRight() - tw - 2;
            int warnW = warned ? 12 : 0;
            // The right side is laid out from the toggle leftward: 8 pixels of padding, 12 for the
            // warning mark when shown, then the link button with 4 pixels of spacing. The text
            // gets whatever is left, but never less than 20 pixels.
            int rightLimit = toggleX - 8 - warnW;
            int linkW = linked ? LINK_BTN + 4 : 0;
            int limit = rightLimit - linkW;          // リンクボタン用に右端を空ける
            int textW = Math.max(20, limit - textX);

            // 行の中央を基準に2行分の位置を決める
            Font font = Minecraft.getInstance().font;
            // Places two text lines around the row centre. With a 38-pixel row they start 9 and 20
            // pixels from the top; the font itself is not scaled.
            int line1Y = y + rowH / 2 - 10;
            int line2Y = y + rowH / 2 + 1;

            // 1行目: 名前 + [カテゴリタグ]。幅に収まるよう切り詰める
            String name = font.plainSubstrByWidth(file.fileName(), textW);
            // A status colour overrides the usual on/off name colour.
            graphics.text(font, name, textX, line1Y,
                    st != 0 ? st : (enabled ? COLOR_NAME : COLOR_NAME_OFF));
            int afterName = textX + font.width(name) + 6;
            String tag = tagText();
            // The tag is shown only when more than 12 pixels remain after the name, and it is cut
            // to fit that space.
            if (!tag.isEmpty() && limit - afterName > 12) {
                String clipped = font.plainSubstrByWidth("[" + tag + "]", limit - afterName);
                graphics.text(font, clipped, afterName, line1Y, COLOR_TAG);
                afterName += font.width(clipped) + 4;
            }
            // 関連ファイルへ飛ぶリンクボタン(⇄)。クリックで関連ファイルを開く(ON/OFFは切替えない)
            if (linked) {
                // After a clipped tag, afterName is at most limit + 4, which equals rightLimit −
                // LINK_BTN. The min covers a name that already runs past that point.
                int lx = Math.min(afterName, rightLimit - LINK_BTN);
                // Drawing also records the button rectangle that the next click test reads.
                renderLinkButton(graphics, lx, line1Y - 2, mouseX, mouseY);
            }

            // 2行目: 警告対象をホバー中は警告文、それ以外はパス
            if (warned && hovered) {
                // On a hovered image row without a fallback, the warning text replaces the path
                // line.
                graphics.text(font, font.plainSubstrByWidth(warningText(), textW), textX, line2Y, COLOR_WARN);
            } else {
                graphics.text(font, font.plainSubstrByWidth(file.path(), textW), textX, line2Y, COLOR_PATH);
            }

            // 警告記号＋ON/OFFトグル
            int toggleY = y + (rowH - th) / 2;
            if (warned) {
                // The mark sits 9 pixels left of the toggle, inside the 12 pixels reserved by
                // warnW.
                graphics.text(font, "!", toggleX - 9, toggleY + (th - 8) / 2, COLOR_WARN);
            }
            renderToggle(graphics, toggleX, toggleY, tw, th, enabled, hovered);
        }

        private void renderPreview(GuiGraphicsExtractor graphics, int x, int y, int ps, boolean enabled) {
            graphics.fill(x - 1, y - 1, x + ps + 1, y + ps + 1, COLOR_PREVIEW_BORDER);
            graphics.fill(x, y, x + ps, y + ps, COLOR_PREVIEW_BG);

            // プレビューテクスチャを縦横比を保って中央に描く。無ければ「?」。
            PackImageSession session = screen.session();
            net.minecraft.resources.Identifier tex =
                    session == null ? null : session.previewTexture(file);
            if (tex == null) {
                Font font = Minecraft.getInstance().font;
                graphics.centeredText(font, "?", x + ps / 2, y + ps / 2 - 4, COLOR_PATH);
            } else {
                int iw = session.previewWidth(file);
                int ih = session.previewHeight(file);
                // Fits the whole texture in the square and keeps its aspect ratio. A 16 × 32
                // texture in a 32-pixel square gets scale min(2, 1) = 1 and is drawn 16 × 32,
                // offset 8 pixels from the left.
                float scale = Math.min((float) ps / iw, (float) ps / ih);
                // At least one pixel in each direction, so a very thin texture still shows.
                int drawW = Math.max(1, (int) (iw * scale));
                int drawH = Math.max(1, (int) (ih * scale));
                graphics.blit(RenderPipelines.GUI_TEXTURED, tex,
                        x + (ps - drawW) / 2, y + (ps - drawH) / 2,
                        0.0F, 0.0F, drawW, drawH, iw, ih, iw, ih);
            }

            if (!enabled) {
                // The veil is drawn last so it darkens both the texture and the question mark.
                graphics.fill(x, y, x + ps, y + ps, COLOR_OFF_VEIL);
            }
        }

        /**
         * 画像ではない項目の代わりに出す、拡張子表示ボックス。
         */
        private void renderExtensionBox(GuiGraphicsExtractor graphics, int x, int y, int ps, boolean enabled) {
            // テクスチャプレビューと同じ枠・背景
            graphics.fill(x - 1, y - 1, x + ps + 1, y + ps + 1, COLOR_PREVIEW_BORDER);
            graphics.fill(x, y, x + ps, y + ps, COLOR_PREVIEW_BG);

            // 拡張子ラベルを枠内に収めて中央に
            drawFitCentered(graphics, extensionLabel(), x + ps / 2, y + ps / 2, ps - 4,
                    enabled ? COLOR_NAME : COLOR_NAME_OFF);

            if (!enabled) {
                graphics.fill(x, y, x + ps, y + ps, COLOR_OFF_VEIL);
            }
        }

        /** 末尾拡張子(大文字、5文字まで)。.mcmeta は META、.properties は PROP、無ければ「?」。 */
        private String extensionLabel() {
            String p = file.path();
            // These two types get fixed labels before the general rule.
            if (p.endsWith(".mcmeta")) return "META";
            if (p.endsWith(".properties")) return "PROP";
            int dot = p.lastIndexOf('.');
            // No dot, or a dot at the very end, gives a question mark.
            if (dot < 0 || dot == p.length() - 1) return "?";
            String ext = p.substring(dot + 1).toUpperCase(java.util.Locale.ROOT);
            // Longer extensions are cut to five letters, so .abcdefg becomes ABCDE.
            return ext.length() > 5 ? ext.substring(0, 5) : ext;
        }

        /** 関連ファイル遷移ボタン。マウスが上なら色を明るくする。 */
        private void renderLinkButton(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
            // Stores the position before calling isOverLink, so the hover colour uses this frame's
            // rectangle.
            linkBtnX = x; linkBtnY = y;
            boolean over = isOverLink(mouseX, mouseY);
            g.fill(x - 1, y - 1, x + LINK_BTN + 1, y + LINK_BTN + 1,
                    over ? 0xFFFFFFFF : 0xFF4D4D4D);
            g.fill(x, y, x + LINK_BTN, y + LINK_BTN,
                    over ? 0xFF3A5A80 : 0xFF2B3B50);
            g.centeredText(Minecraft.getInstance().font, "⇄", x + LINK_BTN / 2, y + 2, COLOR_TAG);
        }

        private void renderToggle(GuiGraphicsExtractor graphics, int x, int y, int tw, int th,
                                  boolean enabled, boolean hovered) {
            // The border turns white whenever the row is hovered, not only over the toggle,
            // because a click anywhere on the row toggles.
            int border = hovered ? 0xFFFFFFFF : 0xFF4D4D4D;
            graphics.fill(x - 1, y - 1, x + tw + 1, y + th + 1, border);
            graphics.fill(x, y, x + tw, y + th, enabled ? COLOR_ON : COLOR_OFF);
            graphics.centeredText(Minecraft.getInstance().font,
                    enabled ? "ON" : "OFF", x + tw / 2, y + (th - 8) / 2, COLOR_NAME);
        }
    }

    /**
     * グリッド表示の1段。正方形セルのサムネイル＋下にファイル名を横に並べる。
     */
    public class GridRow extends Row {
        /**
         * Holds the caller's list as given; its order is the order of the cells.
         */
        private final List<PackImageSession.PackImage> files;

        GridRow(List<PackImageSession.PackImage> files) {
            this.files = files;
        }

        @Override
        public Component getNarration() {
            return Component.literal(
                    com.bl.resourcepacksettings.Lang.str("Files", "ファイル"));
        }

        boolean contains(net.minecraft.resources.Identifier id) {
            for (PackImageSession.PackImage f : files) if (f.id().equals(id)) return true;
            return false;
        }

        /** 段の先頭ファイル。空ならnull。 */
        PackImageSession.PackImage firstFile() { return files.isEmpty() ? null : files.get(0); }

        /** x にセルの中心が一番近いファイルを返す(中央選択用)。 */
        PackImageSession.PackImage fileNearX(double mx) {
            // An empty row gives null; otherwise one cell always wins, even when x lies far
            // outside the row.
            if (files.isEmpty()) return null;
            int gap = gap(gridColumns());
            int cs = cellSize();
            int best = 0;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < files.size(); i++) {
                int centre = cellLeft(i, gap) + cs / 2;
                int d = Math.abs((int) mx - centre);
                // The strict comparison keeps the leftmost cell on a tie.
                if (d < bestDist) { bestDist = d; best = i; }
            }
            return files.get(best);
        }

        /** マウス位置にあるセルのファイルを返す。セル外や隙間なら null。 */
        PackImageSession.PackImage fileAt(double mx, double my) {
            int cols = gridColumns();
            int gap = gap(cols);
            // Cells start 2 pixels below the content top; drawing and clicks use the same offset.
            int top = getContentY() + 2;
            int cs = cellSize();
            for (int i = 0; i < files.size(); i++) {
                int cx = cellLeft(i, gap);
                if (mx >= cx && mx < cx + cs && my >= top && my < top + cs) return files.get(i);
            }
            return null;
        }

        private int gap(int cols) {
            // Spreads the leftover width evenly over the cols + 1 spaces around and between cells,
            // with at least 2 pixels each. At scale 1, a row width of 300 with 5 columns gives
            // (300 − 250) / 6 = 8.
            return Math.max(2, (getRowWidth() - cols * cellSize()) / (cols + 1));
        }

        private int cellLeft(int index, int gap) {
            // Cell i starts one gap in from the row edge, plus one cell and one gap per index.
            // With a gap of 8, cell 2 starts at 8 + 2 × 58 = 124 pixels.
            return getContentX() + gap + index * (cellSize() + gap);
        }

        /** ON/OFFドットの大きさ(セルサイズに比例、下限6)。 */
        private int dotSize() { return Math.max(6, sc(7)); }
        /** セル右上隅のON/OFFドットの左x。 */
        private int dotX(int cellX) { return cellX + cellSize() - dotSize() - 2; }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // 関連ファイルボタン上なら関連ファイルを開き、セル内ならON/OFFを切り替える。
            if (event.button() != 0) return false;
            int cols = gridColumns();
            int gap = gap(cols);
            int top = getContentY() + 2;
            int cs = cellSize();
            // The related button lies inside the cell, so each cell tests it before the toggle
            // area.
            for (int i = 0; i < files.size(); i++) {
                int cx = cellLeft(i, gap);
                PackImageSession.PackImage f = files.get(i);
                // 関連ファイルボタン(⇄)=ON/OFFを動かさず関連ファイルを開く(一覧側と同じ)。
                if (overRelated(f, cx, top, event.x(), event.y())) {
                    clickSound(); screen.openRelatedFiles(f); return true;
                }
                // セル内=ON/OFF切替
                if (event.x() >= cx && event.x() < cx + cs && event.y() >= top && event.y() < top + cs) {
                    screen.toggle(f); clickSound(); return true;
                }
            }
            // Clicks in the gaps or on the name strip are not consumed.
            return false;
        }

        /** 関連ファイルボタン(ON/OFFドットの下)の上か。関連が無ければ false。 */
        private boolean overRelated(PackImageSession.PackImage f, int cellX, int cellY, double mx, double my) {
            if (screen.session() == null || screen.session().relatedToNow(f.id()).isEmpty()) return false;
            // The same square as the button in renderCell: the size of the dot, directly below it
            // with a 2-pixel gap. At scale 1 the dot is max(6, 7) = 7, so the button starts 11
            // pixels below the cell top.
            int d = dotSize(), rx = dotX(cellX), ry = cellY + 2 + d + 2;
            return mx >= rx && mx < rx + d && my >= ry && my < ry + d;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   boolean hovered, float partialTick) {
            // Columns and gap are recomputed from the current width on each draw, while the files
            // in this row stay as built until setRows runs again.
            int cols = gridColumns();
            int gap = gap(cols);
            int top = getContentY() + 2;
            for (int i = 0; i < files.size(); i++) {
                renderCell(graphics, cellLeft(i, gap), top, files.get(i), mouseX, mouseY);
            }
        }

        private void renderCell(GuiGraphicsExtractor g, int x, int y,
                                PackImageSession.PackImage file, int mouseX, int mouseY) {
            int cs = cellSize();
            int ts = thumbSize();
            boolean enabled = screen.isEnabled(file);
            // Hover covers only the square cell, not the name below it.
            boolean over = mouseX >= x && mouseX < x + cs && mouseY >= y && mouseY < y + cs;

            int status = fileStatusColor(file, enabled);   // エラー赤/注意黄/無し0
            int flash = flashColor(file.id());             // 場所を示す点滅
            // 枠の優先: 点滅＞ホバー＞状態色
            int border = flash != 0 ? flash : (over ? 0xFFFFFFFF : (status != 0 ? status : COLOR_PREVIEW_BORDER));
            // While flashing, a 3-pixel band around the cell is filled first; together with the
            // flash-coloured border it reads as a thick frame.
            if (flash != 0) {   // 点滅中は外側も点滅色で塗る
                g.fill(x - 3, y - 3, x + cs + 3, y + cs + 3, flash);
            }
            g.fill(x - 1, y - 1, x + cs + 1, y + cs + 1, border);
            g.fill(x, y, x + cs, y + cs, COLOR_PREVIEW_BG);

            // The thumbnail is centred in the cell; at scale 1 it sits (50 − 34) / 2 = 8 pixels in
            // from each side.
            int tx = x + (cs - ts) / 2;
            int ty = y + (cs - ts) / 2;
            Font font = Minecraft.getInstance().font;
            PackImageSession session = screen.session();
            net.minecraft.resources.Identifier tex =
                    session == null ? null : session.previewTexture(file);
            if (tex != null) {
                // 一覧と同じく縦横比を保って中央に
                int iw = session.previewWidth(file);
                int ih = session.previewHeight(file);
                // Same aspect-keeping fit as the list preview, but into the thumbnail size.
                float scale = Math.min((float) ts / iw, (float) ts / ih);
                int dw = Math.max(1, (int) (iw * scale));
                int dh = Math.max(1, (int) (ih * scale));
                g.blit(RenderPipelines.GUI_TEXTURED, tex,
                        tx + (ts - dw) / 2, ty + (ts - dh) / 2,
                        0.0F, 0.0F, dw, dh, iw, ih, iw, ih);
            } else {
                // プレビューが無ければ拡張子ラベルをサムネイル幅に収める
                drawFitCentered(g, cellLabel(file), x + cs / 2, ty + ts / 2, ts,
                        enabled ? COLOR_NAME : COLOR_NAME_OFF);
            }
            // OFFは暗くかぶせる
            if (!enabled) {
                // Only the thumbnail square is veiled, so the border, dot and name stay readable.
                g.fill(tx, ty, tx + ts, ty + ts, COLOR_OFF_VEIL);
            }

            // セル直下にファイル名(セル幅＋間隔に収めて省略)
            String name = font.plainSubstrByWidth(file.fileName(), cs + gap(gridColumns()) - 2);
            // The name may be as wide as the cell plus one gap minus 2. Centred under the cell, it
            // can spill a little to each side without meeting the next cell's name.
            g.centeredText(font, name, x + cs / 2, y + cs + 4, status != 0 ? status : (enabled ? COLOR_NAME : COLOR_NAME_OFF));

            // 右上隅にON/OFFドット
            int d = dotSize(); int dx = dotX(x);
            // Dot colour shows on or off; the dot sits 2 pixels in from the top-right corner.
            g.fill(dx, y + 2, dx + d, y + 2 + d, enabled ? COLOR_ON : COLOR_OFF);

            // 関連ファイルがあるときだけ、ドットの下に関連ファイルボタン(⇄)を出す。
            if (session != null && !session.relatedToNow(file.id()).isEmpty()) {
                int ry = y + 2 + d + 2;
                // The hover test uses the same square as overRelated.
                boolean ov = mouseX >= dx && mouseX < dx + d && mouseY >= ry && mouseY < ry + d;
                // ホバーで明るくする
                g.fill(dx, ry, dx + d, ry + d, ov ? 0xFF5A82B4 : 0xFF2B3B50);
                g.centeredText(font, "⇄", dx + d / 2, ry + (d - 8) / 2, COLOR_TAG);
            }
        }

        /** プレビューの無いセル用の拡張子ラベル(大文字、4文字まで)。 */
        private String cellLabel(PackImageSession.PackImage file) {
            // Unlike extensionLabel, there are no META or PROP shortcuts, and the limit is four
            // letters.
            String p = file.path();
            int dot = p.lastIndexOf('.');
            if (dot < 0) return "?";
            String ext = p.substring(dot + 1).toUpperCase(java.util.Locale.ROOT);
            // Cuts longer extensions to four letters so the label fits the smaller thumbnail.
            return ext.length() > 4 ? ext.substring(0, 4) : ext;
        }
    }
}
