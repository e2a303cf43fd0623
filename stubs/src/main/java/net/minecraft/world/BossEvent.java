package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's BossEvent: a bar's name and progress. */
public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0f;

    /**
     * Minecraft's constructor also takes an id, a colour and an overlay.
     */
    protected BossEvent(Component name) {
        this.name = name;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public enum BossBarColor {
        RED
    }

    public enum BossBarOverlay {
        NOTCHED_10
    }
}
