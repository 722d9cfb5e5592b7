import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The engine's shared state: the loaded game data (code, text table, tile map), the camera, the
 * draw lists that the scripts fill and renderOverlay paints, and the loading screen. Sprite, one
 * actor, extends it for its per-actor unit size.
 */
class GameState
{
    public static final int PARAM_COUNT = 60;
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;
    public static final int SAVE_SIZE = 256;
    public static final String DATA_PATH = "/game.dat";
    public static final String SHEET_PATH = "/sheet";

    public short unitWidth;
    public short unitHeight;

    // Game data
    public static byte[] code;
    public static SpriteSheet sheet;
    public static Image[] images;
    public static TextRenderer[] textRenderers;
    public static short formatVersion;
    public static int cacheMask = -1;
    public static Random random = new Random();
    public static int maxActors = 64;
    public static int activeIndex;
    public static int currentTarget = -1;
    public static boolean filterEnabled;
    public static int filterIndex;
    public static int frozen;
    public static int resultCode = -1;
    public static int pointerX;
    public static int pointerY;
    public static int defaultLoopCount = 1;
    public static int stateCounter;

    // Text table: slot i spans textOffsets[i] to textOffsets[i + 1]
    public static char[] text;
    public static int[] textOffsets;
    public static byte[] textDirty;

    // Tile map
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCount;
    public static int worldHeight;
    public static int emptyTile;
    public static byte[] tileMap;
    public static boolean useByteTiles;
    public static byte[] byteTiles;
    public static short[] shortTiles;
    public static boolean useMapB;
    public static byte[] mapDataA;
    public static byte[] mapDataB;
    public static byte[][] layers;
    public static byte activeLayer;
    public static int mapVersion;

    // Screen and camera
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int scaleDivisor = 1;
    public static int originX;
    public static int originY;
    public static long pauseUntil;
    public static boolean mapActive;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int cameraAnchorX;
    public static int cameraAnchorY;

    // Drawing
    public static boolean hasOverlay;
    public static boolean dirty;
    public static boolean dirtyFlag;
    public static boolean paintNeeded;
    public static boolean fadeActive;
    public static short bgRed;
    public static short bgGreen;
    public static short bgBlue;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int bufferA = 0;
    public static int bufferB = 1;
    /**
     * Starts different from bufferA, so scripts queue into one list while the other is painted.
     */
    private static int paintBuffer = 1;
    private static Image background;
    // Each queued entry is ENTRY ints: kind, x, y, three values of its kind and the colour then set
    private static final int ENTRY = 7;
    private static final int MAX_ENTRIES = 256;
    private static final int KIND_CELL = 0;
    private static final int KIND_IMAGE = 1;
    private static final int KIND_TEXT = 3;
    /**
     * Two lists, so the list being painted is separate from the one being filled.
     */
    static int[][] drawLists = new int[2][MAX_ENTRIES * ENTRY];
    static int[] drawCounts = new int[2];

    // Loading screen, drawn by GameScreen while inGame is set
    public static boolean inGame;
    public static boolean loading;
    public static boolean progressShown;
    public static boolean progressLocked;
    public static boolean storageBusy;
    public static int scrollPercent = -1;
    public static final boolean showBar = true;
    public static final boolean barBackground = true;
    public static final int barLeft = 10;
    public static final int barPadRight = 10;
    public static final int barInset = 16;
    public static final int barHeight = 6;
    public static final int barFrameR = 255, barFrameG = 255, barFrameB = 255;
    public static final int barBgR = 64, barBgG = 64, barBgB = 64;
    public static final int barFgR = 255, barFgG = 192, barFgB = 0;
    public static boolean hasScrollBar;
    public static SpriteSheet scrollSheet;
    public static int scrollBase;
    public static int scrollCount;
    public static int scrollCellSize;
    public static int scrollX;
    public static int scrollY;
    public static boolean smoothScroll;

    // Written by scripts only
    public static boolean dialogOpen;
    public static String dialogText;
    public static int dialogLeft;
    public static int dialogTop;
    public static int dialogWidth;
    public static boolean dialogBool;
    public static int dialogX;
    public static int dialogY;
    public static String messageText;
    public static boolean messagePending;
    public static String promptText;
    public static String titleText;
    public static String targetName;
    public static String talkTarget;
    public static boolean targetLocked;
    public static String lastString;
    public static String pendingFile;
    public static String soundName;
    public static String soundText;
    public static int soundLevel;
    public static int tileFlag;
    public static int timer;
    public static boolean quitRequested;

    /**
     * Loads the game data and the sprite sheet, and starts actor 0 at the start of the code.
     */
    public static void init()
    {
        try
        {
            InputStream is = CGame.openResource(DATA_PATH);
            // The length is two 16-bit values, low word first. Java evaluates the left operand
            // first, so the first read is the low word. Bytes 10,0,1,0 give 10 + 65536 = 65546.
            code = new byte[readValue(is) | readValue(is) << 16];
            readBytes(is, code, 0, code.length);
            int slots = readValue(is);
            // Has one extra entry, so slot i ends where slot i + 1 starts. Entry 0 stays 0.
            textOffsets = new int[slots + 1];
            textDirty = new byte[slots];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < slots; i++)
            {
                int size = readValue(is);
                textOffsets[i + 1] = textOffsets[i] + size;
                byte[] slot = new byte[size];
                readBytes(is, slot, 0, size);
                all.write(slot, 0, size);
            }
            byte[] chars = all.toByteArray();
            text = new char[chars.length];
            for (int i = 0; i < chars.length; i++)
            {
                // Each byte maps to a char from 0 to 255; the mask stops bytes of 128 and above
                // turning negative.
                text[i] = (char) (chars[i] & 255);
            }
            mapWidth = readValue(is);
            mapHeight = readValue(is);
            tileCount = mapWidth * mapHeight;
            worldHeight = mapHeight * TILE_HEIGHT;
            // Anything but 1, including the -1 read at the end of the stream, selects 16-bit
            // tiles.
            useByteTiles = is.read() == 1;
            emptyTile = is.read();
            if (useByteTiles)
            {
                byteTiles = new byte[tileCount];
                readBytes(is, byteTiles, 0, tileCount);
            }
            else
            {
                shortTiles = new short[tileCount];
                for (int i = 0; i < tileCount; i++)
                {
                    // Values of 32768 and above become negative shorts.
                    shortTiles[i] = (short) readValue(is);
                }
            }
            tileMap = new byte[tileCount];
            readBytes(is, tileMap, 0, tileCount);
            // A single byte; 0, or -1 at the end of the stream, means no layers and a fresh
            // mapDataA.
            int layerCount = is.read();
            if (layerCount > 0)
            {
                layers = new byte[layerCount][tileCount];
                for (int i = 0; i < layerCount; i++)
                {
                    readBytes(is, layers[i], 0, tileCount);
                }
                // Makes mapDataA the activeLayer entry of layers, not a copy.
                refreshLayers();
            }
            else
            {
                mapDataA = new byte[tileCount];
            }
            // Always a fresh, all-zero plane, with or without layers.
            mapDataB = new byte[tileCount];
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        sheet = new SpriteSheet(SHEET_PATH, false);
        background = Image.createImage(viewWidth, viewHeight);
        // Half the view, in 1/128 pixel units: a 240 px view gives 120 << 7 = 15360.
        cameraAnchorX = viewWidth >> 1 << 7;
        cameraAnchorY = viewHeight >> 1 << 7;
        startActors();
        hasOverlay = true;
        GameScreen.needsUpdate = true;
    }

    // Fresh actors, with actor 0 at the start of the code
    static void startActors()
    {
        Sprite.actors = new Sprite[maxActors];
        Sprite.actorOrder = new short[maxActors];
        Sprite.actorKeys = new int[maxActors];
        Sprite.actors[0] = new Sprite(0, (short) 0);
        Sprite.actorCount = 1;
        Sprite.activeCount = 1;
    }

    /**
     * One game frame: every actor runs, then the camera moves a quarter of the way to its target.
     */
    public static void tick()
    {
        Sprite.updateActors();
        inGame = loading || storageBusy;
        // Each tick moves a quarter of the remaining distance (1000 gives 250). The shift rounds
        // negative distances down, so -3 still steps by -1. Once the step is 0, the camera snaps
        // to the target.
        cameraSpeedX = (cameraTargetX - cameraPosX) >> 2;
        cameraSpeedY = (cameraTargetY - cameraPosY) >> 2;
        cameraPosX = cameraSpeedX == 0 ? cameraTargetX : cameraPosX + cameraSpeedX;
        cameraPosY = cameraSpeedY == 0 ? cameraTargetY : cameraPosY + cameraSpeedY;
        // The subtraction binds before the shift, so this is the view's top-left pixel. A position
        // of anchor + 1280 gives 10.
        int x = cameraPosX - cameraAnchorX >> 7;
        int y = cameraPosY - cameraAnchorY >> 7;
        // The background is repainted only when the whole-pixel camera position changes.
        if (x != cameraX || y != cameraY)
        {
            cameraX = x;
            cameraY = y;
            redraw();
        }
    }

    /**
     * Keeps the camera target inside the map, so the view never shows past its edges.
     */
    public static void clampCamera()
    {
        cameraTargetX = clampAxis(cameraTargetX, cameraAnchorX, mapWidth * TILE_WIDTH, viewWidth);
        cameraTargetY = clampAxis(cameraTargetY, cameraAnchorY, worldHeight, viewHeight);
    }

    private static int clampAxis(int target, int anchor, int worldSize, int viewSize)
    {
        // The subtraction binds before the shift. If the map is smaller than the view, max falls
        // below anchor and the target ends at anchor, which is camera pixel 0.
        int max = (worldSize - viewSize << 7) + anchor;
        if (target > max)
        {
            target = max;
        }
        return target < anchor ? anchor : target;
    }

    /**
     * Paints the background colour and the drawn tile plane at the camera into the background
     * image that renderOverlay puts behind the queued draws.
     */
    public static void redraw()
    {
        if (background == null)
        {
            return;
        }
        Graphics g = background.getGraphics();
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // With a negative camera, drawing starts from tile 0, offset right or down by -cameraX or
        // -cameraY.
        int left = cameraX < 0 ? 0 : cameraX / TILE_WIDTH;
        int top = cameraY < 0 ? 0 : cameraY / TILE_HEIGHT;
        // Stops at the map's edge or at the first row or column past the view.
        for (int row = top; row < mapHeight && row * TILE_HEIGHT < cameraY + viewHeight; row++)
        {
            for (int col = left; col < mapWidth && col * TILE_WIDTH < cameraX + viewWidth; col++)
            {
                int i = col + row * mapWidth;
                // Tile 0 is empty; tile n is cell n of the sprite sheet
                int tile = useByteTiles ? byteTiles[i] & 255 : shortTiles[i];
                if (tile != 0)
                {
                    sheet.draw(g, tile, col * TILE_WIDTH - cameraX, row * TILE_HEIGHT - cameraY);
                }
            }
        }
        dirty = false;
    }

    /**
     * Paints the background and then every draw that the last update queued, in order.
     */
    public static void renderOverlay(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        if (background != null)
        {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Paints the list chosen by setPaintBuffer; queue always writes to bufferA.
        int[] list = drawLists[paintBuffer];
        // Each text entry sets its own colour, so the scripts' colour is saved here and restored
        // below.
        short color = TextRenderer.textColor;
        for (int e = 0; e < drawCounts[paintBuffer] * ENTRY; e += ENTRY)
        {
            int x = list[e + 1];
            int y = list[e + 2];
            int w = list[e + 3];
            int h = list[e + 4];
            switch (list[e])
            {
                case KIND_CELL:
                    // For a cell, the third int holds the frame that queueDraw stored.
                    sheet.draw(g, w, x, y);
                    break;
                case KIND_IMAGE:
                    // An index past the images array, an unloaded image or a clip with nothing
                    // visible draws nothing.
                    if (images != null && w < images.length && images[w] != null
                        && SpriteSheet.setClipRect(g, x, y, images[w].getWidth(), images[w].getHeight()))
                    {
                        g.drawImage(images[w], x, y, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case KIND_TEXT:
                    int slot = list[e + 5];
                    TextRenderer.textColor = (short) list[e + 6];
                    // For text, w and h hold alignment modes and the next int holds the slot. With
                    // mode 1 and a width of 20, the text starts 10 px left of x.
                    textRenderers[0].drawText(g, text, textOffsets[slot], textLength(slot),
                        x - align(w, shapeWidth(slot)), y - align(h, shapeHeight(slot)));
                    break;
                // Shape 13 draws nothing; it records a clip box from x,y, w by h, which stays in
                // force until the list ends.
                case 13:
                    clipLeft = x;
                    clipTop = y;
                    clipRight = x + w;
                    clipBottom = y + h;
                    break;
                default:
                    // Rectangles take the text colour, the packed colour that op 63/122 set
                    g.setColor((list[e + 6] & 0xf00) >> 4, list[e + 6] & 0xf0, (list[e + 6] & 0xf) << 4);
                    if (SpriteSheet.setClipRect(g, x, y, w, h))
                    {
                        if (list[e] == 7)
                        {
                            g.fillRect(x, y, w, h);
                        }
                        else
                        {
                            // drawRect covers w + 1 by h + 1 pixels, so this outline fits the same
                            // w by h box as a fill.
                            g.drawRect(x, y, w - 1, h - 1);
                        }
                    }
                    break;
            }
        }
        // The scripts' colour outlasts the paint; a clip set by the list ends with it
        TextRenderer.textColor = color;
        clipLeft = clipTop = clipRight = clipBottom = 0;
    }

    // Alignment 1 centres on the position and 2 ends at it; 0 starts at it
    private static int align(int mode, int size)
    {
        // Mode 1 with a size of 20 gives 10; any mode other than 1 or 2 gives 0.
        return mode == 1 ? size >> 1 : mode == 2 ? size : 0;
    }

    public static void beginFrame()
    {
        // Clears only the list that queue fills; the painted list is kept.
        drawCounts[bufferA] = 0;
    }

    public static void setPaintBuffer(int buffer)
    {
        paintBuffer = buffer;
    }

    // Marks text slots first..last as changed
    public static void invalidateRange(int first, int last)
    {
        // last is inclusive, and indexes past the table are ignored.
        for (int i = first; i <= last && i < textDirty.length; i++)
        {
            textDirty[i] = -1;
        }
    }

    private static void queue(int kind, int x, int y, int a, int b, int c)
    {
        int n = drawCounts[bufferA];
        // Once 256 entries are queued, later draws in the frame are dropped without notice.
        if (n == MAX_ENTRIES)
        {
            return;
        }
        int[] list = drawLists[bufferA];
        int e = n * ENTRY;
        list[e] = kind;
        list[e + 1] = x;
        list[e + 2] = y;
        list[e + 3] = a;
        list[e + 4] = b;
        list[e + 5] = c;
        // The colour is captured now, so a colour change later in the frame does not reach this
        // entry.
        list[e + 6] = TextRenderer.textColor;
        drawCounts[bufferA] = n + 1;
    }

    public static void queueDraw(boolean fixed, int frame, int x, int y)
    {
        queue(KIND_CELL, x, y, frame, 0, 0);
    }

    public static void queueSprite(boolean fixed, int kind, int x, int y, int alignX, int alignY,
        int textIndex, int unused)
    {
        // The kind is stored as given: 3 is text, with alignX and alignY as alignment modes and
        // textIndex as the slot.
        queue(kind, x, y, alignX, alignY, textIndex);
    }

    public static void queueShape(boolean fixed, int shape, int x, int y, int w, int h)
    {
        queue(shape, x, y, w, h, 0);
    }

    public static void queueEffect(boolean fixed, int imageIndex, int x, int y)
    {
        queue(KIND_IMAGE, x, y, imageIndex, 0, 0);
    }

    // The camera follows the actor that draws itself here
    public static void queueSelf(int x, int y)
    {
        // The target is kept in 1/128 pixel units, as tick expects.
        cameraTargetX = x << 7;
        cameraTargetY = y << 7;
        clampCamera();
    }

    public static void refreshLayers()
    {
        mapDataA = layers[activeLayer];
        dirty = true;
    }

    public static void startCutscene(int n)
    {
        frozen = n;
    }

    // Called with the actor's stack size before each script run
    public static void setStateCounter(int count, int base)
    {
        stateCounter = count + base;
    }

    // A flag is a text slot that reads "t", as the settings slots of op 63/239 do
    public static boolean hasFlag(int n)
    {
        // Only an exact "t" counts; "T" or "true" does not.
        return readText(n).equals("t");
    }

    // 1 when text slots a and b, one after the other, fit in a box width wide and height high
    public static int checkRect(int width, int a, int b, int height)
    {
        // Widths add, because the slots sit side by side; heights take the larger.
        return shapeWidth(a) + shapeWidth(b) <= width
            && Math.max(shapeHeight(a), shapeHeight(b)) <= height ? 1 : 0;
    }

    public static void setSoundText(String s)
    {
        soundText = s;
    }

    // Plays the sound resource of that name once through MMAPI, while sound is on
    public static void loadSound(String name)
    {
        if (!CGame.soundEnabled)
        {
            return;
        }
        try
        {
            // A name ending ".wav" plays as WAV and anything else as MIDI. Any failure, such as a
            // missing resource, leaves the sound unplayed.
            Player player = Manager.createPlayer(CGame.openResource("/" + name),
                name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.setLoopCount(defaultLoopCount);
            player.start();
        }
        catch (Exception e)
        {
        }
    }

    // Text table

    public static int textLength(int slot)
    {
        int start = textOffsets[slot];
        int end = start;
        // Ends at the first zero char or at the slot's end, so a full slot needs no terminating
        // zero.
        while (end < textOffsets[slot + 1] && text[end] != 0)
        {
            end++;
        }
        return end - start;
    }

    public static String readText(int slot)
    {
        return new String(text, textOffsets[slot], textLength(slot));
    }

    public static void setStringChar(int slot, int pos, char ch)
    {
        // A position outside the slot is ignored and leaves the dirty mark unset.
        if (pos >= 0 && textOffsets[slot] + pos < textOffsets[slot + 1])
        {
            text[textOffsets[slot] + pos] = ch;
            textDirty[slot] = -1;
        }
    }

    // Copies s into the slot, cut to its size, and ends it with a zero when shorter
    public static void setStringVar(int slot, String s)
    {
        int pos = textOffsets[slot];
        int end = textOffsets[slot + 1];
        for (int i = 0; i < s.length() && pos < end; i++)
        {
            text[pos++] = s.charAt(i);
        }
        // A string that fills the slot exactly gets no zero; textLength stops at the slot's end
        // instead.
        if (pos < end)
        {
            text[pos] = 0;
        }
        textDirty[slot] = -1;
    }

    public static int shapeWidth(int slot)
    {
        return textRenderers[0].font.charsWidth(text, textOffsets[slot], textLength(slot));
    }

    public static int shapeHeight(int slot)
    {
        // Every slot counts as one line high, whatever its text.
        return textRenderers[0].getLineHeight();
    }

    // Loading screen

    /**
     * Sets the progress percent and shows it at once, since the game loop is busy while loading
     * or saving; tick() returns to the game once both have ended.
     */
    public static void setStatus(int percent)
    {
        scrollPercent = percent;
        // tick() clears inGame again once loading and storageBusy are both false.
        inGame = true;
        progressShown = true;
        // Before the MIDlet's setup there is no canvas, so only the fields change.
        if (CGame.gameCanvas != null)
        {
            CGame.gameCanvas.renderFrame();
        }
    }

    // Resources

    public static Image loadImage(String path, byte[] data)
    {
        try
        {
            // Bytes take precedence over the path; any failure gives null.
            return data != null ? Image.createImage(data, 0, data.length) : Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void resetCache()
    {
        images = null;
    }

    // Unsigned 16-bit value, low byte first
    public static int readValue(InputStream is) throws IOException
    {
        int low = is.read();
        // Java reads the low byte first: bytes 0x34,0x12 give 0x1234. At the end of the stream the
        // low read is -1, and so is the result.
        return low | is.read() << 8;
    }

    public static void readBytes(InputStream is, byte[] buf, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // A short read just loops; only the end of the stream throws.
            int n = is.read(buf, off, len);
            if (n < 0)
            {
                throw new IOException();
            }
            off += n;
            len -= n;
        }
    }

    // One line without its line break; "" at the end of the stream
    public static String readLine(InputStream is) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        // Dropping '\r' handles CRLF lines. An empty line and the end of the stream both return
        // "", so callers cannot tell them apart.
        while ((c = is.read()) != -1 && c != '\n')
        {
            if (c != '\r')
            {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
