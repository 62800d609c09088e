package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;

/** Asks before Reset turns every file back ON. */
public class ConfirmResetScreen extends ConfirmActionScreen {
    public ConfirmResetScreen(PackImageSettingsScreen owner) {
        super(owner, Lang.str("Turn every file back ON?", "すべてのファイルをONに戻しますか？"),
                Lang.tr("Reset", "リセット"), owner::performReset);
    }
}
