/*
 * Asks, for one related file whose change would cause a texture error, whether to leave it, fix
 * it, or fix every error, and reports one outcome to the owner. The two standard buttons call
 * answer. The hand-drawn "Fix all errors" area is hit-tested in mouseClicked against bounds saved
 * by the last render and calls answerAll. Esc goes through onClose to promptCancel. The answered
 * flag lets only the first of these reach the owner.
 */
package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;
import com.bl.resourcepacksettings.PackImageSession;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Asks what to do about an error caused by a related file:
 * don't fix it, fix it, or fix all errors at once. Esc cancels the change.
 */
public class RelatedFilePromptScreen extends Screen {
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFA0A0A0;
    private static final int COLOR_WARN = 0xFFFFC94D;
    private static final int COLOR_ERROR = 0xFFFF5555;

    private final PackImageSettingsScreen owner;
    private final PackImageSession.PackImage target;
    /**
     * A count shown under the buttons only when it is above zero.
     */
    private final int remaining;
    /**
     * Passed unchanged to the owner with either answer.
     */
    private final boolean turningOn;
    /**
     * Clicks within 250 ms of construction are swallowed in mouseClicked.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Set by the first answer or cancel; every later call returns early.
     */
    private boolean answered;

    public RelatedFilePromptScreen(PackImageSettingsScreen owner, PackImageSession.PackImage target,
                                   int remaining, boolean turningOn) {
        super(Component.literal(""));
        this.owner = owner;
        this.target = target;
        this.remaining = remaining;
        this.turningOn = turningOn;
    }

    @Override
    protected void init() {
        // The two 150 px buttons sit 40 px below the center with a 10 px gap, spanning center
        // minus 155 to center plus 155.
        int buttonY = this.height / 2 + 40;
        this.addRenderableWidget(Button.builder(Lang.tr("Don't fix", "修正しない"), b -> answer(false))
                .bounds(this.width / 2 - 155, buttonY, 150, 20).build());
        this.addRenderableWidget(Button.builder(Lang.tr("Fix to prevent the error", "エラーが出ないように修正"),
                b -> answer(true)).bounds(this.width / 2 + 5, buttonY, 150, 20).build());
    }

    public void answer(boolean fix) {
        if (this.answered) {
            return;
        }
        // The flag is set before the owner is called, so if the owner's handling leads back into
        // answer, answerAll or onClose, those calls return early.
        this.answered = true;
        this.owner.promptAnswer(this.target, fix, this.turningOn);
    }

    /** Bulk answer: "Fix all errors" from inside this prompt. */
    public void answerAll() {
        if (this.answered) {
            return;
        }
        this.answered = true;
        this.owner.promptAnswerAll(this.target, this.turningOn);
    }

    // Bounds of the "Fix all errors" button, set while rendering
    private int fax, fay, faw, fah;

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (System.currentTimeMillis() - this.openedAt < 250L) {
            return true;
        }
        // A half-open hit test against the last drawn bounds. Before the first render the width is
        // 0, so nothing matches.
        if (event.button() == 0 && event.x() >= this.fax && event.x() < this.fax + this.faw
                && event.y() >= this.fay && event.y() < this.fay + this.fah) {
            answerAll();
            return true;
        }
        // Any other click goes to the two regular buttons.
        return super.mouseClicked(event, doubleClick);
    }

    /** Esc cancels the prompt. */
    @Override
    public void onClose() {
        // After an answer, Esc does nothing, so an answered prompt cannot also be cancelled.
        if (this.answered) {
            return;
        }
        this.answered = true;
        this.owner.promptCancel();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        // The text block starts 56 px above the center and moves down by 12, 22, 14 and 12 px.
        int y = this.height / 2 - 56;
        // Heading doubled in size (pose scale x2, drawn at half the coordinates)
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.scale(2.0F, 2.0F);
        graphics.centeredText(this.font, Lang.str("Error", "エラー"),
                centerX / 2, (this.height / 2 - 88) / 2, COLOR_ERROR);
        pose.popMatrix();

        graphics.centeredText(this.font, Lang.str("This will cause an error: the texture will not display correctly.",
                "このままだとエラーが起き、テクスチャが正しく表示されません。"), centerX, y, COLOR_WARN);
        y += 12;
        graphics.centeredText(this.font, Lang.str("(it will show as purple and black)",
                "(紫と黒の表示になります)"), centerX, y, COLOR_WARN);
        y += 22;
        graphics.centeredText(this.font, Lang.str("Related file:", "関連ファイル:"), centerX, y, COLOR_MUTED);
        y += 14;
        graphics.centeredText(this.font, this.target.fileName(), centerX, y, COLOR_TEXT);
        y += 12;
        graphics.centeredText(this.font, this.target.path(), centerX, y, COLOR_MUTED);

        // "Fix all errors" - drawn by hand below the two buttons; clicks are handled in mouseClicked
        this.fax = centerX - 155;
        this.fay = this.height / 2 + 64;
        this.faw = 310;
        this.fah = 20;
        // Hover is worked out from the render's mouse position and only changes the fill color.
        boolean faHover = mouseX >= this.fax && mouseX < this.fax + this.faw
                && mouseY >= this.fay && mouseY < this.fay + this.fah;
        graphics.fill(this.fax - 1, this.fay - 1, this.fax + this.faw + 1, this.fay + this.fah + 1, 0xFF8CF0A8);
        graphics.fill(this.fax, this.fay, this.fax + this.faw, this.fay + this.fah,
                faHover ? 0xFF3BA862 : 0xFF2E8B4E);
        graphics.centeredText(this.font, Lang.str("Fix all errors", "すべてのエラーを修正"),
                centerX, this.fay + (this.fah - 8) / 2, COLOR_TEXT);

        // The pending-count line appears only when more files wait; the Esc hint below it always
        // shows.
        if (this.remaining > 0) {
            graphics.centeredText(this.font, Lang.fmt("%1$d more file(s) to confirm", "残りの確認: %1$d件", this.remaining),
                    centerX, this.height / 2 + 96, COLOR_MUTED);
        }
        graphics.centeredText(this.font, Lang.str("Esc: undo this change and go back",
                "Esc: 変更を取り消して戻る"), centerX, this.height / 2 + 110, COLOR_MUTED);
    }
}
