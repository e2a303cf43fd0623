package net.minecraft.world.level.block.state;

/** Stand-in for Minecraft's BlockState: only whether the block is solid. */
public class BlockState {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState GROUND = new BlockState(true);

    private final boolean solid;

    private BlockState(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
