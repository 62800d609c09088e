/*
 * Explains each OFF file the caller lists as a warning. Under the file's name and path, it shows
 * the names of the ON files that still reference it in the session's graph. Rows have no state and
 * no click action, so they are read-only; recentOnly changes only the title.
 */
package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;
import com.bl.resourcepacksettings.PackImageSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Read-only: why each warning file is a warning - the ON files that still use it.
 */
public class WarningBreakdownScreen extends ChildScreen {
    private static final int COLOR_WARN = 0xFFFFC94D;
    private static final int COLOR_MUTED = 0xFFA0A0A0;

    private final PackImageSession session;
    private final List<PackImageSession.PackImage> files;
    private final boolean recentOnly;

    public WarningBreakdownScreen(PackImageSettingsScreen owner, PackImageSession session,
                                  List<PackImageSession.PackImage> files, boolean recentOnly) {
        super(owner);
        this.session = session;
        this.files = files;
        this.recentOnly = recentOnly;
    }

    @Override
    protected void init() {
        List<FileLinesList.Line> lines = new ArrayList<>();
        for (PackImageSession.PackImage file : this.files) {
            List<String> users = new ArrayList<>();
            // referencersOf waits for the background graph, so init can block until the graph is
            // built.
            for (Identifier referencer : this.session.referencersOf(file.id())) {
                PackImageSession.PackImage user = this.session.byId(referencer);
                // Keeps only referencers that are session files and are ON in the owner at the
                // time of this init.
                if (user != null && this.owner.isEnabledId(referencer)) users.add(user.fileName());
            }
            // The detail line makes this a 36 px row; when no user is ON, the detail ends after
            // the colon with an empty list.
            lines.add(new FileLinesList.Line(file.fileName(), COLOR_WARN, file.path(), null, 0,
                    Lang.fmt("Still used by: %1$s", "使用中のファイル: %1$s", String.join(", ", users)), null));
        }
        addFileList(lines);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        String title = this.recentOnly ? Lang.str("New warnings", "新しい警告") : Lang.str("Warnings", "警告");
        graphics.centeredText(this.font, title, this.width / 2, 16, COLOR_WARN);
        graphics.centeredText(this.font, Lang.str("These OFF files are still used by ON files; another pack shows them instead.",
                "これらのOFFのファイルはONのファイルが使用中です。別のパックの内容が代わりに表示されます。"),
                this.width / 2, 32, COLOR_MUTED);
    }
}
