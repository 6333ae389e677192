package unnamed;

/**
 * One animation frame: count parts, each a tile of a layer drawn with a transform at an offset.
 */
public final class AnimFrame {
    public int count;
    public int[] partIds;
    public int[] partFrames;
    public int[] transforms;
    public int[] offsetX;
    public int[] offsetY;
    public Box attackBox;
    public Box hitBox;
    public boolean hasHitBox;
}
