package net.minecraft.nbt;

/** Stand-in for Minecraft's CompoundTag: saved data handed to colony event loaders. */
public class CompoundTag {
}
