package unnamed;

/**
 * The frame ids that one animation plays in order.
 */
public final class AnimSequence {
    public int count;
    public int[] frameIds;
}
