/*
 * Implements an animated game object whose image and frame data are loaded by id, with the numeric
 * type and spriteId choosing its behaviour. The setAction method picks a frame sequence from the
 * action and facing. The update method steps frameIndex along that sequence and runs per-action
 * movement and transitions, including a multi-stage routine for type 13. The draw method paints an
 * optional ellipse shadow and the frame's parts, and interact tests the current frame's boxes
 * against Game.spDog. State is shared heavily with Game statics, and tick is advanced only by
 * draw, so the pacing of update depends on draw being called.
 */
package unnamed;

import game.DOGMIDlet;
import game.Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Direction 1 to 4, mapped by the key handling in update as 1 down, 2 left, 3 up and 4 right;
     * setAction also uses it to pick a block of sequences.
     */
    public byte facing = 1;
    public int spriteId;
    /**
     * Number of step-sized moves made per update while walking in action 1, both for type 10 and
     * in the call to Game.moveSprite.
     */
    public int burstCount = 2;
    /**
     * While false, setAction and update do nothing, so a sprite switched back on needs alive set
     * before setAction, as the spSplash code does.
     */
    public boolean alive = true;
    public int type;
    public int step = 1;
    public Image image;
    public int action = 0;
    public int frameIndex;
    /**
     * Amounts handed to gameScreen for normal walking, recoil in action 2 and knockback in action
     * 4; they are shared by every instance.
     */
    public static byte walkScroll = 6;
    public static byte recoilScroll = 8;
    public static byte knockbackScroll = 15;
    public int screenX;
    public int screenY;
    /**
     * Direction whose tile is probed ahead of the player in update; setFacing sets it together
     * with facing, and type 10 copies facing into it while walking.
     */
    public byte pendingDir;
    /**
     * Frame counter advanced by draw (except while Game.state is 18), whose low bits pace
     * animations in update.
     */
    public long tick;
    /**
     * Frame ids of the sequence chosen by setAction, indexed by frameIndex; it stays null until
     * setAction succeeds.
     */
    public int[] currentFrames;
    public int frameId;
    public ActionData actionData;
    public int[] partCounts;
    public SpriteTile[][] partTiles;
    public AnimFrame[] frames;
    public AnimSequence[] sequences;
    public int width;
    public int height;
    public int x;
    public int y;
    /**
     * Per-step direction list for type 10 routes, read with the same routeIndex that is wrapped
     * against routeTable.length.
     */
    public byte[] routeDirs;
    public int[] routeTable;
    public int routeIndex;
    /**
     * Vertical offset that update subtracts from y and clears when a type 12 sprite is reset by
     * Game.bRestLvl.
     */
    public int pushOffset;
    /**
     * Added to y on every update of a type 7 sprite.
     */
    public int fallSpeed;
    /**
     * Corners of the diamond the type 13 boss walks and jumps to: top (midX, minY), left (minX,
     * midY), bottom (midX, maxY) and right (maxX, midY).
     */
    public int minY = 80;
    public int midY = 170;
    public int maxY = 260;
    public int minX = 80;
    public int maxX = 260;
    public int midX = 170;

    public Sprite(int id, int type, int ignored) {
        this.spriteId = id;
        this.type = type;
        if (type == 3)
            alive = false;
        // Load failures are swallowed, leaving image or actionData null; the arrays below are
        // copied only when the action data loaded.
        try {
            image = Game.loadCachedImage(new StringBuffer("/spr/n").append(id).append(".png").toString());
            actionData = Game.loadCachedActionData(new StringBuffer("/act/n").append(id).append(".act").toString());
        } catch (Exception _ex) {
        }
        if (actionData != null) {
            partCounts = actionData.partCounts;
            partTiles = actionData.partTiles;
            frames = actionData.frames;
            sequences = actionData.sequences;
            width = actionData.width;
            height = actionData.height;
        }
        // Only the extracted arrays are kept; the container reference is dropped once they are
        // copied.
        actionData = null;
        // For type 3 this returns early, because alive was just cleared, so such a sprite has no
        // currentFrames until it is revived and given an action.
        resetAction();
    }

    /**
     * Sets the action and current frame sequence and restarts the animation from frame 0 and tick
     * 0, which also zeroes the shared Game.dogBob. Type 1 sprites are never animated, and dead
     * sprites ignore the call.
     */
    public final void setAction(byte newAction) {
        if (!alive || type == 1)
            return;
        frameIndex = 0;
        tick = 0L;
        Game.dogBob = 0;
        action = newAction;
        // Each type lays out its sequences differently. Type 13 has 7 per facing starting at
        // action 6, so action 7 facing 2 gives 7-6+1*7 = 8. The default layout has 5 per facing,
        // so action 1 facing 3 gives 1+2*5 = 11.
        if (type == 13)
            currentFrames = sequences[newAction - 6 + (facing - 1) * 7].frameIds;
        else if (type == 2)
            currentFrames = sequences[newAction <= 0 ? 0 : 1].frameIds;
        else if (type == 3 || type == 6 || type == 10)
            currentFrames = sequences[facing - 1].frameIds;
        else if (type == 4 || type == 5 || type == 8)
            currentFrames = sequences[0].frameIds;
        else if (type == 7)
            currentFrames = sequences[newAction & 7].frameIds;
        else if (type == 11)
            currentFrames = sequences[newAction & 1].frameIds;
        else if (type == 12)
            currentFrames = sequences[newAction % 3].frameIds;
        else {
            // Player death (action 5 on sprite 0) uses the last sequence regardless of facing;
            // update's action 5 branch measures against that same last sequence.
            if (action == 5 && spriteId == 0) {
                if (Game.vibrateOn && Game.vibrateAvailable)
                    DOGMIDlet.display.vibrate(100);
                currentFrames = sequences[sequences.length - 1].frameIds;
                return;
            }
            currentFrames = sequences[newAction + (facing - 1) * 5].frameIds;
        }
    }

    /**
     * Chooses the idle action each type starts in: 1 for types 6 and 10 (so they move at once), 6
     * for the type 13 boss and 0 otherwise.
     */
    public final void resetAction() {
        setAction((byte) (type == 6 || type == 10 ? 1 : type != 13 ? 0 : 6));
    }

    /**
     * Paints the sprite at its world position plus the given offsets, stores the resulting screen
     * position for later use by update and culling, and advances tick.
     */
    public final void draw(Graphics g, int xOffset, int yOffset) {
        if (Game.state != 18) {
            tick++;
        }
        // Sprite 11 is hidden outside normal levels, but tick still advances above.
        if (spriteId == 11 && !Game.normalLevel)
            return;
        screenX = x + xOffset;
        screenY = y + yOffset;
        // The shared bob value moves only the player's image up and down; drawOverlay does not
        // apply it.
        if (spriteId == 0)
            screenY += Game.dogBob;
        // Type 1 is static and always shows frame 0, so currentFrames is never read for it.
        if (type == 1) {
            frameId = 0;
        } else {
            frameId = currentFrames[frameIndex];
            // shadow under the sprite
            if (type == 2 && action == 0 || type == 0 || type == 6 && spriteId != 28 && spriteId != 29) {
                int pad = 0;
                int shift = 0;
                // The shadow colour depends on whether level is 4, 5 or something else.
                g.setColor(Game.level != 5 ? Game.level != 4 ? 0x927858 : 0x371C8E5 : 0x345A75);
                // The player's shadow is widened by pad on every side, e.g. width 20 and height 10
                // give a 32 by 16 ellipse at screenX-6, screenY-3. It is shifted 3 px toward the
                // left or right facing, and shrinks to pad 1 during recoil after its first frame.
                if (spriteId == 0) {
                    pad = 3;
                    if (facing == 4)
                        shift = 3;
                    if (facing == 2)
                        shift = -3;
                    if (action == 2 && frameIndex != 0) {
                        pad = 1;
                        shift = 0;
                    }
                }
                g.fillArc((screenX - pad * 2) + shift, screenY - pad, width + pad * 4, height + pad * 2, 0, 360);
            } else if (type == 13) {
                g.setColor(0x345A75);
                // While falling in action 9 the shadow grows as the boss nears its target. At dist
                // 50 it is 20 by 8 px, centred where the full 40 by 16 one would be; at 100 or
                // more it is not drawn.
                if (action == 9) {
                    int dist = Game.bossTargetY - y;
                    if (dist <= 100)
                        g.fillArc((screenX + width / 2) - 20 + (20 * dist) / 100, (Game.bossTargetY + yOffset + height / 2) - 8 + (8 * dist) / 100, 40 - (40 * dist) / 100, 16 - (16 * dist) / 100, 0, 360);
                } else if (action != 8)
                    g.fillArc((screenX + width / 2) - 20, (screenY + height / 2) - 8, 40, 16, 0, 360);
            }
        }
        AnimFrame animFrame = frames[frameId];
        if (animFrame == null) {
            return;
        }
        for (int partIndex = 0; partIndex < animFrame.count; partIndex++) {
            int partId = animFrame.partIds[partIndex];
            int partFrame = animFrame.partFrames[partIndex];
            // A part frame outside the part's tile range ends the drawing of this frame, so later
            // parts are not drawn either.
            if (partFrame >= partCounts[partId])
                break;
            SpriteTile spriteTile = partTiles[partId][partFrame];
            // Parts lying wholly off screen are culled with the same bounds test that drawOverlay
            // uses.
            if (screenX + animFrame.offsetX[partIndex] + spriteTile.width < 0 || screenX + animFrame.offsetX[partIndex] >= GameCanvas.screenWidth || screenY + animFrame.offsetY[partIndex] + spriteTile.height < 0 || screenY + animFrame.offsetY[partIndex] >= GameCanvas.screenHeight)
                continue;
            // Part 0 comes from the sprite's own image. Part 1 is drawn here only for type 0 (from
            // Game.imgShadow) and type 13 (from the hit sprite's image); other parts are left to
            // drawOverlay or not drawn.
            if (partId == 0)
                GameCanvas.drawRegion(g, image, spriteTile.srcX, spriteTile.srcY, spriteTile.width, spriteTile.height, animFrame.transforms[partIndex], screenX + animFrame.offsetX[partIndex], screenY + animFrame.offsetY[partIndex], 0);
            else if (type == 0 && partId == 1)
                GameCanvas.drawRegion(g, Game.imgShadow, spriteTile.srcX, spriteTile.srcY, spriteTile.width, spriteTile.height, animFrame.transforms[partIndex], screenX + animFrame.offsetX[partIndex], screenY + animFrame.offsetY[partIndex], 0);
            else if (type == 13 && partId == 1)
                GameCanvas.drawRegion(g, Game.spHit.image, spriteTile.srcX, spriteTile.srcY, spriteTile.width, spriteTile.height, animFrame.transforms[partIndex], screenX + animFrame.offsetX[partIndex], screenY + animFrame.offsetY[partIndex], 0);
        }
    }

    /**
     * Second pass that draws only part 1 of the current frame from the sprite's own image, so it
     * can be layered after other drawing. Unlike draw, it does not advance tick, apply dogBob or
     * special-case type 1.
     */
    public final void drawOverlay(Graphics graphics, int xOffset, int yOffset) {
        screenX = x + xOffset;
        screenY = y + yOffset;
        frameId = currentFrames[frameIndex];
        AnimFrame animFrame = frames[frameId];
        if (animFrame == null) {
            return;
        }
        for (int partIndex = 0; partIndex < animFrame.count; partIndex++) {
            int partId = animFrame.partIds[partIndex];
            int partFrame = animFrame.partFrames[partIndex];
            if (partFrame >= partCounts[partId]) {
                return;
            }
            SpriteTile tile = partTiles[partId][partFrame];
            if (screenX + animFrame.offsetX[partIndex] + tile.width >= 0 && screenX + animFrame.offsetX[partIndex] < GameCanvas.screenWidth && screenY + animFrame.offsetY[partIndex] + tile.height >= 0 && screenY + animFrame.offsetY[partIndex] < GameCanvas.screenHeight && partId == 1) {
                GameCanvas.drawRegion(graphics, image, tile.srcX, tile.srcY, tile.width, tile.height, animFrame.transforms[partIndex], screenX + animFrame.offsetX[partIndex], screenY + animFrame.offsetY[partIndex], 0);
            }

        }
    }

    /**
     * Advances one game step. It moves frameIndex along the current sequence at a rate set per
     * action, moves the sprite and changes its action. Dead and type 1 sprites are skipped, and
     * the boss waits until Game.bossActive.
     */
    public final void update() {
        if (type == 1 || !alive)
            return;
        if (type == 13 && !Game.bossActive)
            return;
        if (type == 7) {
            if ((tick & 1L) == 0L)
                frameIndex++;
            if (frameIndex >= sequences[action].count)
                frameIndex = 0;
            // Horizontal speed is 7 for even actions and 5 for odd ones; actions 4 and up move
            // right instead of left, e.g. action 1 gives x -= 5 and action 4 gives x += 7.
            x -= (7 - (action & 1) * 2) * (action >= 4 ? -1 : 1);
            y += fallSpeed;
            // Uses the screen position stored by the last draw, so the sprite dies once it drifts
            // 30 px horizontally or 20 px vertically beyond the screen edge.
            if (screenX < -30 || screenX > GameCanvas.screenWidth + 30 || screenY < -20 || screenY > GameCanvas.screenHeight + 20) {
                alive = false;
                return;
            }
            // With chance 1 in 16, the low bit of the action is flipped, switching between the 7
            // and 5 px speeds in the same direction. For action 2, ac is 2, 2^3 is 1 and 1^2 is 3;
            // for action 5, ac is 4, 4^5 is 1 and 1^5 is 4.
            if ((Game.random.nextInt() & 0xf) == 0) {
                int ac = action & 6;
                ac = ac ^ (ac + 1);
                ac = ac ^ action;
                setAction((byte) ac);
            }
            return;
        }
        // On a level reset a type 12 sprite undoes its push offset, stops the shake and returns to
        // idle.
        if (type == 12 && Game.bRestLvl) {
            Game.shaking = false;
            y -= pushOffset;
            pushOffset = 0;
            setAction((byte) 0);
        }
        // The probe is skipped on the very first tick of a player death.
        if (spriteId == 0 && (action != 5 || tick > 1L)) {
            int tile = 0;
            // probe the tile ahead of the player
            switch (pendingDir) {
                default:
                    break;
                case 1:
                case 3:
                    // Up and down both probe the point step pixels above the horizontal centre;
                    // left and right probe 2 px either side of centre at half height.
                    tile = Game.tileIndex(x + (width >> 1), y - step);
                    break;
                case 2:
                    tile = Game.tileIndex(x - 2 + (width >> 1), (y - step) + (height >> 1));
                    break;
                case 4:
                    tile = Game.tileIndex(x + 2 + (width >> 1), (y - step) + (height >> 1));
                    break;
            }
            // Landing on a special tile that Game.checkTrap does not claim spawns the splash at
            // the player's position and kills the player, except during recoil in action 2.
            if (Game.isSpecialTile(tile) && !Game.checkTrap() && action != 2) {
                Game.spSplash.alive = true;
                Game.spSplash.facing = 1;
                Game.spSplash.x = x;
                Game.spSplash.y = y;
                Game.spSplash.setAction((byte) 0);
                setAction((byte) 0);
                alive = false;
                if (Game.vibrateOn && Game.vibrateAvailable)
                    DOGMIDlet.display.vibrate(100);
            }
        }
        switch (action) {
            default:
                break;

            case 0:
                // Mask 3 advances the frame every fourth gameTicks for sprites 0 and 10; mask 1
                // advances it every second gameTicks for the others. Type 3, except sprite 16,
                // advances every update.
                if ((Game.gameTicks & (spriteId == 0 || spriteId == 10 ? 3 : 1)) == 0 || type == 3 && spriteId != 16)
                    frameIndex++;
                if (frameIndex >= sequences[action].count) {
                    if (type == 3) {
                        alive = false;
                        // When sprite 11 finishes this animation while the player is already dead,
                        // the level is flagged for restart and a life is taken.
                        if (spriteId == 11 && !Game.spDog.alive) {
                            Game.bRestLvl = true;
                            if (Game.lives >= 0)
                                Game.lives--;
                        }
                    } else if (type == 5) {
                        alive = false;
                        GameCanvas.loadingLock = false;
                    } else {
                        frameIndex = 0;
                    }
                }
                if (spriteId == 0) {
                    if (Game.bossDefeated) {
                        Game.showVictory();
                        Game.frameDelay = 70;
                    } else {
                        // Keys are checked in the order left, right, up, down, so the first held
                        // key wins. With none held, the method returns still idle.
                        if (GameCanvas.leftHeld)
                            facing = 2;
                        else if (GameCanvas.rightHeld)
                            facing = 4;
                        else if (GameCanvas.upHeld)
                            facing = 3;
                        else if (GameCanvas.downHeld)
                            facing = 1;
                        else
                            return;
                        setAction((byte) 1);
                    }
                } else if (type == 12 && Game.platePressed && Game.spDog.y - y < GameCanvas.screenHeight && Game.spDog.y > y && Math.abs(Game.spDog.x - x) < GameCanvas.screenWidth >> 1) {
                    setAction((byte) 1);
                    Game.shaking = true;
                    Game.platePressed = false;
                }
                break;

            case 1:
                if ((Game.gameTicks & 1) == 0)
                    frameIndex++;
                // Type 9 is excluded so that its frameIndex can run past the end, which is how its
                // branch below detects that the sequence finished.
                if (type != 9 && frameIndex >= sequences[action].count) {
                    if (type == 10) {
                        // Each time its sequence ends, a type 10 sprite takes the next route
                        // direction, wrapping to the start. It swaps the sequence in place without
                        // setAction, so tick is not reset, and it shows the splash if it is on
                        // screen and the splash is free.
                        routeIndex++;
                        if (routeIndex >= routeTable.length)
                            routeIndex = 0;
                        facing = routeDirs[routeIndex];
                        currentFrames = sequences[facing - 1].frameIds;
                        if (Game.isOnScreen(this) && !Game.spSplash.alive) {
                            Game.spSplash.alive = true;
                            Game.spSplash.facing = 1;
                            Game.spSplash.x = x;
                            Game.spSplash.y = y;
                            Game.spSplash.setAction((byte) 0);
                        }
                    }
                    frameIndex = 0;
                }
                if (spriteId == 0) {
                    if (!GameCanvas.leftHeld && !GameCanvas.rightHeld && !GameCanvas.upHeld && !GameCanvas.downHeld)
                        setAction((byte) 0);
                    else
                        DOGMIDlet.gameScreen.handleMove(walkScroll);
                } else if (type == 9) {
                    if (frameIndex >= sequences[action].count)
                        setAction((byte) 0);
                } else if (type == 10) {
                    pendingDir = facing;
                    for (int k = 0; k < burstCount; k++)
                        switch (facing) {
                            case 1:
                                y += step;
                                break;

                            case 2:
                                x -= step;
                                break;

                            case 3:
                                y -= step;
                                break;

                            case 4:
                                x += step;
                                break;
                        }

                } else if (type == 11) {
                    if (Game.bRestLvl)
                        setAction((byte) 0);
                } else {
                    // Type 12 and sprite 29 move twice the step per move.
                    Game.moveSprite(this, facing, burstCount, (type != 12 && spriteId != 29 ? 1 : 2) * step);
                }
                break;

            case 2:
                // Player recoil scrolls the view opposite the facing by recoilScroll on each
                // update until the sequence ends, then returns to idle.
                if (spriteId == 0) {
                    if ((Game.gameTicks & 1) == 0)
                        frameIndex++;
                    if (frameIndex >= sequences[action].count)
                        setAction((byte) 0);
                    else DOGMIDlet.gameScreen.walk(opposite(facing), recoilScroll);

                } else if (type == 12) {
                    frameIndex++;
                    if (frameIndex >= sequences[action].count)
                        setAction((byte) 0);
                } else {
                    if ((tick & 1L) == 0L)
                        frameIndex++;
                    if (frameIndex >= sequences[action].count)
                        frameIndex = 0;
                    // Other sprites loop this animation and feed their frame number into the
                    // player's bob while the player is idle; a dead player sends them back to
                    // action 1.
                    Game.dogBob = Game.spDog.action != 0 ? 0 : frameIndex;
                    if (!Game.spDog.alive)
                        setAction((byte) 1);
                }
                break;

            case 3:
                // Facing 1 animates every update, other facings every other tick; the count uses
                // the same per-facing index as setAction's default layout.
                if ((tick & 1L) == 0L || facing == 1)
                    frameIndex++;
                if (frameIndex >= sequences[action + (facing - 1) * 5].count)
                    frameIndex = 0;
                break;

            // Knockback advances one frame per update while scrolling by knockbackScroll, and
            // returns to idle at the end of the sequence.
            case 4:
                frameIndex++;
                DOGMIDlet.gameScreen.walk(opposite(facing), knockbackScroll);
                if (frameIndex >= sequences[action].count)
                    setAction((byte) 0);
                break;

            case 5:
                if (type == 6) {
                    // This branch never advances frameIndex, so it stays at the 0 that setAction
                    // set, and the projectile moves 18 px per update until it leaves the screen.
                    int distance = 18 + frameIndex * 2;
                    switch (facing) {
                        case 1:
                            y += distance;
                            break;

                        case 2:
                            x -= distance;
                            break;

                        case 3:
                            y -= distance;
                            break;

                        case 4:
                            x += distance;
                            break;
                    }
                    if (!Game.isOnScreen(this))
                        alive = false;
                } else {
                    if ((tick & 1L) == 0L)
                        frameIndex++;
                    // For the player, each update past the end of the last sequence sets bRestLvl
                    // and takes a life while lives is at least 0.
                    if (frameIndex >= sequences[sequences.length - 1].count) {
                        if (spriteId == 0) {
                            Game.bRestLvl = true;
                            if (Game.lives >= 0)
                                Game.lives--;
                        } else if (type == 2) {
                            // A collected pickup (type 2) disappears once its sequence has played.
                            alive = false;
                        }
                    }
                }
                break;

            case 6:
                if ((tick & 1L) == 0L)
                    frameIndex++;
                if (frameIndex >= sequences[action - 6].count)
                    frameIndex = 0;
                // At its start point the boss waits, and each time tick is a multiple of 32 it
                // picks a move. At 2 hit points it always faces 1, and its target is set from the
                // aim when action 7 ends. Otherwise it picks a random corner of the diamond as the
                // landing target.
                if (y == Game.bossStartY && x == Game.bossStartX) {
                    if ((tick & 31L) == 0L) {
                        Game.bossHit = false;
                        if (Game.bossHp == 2) {
                            facing = 1;
                        } else {
                            facing = (byte) ((Game.random.nextInt() & 3) + 1);
                            switch (facing) {
                                case 1:
                                    Game.bossTargetX = Game.bossStartX;
                                    Game.bossTargetY = maxY;
                                    break;

                                case 2:
                                    Game.bossTargetX = minX;
                                    Game.bossTargetY = midY;
                                    break;

                                case 3:
                                    Game.bossTargetX = Game.bossStartX;
                                    Game.bossTargetY = minY;
                                    break;

                                case 4:
                                    Game.bossTargetX = maxX;
                                    Game.bossTargetY = midY;
                                    break;
                            }
                        }
                        setAction((byte) 7);
                    }
                    break;
                }
                // Away from the start with 1 hit point and not just hit, the boss picks a facing
                // that walks it along an edge away from its current corner. At the bottom corner
                // this is 2 or 3 (up-left or up-right), and at the top corner it is 1 or 4.
                if (Game.bossHp == 1 && !Game.bossHit) {
                    if (y >= maxY)
                        facing = (byte) (2 + (Game.random.nextInt() & 1));
                    if (x >= maxX)
                        facing = (byte) (1 + (Game.random.nextInt() & 1));
                    if (x <= minX)
                        facing = (byte) (3 + (Game.random.nextInt() & 1));
                    if (y <= minY)
                        facing = (byte) (1 + (Game.random.nextInt() & 1) * 3);
                    setAction((byte) 12);
                    break;
                }
                // In any other case it jumps back to the start point.
                setAction((byte) 7);
                Game.bossTargetX = Game.bossStartX;
                Game.bossTargetY = Game.bossStartY;
                break;

            case 7:
                if ((tick & 1L) == 0L)
                    frameIndex++;
                if (frameIndex >= sequences[action - 6].count) {
                    setAction((byte) 8);
                    // At 2 hit points the landing target is fixed from the aim marker's current
                    // position, centred on the boss, and aimFollow is cleared.
                    if (Game.bossHp == 2 && y == Game.bossStartY && x == Game.bossStartX) {
                        Game.aimFollow = false;
                        Game.bossTargetX = (Game.aimX + Game.imgAim.getWidth()) - width / 2;
                        Game.bossTargetY = (Game.aimY + Game.imgAim.getHeight() / 6) - height / 2;
                    }
                }
                break;

            case 8:
                if ((tick & 1L) == 0L)
                    frameIndex++;
                if (frameIndex >= sequences[action - 6].count)
                    frameIndex = 0;
                // Rises 16 px per update; once fully above the screen, x jumps to the target and
                // the fall begins.
                y -= 16;
                if (y < -16) {
                    x = Game.bossTargetX;
                    setAction((byte) 9);
                }
                break;

            case 9:
                if ((tick & 1L) == 0L)
                    frameIndex++;
                if (frameIndex >= sequences[action - 6].count)
                    frameIndex = 0;
                y += 16;
                // Falls 16 px per update and snaps to the target y on landing, which vibrates and
                // starts the screen shake.
                if (y > Game.bossTargetY) {
                    y = Game.bossTargetY;
                    setAction((byte) 10);
                    if (Game.vibrateOn && Game.vibrateAvailable)
                        DOGMIDlet.display.vibrate(100);
                    Game.shaking = true;
                }
                break;

            case 10:
                if ((tick & 1L) == 0L)
                    frameIndex++;
                // After landing away from the start, at any hit point count other than 1, the boss
                // goes to action 11; otherwise it goes back to action 6. The shake stops halfway
                // through the landing sequence.
                if (frameIndex >= sequences[action - 6].count)
                    setAction(y != Game.bossStartY || x != Game.bossStartX ? Game.bossHp != 1 ? (byte) 11 : (byte) 6 : (byte) 6);
                if (frameIndex >= (sequences[action - 6].count >> 1))
                    Game.shaking = false;
                break;

            case 11:
                if ((tick & 1L) == 0L)
                    frameIndex++;
                // Ending action 11 returns to waiting and lets the aim marker follow again.
                if (frameIndex >= sequences[action - 6].count) {
                    setAction((byte) 6);
                    Game.aimFollow = true;
                }
                break;

            case 12:
                frameIndex++;
                if (frameIndex >= sequences[action - 6].count)
                    frameIndex = 0;
                // walk diagonally until the next corner of the diamond is reached
                switch (facing) {
                    // Each facing has two possible end corners, chosen by the side of the centre
                    // the boss is on, and any overshoot is snapped to the corner. From the right
                    // corner (260, 170) facing 1, 23 steps of 4 px reach (168, 262), which is
                    // snapped to the bottom corner (170, 260).
                    case 1:
                        if (y <= midY && x < midX) {
                            x -= 4;
                            y += 4;
                            if (x <= minX && y >= midY) {
                                x = minX;
                                y = midY;
                                setAction((byte) 6);
                            }
                        } else {
                            x -= 4;
                            y += 4;
                            if (x <= midX && y >= maxY) {
                                x = midX;
                                y = maxY;
                                setAction((byte) 6);
                            }
                        }
                        break;

                    case 2:
                        if (y <= midY && x > midX) {
                            x -= 4;
                            y -= 4;
                            if (x <= midX && y <= minY) {
                                x = midX;
                                y = minY;
                                setAction((byte) 6);
                            }
                        } else {
                            x -= 4;
                            y -= 4;
                            if (x <= minX && y <= midY) {
                                x = minX;
                                y = midY;
                                setAction((byte) 6);
                            }
                        }
                        break;

                    case 3:
                        if (y >= midY && x > midX) {
                            x += 4;
                            y -= 4;
                            if (x >= maxX && y <= midY) {
                                x = maxX;
                                y = midY;
                                setAction((byte) 6);
                            }
                        } else {
                            x += 4;
                            y -= 4;
                            if (x >= midX && y <= minY) {
                                x = midX;
                                y = minY;
                                setAction((byte) 6);
                            }
                        }
                        break;

                    case 4:
                        if (y >= midY && x < midX) {
                            x += 4;
                            y += 4;
                            if (x >= midX && y >= maxY) {
                                x = midX;
                                y = maxY;
                                setAction((byte) 6);
                            }
                        } else {
                            x += 4;
                            y += 4;
                            if (x >= maxX && y >= midY) {
                                x = maxX;
                                y = midY;
                                setAction((byte) 6);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Returns the reverse of directions 1 to 4; any other value gives 1.
     */
    private static int opposite(int dir) {
        switch (dir) {
            case 1:
                return 3;

            case 2:
                return 4;

            case 3:
                return 1;

            case 4:
                return 2;
        }
        return 1;
    }

    /**
     * Tests the current frame's boxes, offset by the sprite position, against the player and
     * applies the result. A hit can kill the player, collect a pickup, press a plate or let the
     * player's own hit box strike others. Nothing happens to the player while it is already dying
     * in action 5.
     */
    public final void interact() {
        if (type == 8 && Game.spDog.action != 5) {
            AnimFrame animFrame = frames[frameId];
            if (animFrame.hasHitBox && Game.hitsDog(animFrame.hitBox.x + x, animFrame.hitBox.y + y, animFrame.hitBox.width, animFrame.hitBox.height))
                Game.spDog.setAction((byte) 5);
            return;
        }
        AnimFrame frame;
        // A plate (type 11) is pressed once from action 0. It then falls through to the type
        // filter below, which returns for it.
        if (type == 11 && action == 0 && Game.spDog.action != 5) {
            frame = frames[frameId];
            if (Game.hitsDog(frame.attackBox.x + x, frame.attackBox.y + y, frame.attackBox.width, frame.attackBox.height)) {
                setAction((byte) 1);
                Game.platePressed = true;
            }
        }
        if (type != 0 && type != 2 && type != 6 && type != 10 && type != 12 && type != 13)
            return;
        if (Game.spDog.action == 5)
            return;
        // Sprites outside the player's lane are ignored, except ids 29 and 30.
        if (!Game.sameLane(y, height, Game.spDog.y, Game.spDog.height) && spriteId != 29 && spriteId != 30)
            return;
        if (spriteId == 0) {
            AnimFrame barkFrame = frames[frameId];
            if (barkFrame.hasHitBox)
                Game.checkBarkHit(barkFrame.hitBox.x + x, barkFrame.hitBox.y + y, barkFrame.hitBox.width, barkFrame.hitBox.height);
            return;
        }
        if (type == 2 && action == 0 && spriteId != 10) {
            frame = frames[frameId];
            if (Game.hitsDog(frame.attackBox.x + x, frame.attackBox.y + y, frame.attackBox.width, frame.attackBox.height)) {
                // Pickup effects by id: 6 adds score, 7 adds a life and 8 stores the position and
                // the player's facing. Every pickup then plays action 5, after which update
                // removes it.
                if (spriteId == 6)
                    Game.score++;
                else if (spriteId == 7)
                    Game.lives++;
                else if (spriteId == 8) {
                    Game.savedX = x;
                    Game.savedY = y;
                    Game.savedDir = Game.spDog.facing;
                }
                setAction((byte) 5);
            }
            return;
        }
        if (type == 12 && action == 1) {
            frame = frames[frameId];
            if (Game.hitsDog(frame.attackBox.x + x, frame.attackBox.y + y, frame.attackBox.width, frame.attackBox.height))
                Game.spDog.setAction((byte) 5);
            return;
        }
        AnimFrame attackFrame = frames[frameId];
        if ((type == 6 || type == 10) && action != 5 && Game.hitsDog(attackFrame.attackBox.x + x, attackFrame.attackBox.y + y, attackFrame.attackBox.width, attackFrame.attackBox.height))
            Game.spDog.setAction((byte) 5);
        // The boss hit area is widened by 10 px on each side and 8 px above and below. It applies
        // only in actions 7, 10 and 12 and never while bossHit is set.
        if (type == 13 && !Game.bossHit && (action == 7 || action == 10 || action == 12) && Game.spDog.contains(x - 10, y - 8, width + 20, height + 16))
            Game.spDog.setAction((byte) 5);
    }

    /**
     * Takes one moveStep in the given direction unless the sprite's last screen position is
     * already at that edge of the given bounds. Directions 1 and 4 are also blocked when y or x is
     * no larger than step; other directions do nothing.
     */
    public final void bumpEdge(int dir, int left, int top, int right, int bottom) {
        switch (dir) {
            case 1:
                if (screenY <= top + 16 || y <= step)
                    return;
                break;

            case 2:
                if (screenX + width >= right)
                    return;
                break;

            case 3:
                if (screenY + height >= bottom)
                    return;
                break;

            case 4:
                if (screenX <= left || x <= step)
                    return;
                break;

            default:
                return;
        }
        moveStep(dir);
    }

    /**
     * Moves one step in screen terms, 1 up, 2 right, 3 down and 4 left, which is the reverse of
     * the type 10 walk in update; other values do nothing.
     */
    public final void moveStep(int dir) {
        switch (dir) {
            case 1:
                y -= step;
                return;

            case 2:
                x += step;
                return;

            case 3:
                y += step;
                return;

            case 4:
                x -= step;
                return;
        }
    }

    /**
     * Sets facing and pendingDir together; values outside 1 to 4 leave both unchanged.
     */
    public final void setFacing(int dir) {
        switch (dir) {
            case 1:
                facing = pendingDir = 1;
                break;

            case 2:
                facing = pendingDir = 2;
                break;

            case 3:
                facing = pendingDir = 3;
                break;

            case 4:
                facing = pendingDir = 4;
                break;
        }
    }

    /**
     * Faces the reverse of the given direction, using the same mapping as opposite, and ignores
     * values outside 1 to 4.
     */
    public final void turnAround(int dir) {
        switch (dir) {
            case 1:
                setFacing(3);
                break;

            case 2:
                setFacing(4);
                break;

            case 3:
                setFacing(1);
                break;

            case 4:
                setFacing(2);
                break;
        }
    }

    /**
     * Strict comparisons mean edges that only touch do not count: a sprite at x 10 with width 20
     * spans 10 up to 30, so a rectangle starting at x 30 misses it.
     */
    public final boolean contains(int px, int py, int pw, int ph) {
        return px + pw > x && px < x + width && py + ph > y && py < y + height;
    }

    /**
     * Same overlap test, against a box of the given size placed at an offset from the sprite's
     * position instead of its full width and height.
     */
    public final boolean overlaps(int px, int py, int pw, int ph, int offX, int offY, int boxW, int boxH) {
        return px + pw > offX + x && px < offX + x + boxW && py + ph > offY + y && py < offY + y + boxH;
    }
}
