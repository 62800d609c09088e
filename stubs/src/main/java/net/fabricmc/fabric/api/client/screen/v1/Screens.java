// Stand-in for Fabric API's Screens (stubs/ is not Fabric).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() { }

    /** The screen's widgets; adding to the list adds a widget. */
    public static List<AbstractWidget> getButtons(Screen screen) { return screen.fabricButtons(); }
}
