/*
 * Shows the related files passed in by the caller as clickable rows in the shared file list, with
 * a title and a hint above. ON/OFF states are read from the owner when init runs, so each re-init
 * (a resize, for example) shows the current states. A click hands that file to
 * owner.jumpToRelated.
 */
package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;
import com.bl.resourcepacksettings.PackImageSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The files related to one file (those it uses and those that use it), each with its ON/OFF
 * state. Clicking a row jumps back to that file in the owner's list.
 */
public class RelatedFilesScreen extends ChildScreen {
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFA0A0A0;
    private static final int COLOR_NAME_OFF = 0xFF808080;
    private static final int COLOR_ON = 0xFF66DD77;
    private static final int COLOR_OFF = 0xFFFF6666;

    private final PackImageSession.PackImage file;
    private final List<PackImageSession.PackImage> related;

    public RelatedFilesScreen(PackImageSettingsScreen owner, PackImageSession.PackImage file,
                              List<PackImageSession.PackImage> related) {
        super(owner);
        this.file = file;
        this.related = related;
    }

    @Override
    protected void init() {
        List<FileLinesList.Line> lines = new ArrayList<>();
        for (PackImageSession.PackImage target : this.related) {
            // Only the look follows the state: a white name with green ON, or a grey name with red
            // OFF.
            boolean on = this.owner.isEnabled(target);
            // A null detail gives each row the 26 px height.
            lines.add(new FileLinesList.Line(target.fileName(), on ? COLOR_TEXT : COLOR_NAME_OFF, target.path(),
                    on ? Lang.str("ON", "ON") : Lang.str("OFF", "OFF"), on ? COLOR_ON : COLOR_OFF, null,
                    () -> this.owner.jumpToRelated(target)));
        }
        addFileList(lines);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title at y 16 and the hint at y 32 sit above the list, which starts at y 52.
        graphics.centeredText(this.font, Lang.fmt("Files related to %1$s", "%1$s の関連ファイル", this.file.fileName()),
                this.width / 2, 16, COLOR_TEXT);
        graphics.centeredText(this.font, Lang.str("Click a file to show it in the list", "クリックで一覧のその場所へ移動"),
                this.width / 2, 32, COLOR_MUTED);
    }
}
