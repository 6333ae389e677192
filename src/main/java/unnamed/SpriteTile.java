package unnamed;

/**
 * One part tile: the region of a sprite's image that a frame part draws.
 */
public final class SpriteTile {
    public int srcX;
    public int srcY;
    public int width;
    public int height;
}
