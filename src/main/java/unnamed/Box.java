package unnamed;

/**
 * A frame's attack or hit box, relative to the sprite's position.
 */
public final class Box {
    public int x;
    public int y;
    public int width;
    public int height;
}
