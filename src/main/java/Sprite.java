/*
 * Runs one bytecode script per actor out of the shared GameState.code array and keeps the static
 * actor table that updateActors walks once per frame. updateActors visits actors in actorOrder,
 * skips those outside the view, and calls execute, which decodes opcodes until one yields, asks
 * for the actor's removal or stops the game. Operands are read through helpers driven by the
 * argMode bit mask. Values live in static shared registers, in each actor's localValues, or in the
 * locals of the actor named by targetIndex. Positions are held at once as pixels, as fixed point
 * with seven fractional bits and as cell plus sub-cell offset, and the movement helpers keep the
 * three in step. A static save block of 16-bit words is written to and read from a record store by
 * two system opcodes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameState and reads and writes its static world, camera, tile, text and drawing fields
 * directly. unitWidth and unitHeight, which the constructor and setLayoutMode assign, are not
 * declared here and so are inherited.
 */
final class Sprite extends GameState
{
    /**
     * Image slot used by opcode 63 sub-ops 136 to 138. Being static, one actor's choice of slot
     * holds for every actor's later image commands.
     */
    private static int currentImageIndex;
    /**
     * Low six bits of the opcode being run. Sub-op bytes are shifted onto it so the
     * unknown-command message shows the whole sequence.
     */
    private static int opcode;
    /**
     * Per-operand register flags for the read helpers. Bit 0 marks the next operand as a register
     * reference, and each read shifts the mask right by one. Mode -1 keeps every bit set, so all
     * operands resolve; a mode byte of 0b101 resolves the first and third operands only.
     */
    private static int argMode;
    /**
     * Index into actorOrder of the actor being updated. spawn moves it back when it removes an
     * earlier entry, so the loop in updateActors neither skips nor repeats an actor.
     */
    private static int currentIndex;
    /**
     * Reset to 0 each frame. Any positive value left at the end of updateActors makes it rebuild
     * actorKeys and re-sort actorOrder. Removal sets it to 100, spawning through opcode 49 sets it
     * to 1000, and opcode 63 sub-op 73 adds to it.
     */
    private static short waitTimer;
    /**
     * Lowest int, so with this value every actor priority passes the check in updateActors.
     */
    private static int minPriority = 0x80000000;
    /**
     * Shared script registers. References 0-59 reach slots 0-59 and references 120-127 reach slots
     * 59-66, so reference 59 and reference 120 name the same slot and 67 slots cover both ranges.
     */
    private static int[] registers = new int[67];
    /**
     * Save block moved whole to and from the record store. Scripts address it as little-endian
     * 16-bit words, word n at bytes 2n and 2n+1.
     */
    private static byte[] saveData = new byte[GameState.SAVE_SIZE];
    /**
     * Byte size of each actor's call stack. One call frame takes five bytes, so 100 bytes hold 20
     * nested calls.
     */
    private static final short MAX_STACK_SIZE = 100;

    /**
     * Actor table indexed by actor slot. A null entry is a free slot that spawn reuses before
     * growing actorCount.
     */
    public static Sprite[] actors;
    /**
     * Number of actor slots in use, including null holes; spawn grows it only when no hole is
     * free.
     */
    public static int actorCount;
    /**
     * Number of valid entries at the front of actorOrder.
     */
    public static int activeCount;
    /**
     * Update and draw order as actor slot numbers. Entries equal to -9999 are skipped by
     * updateActors, and entries pointing at empty slots are dropped by spawn.
     */
    public static short[] actorOrder;
    /**
     * Sort keys parallel to actorOrder, rebuilt from priority plus posY just before each re-sort.
     */
    public static int[] actorKeys;
    /**
     * Culling mode read by updateActors. -3 skips the actor unless GameState.frozen is nonzero, -1
     * turns off the off-screen test, and a positive value widens the visible area by that many
     * tiles on each side.
     */
    public byte animState;

    /**
     * Offset in GameState.code of the next byte to decode. It persists across frames, so after a
     * yielding opcode the next execute call resumes right after it.
     */
    private int pc;
    /**
     * Loop label saved by opcode 22 and jumped back to by opcode 13; one label per actor.
     */
    private int labelPc;
    /**
     * Result register of compares, arithmetic, tile probes and collision searches, tested by the
     * conditional branch opcodes.
     */
    private int condFlag;
    /**
     * Destination of the latest branch, or the address a call jumps to; pushState copies it into
     * the pc after saving the old pc.
     */
    private int nextPc;
    /**
     * Draw-order weight. Opcodes put the script argument in bits 16 and up, so it outweighs any
     * posY difference below 65536.
     */
    private int priority;
    /**
     * posX with seven fractional bits (posX 10 is 1280). moveByPixels adds to it, so fractions of
     * a pixel carry from one step to the next.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Per-actor script variables, reached by references 60-119 from this actor's script and by
     * references from 128 from an actor whose targetIndex points here.
     */
    private int[] localValues = new int[PARAM_COUNT];
    /**
     * Index of the next free byte in stack.
     */
    private int stackPos;
    /**
     * Scratch values shared by helper methods within one opcode; none holds meaning between
     * opcodes.
     */
    private int tempA;
    private int tempB;
    private int tempC;
    private int tempD;
    private int tempE;

    /**
     * Offset of the current frame group inside the running animation, a multiple of the group size
     * given to runAnimation.
     */
    private short sequenceFrame;
    /**
     * First frame of the animation run last; a different value restarts the sequence.
     */
    private short lastSeq;
    private short frameIndex;
    /**
     * Pixel position: world coordinates when layoutMode is 0, and screen-grid coordinates before
     * offsetX and offsetY when layoutMode is nonzero. spawn sets posX to -1 to mark an actor not
     * yet placed.
     */
    private short posX;
    private short posY;
    /**
     * Bounding box in the same coordinates as posX, used for culling, visibility and collision;
     * setFrame and the shape helpers rebuild it.
     */
    private short boundLeft;
    private short boundRight;
    private short boundTop;
    private short boundBottom;
    /**
     * Draw position computed by isOnScreen and passed to the draw queue.
     */
    private short screenX;
    private short screenY;
    /**
     * Pixel offset inside the current cell. shiftBounds keeps it from 0 up to, but not including,
     * unitWidth, carrying whole cells into cellX.
     */
    private short subX;
    private short subY;
    /**
     * Cell coordinates in units of unitWidth and unitHeight. Opcode 34 sets them directly; other
     * moves update them through shiftBounds.
     */
    private short cellX;
    private short cellY;
    /**
     * Actor whose locals references from 128 reach and that markRemoved acts on. spawn, the
     * collision searches, checkLine and opcode 45 set it, and -1 means none.
     */
    private short targetIndex;
    /**
     * Slot of the actor that spawned this one. checkCollisionAt tests overlap against it, and
     * opcode 63 sub-op 71 can change it.
     */
    private short parentIndex;
    /**
     * This actor's own slot; pushState and restoreState compare it with GameState.activeIndex.
     */
    private short selfIndex;
    /**
     * Margin from setLayoutMode that centres a screen grid in the view; it is added to screen
     * positions when layoutMode is nonzero.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Round-robin cursor for the overlap searches. It carries over between calls, so a repeated
     * search starts after the last actor checked.
     */
    private short scanIndex;
    /**
     * Passed to GameState.setStateCounter at the start of each execute call.
     */
    private short stackSize;
    private short stackPointer;
    /**
     * Cell size for pivot probes, checkLine and tile writes. execute resets it to the unit size on
     * entry, and setLayoutMode sets it too.
     */
    private short cellWidth;
    private short cellHeight;
    /**
     * Probe point in pixels, set by computePointer, checkSlope and checkLine.
     */
    private short pivotX;
    private short pivotY;
    /**
     * Cell holding the probe point.
     */
    private short cellColumn = 0;
    private short cellRow = 0;

    /**
     * Number of runAnimation calls left before the sequence moves to the next frame group.
     */
    private byte frameCounter;
    /**
     * 1 when the last isOnScreen call passed; opcode 63 sub-op 75 copies it into condFlag.
     */
    private byte onScreen;
    /**
     * 0 places the actor in world coordinates under the camera; 1 to 6 pick a fixed screen grid in
     * setLayoutMode.
     */
    private byte layoutMode;

    /**
     * Set by opcode 63 sub-op 214 mode 1; a flagged actor ignores markRemoved.
     */
    private boolean flagged;
    /**
     * Marks the actor for removal. updateActors clears its slot when it reaches the entry, and the
     * searches skip it meanwhile.
     */
    private boolean removed;
    /**
     * Direction of the last runAnimation call; a change restarts the sequence.
     */
    private boolean reverse;

    /**
     * Per-actor call stack. Each frame holds the 16-bit return actor slot, high byte first, then a
     * 24-bit pc, high byte first.
     */
    private byte[] stack;

    /**
     * Starts the script at pc with tile-sized units, no target and an empty stack; callers set
     * position, parent and priority after construction.
     */
    Sprite(int pc, short selfIdx)
    {
        this.pc = pc;
        unitWidth = (short) GameState.TILE_WIDTH;
        unitHeight = (short) GameState.TILE_HEIGHT;
        targetIndex = -1;
        selfIndex = selfIdx;
        stack = new byte[MAX_STACK_SIZE];
        stackPos = 0;
        stackSize = MAX_STACK_SIZE;
        stackPointer = 0;
    }

    /**
     * Sorts actorOrder[lo..hi] in place by ascending actorKeys with a Hoare-style quicksort,
     * swapping both arrays in step so each slot keeps its key. The middle key is the pivot, and
     * the inner scans stop on it without bounds checks. Equal keys are not swapped but both
     * cursors still move, and the order among equal keys is not kept.
     */
    private static void sortByKey(int lo, int hi)
    {
        int left = lo;
        int right = hi;
        int pivot = actorKeys[(lo + hi) / 2];

        while (left <= right)
        {
            while (actorKeys[left] < pivot)
            {
                left++;
            }
            while (actorKeys[right] > pivot)
            {
                right--;
            }
            if (left <= right)
            {
                if (actorKeys[left] != actorKeys[right])
                {
                    short tmpOrder = actorOrder[left];
                    actorOrder[left] = actorOrder[right];
                    actorOrder[right] = tmpOrder;
                    int tmpKey = actorKeys[left];
                    actorKeys[left] = actorKeys[right];
                    actorKeys[right] = tmpKey;
                }
                left++;
                right--;
            }
        }

        // Recurses on each side only when it holds more than one element; the cursors have
        // crossed, so the two ranges do not overlap.
        if (lo < right)
        {
            sortByKey(lo, right);
        }
        if (left < hi)
        {
            sortByKey(left, hi);
        }
    }

    /**
     * Runs one frame. Each active actor in actorOrder executes its script, the order is re-sorted
     * when something asked for it, and the draw buffers are swapped. An actor that calls into
     * another through pushState hands control to it within the same step, and clearing
     * CGame.running ends the frame at once.
     */
    public static void updateActors()
    {
        GameState.beginFrame();
        waitTimer = 0;
        GameState.dirty = false;
        // Frame counter that branchIfCounted compares with releasedKeys entries.
        GameScreen.idleCount++;
        currentIndex = 0;

        while (currentIndex < activeCount)
        {
            short actorIdx;
            // Skips marker entries. While GameState.filterEnabled is set, only the actor at
            // GameState.filterIndex runs.
            if ((actorIdx = actorOrder[currentIndex]) != -9999
                && (!GameState.filterEnabled || actorIdx == GameState.filterIndex))
            {
                // Clearing CGame.running stops the whole update at once, whether from a script or
                // from a failure inside execute.
                if (!CGame.running)
                {
                    return;
                }
                if (actors[actorIdx] != null)
                {
                    // A slot marked by markRemoved is freed here, when the loop reaches it, so
                    // spawn can reuse it.
                    if (actors[actorIdx].removed)
                    {
                        actors[actorIdx] = null;
                    }
                    else if (actors[actorIdx].priority >= minPriority)
                    {
                        byte anim;
                        if ((anim = actors[actorIdx].animState) == -3)
                        {
                            // animState -3 with nothing frozen skips the actor. When
                            // GameState.frozen is nonzero the actor runs without culling, as for
                            // -1.
                            if (GameState.frozen == 0)
                            {
                                currentIndex++;
                                continue;
                            }
                            anim = -1;
                        }
                        // Actors off the visible area (plus a margin) are skipped
                        if (anim != -1
                            && actors[actorIdx].posX != -1
                            && actors[actorIdx].frameIndex != -1)
                        {
                            // Actors not yet placed (posX -1) or without a frame (frameIndex -1)
                            // are never culled. The margin is animState tiles: with animState 2
                            // and 16-pixel tiles, the box may lie up to 32 pixels outside the view
                            // and still run.
                            int marginX = 0;
                            int marginY = 0;
                            if (actors[actorIdx].animState > 0)
                            {
                                marginX = anim * GameState.TILE_WIDTH;
                                marginY = anim * GameState.TILE_HEIGHT;
                            }
                            int camX = GameState.cameraX;
                            if (actors[actorIdx].boundRight < camX - marginX
                                || actors[actorIdx].boundLeft > camX
                                + GameState.viewWidth + marginX
                                || actors[actorIdx].boundTop > GameState.cameraY
                                + GameState.viewHeight + marginY
                                || actors[actorIdx].boundBottom < GameState.cameraY
                                - marginY)
                            {
                                currentIndex++;
                                continue;
                            }
                        }
                        // activeIndex stays on the visited actor, so its stack serves every call
                        // in this step; currentTarget chooses which actor runs next.
                        GameState.activeIndex = actorIdx;
                        GameState.currentTarget = actorIdx;
                        // execute sets currentTarget to -1 on entry, so the loop ends after one
                        // run unless pushState or restoreState switched to another actor, which
                        // then runs in the same step.
                        do
                        {
                            boolean finished = actors[GameState.currentTarget].execute(GameState.currentTarget);
                            if (!CGame.running)
                            {
                                return;
                            }
                            // The slot cleared is that of the actor visited by the outer loop; the
                            // draw order is then re-sorted at the end of the frame.
                            if (finished)
                            {
                                actors[actorIdx] = null;
                                waitTimer = 100;
                            }
                        }
                        while (GameState.currentTarget != -1);
                    }
                }
            }
            currentIndex++;
        }

        if (waitTimer > 0)
        {
            // Builds a key for every entry. Marker entries, empty slots and actors with selfIndex
            // -1 get the largest int, so they sort to the end.
            for (int idx = 0; idx < activeCount; idx++)
            {
                int key = 0x7fffffff;
                short actorIdx;
                if ((actorIdx = actorOrder[idx]) >= 0
                    && actors[actorIdx] != null
                    && actors[actorIdx].selfIndex != -1)
                {
                    // Priority sits in the high bits and posY is added. Actors with priority 0 at
                    // posY 40 and 100 get keys 40 and 100; one with priority 1<<16 at posY 0 gets
                    // 65536 and comes after both.
                    key = actors[actorIdx].priority + actors[actorIdx].posY;
                }
                actorKeys[idx] = key;
            }
            sortByKey(0, activeCount - 1);
        }

        // Repaints the whole view only when a script changed the map (dirty) and no paint is
        // already pending.
        if (!GameState.paintNeeded && GameState.dirty)
        {
            GameState.fadeActive = false;
            GameState.redraw();
        }
        // Swaps the two buffer handles through a temporary, so each frame paints from the other
        // buffer.
        int swap = GameState.bufferA;
        GameState.bufferA = GameState.bufferB;
        GameState.bufferB = swap;
        GameState.invalidateRange(0, 31);
        GameState.setPaintBuffer(GameState.bufferB);
    }

    /**
     * Reads a zero-terminated string from the script, one byte per char, and leaves pc past the
     * terminator; an empty string takes one byte.
     */
    private String readString()
    {
        StringBuffer buffer = new StringBuffer();
        while (GameState.code[pc] != 0)
        {
            buffer.append((char) GameState.code[pc++]);
        }
        pc++;
        return buffer.toString();
    }

    /**
     * Reads a signed byte operand (-128 to 127), resolving it as a register reference when the
     * current argMode bit is set. Every read helper then shifts argMode, so the next operand uses
     * the next bit.
     */
    private int readArg8()
    {
        int val = GameState.code[pc++];
        if ((argMode & 1) != 0)
        {
            val = resolveValue(val);
        }
        argMode >>= 1;
        return val;
    }

    /**
     * Reads a little-endian 16-bit operand with the high byte sign-extended: bytes 0x34 0x12 give
     * 4660 and bytes 0xFE 0xFF give -2. As a register reference, only its low byte selects the
     * slot.
     */
    private int readShort()
    {
        int val = GameState.code[pc + 1] << 8
            | GameState.code[pc] & 0xff;
        pc += 2;
        if ((argMode & 1) != 0)
        {
            val = resolveValue(val);
        }
        argMode >>= 1;
        return val;
    }

    /**
     * Reads a little-endian 32-bit operand; bytes 0x01 0x00 0x00 0x80 give Integer.MIN_VALUE + 1.
     */
    private int readInt()
    {
        int val = ((GameState.code[pc + 3] << 8
            | GameState.code[pc + 2] & 0xff) << 8
            | GameState.code[pc + 1] & 0xff) << 8
            | GameState.code[pc] & 0xff;
        pc += 4;
        if ((argMode & 1) != 0)
        {
            val = resolveValue(val);
        }
        argMode >>= 1;
        return val;
    }

    /**
     * Reads a little-endian 24-bit operand with the top byte sign-extended, used for absolute code
     * addresses; bytes 0x00 0x10 0x00 give 4096.
     */
    private int readOffset()
    {
        int val = (GameState.code[pc + 2] << 8
            | GameState.code[pc + 1] & 0xff) << 8
            | GameState.code[pc] & 0xff;
        pc += 3;
        if ((argMode & 1) != 0)
        {
            val = resolveValue(val);
        }
        argMode >>= 1;
        return val;
    }

    // 0-59 and 120-127: shared registers, 60-119: own locals, 128+: locals of the target actor
    private int resolveValue(int raw)
    {
        int idx;
        // Only the low byte selects a slot, so byte operands -128 to -1 reach 128 to 255. Byte -3
        // becomes 253, the target's local 125, while reference 125 reaches registers[64].
        if ((idx = raw & 0xff) < 60)
        {
            return registers[idx];
        }
        if (idx < 120)
        {
            return localValues[idx - 60];
        }
        if (idx < 128)
        {
            return registers[idx - 120 + 59];
        }
        // When targetIndex is -1, the slot is empty or the local index is past the array, the
        // exception is printed and 0 returned, so the script goes on.
        try
        {
            return actors[targetIndex].localValues[idx - 128];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes through the same slot map as resolveValue. A write to a missing target or an
     * out-of-range target local is dropped without a message.
     */
    private void storeValue(int raw, int value)
    {
        int idx;
        if ((idx = raw & 0xff) < 60)
        {
            registers[idx] = value;
            return;
        }
        if (idx < 120)
        {
            localValues[idx - 60] = value;
            return;
        }
        if (idx < 128)
        {
            registers[idx - 120 + 59] = value;
            return;
        }
        try
        {
            actors[targetIndex].localValues[idx - 128] = value;
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Cell index into the tile arrays. World layout uses the tracked cell; screen layouts convert
     * the screen position plus camera and grid margin to a cell. With 16-pixel tiles, camera 32,
     * posX 20 and offset 0, the column is 3.
     */
    private int computeCellIndex()
    {
        int index;
        if (layoutMode == 0)
        {
            index = cellX + cellY * GameState.mapWidth;
        }
        else
        {
            index = (GameState.cameraX + posX + offsetX) / GameState.TILE_WIDTH
                + (GameState.cameraY + posY + offsetY)
                / GameState.TILE_HEIGHT * GameState.mapWidth;
        }
        return index;
    }

    /**
     * Converts a script distance in 64ths of a cell to fixed point with seven fractional bits.
     * With unitWidth 16, 32 becomes 1024, which is 8 pixels, half a cell.
     */
    private int toFixedX(int px)
    {
        return px * unitWidth << 1;
    }

    private int toFixedY(int px)
    {
        return px * unitHeight << 1;
    }

    /**
     * Inverse of toFixedY, from fixed point back to 64ths of a cell; with unitHeight 16, 1024
     * gives 32.
     */
    private int cellYFromPixels(int fixed)
    {
        return (fixed >> 1) / unitHeight;
    }

    private int cellXFromPixels(int fixed)
    {
        return (fixed >> 1) / unitWidth;
    }

    /**
     * Tile at a pixel position, or GameState.emptyTile when the computed index falls outside the
     * map array.
     */
    private int tileAt(int px, int py)
    {
        int index;
        if ((index = px / unitWidth + py / unitHeight * GameState.mapWidth)
            >= GameState.tileCount || index < 0)
        {
            return GameState.emptyTile;
        }
        return GameState.tileMap[index];
    }

    /**
     * Sets the frame and rebuilds the bounding box from the sheet's offset and size for that
     * frame, relative to posX and posY.
     */
    private void setFrame(short frame)
    {
        frameIndex = frame;
        boundLeft = (short) (posX + GameState.sheet.getOffsetX(frameIndex));
        boundTop = (short) (posY + GameState.sheet.getOffsetY(frameIndex));
        boundRight = (short) (boundLeft
            + GameState.sheet.getWidth(frameIndex));
        boundBottom = (short) (boundTop
            + GameState.sheet.getHeight(frameIndex));
    }

    /**
     * Sets screenX and screenY and reports whether the actor is to be drawn. In world layout the
     * box is tested against the camera view: a box partly left of or above the view still passes,
     * and one wholly outside fails. Screen layouts pass whenever the map is active, and nothing
     * passes before that. onScreen records the result.
     */
    private boolean isOnScreen()
    {
        onScreen = 0;
        if (!GameState.mapActive)
        {
            return false;
        }
        if (layoutMode == 0)
        {
            screenX = (short) (posX - GameState.cameraX);
            screenY = (short) (posY - GameState.cameraY);
            if (boundLeft > GameState.cameraX + GameState.viewWidth)
            {
                return false;
            }
            if (boundTop > GameState.cameraY + GameState.viewHeight)
            {
                return false;
            }
            if (boundLeft < GameState.cameraX && boundRight < GameState.cameraX)
            {
                return false;
            }
            if (boundTop < GameState.cameraY && boundBottom < GameState.cameraY)
            {
                return false;
            }
        }
        else
        {
            screenX = (short) (posX + offsetX);
            screenY = (short) (posY + offsetY);
        }
        onScreen = 1;
        return true;
    }

    /**
     * Queues the current frame at its screen position when visible and raises dirtyFlag so the
     * frame is painted.
     */
    private void drawIfVisible()
    {
        if (!isOnScreen())
        {
            return;
        }
        GameState.queueDraw(layoutMode != 0, frameIndex, screenX, screenY);
        GameState.dirtyFlag = true;
    }

    /**
     * Builds the box of a shape around posX and posY from the alignment modes, then queues the
     * shape if visible.
     */
    private void setPosition(int type, int alignX, int alignY, int index, int flags)
    {
        boundLeft = boundRight = posX;
        boundTop = boundBottom = posY;

        int width = GameState.shapeWidth(index);
        // alignX 0 puts the box from posX to posX plus the width, 1 centres it, 2 right-aligns it.
        switch (alignX)
        {
            case 0:
                boundRight += width;
                break;
            case 1:
                boundLeft -= width >> 1;
                boundRight += width >> 1;
                break;
            case 2:
                boundLeft -= width;
                break;
        }

        int height = GameState.shapeHeight(index);
        // alignY works like alignX: 0 puts the box below posY, 1 centres it, and 2 puts it above.
        // With height 20 and mode 1, the box runs from posY-10 to posY+10.
        switch (alignY)
        {
            case 0:
                boundBottom += height;
                break;
            case 1:
                boundTop -= height >> 1;
                boundBottom += height >> 1;
                break;
            case 2:
                boundTop -= height;
                break;
        }

        if (!isOnScreen())
        {
            return;
        }
        GameState.queueSprite(layoutMode != 0, 3, screenX, screenY, alignX, alignY,
            index, -32768);
        GameState.dirtyFlag = true;
    }

    /**
     * Builds a box of w by h anchored at posX and posY by xMode and yMode (0 start, 1 centre, 2
     * end), queues the shape at the box's top-left, and leaves posX and posY as they were.
     */
    private void setBoundsFromSize(short shape, short w, short h, short xMode,
        short yMode)
    {
        short savedX = posX;
        short savedY = posY;
        boundLeft = boundRight = posX;
        boundTop = boundBottom = posY;

        if (xMode == 1)
        {
            boundLeft -= w >> 1;
        }
        else if (xMode == 2)
        {
            boundLeft -= w;
        }
        boundRight = (short) (boundLeft + w);

        if (yMode == 1)
        {
            boundTop -= h >> 1;
        }
        else if (yMode == 2)
        {
            boundTop -= h;
        }
        boundBottom = (short) (boundTop + h);

        // isOnScreen takes its screen position from posX and posY, so they are moved to the box's
        // top-left for that call only.
        posX = boundLeft;
        posY = boundTop;

        // Shape 13 is queued even when the test fails, using the screen position the test
        // computed.
        if (!(isOnScreen() || shape == 13))
        {
            posX = savedX;
            posY = savedY;
            return;
        }
        posX = savedX;
        posY = savedY;

        GameState.queueShape(layoutMode != 0, shape, screenX, screenY, w, h);
        GameState.dirtyFlag = true;
    }

    /**
     * Same anchoring for an image of w by h pixels, queued as an effect at its top-left.
     */
    private void setBoundsFromSize(int imageIndex, int srcX, int srcY, int w, int h,
        int xMode, int yMode)
    {
        short savedX = posX;
        short savedY = posY;

        if (xMode == 1)
        {
            posX -= w >> 1;
        }
        else if (xMode == 2)
        {
            posX -= w;
        }
        if (yMode == 1)
        {
            posY -= h >> 1;
        }
        else if (yMode == 2)
        {
            posY -= h;
        }
        // Unlike the shape overload, posX and posY are moved first and the box is built from them;
        // both are restored after the visibility test.
        boundLeft = posX;
        boundTop = posY;
        boundRight = (short) (boundLeft + w);
        boundBottom = (short) (boundTop + h);

        boolean visible = isOnScreen();
        posX = savedX;
        posY = savedY;

        if (!visible)
        {
            return;
        }
        GameState.queueEffect(layoutMode != 0, imageIndex, screenX, screenY);
        GameState.dirtyFlag = true;
    }

    /**
     * Moves by a distance in 64ths of a cell through fixed point, then derives the pixel change
     * and passes it to shiftBounds negated, since that method subtracts. With unitWidth 16 and dx
     * 64, fixedX grows by 2048 and posX by 16, so the bounds move right 16 and subX passes into
     * the next cell.
     */
    private void moveByPixels(int dx, int dy)
    {
        if (dx != 0)
        {
            fixedX += toFixedX(dx);
        }
        if (dy != 0)
        {
            fixedY += toFixedY(dy);
        }
        short oldX = posX;
        posX = (short) (fixedX >> 7);
        short stepX = (short) (oldX - posX);
        short oldY = posY;
        posY = (short) (fixedY >> 7);
        shiftBounds(stepX, (short) (oldY - posY));
    }

    /**
     * Moves by whole pixels, keeping fixed point, pixels, box and cell offsets in step.
     */
    private void translate(int dx, int dy)
    {
        fixedX += dx << 7;
        fixedY += dy << 7;
        posX += dx;
        posY += dy;
        shiftBounds(-dx, -dy);
    }

    /**
     * Subtracts the delta from the box and from the sub-cell offsets, then carries whole cells.
     * With unitWidth 16, subX 14 and a move of 4 pixels right (dx -4), subX becomes 18, then 2
     * with cellX one higher.
     */
    private void shiftBounds(int dx, int dy)
    {
        boundLeft -= dx;
        boundRight -= dx;
        boundTop -= dy;
        boundBottom -= dy;

        subX -= dx;
        while (subX < 0)
        {
            subX += unitWidth;
            cellX--;
        }
        while (subX >= unitWidth)
        {
            subX -= unitWidth;
            cellX++;
        }

        subY -= dy;
        while (subY < 0)
        {
            subY += unitHeight;
            cellY--;
        }
        while (subY >= unitHeight)
        {
            subY -= unitHeight;
            cellY++;
        }
    }

    /**
     * Fills saveData from record 1 of the named record store, or the default store when the name
     * is empty, and reports success. A failure to open, an empty store or a read error returns
     * false with saveData left zeroed; storageBusy is cleared on every path. The setStatus calls
     * pass a rising series of values through the operation.
     */
    private static boolean loadFromRecordStore(String name)
    {
        String lower = name.toLowerCase();
        GameState.storageBusy = true;
        GameState.setStatus(0);
        GameState.setStatus(5);
        GameState.setStatus(10);
        GameState.setStatus(15);

        // Zeroing first means a failed load leaves an all-zero block rather than old data.
        for (int idx = 0; idx < saveData.length; idx++)
        {
            saveData[idx] = 0;
        }

        String storeName = lower;
        if (lower.length() == 0)
        {
            storeName = new StringBuffer().append("C4M").append(0).toString();
        }

        RecordStore store = null;
        int numRecords = 0;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            numRecords = store.getNumRecords();
        }
        catch (Exception ex)
        {
            GameState.storageBusy = false;
            return false;
        }
        // Closes the empty store before returning false; a close failure is ignored here.
        if (numRecords == 0)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
            GameState.storageBusy = false;
            return false;
        }
        try
        {
            store.getRecord(1, saveData, 0);
            GameState.setStatus(80);
        }
        catch (Exception ex)
        {
            GameState.storageBusy = false;
            return false;
        }
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            GameState.storageBusy = false;
            return false;
        }
        GameState.setStatus(85);
        GameState.setStatus(90);
        GameState.setStatus(95);
        GameState.storageBusy = false;
        // Both flags are cleared only on a successful load, whereas saveToRecordStore clears them
        // on every outcome.
        GameState.quitRequested = false;
        GameState.dialogOpen = false;
        return true;
    }

    /**
     * Writes saveData as the record of the named store, or the default store when the name is
     * empty, and reports success. The store is closed and storageBusy cleared whatever happens.
     */
    private static boolean saveToRecordStore(String name)
    {
        String lower = name.toLowerCase();
        RecordStore store = null;
        GameState.storageBusy = true;
        GameState.setStatus(0);
        GameState.setStatus(5);
        GameState.setStatus(10);
        GameState.setStatus(15);

        String storeName = lower;
        if (lower.length() == 0)
        {
            storeName = new StringBuffer().append("C4M").append(0).toString();
        }

        boolean ok;
        try
        {
            try
            {
                // Deleting first makes the next open create an empty store; a failure to delete,
                // as for a store that does not exist yet, is ignored.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception ex)
            {
            }

            store = RecordStore.openRecordStore(storeName, true);
            // After the delete the new store normally has no records, so addRecord stores the
            // block as record 1, the one loadFromRecordStore reads. setRecord covers a store that
            // still has records.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            else
            {
                store.addRecord(saveData, 0, saveData.length);
            }
            ok = true;
            GameState.setStatus(80);
        }
        catch (Exception ex)
        {
            ok = false;
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
        GameState.setStatus(85);
        GameState.setStatus(90);
        GameState.setStatus(95);
        GameState.storageBusy = false;
        GameState.quitRequested = false;
        GameState.dialogOpen = false;
        return ok;
    }

    /**
     * Centres the actor horizontally in cellX, clears the frame, and resets pixel and fixed point
     * to match. With unitWidth 16 and cellX 3, subX is 8, posX 56 and fixedX 7168. Nothing changes
     * when Clock.isExpired() is true.
     */
    private void initCellX()
    {
        Object obj = null;
        if (Clock.isExpired())
        {
            return;
        }
        frameIndex = -1;
        subX = (short) (unitWidth >> 1);
        posX = (short) (cellX * unitWidth + subX);
        fixedX = posX << 7;
    }

    /**
     * Same centring on the vertical axis, with no early return.
     */
    private void initCellY()
    {
        frameIndex = -1;
        subY = (short) (unitHeight >> 1);
        posY = (short) (cellY * unitHeight + subY);
        fixedY = posY << 7;
    }

    /**
     * Pops a call frame and gives the saved pc back to actor actorIdx. When the saved slot is
     * another actor, currentTarget is set to it and true is returned, so the caller yields and
     * updateActors runs that actor next. The frame comes off the stack of the actor being visited
     * by updateActors, so a chain of calls across actors shares one stack.
     */
    private boolean restoreState(int actorIdx)
    {
        if (GameState.activeIndex != selfIndex)
        {
            return actors[GameState.activeIndex].restoreState(actorIdx);
        }
        // stackPos points past the top, so it first steps down to the last byte pushed. The reads
        // then walk down and stop on the frame's first byte, which is where the next push starts.
        stackPos--;
        int pcBytes = stack[stackPos--] & 255
            | (stack[stackPos--] & 255) << 8
            | (stack[stackPos--] & 255) << 16;
        int target = stack[stackPos--] & 255
            | (stack[stackPos] & 255) << 8;
        actors[actorIdx].pc = pcBytes & 0xffffff;
        if (target == actorIdx)
        {
            return false;
        }
        GameState.currentTarget = target;
        return true;
    }

    /**
     * Pushes a call frame holding actorIdx and target's pc onto the visited actor's stack, then
     * sets target's pc to the caller's nextPc. When target is another actor, currentTarget is set
     * to it and true is returned.
     */
    private boolean pushState(int target, int actorIdx)
    {
        if (GameState.activeIndex != selfIndex)
        {
            return actors[GameState.activeIndex].pushState(target, actorIdx);
        }
        // The slot goes first, high byte then low, followed by the pc from high byte to low;
        // restoreState reads them back in reverse.
        stack[stackPos++] = (byte) (actorIdx >> 8);
        stack[stackPos++] = (byte) actorIdx;
        int savedPc = actors[target].pc;
        stack[stackPos++] = (byte) (savedPc >> 16);
        stack[stackPos++] = (byte) (savedPc >> 8);
        stack[stackPos++] = (byte) savedPc;
        actors[target].pc = actors[actorIdx].nextPc;
        if (target == actorIdx)
        {
            return false;
        }
        GameState.currentTarget = target;
        return true;
    }

    /**
     * Creates a new actor that runs from pcStart with the given priority, makes it this actor's
     * target and this actor its parent, and puts it at the end of the run order. The highest free
     * slot below actorCount is used first; otherwise the table grows. When the table is full,
     * targetIndex stays -1 and nothing is created.
     */
    private void spawn(int pcStart, int spawnPriority)
    {
        targetIndex = -1;
        for (int idx = 0; idx < actorCount; idx++)
        {
            if (actors[idx] == null)
            {
                targetIndex = (short) idx;
            }
        }

        if (targetIndex == -1)
        {
            // The table counts as full at maxActors - 1 slots.
            if (actorCount >= GameState.maxActors - 1)
            {
                return;
            }
            targetIndex = (short) actorCount;
            actorOrder[targetIndex] = targetIndex;
            actorCount++;
        }

        actors[targetIndex] = new Sprite(pcStart, targetIndex);
        // posX -1 marks the actor as unplaced, so updateActors does not cull it before its script
        // sets a position.
        actors[targetIndex].posX = -1;
        actors[targetIndex].parentIndex = selfIndex;
        actors[targetIndex].priority = spawnPriority;
        short newIndex = targetIndex;

        // Drop the new index and stale entries from the draw order, then append it
        for (int idx = 0; idx < activeCount; idx++)
        {
            short entry;
            if ((entry = actorOrder[idx]) == newIndex
                || (entry >= 0 && actors[entry] == null))
            {
                // Removing an entry before the one being updated moves every later entry down, so
                // currentIndex moves down too. idx is stepped back to recheck the entry that moved
                // into place.
                int count = activeCount - idx - 1;
                System.arraycopy(actorOrder, idx + 1, actorOrder, idx, count);
                actorOrder[--activeCount] = 0;
                if (currentIndex > idx)
                {
                    currentIndex--;
                }
                idx--;
            }
        }
        // The new entry lies past currentIndex, so the loop in updateActors reaches it later in
        // the same frame.
        actorOrder[activeCount++] = newIndex;
    }

    /**
     * Places the actor relative to the view. Layout bits 0-1 choose left, centre or right, bits
     * 2-3 choose top, middle or bottom, and world layout adds the camera. With viewWidth 240,
     * layout 1 and px 10, x becomes 130 plus cameraX; then offsetX is subtracted and fixed point
     * and cell offsets are rebuilt.
     */
    private void setPositionFixed(int px, int py, int layout)
    {
        switch (layout & 3)
        {
            case 1:
                px += GameState.viewWidth >> 1;
                break;
            case 2:
            case 3:
                px += GameState.viewWidth;
                break;
        }

        switch (layout & 12)
        {
            case 4:
                py += GameState.viewHeight >> 1;
                break;
            case 8:
            case 12:
                py += GameState.viewHeight;
                break;
        }

        if (layoutMode == 0)
        {
            px += GameState.cameraX;
            py += GameState.cameraY;
        }

        posX = (short) (px - offsetX);
        posY = (short) (py - offsetY);
        fixedX = posX << 7;
        fixedY = posY << 7;

        // Guards the divisions; the units are 0 when a screen layout divides a view narrower than
        // its cell count.
        if (unitWidth > 0 && unitHeight > 0)
        {
            cellX = (short) (posX / unitWidth);
            cellY = (short) (posY / unitHeight);
            subX = (short) (posX % unitWidth);
            subY = (short) (posY % unitHeight);
        }
    }

    /**
     * Plays a flip-book animation and draws it. Operands are the first frame, the number of
     * groups, the frames per group, a delay (negative plays backwards) and a bit mask of which
     * frames in the group to draw. The current group is drawn and the box becomes the union of the
     * drawn frames; the sequence moves one group each time the delay count runs out.
     */
    private void runAnimation()
    {
        short unionLeft = 0;
        short unionRight = 0;
        short unionTop = 0;
        short unionBottom = 0;
        short firstFrame = (short) readArg8();
        short groupCount = (short) readArg8();
        short frames = (short) readArg8();
        int started = 0;
        boolean reverseFlag = false;
        int delay;
        if ((delay = readArg8()) < 0)
        {
            reverseFlag = true;
            delay = -delay;
        }

        // The counter restarts when the animation or direction changes or the last delay ran out.
        // With delay 2 each group shows for two calls; with delay 1 it moves on every call.
        if (firstFrame != lastSeq || reverse != reverseFlag || frameCounter <= 0)
        {
            frameCounter = (byte) delay;
            if (firstFrame != lastSeq || reverse != reverseFlag)
            {
                // Reverse playback starts at the last group, at (groupCount-1)*frames; for
                // example 4 groups of 3 frames start at 9.
                sequenceFrame = reverseFlag ? (short) ((groupCount - 1) * frames)
                    : (short) 0;
            }
        }

        reverse = reverseFlag;
        int frameBits = readArg8();
        lastSeq = firstFrame;
        // The frame to draw is fixed before the advance, so a call draws the group it started on.
        short seq = (short) (sequenceFrame + firstFrame);
        frameCounter--;

        if (frameCounter == 0)
        {
            if (reverseFlag)
            {
                sequenceFrame -= frames;
            }
            else
            {
                sequenceFrame += frames;
            }
        }
        // The frame wraps at either end; for example groupCount 4 and frames 3 goes from 12 back to
        // 0, and from -3 to 9.
        if (sequenceFrame >= groupCount * frames)
        {
            sequenceFrame = 0;
        }
        if (sequenceFrame < 0)
        {
            sequenceFrame = (short) ((groupCount - 1) * frames);
        }

        // Bit i of the mask draws frame seq + i; mask 0b101 with 3 frames per group draws the
        // first and third frame of the group.
        for (int step = 0; step < frames; step++)
        {
            if ((frameBits & 1) == 1)
            {
                setFrame(seq);
                drawIfVisible();
                if (started == 0)
                {
                    unionLeft = boundLeft;
                    unionRight = boundRight;
                    unionTop = boundTop;
                    unionBottom = boundBottom;
                    started = 1;
                }
                else
                {
                    if (unionLeft > boundLeft)
                    {
                        unionLeft = boundLeft;
                    }
                    if (unionRight < boundRight)
                    {
                        unionRight = boundRight;
                    }
                    if (unionTop > boundTop)
                    {
                        unionTop = boundTop;
                    }
                    if (unionBottom < boundBottom)
                    {
                        unionBottom = boundBottom;
                    }
                }
            }
            seq++;
            frameBits >>>= 1;
        }

        // With no mask bit set, the union stays at zero, so the box becomes all zero.
        boundLeft = unionLeft;
        boundRight = unionRight;
        boundTop = unionTop;
        boundBottom = unionBottom;
    }

    // Runs this actor's script until it yields; returns true when the actor is to be removed
    private boolean execute(int actorIdx)
    {
        try
        {
            // Each run starts with the probe point at the origin, the cell size back to the unit
            // size, and currentTarget at -1, so updateActors stops after this actor unless a call
            // switches actors.
            pivotX = 0;
            pivotY = 0;
            cellWidth = unitWidth;
            cellHeight = unitHeight;
            cellColumn = 0;
            cellRow = 0;
            GameState.currentTarget = -1;
            GameState.setStateCounter(stackSize, 0);

            while (true)
            {
                // The top two opcode bits tell which arguments are register references
                argMode = ((opcode = GameState.code[pc++]) & 0xc0) >> 6;
                opcode &= 63;

                // Mode 0 reads every operand as a literal, mode 1 resolves every operand, mode 2
                // takes a mask byte naming which operands to resolve, and mode 3 resolves the
                // first two operands read through the helpers.
                if (argMode == 1)
                {
                    argMode = -1;
                }
                else if (argMode == 2)
                {
                    argMode = GameState.code[pc++] & 255;
                }

                switch (opcode)
                {
                    // Opcode 0 copies a value into a register: a destination byte, then a literal
                    // or, in any nonzero mode, a register reference.
                    case 0:
                        storeValue(GameState.code[pc++],
                            argMode != 0 ? resolveValue(GameState.code[pc++])
                            : GameState.code[pc++]);
                        break;
                    // Opcodes 1 and 2 branch by a signed byte, relative to the offset byte itself,
                    // when condFlag equals (1) or differs from (2) the operand. An offset byte at
                    // 200 holding 5 lands on 205; a branch not taken resumes at 201.
                    case 1:
                        int lhs = GameState.code[pc++];
                        if (argMode != 0)
                        {
                            lhs = resolveValue(lhs);
                        }
                        byte offset = GameState.code[pc];
                        if (condFlag == lhs)
                        {
                            pc += offset;
                            nextPc = pc;
                            break;
                        }
                        pc++;
                        break;
                    case 2:
                        lhs = GameState.code[pc++];
                        if (argMode != 0)
                        {
                            lhs = resolveValue(lhs);
                        }
                        offset = GameState.code[pc];
                        if (condFlag != lhs)
                        {
                            pc += offset;
                            nextPc = pc;
                            break;
                        }
                        pc++;
                        break;
                    // Stores a 16-bit literal, or a register value in nonzero modes.
                    case 3:
                        storeValue(GameState.code[pc++], readShort());
                        break;
                    // Jumps by an unsigned byte, relative to the offset byte: byte 20 at address
                    // 300 lands on 320 in mode 0 and on 280 in any other mode.
                    case 4:
                        int off = GameState.code[pc] & 255;
                        if (argMode != 0)
                        {
                            off = -off;
                        }
                        pc += off;
                        nextPc = pc;
                        break;
                    // Absolute jump to a 24-bit address.
                    case 5:
                        nextPc = readOffset();
                        pc = nextPc;
                        break;
                    // Opcodes 6, 14 and 16 compare a register with a literal or register and set
                    // condFlag to 1 for equal, less and greater respectively, else 0.
                    case 6:
                        condFlag = resolveValue(GameState.code[pc++]) == (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]) ? 1
                            : 0;
                        break;
                    // Calls a subroutine: the return pc, just past the address, is pushed on this
                    // actor's stack and execution goes to the address; opcode 15 returns.
                    case 7:
                        nextPc = readOffset();
                        pushState(selfIndex, selfIndex);
                        break;
                    // Loads condFlag with a literal or a register value.
                    case 8:
                        condFlag = GameState.code[pc++];
                        if (argMode != 0)
                        {
                            condFlag = resolveValue(condFlag);
                        }
                        break;
                    // Moves by two operands in 64ths of a cell.
                    case 9:
                        moveByPixels(readArg8(), readArg8());
                        break;
                    // Opcodes 10, 11, 12 and 20 add to, increment, subtract from and decrement a
                    // register, and also leave the result in condFlag.
                    case 10:
                        byte reg = GameState.code[pc++];
                        condFlag = resolveValue(reg) + (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]);
                        storeValue(reg, condFlag);
                        break;
                    case 11:
                        reg = GameState.code[pc++];
                        condFlag = resolveValue(reg) + 1;
                        storeValue(reg, condFlag);
                        break;
                    // Opcode 13 jumps to the label saved by opcode 22.
                    case 12:
                        reg = GameState.code[pc++];
                        condFlag = resolveValue(reg) - (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]);
                        storeValue(reg, condFlag);
                        break;
                    case 13:
                        pc = labelPc;
                        break;
                    case 14:
                        condFlag = resolveValue(GameState.code[pc++]) < (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]) ? 1
                            : 0;
                        break;
                    // Returns from a subroutine; when the frame names another actor, this one
                    // yields so that actor runs.
                    case 15:
                        if (restoreState(selfIndex))
                        {
                            return false;
                        }
                        break;
                    case 16:
                        condFlag = resolveValue(GameState.code[pc++]) > (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]) ? 1
                            : 0;
                        break;
                    // Yields until the next frame; pc already points past this opcode.
                    case 17:
                        return false;
                    case 18:
                        // Places the actor relative to the view using x, y and layout bits.
                        setPositionFixed(readArg8(), readArg8(), readArg8() & 255);
                        break;
                    // Opcodes 19, 46 and 47 branch on the pressed, released and held key tables.
                    case 19:
                        branchIfSet(false);
                        break;
                    case 20:
                        reg = GameState.code[pc++];
                        condFlag = resolveValue(reg) - 1;
                        storeValue(reg, condFlag);
                        break;
                    // Copies condFlag into a register.
                    case 21:
                        storeValue(GameState.code[pc++], condFlag);
                        break;
                    case 22:
                        labelPc = pc;
                        break;
                    // Opcodes 23, 24 and 31 multiply, divide and arithmetic-shift right a register
                    // by a literal or register; a zero divisor leaves the register unchanged.
                    case 23:
                        reg = GameState.code[pc++];
                        storeValue(reg, resolveValue(reg)
                            * (argMode != 0 ? resolveValue(GameState.code[pc++])
                            : GameState.code[pc++]));
                        break;
                    case 24:
                        reg = GameState.code[pc++];
                        lhs = GameState.code[pc++];
                        if (argMode != 0)
                        {
                            lhs = resolveValue(lhs);
                        }
                        if (lhs != 0)
                        {
                            storeValue(reg, resolveValue(reg) / lhs);
                        }
                        break;
                    // Opcode 25 sets and draws a frame and goes on; opcode 26 does the same and
                    // yields.
                    case 25:
                        setFrame((short) (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]));
                        drawIfVisible();
                        break;
                    case 26:
                        setFrame((short) (argMode != 0
                            ? resolveValue(GameState.code[pc++]) : GameState.code[pc++]));
                        drawIfVisible();
                        return false;
                    // Draws a shape whose index operand is stored 2 higher, aligned by the next
                    // two operands.
                    case 27:
                        int shapeIndex = readArg8() - 2;
                        setPosition(3, readArg8(), readArg8(), shapeIndex, -32768);
                        break;
                    // Reads a 16-bit table entry: register, table address, then entry number
                    // doubled to a byte offset. The high byte is signed, so bytes 0x10 0xFF give
                    // 16 - 256 = -240.
                    case 28:
                        reg = GameState.code[pc++];
                        int baseAddr = readOffset();
                        int wordIdx = readArg8() << 1;
                        storeValue(reg,
                            (GameState.code[baseAddr + wordIdx] & 255)
                            + (GameState.code[baseAddr + wordIdx + 1] << 8));
                        break;
                    // Reads one signed byte from a table at address plus offset.
                    case 29:
                        reg = GameState.code[pc++];
                        baseAddr = readOffset();
                        int offsetVal = readArg8();
                        storeValue(reg, GameState.code[baseAddr + offsetVal]);
                        break;
                    case 31:
                        reg = GameState.code[pc++];
                        storeValue(reg, resolveValue(reg)
                            >> (argMode != 0 ? resolveValue(GameState.code[pc++])
                            : GameState.code[pc++]));
                        break;
                    // Sets the background colour, each component taken as 0-255.
                    case 32:
                        GameState.bgRed = (short) (readArg8() & 255);
                        GameState.bgGreen = (short) (readArg8() & 255);
                        GameState.bgBlue = (short) (readArg8() & 255);
                        break;
                    case 33:
                        setScale();
                        break;
                    // Places the actor by cell and centres it in that cell.
                    case 34:
                        cellX = (short) readShort();
                        cellY = (short) readShort();
                        initCellX();
                        initCellY();
                        break;
                    case 35:
                        setPositionFixedFromCell();
                        break;
                    case 36:
                        // Both operands are read and discarded, which moves pc past them.
                        readArg8();
                        readArg8();
                        break;
                    // Jump table: value, low bound and high bound, then a default offset followed
                    // by one offset per value from low to high, all relative to savedPc. With
                    // savedPc S, the default is at S and entry n at S + 2 + 2n, so value 2 with
                    // low 0 reads the offset at S + 6 and pc becomes S plus that offset. A value
                    // outside the bounds takes the default.
                    case 37:
                        int value = readArg8();
                        int lowBound = readShort();
                        int highBound = readShort();
                        int savedPc = pc;
                        if (value < lowBound || value > highBound)
                        {
                            pc = savedPc + readShort();
                            break;
                        }
                        pc += (value - lowBound << 1) + 2;
                        pc = savedPc + readShort();
                        nextPc = pc;
                        break;
                    // Opcodes 38 and 39, and sub-op 169, write a byte, a 16-bit word or a 32-bit
                    // word, little-endian, into GameState.code at address plus offset. This
                    // changes the script data for every actor.
                    case 38:
                        value = readArg8();
                        int addr = readOffset();
                        offsetVal = readArg8();
                        GameState.code[addr + offsetVal] = (byte) value;
                        break;
                    case 39:
                        value = readArg8();
                        addr = readOffset();
                        wordIdx = readArg8() << 1;
                        GameState.code[addr + wordIdx] = (byte) value;
                        GameState.code[addr + wordIdx + 1] = (byte) (value >> 8);
                        break;
                    // Opcodes 40 and 41 turn a pixel count into 64ths of a cell: 8 pixels at
                    // unitHeight 16 gives 32.
                    case 40:
                        storeValue(GameState.code[pc++],
                            (readArg8() << 6) / unitHeight);
                        break;
                    case 41:
                        storeValue(GameState.code[pc++],
                            (readArg8() << 6) / unitWidth);
                        break;
                    // Stores a 32-bit value plus the address of its own last byte. With the opcode
                    // at 100 and the register at 101, the value bytes sit at 102-105 and 105 is
                    // added; evaluation runs left to right, so pc - 1 is read after all four
                    // bytes.
                    case 42:
                        storeValue(GameState.code[pc++], (GameState.code[pc++] & 255
                            | (GameState.code[pc++] & 255) << 8
                            | (GameState.code[pc++] & 255) << 16
                            | (GameState.code[pc++] & 255) << 24)
                            + (pc - 1));
                        break;
                    // Animates and yields; sub-op 123 animates without yielding.
                    case 43:
                        runAnimation();
                        return false;
                    // Puts the tile under a point of the actor into condFlag.
                    case 44:
                        computePointer();
                        break;
                    // Makes the actor in the slot held by a register the target for references
                    // from 128 and for markRemoved.
                    case 45:
                        targetIndex = (short) resolveValue(GameState.code[pc++]);
                        break;
                    case 46:
                        branchIfCounted(false);
                        break;
                    case 47:
                        branchIfEqual(false);
                        break;
                    // Opcodes 48, 51, 54 and 55 copy zero-terminated script strings into GameState
                    // text fields. 51 and 54 also set messagePending, and 54 with "*" clears the
                    // talk target instead.
                    case 48:
                        GameState.promptText = readString();
                        break;
                    // Spawns with the argument as priority in the high bits and forces a re-sort
                    // this frame; opcode 53 spawns at priority 0 without forcing one.
                    case 49:
                        int arg = readArg8();
                        spawn(readOffset(), arg << 16);
                        waitTimer = 1000;
                        break;
                    // Ends this actor; updateActors clears its slot.
                    case 50:
                        return true;
                    case 51:
                        GameState.messageText = readString();
                        GameState.messagePending = true;
                        break;
                    case 52:
                        GameScreen.clearKeys(false);
                        break;
                    case 53:
                        spawn(readOffset(), 0);
                        break;
                    case 54:
                        if ((GameState.targetName = readString()).equals("*"))
                        {
                            GameState.talkTarget = null;
                            GameState.targetLocked = false;
                            break;
                        }
                        GameState.messagePending = true;
                        GameState.targetLocked = true;
                        break;
                    case 55:
                        GameState.titleText = readString();
                        break;
                    case 57:
                        // Reads one argument and a text slot index stored 2 higher, then passes
                        // this actor and the text to ConfigLauncher.launchConfigLoad. Opcode 58
                        // copies resultCode into condFlag so a script can test it.
                        arg = readArg8();
                        int textIndex = readArg8() - 2;
                        String text = new String(GameState.readText(textIndex));
                        // Asking is set first: the answer may land before the launch returns.
                        GameState.resultCode = 2;
                        ConfigLauncher.launchConfigLoad(new AuHolder(this), arg,
                            text);
                        break;
                    case 58:
                        condFlag = GameState.resultCode;
                        break;
                    // Opcode 63 takes a sub-op byte, whose value is shifted onto opcode for the
                    // unknown-command message.
                    case 63:
                        short sub = (short) (GameState.code[pc++] & 255);
                        opcode = opcode << 8 | sub;
                        switch (sub)
                        {
                            case 0:
                                GameState.pendingFile = readString();
                                GameState.messagePending = true;
                                break;
                            case 1:
                                setLayoutMode();
                                break;
                            // Sub-ops 2 and 3 write and read 16-bit word n of saveData at bytes 2n
                            // and 2n+1; writing 300 to word 5 puts 44 in byte 10 and 1 in byte 11.
                            // Reads sign-extend the high byte.
                            case 2:
                                int val = readArg8();
                                int idx = readArg8() << 1;
                                saveData[idx++] = (byte) val;
                                saveData[idx] = (byte) (val >> 8);
                                break;
                            case 3:
                                reg = GameState.code[pc++];
                                idx = readArg8() << 1;
                                storeValue(reg,
                                    (saveData[idx] & 255) + (saveData[idx + 1] << 8));
                                break;
                            case 4:
                                animState = (byte) readArg8();
                                break;
                            // Logical OR of a register and an operand: condFlag and the register
                            // become 0 only when both are 0, else 1. Sub-op 8 is the matching
                            // logical AND.
                            case 6:
                                reg = GameState.code[pc++];
                                condFlag = (argMode != 0
                                    ? resolveValue(GameState.code[pc++])
                                    : GameState.code[pc++]) == 0
                                    && resolveValue(reg) == 0 ? 0 : 1;
                                storeValue(reg, condFlag);
                                break;
                            case 8:
                                reg = GameState.code[pc++];
                                condFlag = (argMode != 0
                                    ? resolveValue(GameState.code[pc++])
                                    : GameState.code[pc++]) != 0
                                    && resolveValue(reg) != 0 ? 1 : 0;
                                storeValue(reg, condFlag);
                                break;
                            // Stores a random value from 0 up to, but not including, the operand;
                            // the mask clears the sign bit, so the remainder is never negative.
                            case 9:
                                storeValue(GameState.code[pc++], (GameState.random.nextInt()
                                    & 0x7fffffff) % readArg8());
                                break;
                            // Starts a cutscene and yields.
                            case 11:
                                GameState.startCutscene(readArg8());
                                return false;
                            case 12:
                                findCollision();
                                break;
                            case 15:
                                drawSelf();
                                break;
                            case 16:
                                GameState.lastString = readString();
                                break;
                            // Stores a shape's size in 64ths of a cell; a width of 16 pixels at
                            // unitWidth 16 gives 64.
                            case 17:
                                int idx2 = readArg8() - 2;
                                byte regX = GameState.code[pc++];
                                byte regY = GameState.code[pc++];
                                storeValue(regX, cellXFromPixels(GameState.shapeWidth(idx2) << 7));
                                storeValue(regY, cellYFromPixels(GameState.shapeHeight(idx2) << 7));
                                break;
                            // Sub-ops 18 and 19 jump to an absolute address when condFlag equals
                            // or differs from the operand.
                            case 18:
                                arg = readArg8();
                                int target = readOffset();
                                if (condFlag == arg)
                                {
                                    pc = target;
                                    nextPc = pc;
                                    break;
                                }
                                break;
                            case 19:
                                arg = readArg8();
                                target = readOffset();
                                if (condFlag != arg)
                                {
                                    pc = target;
                                    nextPc = pc;
                                    break;
                                }
                                break;
                            // Switch over pairs: a count, then entries of a 16-bit value and a
                            // 16-bit offset relative to the position after the count. The first
                            // equal value jumps; with no match, pc ends after the table, since
                            // each miss skips its offset.
                            case 20:
                                arg = readArg8();
                                int count = readShort();
                                savedPc = pc;
                                for (int idx3 = 0; idx3 < count; idx3++)
                                {
                                    if (arg == readShort())
                                    {
                                        pc = savedPc + readShort();
                                        nextPc = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                break;
                            case 21:
                                storeValue(GameState.code[pc++], readInt());
                                break;
                            // 16-bit skip relative to its own high byte: a low byte at 400 and
                            // high byte at 401 with skip 10 lands on 411.
                            case 22:
                                int skip = GameState.code[pc++] & 255
                                    | GameState.code[pc] << 8;
                                pc += skip;
                                nextPc = pc;
                                break;
                            // Stops every script; updateActors returns when it sees CGame.running
                            // cleared.
                            case 24:
                                CGame.running = false;
                                return true;
                            case 27:
                                markRemoved();
                                break;
                            // Sub-ops 28 and 29 store this actor's position in 64ths of a cell; 89
                            // and 90 do so for the target.
                            case 28:
                                storeValue(GameState.code[pc++], cellXFromPixels(fixedX));
                                break;
                            case 29:
                                storeValue(GameState.code[pc++], cellYFromPixels(fixedY));
                                break;
                            case 30:
                                GameState.tileFlag = GameState.code[pc++];
                                break;
                            // Sub-ops 33 and 34 store the cell coordinate in both the register and
                            // condFlag.
                            case 33:
                                storeValue(GameState.code[pc++], condFlag = cellX);
                                break;
                            case 34:
                                storeValue(GameState.code[pc++], condFlag = cellY);
                                break;
                            case 35:
                                GameScreen.loadKeyMap((byte) readArg8());
                                break;
                            case 36:
                                storeValue(GameState.code[pc++], targetIndex);
                                break;
                            case 38:
                                handleSystem();
                                break;
                            // The first operand is read and discarded; condFlag is 1 when
                            // GameState.hasFlag holds for the 16-bit operand.
                            case 43:
                                readArg8();
                                if (GameState.hasFlag(readShort()))
                                {
                                    condFlag = 1;
                                    break;
                                }
                                condFlag = 0;
                                break;
                            case 45:
                                storeViewOrigin();
                                break;
                            // Consumes one more byte onto opcode and does nothing else.
                            case 50:
                                int low2 = GameState.code[pc++] & 255;
                                opcode = opcode << 8 | low2;
                                break;
                            case 51:
                                // Integer square root by a fixed number of Newton steps
                                int square = readArg8();
                                int steps = readArg8();
                                // Starts from half the value; for 100 and 4 steps the guesses are
                                // 50, 26, 14, 10, 10. A value of 0 or 1 gives a start of 0, so 1
                                // is returned without iterating.
                                int root = square >> 1;
                                if (root == 0)
                                {
                                    condFlag = 1;
                                    break;
                                }
                                for (int i = 0; i < steps; i++)
                                {
                                    root = root + square / root >> 1;
                                }
                                condFlag = root;
                                break;
                            // Stores the char at an index of a text slot whose operand is stored 2
                            // higher, or 0 when the index is negative or past the slot's text
                            // length.
                            case 52:
                                reg = GameState.code[pc++];
                                idx2 = readArg8() - 2;
                                int charIdx = readArg8();
                                if ((idx = GameState.textLength(idx2)) > charIdx
                                    && charIdx >= 0)
                                {
                                    storeValue(reg, GameState.text[GameState.textOffsets[idx2]
                                        + charIdx]);
                                    break;
                                }
                                storeValue(reg, 0);
                                break;
                            // Writes one char into a text slot; the operands are the char, the
                            // slot stored 2 higher, and the index.
                            case 53:
                                char ch = (char) readArg8();
                                GameState.setStringChar(readArg8() - 2, readArg8(), ch);
                                break;
                            case 62:
                                setCamera();
                                break;
                            case 65:
                                checkCollisionAt();
                                break;
                            case 66:
                                loadWord();
                                break;
                            // Bitwise AND of a register and an operand, stored in both the
                            // register and condFlag.
                            case 68:
                                reg = GameState.code[pc++];
                                condFlag = resolveValue(reg) & (argMode != 0
                                    ? resolveValue(GameState.code[pc++])
                                    : GameState.code[pc++]);
                                storeValue(reg, condFlag);
                                break;
                            case 71:
                                parentIndex = (short) resolveValue(GameState.code[pc++]);
                                break;
                            // Adds to waitTimer, so the run order is re-sorted at the end of this
                            // frame.
                            case 73:
                                waitTimer += GameState.code[pc++] & 255;
                                break;
                            case 75:
                                condFlag = onScreen;
                                break;
                            case 76:
                                reg = GameState.code[pc++];
                                storeValue(reg, Math.abs(resolveValue(reg)));
                                break;
                            // Sub-ops 77 and 78 read and write the tile at computeCellIndex, in
                            // the byte or the short tile array as GameState.useByteTiles chooses.
                            // Outside the map both do nothing, leaving the register and condFlag
                            // as they were; a write marks the map dirty for a repaint.
                            case 77:
                                reg = GameState.code[pc++];
                                if ((idx2 = computeCellIndex()) >= GameState.tileCount
                                    || idx2 < 0)
                                {
                                    break;
                                }
                                short tileVal;
                                if (GameState.useByteTiles)
                                {
                                    tileVal = GameState.byteTiles[idx2];
                                }
                                else
                                {
                                    tileVal = GameState.shortTiles[idx2];
                                }
                                condFlag = tileVal;
                                storeValue(reg, tileVal);
                                break;
                            case 78:
                                value = readArg8();
                                if ((idx2 = computeCellIndex()) >= GameState.tileCount
                                    || idx2 < 0)
                                {
                                    break;
                                }
                                if (GameState.useByteTiles)
                                {
                                    GameState.byteTiles[idx2] = (byte) value;
                                }
                                else
                                {
                                    GameState.shortTiles[idx2] = (short) value;
                                }
                                GameState.dirty = true;
                                break;
                            // Resets a text slot to "|", terminates it right after when the slot
                            // has room, and marks the slot changed.
                            case 79:
                                idx2 = readArg8() - 2;
                                int pos = GameState.textOffsets[idx2];
                                GameState.text[pos] = '|';
                                pos++;
                                if (pos < GameState.textOffsets[idx2 + 1])
                                {
                                    GameState.text[pos] = '\0';
                                }
                                GameState.textDirty[idx2] = -1;
                                break;
                            // Copies one text slot into another up to the source terminator or the
                            // end of the source slot. The copy is terminated when the destination
                            // has room, and the destination is marked changed.
                            case 80:
                                int dstIdx = readArg8() - 2;
                                int srcIdx = readArg8() - 2;
                                int srcEnd = GameState.textOffsets[srcIdx + 1];
                                int dstPos = GameState.textOffsets[dstIdx];
                                for (int srcPos = GameState.textOffsets[srcIdx]; srcPos < srcEnd
                                    && GameState.text[srcPos] != 0;
                                    srcPos++)
                                {
                                    GameState.text[dstPos] = GameState.text[srcPos];
                                    dstPos++;
                                }
                                if (dstPos < GameState.textOffsets[dstIdx + 1])
                                {
                                    GameState.text[dstPos] = 0;
                                }
                                GameState.textDirty[dstIdx] = -1;
                                break;
                            // Calls a subroutine, rather than jumping, when the key is in the
                            // requested state.
                            case 82:
                                branchIfEqual(true);
                                break;
                            // Puts the priority in the high bits, as spawn does.
                            case 86:
                                priority = readArg8() << 16;
                                break;
                            case 87:
                                regX = GameState.code[pc++];
                                regY = GameState.code[pc++];
                                storeValue(regX, GameState.pointerX);
                                storeValue(regY, GameState.pointerY);
                                break;
                            case 88:
                                writeTile();
                                break;
                            // pc passes the register byte before the target lookup, so when the
                            // lookup throws, the register is left unchanged and decoding stays
                            // aligned.
                            case 89:
                                try
                                {
                                    storeValue(GameState.code[pc++],
                                        cellXFromPixels(actors[targetIndex].fixedX));
                                }
                                catch (Exception ex)
                                {
                                }
                                break;
                            case 90:
                                try
                                {
                                    storeValue(GameState.code[pc++],
                                        cellYFromPixels(actors[targetIndex].fixedY));
                                }
                                catch (Exception ex)
                                {
                                }
                                break;
                            case 91:
                                storeValue(GameState.code[pc++], actorIdx);
                                break;
                            // Stores the current view size in pixels into two registers.
                            case 95:
                                regX = GameState.code[pc++];
                                regY = GameState.code[pc++];
                                storeValue(regX, GameState.viewWidth);
                                storeValue(regY, GameState.viewHeight);
                                break;
                            case 96:
                                readArg8();
                                break;
                            // Remainder by a nonzero operand; 0 leaves the register unchanged.
                            case 97:
                                reg = GameState.code[pc++];
                                if ((idx2 = readArg8()) != 0)
                                {
                                    storeValue(reg, resolveValue(reg) % idx2);
                                    break;
                                }
                                break;
                            case 98:
                                checkSlope();
                                break;
                            // Sub-op 100 takes one more byte: 0 moves by signed pixel amounts, 3
                            // draws a shape sized in pixels, and 8 stores a sheet frame's size.
                            case 100:
                                int subOp = GameState.code[pc++] & 255;
                                opcode = opcode << 8 | subOp;
                                switch (subOp)
                                {
                                    case 0:
                                        translate((short) readShort(), (short) readShort());
                                        break;
                                    case 3:
                                        int flag = readShort();
                                        int w1 = readShort();
                                        int h1 = readShort();
                                        int xm = readShort();
                                        int ym = readShort();
                                        // A zero flag picks shape 7 and any other value shape 6,
                                        // as in setScale.
                                        int shape = flag == 0 ? 7 : 6;
                                        setBoundsFromSize((short) shape, (short) w1, (short) h1,
                                            (short) xm, (short) ym);
                                        break;
                                    case 8:
                                        int arg3 = readArg8();
                                        byte regW = GameState.code[pc++];
                                        byte regH = GameState.code[pc++];
                                        storeValue(regW, GameState.sheet.getWidth(arg3));
                                        storeValue(regH, GameState.sheet.getHeight(arg3));
                                        break;
                                }
                                break;
                            // Selects a layer and refreshes the layer set when one exists.
                            case 117:
                                GameState.activeLayer = (byte) readArg8();
                                if (GameState.layers != null)
                                {
                                    GameState.refreshLayers();
                                }
                                break;
                            case 122:
                                handleConfig();
                                break;
                            case 123:
                                runAnimation();
                                break;
                            case 124:
                                GameState.loadSound(GameState.soundName = readString());
                                break;
                            // 134 creates an empty array of image slots, 135 drops all images, 136
                            // loads into the current slot, 137 clears it, and 139 selects the
                            // slot.
                            case 134:
                                GameState.images = new Image[readArg8()];
                                break;
                            case 135:
                                GameState.images = null;
                                break;
                            case 136:
                                loadImage();
                                break;
                            case 137:
                                releaseImage();
                                break;
                            // Draws the image in the current slot aligned by two modes, or does
                            // nothing when the slot is empty.
                            case 138:
                                int image = currentImageIndex;
                                int xMode = readArg8();
                                int yMode = readArg8();
                                if (GameState.images[image] != null)
                                {
                                    setBoundsFromSize(image, 0, 0,
                                        GameState.images[image].getWidth(),
                                        GameState.images[image].getHeight(),
                                        xMode, yMode);
                                }
                                break;
                            case 139:
                                currentImageIndex = readArg8();
                                break;
                            case 142:
                                handleStringCode();
                                break;
                            case 147:
                                handleQuery();
                                break;
                            case 154:
                                // Builds the box from two corners given in 64ths of a cell from
                                // posX and posY. When the second corner lies left of or above the
                                // first, the box is kept unchanged.
                                int x1 = toFixedX(readArg8()) >> 7;
                                int y1 = toFixedY(readArg8()) >> 7;
                                int x2 = toFixedX(readArg8()) >> 7;
                                int y2 = toFixedY(readArg8()) >> 7;
                                if (x2 >= x1 && y2 >= y1)
                                {
                                    boundLeft = (short) (posX + x1);
                                    boundTop = (short) (posY + y1);
                                    boundRight = (short) (posX + x2);
                                    boundBottom = (short) (posY + y2);
                                }
                                break;
                            case 155:
                                checkLine();
                                break;
                            case 156:
                                // The four values are left, right, top and bottom offsets, each in
                                // the scale of its own axis.
                                int left = (toFixedX(readArg8()) >> 7) + posX;
                                int right = (toFixedX(readArg8()) >> 7) + posX;
                                int top = (toFixedY(readArg8()) >> 7) + posY;
                                int bottom = (toFixedY(readArg8()) >> 7) + posY;
                                condFlag = 0;
                                targetIndex = -1;
                                // Visits each slot once in round-robin order from the last scan
                                // position and stops at the first other live actor whose box
                                // overlaps; that actor becomes the target.
                                for (int step = 0; step < actorCount; step++)
                                {
                                    scanIndex++;
                                    if (scanIndex >= actorCount)
                                    {
                                        scanIndex = 0;
                                    }
                                    if (actors[scanIndex] != null
                                        && actors[scanIndex] != this
                                        && !actors[scanIndex].removed
                                        && actors[scanIndex].boundLeft <= right
                                        && actors[scanIndex].boundRight >= left
                                        && actors[scanIndex].boundTop <= bottom
                                        && actors[scanIndex].boundBottom >= top)
                                    {
                                        condFlag = 1;
                                        targetIndex = scanIndex;
                                        break;
                                    }
                                }
                                break;
                            case 165:
                                condFlag = 0;
                                break;
                            // Tests one bit. condFlag gets the bit's value rather than 1, so bit 3
                            // set yields 8.
                            case 167:
                                condFlag
                                    = resolveValue(GameState.code[pc++])
                                    & (1
                                    << (argMode != 0
                                    ? resolveValue(GameState.code[pc++])
                                    : GameState.code[pc++]));
                                break;
                            // Clears the bit when the value operand is 0; otherwise ORs the value
                            // in at that bit, so value 3 at bit 2 sets bits 2 and 3.
                            case 168:
                                reg = GameState.code[pc++];
                                int bit = readArg8();
                                if ((idx2 = readArg8()) == 0)
                                {
                                    condFlag = resolveValue(reg) & ~(1 << bit);
                                }
                                else
                                {
                                    condFlag = resolveValue(reg) | idx2 << bit;
                                }
                                storeValue(reg, condFlag);
                                break;
                            case 169:
                                value = readArg8();
                                addr = readOffset();
                                wordIdx = readArg8() << 2;
                                GameState.code[addr + wordIdx] = (byte) value;
                                GameState.code[addr + wordIdx + 1] = (byte) (value >> 8);
                                GameState.code[addr + wordIdx + 2] = (byte) (value >> 16);
                                GameState.code[addr + wordIdx + 3] = (byte) (value >>> 24);
                                break;
                            // Sub-ops 170 and 171 turn 64ths of a cell into pixels: 32 at
                            // unitWidth 16 gives 8.
                            case 170:
                                storeValue(GameState.code[pc++],
                                    readArg8() * unitWidth >> 6);
                                break;
                            case 171:
                                storeValue(GameState.code[pc++],
                                    readArg8() * unitHeight >> 6);
                                break;
                            // Box for shape 13, with width and height in 64ths of a cell followed
                            // by the two anchor modes; it is queued even off screen.
                            case 176:
                                setBoundsFromSize((short) 13,
                                    (short) (toFixedX(readShort()) >> 7),
                                    (short) (toFixedY(readShort()) >> 7),
                                    (short) readShort(), (short) readShort());
                                break;
                            // Stores the length of a text slot whose operand is stored 2 higher.
                            case 177:
                                storeValue(GameState.code[pc++],
                                    GameState.textLength(readArg8() - 2));
                                break;
                            // Sub-ops 180 and 181 write and read a byte of whichever map array
                            // GameState.useMapB picks, at column plus row times mapWidth.
                            case 180:
                                int mx = readArg8();
                                int my = readArg8();
                                int mv = readArg8();
                                int mapIdx = mx + my * GameState.mapWidth;
                                if (GameState.useMapB)
                                {
                                    GameState.mapDataB[mapIdx] = (byte) mv;
                                }
                                else
                                {
                                    GameState.mapDataA[mapIdx] = (byte) mv;
                                }
                                GameState.dirty = true;
                                break;
                            case 181:
                                mapIdx = readArg8() + readArg8() * GameState.mapWidth;
                                if (GameState.useMapB)
                                {
                                    condFlag = GameState.mapDataB[mapIdx];
                                    break;
                                }
                                condFlag = GameState.mapDataA[mapIdx];
                                break;
                            case 187:
                                setupDialog();
                                break;
                            case 188:
                                skipByte();
                                break;
                            // 188 skips one byte, 189 skips one unless Clock.isExpired() is true,
                            // and 190 appends a byte to opcode.
                            case 189:
                                skipIfEnabled();
                                break;
                            case 190:
                                readExtOp();
                                break;
                            case 194:
                                executeExt();
                                break;
                            case 195:
                                pc++;
                                break;
                            // Stores the width and height of the current box.
                            case 197:
                                regX = GameState.code[pc++];
                                regY = GameState.code[pc++];
                                storeValue(regX, boundRight - boundLeft);
                                storeValue(regY, boundBottom - boundTop);
                                break;
                            case 198:
                                handleSound();
                                break;
                            case 202:
                                condFlag = 5322;
                                break;
                            // Reads the tile at a cell. In screen layouts the cell is taken
                            // relative to the cell under the view's top-left corner, rounded to
                            // the nearest cell.
                            case 211:
                                mx = readArg8();
                                my = readArg8();
                                byte destReg = GameState.code[pc++];
                                if (layoutMode != 0)
                                {
                                    // Doubling before the divide gives half cells. With camera
                                    // plus offset 24 and cellWidth 16, 48 / 16 is 3, half of that
                                    // is 1, and the odd bit adds 1, so the column moves by 2.
                                    int cellX2 = (GameState.cameraX + offsetX
                                        << 1) / cellWidth;
                                    mx += cellX2 >> 1;
                                    if ((cellX2 & 1) != 0)
                                    {
                                        mx++;
                                    }
                                    int cellY2 = (GameState.cameraY + offsetY
                                        << 1) / cellHeight;
                                    my += cellY2 >> 1;
                                    if ((cellY2 & 1) != 0)
                                    {
                                        my++;
                                    }
                                }
                                if ((mapIdx = mx + my * GameState.mapWidth)
                                    >= GameState.tileCount || mapIdx < 0)
                                {
                                    break;
                                }
                                condFlag = GameState.tileMap[mapIdx];
                                storeValue(destReg, condFlag);
                                break;
                            case 214:
                                handleFlag();
                                break;
                            // Sets GameState.timer from a 32-bit operand.
                            case 229:
                                GameState.timer = readInt();
                                break;
                            // Skips a 24-bit operand.
                            case 233:
                                readOffset();
                                break;
                            // Stores the animation's current group offset in a register and in
                            // condFlag.
                            case 238:
                                storeValue(readArg8(), sequenceFrame);
                                condFlag = sequenceFrame;
                                break;
                            case 239:
                                loadSettings();
                                break;
                            // Takes another byte. 126 sets the sound text from a slot stored 2
                            // higher and yields; other values do nothing.
                            case 240:
                                switch (GameState.code[pc++] & 255)
                                {
                                    case 126:
                                        GameState.setSoundText(GameState.readText(readArg8() - 2));
                                        return false;
                                }
                                break;
                            case 255:
                                handleExtendedCommand();
                                break;
                            // Unknown sub-ops print the accumulated opcode and go on with the next
                            // byte, so their operands are decoded as opcodes.
                            default:
                                System.err.println("Debug-Info: Unknown command: 0x3f" + Integer.toHexString(opcode));
                                break;
                        }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception prints its trace and stops every script; updateActors then ends the
            // frame.
            ex.printStackTrace();
            CGame.running = false;
            return true;
        }
    }

    /**
     * Branches on the pressed-key table. A negative key number branches while that key is not
     * pressed; a positive one branches when it is pressed and clears the entry, so one press is
     * taken once.
     */
    private void branchIfSet(boolean unused)
    {
        tempA = readArg8();
        nextPc = readOffset();
        if (tempA < 0)
        {
            if (GameScreen.pressedKeys[-tempA] == 0)
            {
                pc = nextPc;
            }
            return;
        }
        if (GameScreen.pressedKeys[tempA] != 0)
        {
            pc = nextPc;
            GameScreen.pressedKeys[tempA] = 0;
        }
    }

    /**
     * Branches on the released-key table, comparing with GameScreen.idleCount. A negative key
     * branches when the entry is 0 or greater than the current frame count; a positive key
     * branches when the entry is nonzero and clears it.
     */
    private void branchIfCounted(boolean unused)
    {
        tempA = readArg8();
        nextPc = readOffset();
        if (tempA < 0)
        {
            if (GameScreen.releasedKeys[-tempA] == 0 || GameScreen.releasedKeys[-tempA] > GameScreen.idleCount)
            {
                pc = nextPc;
            }
            return;
        }
        if (GameScreen.releasedKeys[tempA] != 0)
        {
            pc = nextPc;
            GameScreen.releasedKeys[tempA] = 0;
        }
    }

    /**
     * Compares the held-key state with 1, or with 0 for a negative key number. On a match it
     * jumps, or with doPush calls the address as a subroutine.
     */
    private void branchIfEqual(boolean doPush)
    {
        tempA = readArg8();
        nextPc = readOffset();
        tempB = 1;
        if (tempA < 0)
        {
            tempB = 0;
            tempA = -tempA;
        }
        if (GameScreen.keyState[tempA] == tempB)
        {
            if (doPush)
            {
                pushState(selfIndex, selfIndex);
                return;
            }
            pc = nextPc;
        }
    }

    /**
     * Draws a sized shape: a flag choosing shape 7 (0) or 6, width and height in 64ths of a cell,
     * and two anchor modes. A positive size that rounds to 0 pixels becomes 1, so 2 at unitWidth
     * 16 (half a pixel) still draws; a non-positive size draws nothing.
     */
    private void setScale()
    {
        tempA = readShort();
        tempD = readShort();
        tempC = toFixedX(tempD) >> 7;
        tempB = tempC == 0 && tempD > 0 ? 1 : tempC;
        tempD = readShort();
        tempC = toFixedY(tempD) >> 7;
        tempC = tempC == 0 && tempD > 0 ? 1 : tempC;
        tempD = readShort();
        tempE = readShort();
        if (tempA == 0)
        {
            tempA = 7;
        }
        else
        {
            tempA = 6;
        }
        if (tempC > 0 && tempB > 0)
        {
            setBoundsFromSize((short) tempA, (short) tempB, (short) tempC,
                (short) tempD, (short) tempE);
        }
    }

    /**
     * Places the actor from a position in 64ths of a cell, recomputes cell and sub-cell from
     * cellWidth and cellHeight, and clears the frame.
     */
    private void setPositionFixedFromCell()
    {
        frameIndex = -1;
        fixedX = toFixedX(readShort());
        fixedY = toFixedY(readShort());
        posX = (short) (fixedX >> 7);
        posY = (short) (fixedY >> 7);
        cellX = (short) (posX / cellWidth);
        cellY = (short) (posY / cellHeight);
        subX = (short) (posX - cellX * cellWidth);
        subY = (short) (posY - cellY * cellHeight);
    }

    /**
     * Sets a probe point from an offset in 64ths of a cell and an anchor on the box: 0 centre, 1
     * bottom-left, 2 bottom-right, 3 top centre, 4 bottom centre, 5 position plus offset, others
     * the position alone. It can switch frame first, and puts the tile under the point into
     * condFlag, or emptyTile outside the map.
     */
    private void computePointer()
    {
        pivotX = (short) (toFixedX(readArg8()) >> 7);
        pivotY = (short) (toFixedY(readArg8()) >> 7);
        tempA = readArg8();
        tempD = readArg8();
        // Frame -1 keeps the current frame, and anchor 5 never sets a frame.
        if (tempA != -1 && tempD != 5)
        {
            setFrame((short) tempA);
        }
        switch (tempD)
        {
            case 0:
                pivotX = (short) ((boundLeft + boundRight >> 1) + pivotX);
                pivotY = (short) ((boundTop + boundBottom >> 1) + pivotY);
                break;
            case 1:
                pivotX += boundLeft;
                pivotY += boundBottom;
                break;
            case 2:
                pivotX += boundRight;
                pivotY += boundBottom;
                break;
            case 3:
                pivotX = (short) ((boundLeft + boundRight >> 1) + pivotX);
                pivotY += boundTop;
                break;
            case 4:
                pivotX = (short) ((boundLeft + boundRight >> 1) + pivotX);
                pivotY += boundBottom;
                break;
            case 5:
                pivotX += posX;
                pivotY += posY;
                break;
            default:
                pivotX = posX;
                pivotY = posY;
                break;
        }
        // Screen layouts convert the point to world coordinates before finding the cell.
        if (layoutMode != 0)
        {
            pivotX += GameState.cameraX + offsetX;
            pivotY += GameState.cameraY + offsetY;
        }
        cellColumn = (short) (pivotX / cellWidth);
        cellRow = (short) (pivotY / cellHeight);
        tempC = cellColumn + cellRow * GameState.mapWidth;
        if (tempC < GameState.tileCount && tempC >= 0)
        {
            condFlag = GameState.tileMap[tempC];
            return;
        }
        condFlag = GameState.emptyTile;
    }

    /**
     * Sets the layout and its grid. 0 is world space with tile-sized cells; 1, 2 and 3 split the
     * view into 8, 16 or 15 cells per axis with the leftover centred; 4 to 6 use tile-sized cells
     * centred horizontally with different vertical anchors. With viewWidth 176 and layout 3, cells
     * are 11 wide and the margin is (176 - 165) / 2 = 5.
     */
    private void setLayoutMode()
    {
        layoutMode = (byte) readArg8();
        // Any screen layout turns off culling for this actor.
        if (layoutMode != 0)
        {
            animState = -1;
        }
        switch (layoutMode)
        {
            case 0:
                unitWidth = (short) GameState.TILE_WIDTH;
                unitHeight = (short) GameState.TILE_HEIGHT;
                offsetX = 0;
                offsetY = 0;
                break;
            case 1:
                unitWidth = (short) (GameState.viewWidth >> 3);
                unitHeight = (short) (GameState.viewHeight >> 3);
                offsetX = (short) (GameState.viewWidth - (unitWidth << 3) >> 1);
                offsetY = (short) (GameState.viewHeight
                    - (unitHeight << 3) >> 1);
                break;
            case 2:
                unitWidth = (short) (GameState.viewWidth >> 4);
                unitHeight = (short) (GameState.viewHeight >> 4);
                offsetX = (short) (GameState.viewWidth - (unitWidth << 4) >> 1);
                offsetY = (short) (GameState.viewHeight
                    - (unitHeight << 4) >> 1);
                break;
            case 3:
                unitWidth = (short) (GameState.viewWidth / 15);
                unitHeight = (short) (GameState.viewHeight / 15);
                offsetX = (short) (GameState.viewWidth
                    - unitWidth * 15 >> 1);
                offsetY = (short) (GameState.viewHeight
                    - unitHeight * 15 >> 1);
                break;
            case 4:
                unitWidth = (short) GameState.TILE_WIDTH;
                unitHeight = (short) GameState.TILE_HEIGHT;
                offsetX = (short) (GameState.viewWidth
                    - GameState.TILE_WIDTH >> 1);
                offsetY = (short) (-GameState.TILE_HEIGHT >> 1);
                break;
            case 5:
                unitWidth = (short) GameState.TILE_WIDTH;
                unitHeight = (short) GameState.TILE_HEIGHT;
                offsetX = (short) (GameState.viewWidth
                    - GameState.TILE_WIDTH >> 1);
                offsetY = (short) (GameState.viewHeight
                    - GameState.TILE_HEIGHT >> 1);
                break;
            case 6:
                unitWidth = (short) GameState.TILE_WIDTH;
                unitHeight = (short) GameState.TILE_HEIGHT;
                offsetX = (short) (GameState.viewWidth
                    - GameState.TILE_WIDTH >> 1);
                offsetY = (short) (GameState.viewHeight
                    - (GameState.TILE_HEIGHT >> 1));
                break;
        }
        cellWidth = unitWidth;
        cellHeight = unitHeight;
    }

    /**
     * Searches for another live actor whose box overlaps this one, optionally after switching
     * frame. The first found in round-robin order becomes the target and condFlag is set to 1;
     * otherwise condFlag is 0 and there is no target.
     */
    private void findCollision()
    {
        tempA = readArg8();
        if (tempA != -1)
        {
            setFrame((short) tempA);
        }
        condFlag = 0;
        targetIndex = -1;
        for (int step = 0; step < actorCount; step++)
        {
            scanIndex++;
            if (scanIndex >= actorCount)
            {
                scanIndex = 0;
            }
            if (actors[scanIndex] == null
                || actors[scanIndex] == this
                || actors[scanIndex].removed
                || actors[scanIndex].boundLeft > boundRight
                || actors[scanIndex].boundRight < boundLeft
                || actors[scanIndex].boundTop > boundBottom
                || actors[scanIndex].boundBottom < boundTop)
            {
                continue;
            }
            condFlag = 1;
            targetIndex = scanIndex;
            return;
        }
    }

    /**
     * Queues a draw at the actor's pixel position unless Clock.isExpired() is true.
     */
    private void drawSelf()
    {
        Object obj = null;
        if (Clock.isExpired())
        {
            return;
        }
        GameState.queueSelf(posX, posY);
    }

    /**
     * Marks the target for removal unless it is this actor, outside the table, empty or flagged.
     */
    private void markRemoved()
    {
        if (targetIndex == selfIndex)
        {
            return;
        }
        if (targetIndex >= 0 && targetIndex < actorCount
            && actors[targetIndex] != null && !actors[targetIndex].flagged)
        {
            actors[targetIndex].removed = true;
        }
    }

    /**
     * Sub-op 0 saves and sub-op 1 loads saveData through the default record store, with condFlag 1
     * on success.
     */
    private void handleSystem()
    {
        tempE = GameState.code[pc++];
        opcode = opcode << 8 | tempE;
        switch (tempE)
        {
            case 0:
                condFlag = saveToRecordStore("") ? 1 : 0;
                return;
            case 1:
                condFlag = loadFromRecordStore("") ? 1 : 0;
                break;
        }
    }

    /**
     * Stores the world position of the grid origin in 64ths of a cell: the camera minus the grid
     * margin in world layout, and minus the margin alone in screen layouts.
     */
    private void storeViewOrigin()
    {
        tempA = GameState.code[pc++];
        tempB = GameState.code[pc++];
        int ofsX = 0;
        int ofsY = 0;
        if (layoutMode == 0)
        {
            ofsX += GameState.cameraX;
            ofsY += GameState.cameraY;
        }
        storeValue(tempA, cellXFromPixels(ofsX - offsetX << 7));
        storeValue(tempB, cellYFromPixels(ofsY - offsetY << 7));
    }

    /**
     * Snaps the camera to a cell. The target is set in fixed point, clamped and copied to the
     * position with speed 0, and cameraX and cameraY are derived after subtracting the anchor; the
     * map becomes active and is repainted. With 16-pixel tiles, cell 3 gives target 6144, which is
     * 48 pixels before clamping.
     */
    private void setCamera()
    {
        tempA = readArg8();
        tempB = readArg8();
        tempC = 7;
        GameState.cameraTargetX = tempA * GameState.TILE_WIDTH << tempC;
        GameState.cameraTargetY = tempB * GameState.TILE_HEIGHT << tempC;
        GameState.clampCamera();
        GameState.cameraPosX = GameState.cameraTargetX;
        GameState.cameraPosY = GameState.cameraTargetY;
        GameState.cameraSpeedX = 0;
        GameState.cameraSpeedY = 0;
        GameState.cameraX = GameState.cameraPosX - GameState.cameraAnchorX >> 7;
        GameState.cameraY = GameState.cameraPosY - GameState.cameraAnchorY >> 7;
        GameState.mapActive = true;
        GameState.dirty = true;
    }

    /**
     * Tests overlap with the parent actor only, optionally after a frame switch, and makes it the
     * target on a hit; nothing is read when Clock.isExpired() is true.
     */
    private void checkCollisionAt()
    {
        Object obj = null;
        if (Clock.isExpired())
        {
            return;
        }
        tempA = readArg8();
        if (tempA != -1)
        {
            setFrame((short) tempA);
        }
        condFlag = 0;
        targetIndex = -1;
        if (actors[parentIndex] != null
            && !actors[parentIndex].removed
            && actors[parentIndex].boundLeft <= boundRight
            && actors[parentIndex].boundRight >= boundLeft
            && actors[parentIndex].boundTop <= boundBottom
            && actors[parentIndex].boundBottom >= boundTop)
        {
            condFlag = 1;
            targetIndex = parentIndex;
        }
    }

    /**
     * Reads a little-endian 32-bit table entry at the address plus four times the index.
     */
    private void loadWord()
    {
        tempA = GameState.code[pc++];
        tempB = readOffset();
        tempC = readArg8() << 2;
        tempD = GameState.code[tempB + tempC];
        tempD &= 0xff;
        tempE = GameState.code[tempB + tempC + 1];
        tempE &= 0xff;
        tempD += tempE << 8;
        tempE = GameState.code[tempB + tempC + 2];
        tempE &= 0xff;
        tempD += tempE << 16;
        tempE = GameState.code[tempB + tempC + 3] << 24;
        tempD += tempE;
        storeValue(tempA, tempD);
    }

    /**
     * Writes a tile byte at a cell given by two operands; screen layouts shift the cell by the one
     * under the view origin, rounded as in sub-op 211. Writes outside the map are dropped, and
     * nothing is read when Clock.isExpired() is true.
     */
    private void writeTile()
    {
        Object obj = null;
        if (Clock.isExpired())
        {
            return;
        }
        tempA = readArg8();
        tempB = readArg8();
        tempC = readArg8();
        if (layoutMode != 0)
        {
            int cx = (GameState.cameraX + offsetX << 1) / cellWidth;
            tempA += cx >> 1;
            if ((cx & 1) == 1)
            {
                tempA++;
            }
            int cy = (GameState.cameraY + offsetY << 1) / cellHeight;
            tempB += cy >> 1;
            if ((cy & 1) == 1)
            {
                tempB++;
            }
        }
        tempD = tempA + tempB * GameState.mapWidth;
        if (tempD < GameState.tileCount && tempD >= 0)
        {
            GameState.tileMap[tempD] = (byte) tempC;
        }
    }

    /**
     * Probes one step up or down. After setting a frame, it takes a distance in 64ths of a cell
     * and looks at the tiles under two points 3 pixels inside the box's left and right edges, at
     * that distance beyond the top or bottom edge. When both are below emptyTile it moves there
     * and sets condFlag 0; otherwise condFlag gets tileA, or 0 when the right-hand tile is 0. A
     * distance that rounds to 0, or a probe past the top or worldHeight, changes nothing,
     * including condFlag.
     */
    private void checkSlope()
    {
        setFrame((short) readArg8());
        tempB = readArg8();
        tempA = toFixedY(tempB) >> 7;
        if (tempA < 0)
        {
            pivotY = (short) (boundTop + tempA);
        }
        else
        {
            pivotY = (short) (boundBottom + tempA);
        }
        if (tempA < 0 && boundTop > -tempA
            || tempA > 0 && boundBottom < GameState.worldHeight - tempA)
        {
            int tileA = tileAt(boundLeft + 3, pivotY);
            int tileB = tileAt(boundRight - 3, pivotY);
            if (tileA < GameState.emptyTile && tileB < GameState.emptyTile)
            {
                moveByPixels(0, tempB);
                condFlag = 0;
                return;
            }
            if (tileB == 0)
            {
                condFlag = tileB;
                return;
            }
            condFlag = tileA;
            return;
        }
    }

    /**
     * Sub-op 11 draws shape 13 sized in pixels with two anchor modes; sub-op 12 stores a shape's
     * pixel size.
     */
    private boolean executeExt()
    {
        int ext = GameState.code[pc++] & 255;
        opcode = opcode << 8 | ext;
        switch (ext)
        {
            case 11:
                tempA = 13;
                tempB = readShort();
                tempC = readShort();
                tempD = readShort();
                tempE = readShort();
                setBoundsFromSize((short) tempA, (short) tempB, (short) tempC,
                    (short) tempD, (short) tempE);
                break;
            case 12:
                tempA = readArg8() - 2;
                tempB = GameState.code[pc++];
                tempC = GameState.code[pc++];
                storeValue(tempB, GameState.shapeWidth(tempA));
                storeValue(tempC, GameState.shapeHeight(tempA));
                break;
        }
        return true;
    }

    /**
     * 0 plays a sound when sound is on, 3 records the level and sets the player volume, and 4
     * turns sound on, or turns it off with every sound stopped.
     */
    private void handleSound()
    {
        tempE = GameState.code[pc++] & 255;
        opcode = opcode << 8 | tempE;
        switch (tempE)
        {
            case 0:
                tempA = readArg8();
                if (!CGame.soundEnabled)
                {
                    break;
                }
                CGame.initSoundPlayer();
                CGame.soundPlayer.playSound(tempA);
                break;
            case 3:
                tempA = readArg8();
                GameState.soundLevel = tempA;
                if (CGame.soundPlayer == null)
                {
                    break;
                }
                // Levels 0 and 1 both set volume 1; any other level sets -1.
                if (tempA == 0)
                {
                    tempA = 1;
                }
                if (tempA != 1)
                {
                    tempA = -1;
                }
                SoundPlayer.setVolume(tempA);
                break;
            case 4:
                tempA = readArg8();
                if (tempA == 0)
                {
                    if (CGame.soundPlayer != null)
                    {
                        CGame.soundPlayer.stopAll();
                    }
                    CGame.soundEnabled = false;
                    break;
                }
                CGame.soundEnabled = true;
                break;
        }
    }

    private void handleConfig()
    {
        switch (GameState.code[pc++] & 255)
        {
            case 0:
                // Sub-op 0 reads red, green and blue as signed bytes, which the masks treat as
                // 0-255; 255, 128 and 16 pack to 0xF00 + 0x80 + 1 = 0xF81.
                tempA = readArg8();
                tempB = readArg8();
                tempC = readArg8();
                // Packs the 8-bit red, green and blue values into 4 bits each
                TextRenderer.textColor = (short) (((tempA & 0xf0) << 4)
                    + (tempB & 0xf0) + (tempC >> 4 & 15));
                break;
        }
    }

    /**
     * Loads an image into the current slot from a path given as a literal string (0) or a text
     * slot stored 2 higher (1), each with a leading slash; condFlag is 1 when it loaded. Other
     * sub-ops do nothing.
     */
    private void loadImage()
    {
        tempA = currentImageIndex;
        String path = "";
        tempE = GameState.code[pc++] & 255;
        switch (tempE)
        {
            case 0:
                path = "/" + readString();
                // falls through
            case 1:
                if (tempE == 1)
                {
                    tempB = readArg8() - 2;
                    path = "/" + GameState.readText(tempB);
                }
                // The old image is dropped first, so it can be reclaimed before the new one loads.
                GameState.images[tempA] = null;
                GameState.images[tempA] = GameState.loadImage(path, null);
                condFlag = GameState.images[tempA] != null ? 1 : 0;
                break;
        }
    }

    private void releaseImage()
    {
        switch (GameState.code[pc++] & 255)
        {
            case 0:
                tempA = currentImageIndex;
                GameState.images[tempA] = null;
                break;
        }
    }

    /**
     * 0 writes a number as decimal text into a slot. 1 parses a slot as an int into a register,
     * storing 0 with condFlag 0 when the text is not a number.
     */
    private void handleStringCode()
    {
        switch (GameState.code[pc++] & 255)
        {
            case 0:
                tempA = readArg8() - 2;
                tempB = readArg8();
                GameState.setStringVar(tempA, Integer.toString(tempB));
                return;
            case 1:
                tempA = readArg8() - 2;
                tempB = GameState.code[pc++];
                int parsed = 0;
                try
                {
                    parsed = Integer.parseInt(GameState.readText(tempA));
                    condFlag = 1;
                }
                catch (Exception ex)
                {
                    condFlag = 0;
                }
                storeValue(tempB, parsed);
                break;
        }
    }

    /**
     * 1 sets condFlag from GameState.checkRect; its second and third operands are stored 2 higher.
     */
    private void handleQuery()
    {
        switch (GameState.code[pc++] & 255)
        {
            case 1:
                condFlag = GameState.checkRect(readArg8(), readArg8() - 2,
                    readArg8() - 2, readArg8());
                break;
        }
    }

    private void skipByte()
    {
        pc++;
    }

    private void readExtOp()
    {
        tempE = GameState.code[pc++] & 255;
        opcode = opcode << 8 | tempE;
    }

    /**
     * When Clock.isExpired() is true, the byte is not skipped and is decoded as the next opcode.
     */
    private void skipIfEnabled()
    {
        Object obj = null;
        if (Clock.isExpired())
        {
            return;
        }
        pc++;
    }

    // Walks the tile grid towards another actor; condFlag stays 1 if no blocking tile is hit
    private void checkLine()
    {
        // Operands are the target actor, a start offset x and y in 64ths of a cell, and a step
        // limit where -1 means none.
        tempA = readArg8();
        tempB = toFixedX(readArg8());
        tempC = toFixedY(readArg8());
        tempD = readArg8();
        // Distance in pixels from the start point to the target's position.
        int dx = actors[tempA].fixedX - fixedX - tempB >> 7;
        int dy = actors[tempA].fixedY - fixedY - tempC >> 7;
        pivotX = (short) ((tempB >> 7) + posX);
        pivotY = (short) ((tempC >> 7) + posY);
        if (layoutMode != 0)
        {
            pivotX += GameState.cameraX + offsetX;
            pivotY += GameState.cameraY + offsetY;
        }
        cellColumn = (short) (pivotX / cellWidth);
        cellRow = (short) (pivotY / cellHeight);
        condFlag = 1;
        targetIndex = (short) tempA;
        // A target within one cell on both axes counts as visible at once.
        if (Math.abs(dx) < cellWidth && Math.abs(dy) < cellHeight)
        {
            return;
        }
        // Walks the longer axis one cell at a time, keeping the fraction along the other axis in
        // 128ths of a cell; dx 64 and dy 16 give a slope of 32, so the row moves every fourth
        // column.
        if (Math.abs(dx) >= Math.abs(dy))
        {
            int stepX = dx < 0 ? -1 : 1;
            int slope = (dy << 7) / Math.abs(dx);
            int acc = (pivotY - cellRow * cellHeight << 7) / cellHeight;
            cellColumn += stepX;
            while (cellColumn != actors[tempA].cellX)
            {
                // Each cell visited uses one step of the limit; running out ends with condFlag 0.
                if (tempD != -1)
                {
                    if (tempD <= 0)
                    {
                        condFlag = 0;
                        targetIndex = -1;
                        return;
                    }
                    tempD--;
                }
                acc += slope;
                if (acc >= 128)
                {
                    cellRow++;
                    acc -= 128;
                }
                else if (acc <= -128)
                {
                    cellRow--;
                    acc += 128;
                }
                int tileIdx = cellColumn + cellRow * GameState.mapWidth;
                // A tile at or above emptyTile blocks the line.
                if (GameState.tileMap[tileIdx] >= GameState.emptyTile)
                {
                    condFlag = 0;
                    targetIndex = -1;
                    return;
                }
                cellColumn += stepX;
            }
        }
        else
        {
            int stepY = dy < 0 ? -1 : 1;
            int slope = (dx << 7) / Math.abs(dy);
            int acc = (pivotX - cellColumn * cellWidth << 7) / cellWidth;
            // The vertical walk starts from this actor's own cell row rather than the pivot's row.
            cellRow = cellY;
            while (cellRow != actors[tempA].cellY)
            {
                if (tempD != -1)
                {
                    if (tempD <= 0)
                    {
                        condFlag = 0;
                        targetIndex = -1;
                        return;
                    }
                    tempD--;
                }
                acc += slope;
                if (acc >= 128)
                {
                    cellColumn++;
                    acc -= 128;
                }
                else if (acc <= -128)
                {
                    cellColumn--;
                    acc += 128;
                }
                int tileIdx = cellColumn + cellRow * GameState.mapWidth;
                if (GameState.tileMap[tileIdx] >= GameState.emptyTile)
                {
                    condFlag = 0;
                    targetIndex = -1;
                    return;
                }
                cellRow += stepY;
            }
        }
    }

    /**
     * Reads a yes flag and a value from the resource "/gmg" when present, else from text slots 4,
     * 10 and 12, and copies the value into a slot stored 2 higher. condFlag is 1 only when the
     * flag is "t" and the value is neither "Null" nor empty.
     */
    private void loadSettings() throws IOException
    {
        tempA = readArg8() - 2;
        InputStream stream;
        boolean ok;
        String value;
        if ((stream = CGame.openResource("/gmg")) == null)
        {
            // Without the resource, both slots 4 and 10 must hold "t".
            ok = GameState.readText(4).equals("t")
                && GameState.readText(10).equals("t");
            value = GameState.readText(12);
        }
        else
        {
            ok = GameState.readLine(stream).equals("t");
            value = GameState.readLine(stream);
        }
        condFlag = 0;
        if (ok && !value.equals("Null") && value.length() != 0)
        {
            GameState.setStringVar(tempA, value);
            condFlag = 1;
        }
        if (stream != null)
        {
            stream.close();
        }
    }

    /**
     * 0 sets condFlag to 1 when the numbered actor exists with a valid slot; 1 sets or clears
     * flagged, which shields this actor from markRemoved.
     */
    private void handleFlag()
    {
        switch (GameState.code[pc++])
        {
            case 0:
                tempA = readArg8();
                condFlag = 0;
                if (tempA < actors.length && actors[tempA] != null
                    && actors[tempA].selfIndex != -1)
                {
                    condFlag = 1;
                    return;
                }
                break;
            case 1:
                tempA = readArg8();
                flagged = tempA != 0;
                break;
        }
    }

    /**
     * 0 requests quit. 1 opens a dialog with text, left, top, width and a boolean, placed at the
     * actor's screen position when visible, else at the view centre.
     */
    private void setupDialog()
    {
        switch (GameState.code[pc++] & 255)
        {
            case 0:
                GameState.quitRequested = true;
                return;
            case 1:
                GameState.dialogOpen = true;
                GameState.dialogText = readString();
                GameState.dialogLeft = readArg8();
                GameState.dialogTop = readArg8();
                GameState.dialogWidth = readArg8();
                tempA = readArg8();
                GameState.dialogBool = tempA != 0;
                if (isOnScreen())
                {
                    GameState.dialogX = screenX;
                    GameState.dialogY = screenY;
                    return;
                }
                GameState.dialogX = GameState.viewWidth >> 1;
                GameState.dialogY = GameState.viewHeight >> 1;
                break;
        }
    }

    /**
     * 2 reads and discards a string; 3 reads one operand into tempA.
     */
    private void handleExtendedCommand()
    {
        switch (GameState.code[pc++] & 255)
        {
            case 2:
                readString();
                return;
            case 3:
                tempA = readArg8();
                break;
        }
    }
}
