package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's SoundEvents: the two sounds a raid ends with. */
public final class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent(ResourceLocation.withDefaultNamespace("ui.toast.challenge_complete"));
    public static final SoundEvent WITHER_DEATH = new SoundEvent(ResourceLocation.withDefaultNamespace("entity.wither.death"));

    private SoundEvents() {
    }
}
