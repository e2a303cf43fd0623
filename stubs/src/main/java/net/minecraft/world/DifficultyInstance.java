package net.minecraft.world;

/** Stand-in for Minecraft's DifficultyInstance: the local difficulty of a spawn. */
public class DifficultyInstance {
}
