package net.minecraft.client;

/** Stand-in for Minecraft's KeyMapping: a named key whose presses wait until consumed. */
public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A press (up to down) counts one click here; the real game counts it in the keyboard
     * handler's KeyMapping.click, called beside this.
     */
    public void setDown(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
