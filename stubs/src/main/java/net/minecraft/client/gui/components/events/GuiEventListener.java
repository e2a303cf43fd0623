package net.minecraft.client.gui.components.events;

/** Stand-in for Minecraft's GuiEventListener: what a screen gives focus and keys to. */
public interface GuiEventListener {
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
