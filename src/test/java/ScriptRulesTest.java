import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of the script VM that every job rests on, each through Sprite.updateActors. */
public class ScriptRulesTest
{
    @Before
    public void setUp()
    {
        Emulator.textSlots(12, 12, 12, 12, 12, 12);
        CGame.running = true;
        // actor 0 starts at 0,0, which must be in view or it is culled
        GameState.cameraX = GameState.cameraY = 0;
        GameState.viewWidth = 160;
        GameState.viewHeight = 100;
    }

    private static void run(Emulator.Code code, int frames)
    {
        // Every program ends in a loop at "end", so running past its last op stays inside the
        // code.
        Emulator.load(code.label("end").op(0x11).op(0x05).at("end").bytes());
        Emulator.frames(frames);
    }

    @Test
    public void arithmeticComparisonsAndRegisterBanks()
    {
        run(new Emulator.Code()
            .op(0x00, 0, 7)            // R0 = 7
            .op(0x03, 1).shortValue(-300) // R1 = -300
            .op(0x00, 2, 3)            // R2 = 3
            .op(0x57, 0, 2)            // R0 *= R2: 21
            .op(0x18, 0, 0)            // R0 /= 0 is skipped
            .op(0x14, 0)               // R0--: 20
            .op(0x4A, 0, 1)            // R0 += R1: -280
            .op(0x1F, 0, 2)            // R0 >>= 2: -70
            .op(0x4E, 0, 1)            // condFlag = R0 < R1
            .op(0x15, 3)               // R3 = condFlag
            .op(0x10, 0, -100)         // condFlag = R0 > -100
            .op(0x15, 4)
            .op(0x00, 59, 5)           // register 59 is also index 120
            .op(0x40, 60, 120)         // local 0 = index 120
            .op(0x0B, 60)              // local 0 ++
            .show(0, 0).show(1, 3).show(2, 4).show(3, 60), 1);
        // 7 × 3 = 21, the division by 0 leaves it, 21 - 1 = 20, 20 + (-300) = -280, -280 >> 2 =
        // -70.
        assertEquals(-70, Emulator.shown(0));
        // -70 < -300 is false.
        assertEquals(0, Emulator.shown(1));
        // -70 > -100 is true.
        assertEquals(1, Emulator.shown(2));
        // 6 only through the aliasing: 5 written as register 59, read back as index 120 into local
        // 0, then incremented.
        assertEquals(6, Emulator.shown(3));
    }

    @Test
    public void branchesJumpsAndTables()
    {
        run(new Emulator.Code()
            .op(0x00, 2, 5)            // R2 = 5
            .op(0x08, 1)               // condFlag = 1
            .op(0x01, 1, 5)            // equal: skip 5 from the offset byte
            .op(0x00, 0, 99, 0x11)     // skipped
            .op(0x02, 1, 4)            // not taken
            .op(0x00, 0, 1)            // R0 = 1
            .op(0x04, 4)               // forward 4
            .op(0x00, 0, 99)           // skipped
            .op(0x25, 2).shortValue(0).shortValue(3) // op 37: value 2 in 0..3
            .label("table")
            .shortValue(20)            // default: to "out", counted from "table"
            .shortValue(10).shortValue(10).shortValue(13).shortValue(10)
            .op(0x00, 1, 99)           // entries 0, 1, 3 land here
            .op(0x00, 1, 2)            // entry 2: table + 11
            .op(0x05).at("next")
            .label("out")
            .op(0x00, 1, 77)
            .label("next")
            .op(0x3F, 20, 3).shortValue(2).shortValue(5).shortValue(9).shortValue(3).shortValue(14)
            .op(0x00, 2, 99, 0x00, 2, 98) // switch on 3: 14 from the first pair skips these
            .show(0, 0).show(1, 1).show(2, 2), 1);
        // R0 = 1 shows both skips landed past the writes of 99: each offset counts from its own
        // byte.
        assertEquals(1, Emulator.shown(0));
        // 2 and not 99 or 77: value 2 took its own table entry, not the shared one or the default.
        assertEquals(2, Emulator.shown(1));
        // R2 keeps 5 only if the switch jumped over both writes of 99 and 98.
        assertEquals(5, Emulator.shown(2));
    }

    @Test
    public void callsReturnToTheirCallerNested()
    {
        run(new Emulator.Code()
            .op(0x07).at("outer")      // call
            .op(0x0B, 0)               // R0++ after the return
            .show(0, 0).op(0x11)
            .label("outer")
            .op(0x00, 0, 10)
            .op(0x07).at("inner")
            .op(0x17, 0, 2)            // R0 *= 2
            .op(0x0F)                  // return
            .label("inner")
            .op(0x0A, 0, 5)            // R0 += 5
            .op(0x0F), 1);
        // Nested calls return in order: (10 + 5) × 2 = 30, then 30 + 1 = 31 after the outer
        // return.
        assertEquals(31, Emulator.shown(0));
    }

    @Test
    public void spawnedActorsRunRemoveAndFinish()
    {
        run(new Emulator.Code()
            .op(0x35).at("child")      // spawn: runs later in the same frame
            .op(0x3F, 36, 0)           // R0 = the child's index
            .op(0x35).at("finisher")
            .op(0x3F, 27)              // mark the last spawned (the finisher) removed
            .show(0, 0)
            .op(0x11)
            .label("loop").op(0x11).op(0x05).at("loop")
            .label("child")
            .op(0x3F, 91, 1)           // R1 = own index
            .show(1, 1)
            .label("wait").op(0x11).op(0x05).at("wait")
            .label("finisher")
            .op(0x00, 2, 1)
            .op(0x32), 2);             // finished: its slot is cleared
        // The child is actor 1, since actor 0 runs the script.
        assertEquals(1, Emulator.shown(0));
        assertEquals(1, Emulator.shown(1));
        // The child waits in its loop, so its slot stays filled.
        assertTrue(Sprite.actors[1] != null);
        // The finisher was marked removed and then finished, so slot 2 is empty by frame 2.
        assertNull(Sprite.actors[2]);
    }

    @Test
    public void spawnWithPrioritySortsTheDrawOrder()
    {
        run(new Emulator.Code()
            .op(0x31, 2).at("idle")    // priority 2: actor 1
            .op(0x31, 1).at("idle")    // priority 1: actor 2
            .op(0x11)
            .label("idle").op(0x11).op(0x05).at("idle"), 1);
        // Actor 0 plus the two spawned.
        assertEquals(3, Sprite.activeCount);
        assertEquals(0, Sprite.actorOrder[0]);
        assertEquals(2, Sprite.actorOrder[1]);
        assertEquals(1, Sprite.actorOrder[2]);
    }

    @Test
    public void textSlotOperations()
    {
        GameState.setStringVar(0, "ab");
        GameState.setStringVar(1, "123");
        run(new Emulator.Code()
            .op(0x3F, 53, 'z', 2, 1)   // slot 0 char 1 = 'z'
            .op(0x3F, 52, 0, 2, 0)     // R0 = slot 0 char 0
            .op(0x3F, 52, 1, 2, 7)     // R1 = slot 0 char 7: past its end
            .op(0x3F, 177, 2, 3)       // R2 = length of slot 1
            .op(0x3F, 80, 5, 3)        // slot 3 = slot 1
            .op(0x3F, 142, 1, 5, 3)    // R3 = slot 3 as a number
            .op(0x3F, 79, 6)           // slot 4 = "|"
            .show(5, 0).show(2, 1).show(1, 2).show(3, 3), 1);
        assertEquals("az", GameState.readText(0));
        // Char 0 still holds 'a'; only char 1 was replaced.
        assertEquals('a', Emulator.shown(5));
        // A char past the end of the text reads 0.
        assertEquals(0, Emulator.shown(2));
        assertEquals(3, Emulator.shown(1));
        assertEquals(123, Emulator.shown(3));
        assertEquals("|", GameState.readText(4));
        GameState.setStringVar(2, "far longer than twelve");
        // Slots were sized 12, so longer text is cut to its first 12 characters.
        assertEquals("far longer t", GameState.readText(2));
    }

    @Test
    public void tileReadsAndWrites()
    {
        GameState.mapWidth = 4;
        GameState.tileCount = 8;
        GameState.emptyTile = 9;
        GameState.useByteTiles = true;
        GameState.byteTiles = new byte[8];
        GameState.tileMap = new byte[] {0, 0, 0, 0, 0, 0, 5, 6};
        run(new Emulator.Code()
            .op(0x00, 2, 7)
            .op(0x22).shortValue(3).shortValue(1) // cell 3,1: index 7
            .op(0x3F, 78, 4)           // drawn tile at the cell = 4
            .op(0x3F, 77, 0)           // R0 = drawn tile at the cell
            .op(0x3F, 211, 2, 1, 1)    // R1 = attribute at 2,1
            .op(0x3F, 211, 4, 1, 2)    // 4,1 wraps to index 8: out of the map, R2 untouched
            .op(0x3F, 88, 1, 0, 3)     // attribute at 1,0 = 3
            .op(0x2C, 0, 0, -1, 5)     // op 44: condFlag = attribute at the actor's position
            .op(0x15, 3)
            .op(0x22).shortValue(9).shortValue(9)
            .op(0x2C, 0, 0, -1, 5)     // outside the map: emptyTile
            .op(0x15, 4)
            .show(0, 0).show(1, 1).show(2, 2).show(3, 3).show(4, 4), 1);
        // Cell 3,1 with mapWidth 4 is index 1 × 4 + 3 = 7, and with useByteTiles the write goes to
        // byteTiles.
        assertEquals(4, GameState.byteTiles[7]);
        assertEquals(4, Emulator.shown(0));
        // 2,1 is index 6, where tileMap holds 5.
        assertEquals(5, Emulator.shown(1));
        // 4,1 gives index 8, past the 8 cells of tileMap, so R2 keeps 7.
        assertEquals(7, Emulator.shown(2));
        // 1,0 is index 1.
        assertEquals(3, GameState.tileMap[1]);
        // The actor stands at cell 3,1, index 7, which holds 6.
        assertEquals(6, Emulator.shown(3));
        // Cell 9,9 lies outside the map, so emptyTile is read.
        assertEquals(9, Emulator.shown(4));
    }

    @Test
    public void cameraIsClampedToTheMapAndFollows()
    {
        GameState.cameraAnchorX = 80 << 7;
        GameState.cameraAnchorY = 50 << 7;
        GameState.mapWidth = 20;               // 320 by 160 pixels
        GameState.worldHeight = 160;
        // Starts false so that the assertion shows the script turned the map on.
        GameState.mapActive = false;
        run(new Emulator.Code()
            .op(0x3F, 4, -1)           // runs when out of view too
            .op(0x3F, 62, 50, 1)       // to tile 50,1: past the right edge
            .op(0x11)
            .op(0x22).shortValue(0).shortValue(0)
            .op(0x3F, 15)              // the camera follows the actor at 8,8
            .op(0x11), 1);
        assertTrue(GameState.mapActive);
        // 20 tiles × 16 = 320 pixels wide; with a 160 view the camera can go no further than 160.
        assertEquals(160, GameState.cameraX);  // 320 - 160
        assertEquals(0, GameState.cameraY);    // 16 is less than the anchor
        Sprite.updateActors();
        GameState.tick();
        // One tick moves the camera only part of the way toward the actor.
        assertTrue(GameState.cameraX < 160 && GameState.cameraX > 0);
        for (int i = 0; i < 30; i++)
        {
            GameState.tick();
        }
        assertEquals(0, GameState.cameraX);
        assertFalse(GameState.cameraY < 0);
    }
}
