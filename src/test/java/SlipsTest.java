/*
 * Runs short scripts through the emulator to check how a text box is sized, how a target's Y and
 * an overlap scan use the Y scale, how a line of sight is walked past a pivot, how a compact
 * sprite sheet reads its records, how Base64Codec skips characters outside its alphabet, and where
 * op 63/239 takes its setting from. setUp sets thirteen text slots of 12 characters, one text
 * renderer and a 160 by 100 view at 0,0. tearDown removes the two resources that some of the tests
 * install.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules mended in Sprite, SpriteSheet and Base64Codec, and the "more games" setting (op 63/239). */
public class SlipsTest
{
    @Before
    public void setUp() throws Exception
    {
        Emulator.start();
        Emulator.textSlots(12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12);
        // Text box ops need a renderer to measure with.
        GameState.textRenderers = new TextRenderer[] {new TextRenderer(8, 0)};
        CGame.running = true;
        GameState.cameraX = GameState.cameraY = 0;
        GameState.viewWidth = 160;             // layout 1: cells of 20 by 12
        GameState.viewHeight = 100;
    }

    @After
    public void tearDown() throws Exception
    {
        Emulator.removeResource("gmg");
        Emulator.removeResource("c.bin");
    }

    /**
     * The loop appended at "end" repeats op 0x11 and jumps back to itself, so the script never
     * runs past its own code however many frames run.
     */
    private static void run(Emulator.Code code, int frames)
    {
        Emulator.load(code.label("end").op(0x11).op(0x05).at("end").bytes());
        Emulator.frames(frames);
    }

    @Test
    public void aLeftAlignedTextBoxIsAsWideAsItsText()
    {
        GameState.setStringVar(0, "Hello");
        run(new Emulator.Code()
            .op(0x1B, 2, 0, 0)         // op 27: slot 0, aligned 0, 0
            .op(0x3F, 197, 0, 1)       // R0, R1 = the box's size
            .show(1, 0).show(2, 1), 1);
        // The expected size is read back from GameState, so the check does not rest on any
        // particular font's measurements.
        assertEquals(GameState.shapeWidth(0), Emulator.shown(1));
        assertEquals(GameState.shapeHeight(0), Emulator.shown(2));
    }

    @Test
    public void aTargetsYIsReadInTheYScale()
    {
        run(new Emulator.Code()
            .op(0x3F, 1, 1)            // layout 1
            .op(0x12, 40, 60, 0)       // position 40,60
            .op(0x3F, 91, 5).op(0x2D, 5) // the target is this actor
            .op(0x3F, 90, 0)           // R0 = the target's Y (op 63/90)
            .op(0x3F, 29, 1)           // R1 = own Y (op 63/29)
            .show(0, 0).show(1, 1), 1);
        // The target is the actor itself, so op 63/90 must give the same Y as op 63/29.
        assertEquals(Emulator.shown(1), Emulator.shown(0));
    }

    @Test
    public void anOverlapScanOffsetsTopAndBottomInTheYScale()
    {
        run(new Emulator.Code()
            .op(0x3F, 1, 1)            // layout 1
            .op(0x12, 40, 40, 0)       // position 40,38 (the layout's top margin is 2)
            .op(0x35).at("other")
            .op(0x11)
            .op(0x3F, 156, 0, 0, 64, 64) // scan the line 12 pixels below: 64 * 12 * 2 >> 7
            .op(0x15, 0).show(0, 0)
            .op(0x05).at("end")
            .label("other")
            .op(0x12, 40, 50, 0)       // a box at 40..50, 50..52
            .op(0x3F, 100, 3).shortValue(0).shortValue(10).shortValue(2).shortValue(0).shortValue(0)
            .label("wait").op(0x11).op(0x05).at("wait"), 2);
        // The scanned line crosses the other actor's box, so the flag copied into R0 is 1.
        assertEquals(1, Emulator.shown(0));
    }

    @Test
    public void aLineOfSightWithAnOffsetIsWalkedFromThePivotToTheTarget()
    {
        // Ten columns by three rows; tileMap[14] is row 1, column 4, because 1 * 10 + 4 = 14.
        GameState.mapWidth = 10;
        GameState.tileCount = 30;
        GameState.emptyTile = 9;
        GameState.tileMap = new byte[30];
        GameState.tileMap[14] = 9;             // a wall at cell 4,1, beyond the pivot
        run(new Emulator.Code()
            .op(0x22).shortValue(1).shortValue(1) // at 24,24
            .op(0x35).at("other")
            .op(0x11)
            .op(0x3F, 155, 1, 127, 0, -1) // pivot 31 pixels right, at cell 3; the target between
            .op(0x15, 0).show(0, 0)
            .op(0x05).at("end")
            .label("other")
            .op(0x22).shortValue(2).shortValue(1) // at 40,24
            .label("wait").op(0x11).op(0x05).at("wait"), 2);
        // The walk runs from the pivot at cell 3 to the target at cell 2, so the wall at cell 4 is
        // never crossed and the flag is 1.
        assertEquals(1, Emulator.shown(0));
    }

    @Test
    public void aCompactSheetReadsItsSixAndSevenByteRecords() throws Exception
    {
        // version 6, two frames, two cells, no images; cell 1 is frame 1 (12 by 14), offset 3,5
        Emulator.putResource("c.bin", new byte[] {0, 6, 2, 0, 2, 0, 0, 0, 0,
            0, 0, 0, 0, 8, 12, 8, 14, 0, 0, 0, 0, 0, 0,
            0, 3, 0, 5, 0, 1, 0, 0, 0, 0, 0, 0});
        SpriteSheet sheet = new SpriteSheet("/c", true);
        assertEquals(12, sheet.getWidth(1));
        assertEquals(14, sheet.getHeight(1));
        // The stored offsets 3 and 5 are read back negated.
        assertEquals(-3, sheet.getOffsetX(1));
        assertEquals(-5, sheet.getOffsetY(1));
    }

    @Test
    public void base64DropsCharactersOutsideTheAlphabet() throws Exception
    {
        assertEquals("Man", Base64Codec.decodeBase64String("TWFu"));
        // The CR and LF are skipped, and "TWE=" decodes to "Ma".
        assertEquals("ManMa", Base64Codec.decodeBase64String("TWFu\r\nTWE="));
        assertEquals("M", Base64Codec.decodeBase64String("TQ=="));
        // Bytes 0xC3 and 0xFF are outside the alphabet and are skipped, leaving "TWFu".
        assertArrayEquals("Man".getBytes(), Base64Codec.decodeBase64(
            new byte[] {'T', (byte) 0xC3, 'W', (byte) 0xFF, 'F', 'u'}));
        // Padding with no data decodes to an empty array.
        assertEquals(0, Base64Codec.decodeBase64("==".getBytes()).length);
        assertEquals("Man", Base64Codec.decodeBase64String("TWFuTWE")); // a part group is dropped
    }

    @Test
    public void moreGamesSettingFromItsFileOrTheTextSlots() throws Exception
    {
        // The setting goes into slot 0, and the flag that op 63/239 sets is shown in shown(1).
        Emulator.Code readSetting = new Emulator.Code()
            .op(0x3F, 239, 2)          // op 63/239 into slot 0
            .op(0x15, 0).show(1, 0);
        GameState.setStringVar(4, "t");
        GameState.setStringVar(10, "t");
        // With no gmg resource yet, the setting comes from slot 12.
        GameState.setStringVar(12, "slots");
        run(readSetting, 1);
        assertEquals("slots", GameState.readText(0));
        assertEquals(1, Emulator.shown(1));

        GameState.setStringVar(0, "");
        // With a gmg resource, its second line is used in place of the slots.
        Emulator.putResource("gmg", "t\r\nfile\r\n".getBytes());
        // Reloading the same code runs the script again from its start.
        Emulator.load(GameState.code);
        Emulator.frames(1);
        assertEquals("file", GameState.readText(0));

        GameState.setStringVar(0, "");
        Emulator.putResource("gmg", "t\nNull\n".getBytes());
        Emulator.load(GameState.code);
        Emulator.frames(1);
        // A second line of "Null" leaves slot 0 empty and the flag 0.
        assertEquals("", GameState.readText(0));
        assertEquals(0, Emulator.shown(1));
    }
}
