package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Stand-in for FML's FMLEnvironment: the side, set by the host before the mod loads. */
public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
