package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's AbstractWidget: a box with a message, drawn and clicked while visible. */
public abstract class AbstractWidget implements GuiEventListener {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private final Component message;
    private boolean focused;
    public boolean visible = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public final void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    protected abstract void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    /** A click inside the box of a visible widget is taken, wherever a screen clips its drawing. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any mouse button is taken here and no click sound plays, unlike Minecraft, where only
        // the left button works, the widget must also be active, and a click plays the button
        // sound.
        if (!visible || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
