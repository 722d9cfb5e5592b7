import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class GameStartTest
{
    @After
    public void removeGameFile() throws Exception
    {
        // Deletes the written file so later tests get the shipped resource back.
        Emulator.removeResource("game.dat");
    }

    /** The start: init() loads a game file, tick() runs its script, renderOverlay paints it. */
    @Test
    public void initLoadsTheGameAndTickRunsItsScript() throws Exception
    {
        Emulator.start();
        byte[] code = new Emulator.Code()
            .op(0x20, 0, 0, 128)             // background colour
            .op(0x3F, 122, 0, 255, 255, 255) // text colour white
            .op(0x3F, 62, 0, 0)              // camera to tile 0,0
            .op(0x22).shortValue(2).shortValue(1) // cell 2,1: position 40,24
            .label("loop")
            .op(0x1B, 2, 0, 0)               // text slot 0 at the position
            .op(0x1A, 0)                     // sheet cell 0, yield
            .op(0x05).at("loop")
            .bytes();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Only the lowest byte of the length is written, so the code must be shorter than 256
        // bytes.
        file.write(new byte[] {(byte) code.length, 0, 0, 0});
        file.write(code);
        // The slot count is 1, then one slot whose size is 2, then its chars.
        file.write(new byte[] {1, 0, 2, 0, 'H', 'i'});            // one text slot
        // mapWidth 4, mapHeight 2, then 1 for byte tiles, then emptyTile.
        file.write(new byte[] {4, 0, 2, 0, 1, 1});                // 4 by 2 byte tiles, emptyTile 1
        file.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0});          // drawn plane: tile 1 at 0,0
        // Eight bytes for tileMap, then a layer count of 0.
        file.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0});      // attribute plane, no layers
        Emulator.putResource("game.dat", file.toByteArray());

        GameState.init();
        assertEquals("Hi", GameState.readText(0));
        assertEquals(8, GameState.tileCount);
        assertTrue(GameScreen.needsUpdate);
        for (int i = 0; i < 3; i++)
        {
            GameState.tick();
        }

        // The engine's own frames leave the finished list in bufferB, which is the list asserted
        // on here.
        int[] list = GameState.drawLists[GameState.bufferB];
        assertEquals(2, GameState.drawCounts[GameState.bufferB]);
        assertEquals(3, list[0]);                  // the text slot first
        assertEquals(40, list[1]);
        assertEquals(24, list[2]);
        // Index 7 is the second entry's kind, since each entry takes 7 ints.
        assertEquals(0, list[7]);                  // then the sheet cell at the same place
        assertEquals(40, list[8]);

        Image screen = Image.createImage(GameState.viewWidth, GameState.viewHeight);
        GameState.renderOverlay(screen.getGraphics());
        assertEquals(0x000080, pixel(screen, 100, 100));  // background colour
        assertEquals(0x808080, pixel(screen, 8, 8));      // tile 1 at 0,0
        assertEquals(0xFFFFFF, pixel(screen, 40, 30));    // the cell, centred on 40,24
        assertTrue(textPixels(screen, 40, 24, 0xF0F0F0) > 0); // text colour F,F,F is drawn as F0
    }

    /** Script images, rectangles and the clip that shape 13 sets for what follows. */
    @Test
    public void imagesRectanglesAndTheClipArePainted() throws Exception
    {
        Emulator.start();
        Emulator.textSlots(1);
        CGame.running = true;
        Emulator.load(new Emulator.Code()
            .op(0x3F, 62, 0, 0)                // camera: the map is shown
            .op(0x3F, 122, 0, 255, 0, 0)       // colour red
            .op(0x3F, 134, 1).op(0x3F, 139, 0) // one image slot, slot 0 current
            .op(0x3F, 136, 0, 's', 'h', 'e', 'e', 't', '0', '.', 'p', 'n', 'g', 0)
            .op(0x15, 0).show(0, 0)            // R0 = loaded
            .op(0x22).shortValue(0).shortValue(0) // position 8,8
            .op(0x3F, 138, 0, 0)               // the image at 8,8
            .op(0x22).shortValue(3).shortValue(0) // position 56,8
            .op(0x3F, 194, 11).shortValue(8).shortValue(8).shortValue(0).shortValue(0) // clip 8 by 8
            .op(0x21).shortValue(0).shortValue(64).shortValue(64).shortValue(0).shortValue(0) // filled 16 by 16
            .label("end").op(0x11).op(0x05).at("end").bytes());
        Emulator.frames(1);
        assertEquals(1, Emulator.shown(0));
        Image screen = Image.createImage(GameState.viewWidth, GameState.viewHeight);
        GameState.renderOverlay(screen.getGraphics());
        assertEquals(0xFFFFFF, pixel(screen, 10, 10));    // the image's white half
        assertEquals(0x808080, pixel(screen, 30, 10));    // and its grey half
        assertEquals(0xF00000, pixel(screen, 60, 12));    // the rectangle inside the clip
        // The 8 by 8 clip from 56,8 ends at 64,16, so 60,12 is inside it and 68,20 is outside.
        assertTrue(pixel(screen, 68, 20) != 0xF00000);    // and not outside it
    }

    /** Each queued text and rectangle keeps the colour set before it was queued. */
    @Test
    public void queuedDrawsKeepTheirOwnColour() throws Exception
    {
        Emulator.start();
        Emulator.textSlots(2);
        // Text drawing and shapeWidth both use renderer 0, so one must exist.
        GameState.textRenderers = new TextRenderer[] {new TextRenderer(8, 0)};
        // textSlots(2) made one slot of two chars, so slot 0 reads "WW".
        GameState.text[0] = GameState.text[1] = 'W';
        Emulator.load(new Emulator.Code()
            .op(0x3F, 62, 0, 0)                   // camera: the map is shown
            .op(0x3F, 122, 0, 255, 0, 0)          // colour red
            .op(0x22).shortValue(0).shortValue(0) // position 8,8
            .op(0x21).shortValue(0).shortValue(64).shortValue(64).shortValue(0).shortValue(0) // filled 16 by 16
            .op(0x3F, 122, 0, 0, 255, 0)          // colour green
            .op(0x22).shortValue(3).shortValue(0) // position 56,8
            .op(0x1B, 2, 0, 0)                    // text slot 0 at the position
            .op(0x3F, 122, 0, 0, 0, 255)          // colour blue, nothing drawn in it
            .label("end").op(0x11).op(0x05).at("end").bytes());
        Emulator.frames(1);
        Image screen = Image.createImage(GameState.viewWidth, GameState.viewHeight);
        GameState.renderOverlay(screen.getGraphics());
        // Red 255,0,0 packs to 0xF00 and paints as 0xF00000.
        assertEquals(0xF00000, pixel(screen, 12, 12));    // the rectangle in red
        assertTrue(textPixels(screen, 56, 8, 0x00F000) > 0); // the text in green
        // Blue packs to 0x00F; renderOverlay restores it after using each entry's own colour.
        assertEquals(0x00F, TextRenderer.textColor);      // the scripts' colour is kept
    }

    // Pixels of that colour in text slot 0's box at left, top
    private static int textPixels(Image screen, int left, int top, int rgb)
    {
        int count = 0;
        for (int x = left; x < left + GameState.shapeWidth(0); x++)
        {
            for (int y = top; y < top + GameState.shapeHeight(0); y++)
            {
                count += pixel(screen, x, y) == rgb ? 1 : 0;
            }
        }
        return count;
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
