package unnamed;

/**
 * A sprite's animation data, read from the bytes of an .act file. All numbers are big-endian;
 * "byte" is unsigned, "short" signed.
 * <pre>
 * byte layers
 *   per layer: short tiles, then per tile: short srcX, srcY, width, height
 * short frames
 *   per frame: byte parts, then per part: byte layer, short tile, byte transform, short offsetX, offsetY
 *              short attack box x, y, width, height
 *              byte hit box flag (1: the frame has one), short hit box x, y, width, height
 * byte sequences
 *   per sequence: byte frames, then per frame: short frame id
 * short width, height
 * </pre>
 * Reading past the end throws ArrayIndexOutOfBoundsException.
 */
public final class ActionData {
    public int[] partCounts;
    public SpriteTile[][] partTiles;
    public AnimFrame[] frames;
    public AnimSequence[] sequences;
    public int width;
    public int height;
    private final byte[] data;
    private int pos;

    public ActionData(byte[] data) {
        this.data = data;
        int layers = readByte();
        partCounts = new int[layers];
        partTiles = new SpriteTile[layers][];
        for (int layer = 0; layer < layers; layer++) {
            partCounts[layer] = readShort();
            partTiles[layer] = new SpriteTile[partCounts[layer]];
            for (int i = 0; i < partCounts[layer]; i++) {
                SpriteTile tile = partTiles[layer][i] = new SpriteTile();
                tile.srcX = readShort();
                tile.srcY = readShort();
                tile.width = readShort();
                tile.height = readShort();
            }
        }
        frames = new AnimFrame[readShort()];
        for (int n = 0; n < frames.length; n++) {
            AnimFrame frame = frames[n] = new AnimFrame();
            frame.count = readByte();
            frame.partIds = new int[frame.count];
            frame.partFrames = new int[frame.count];
            frame.transforms = new int[frame.count];
            frame.offsetX = new int[frame.count];
            frame.offsetY = new int[frame.count];
            for (int i = 0; i < frame.count; i++) {
                frame.partIds[i] = readByte();
                frame.partFrames[i] = readShort();
                frame.transforms[i] = readByte();
                frame.offsetX[i] = readShort();
                frame.offsetY[i] = readShort();
            }
            frame.attackBox = readBox();
            frame.hasHitBox = readByte() == 1;
            frame.hitBox = readBox();
        }
        sequences = new AnimSequence[readByte()];
        for (int n = 0; n < sequences.length; n++) {
            AnimSequence sequence = sequences[n] = new AnimSequence();
            sequence.count = readByte();
            sequence.frameIds = new int[sequence.count];
            for (int i = 0; i < sequence.count; i++) {
                sequence.frameIds[i] = readShort();
            }
        }
        width = readShort();
        height = readShort();
    }

    private int readByte() {
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return (short) (readByte() << 8 | readByte());
    }

    private Box readBox() {
        Box box = new Box();
        box.x = readShort();
        box.y = readShort();
        box.width = readShort();
        box.height = readShort();
        return box;
    }
}
