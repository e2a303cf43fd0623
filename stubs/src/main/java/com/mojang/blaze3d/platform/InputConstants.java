package com.mojang.blaze3d.platform;

/** Stand-in for Blaze3D's InputConstants: GLFW key codes. */
public final class InputConstants {
    public static final int KEY_R = 82;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {
    }
}
