package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for Minecraft's client: the player, the open screen, the font and the key options. */
public class Minecraft {
    /**
     * Screens are laid out at 640x360, a 1920x1080 window at GUI scale 3: wide enough for the
     * config screens' one-line rows (their panel stacks rows below 532).
     */
    private static final int GUI_WIDTH = 640;
    private static final int GUI_HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    /** Null while no world is joined; the host sets it. */
    public LocalPlayer player;
    public Screen screen;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Shows the screen, laid out anew at the GUI size; null shows none. The old screen is told nothing. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
