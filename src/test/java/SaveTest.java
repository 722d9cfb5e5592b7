import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** Save and load through the RecordStore, and the progress that loading reports. */
public class SaveTest
{
    @Before
    public void setUp() throws Exception
    {
        Emulator.start();
        Emulator.textSlots(12, 12, 12, 12, 12);
        CGame.running = true;
    }

    @Test
    public void saveThenLoadBringsTheSlotsBack()
    {
        Emulator.load(new Emulator.Code()
            .op(0x3F, 38, 1).op(0x15, 0)   // load with no store yet: R0 = condFlag
            .op(0x3F, 2, 7, 0)             // save slot 0 = 7
            .op(0x3F, 2, -2, 3)            // save slot 3 = -2
            .op(0x3F, 38, 0).op(0x15, 1)   // save: R1 = condFlag
            .op(0x3F, 2, 1, 0)             // slot 0 = 1
            .op(0x3F, 38, 1).op(0x15, 2)   // load: R2 = condFlag
            .op(0x3F, 3, 3, 0)             // R3 = slot 0
            .op(0x3F, 3, 4, 3)             // R4 = slot 3
            .show(0, 0).show(1, 1).show(2, 2).show(3, 3).show(4, 4)
            .label("end").op(0x11).op(0x05).at("end").bytes());
        Emulator.frames(1);
        // A load before any save leaves condFlag 0.
        assertEquals(0, Emulator.shown(0));
        assertEquals(1, Emulator.shown(1));
        assertEquals(1, Emulator.shown(2));
        // Slot 0 was set to 1 after the save, so 7 shows that the load overwrote it.
        assertEquals(7, Emulator.shown(3));
        assertEquals(-2, Emulator.shown(4));
        assertFalse(GameState.storageBusy);
        assertTrue(GameState.inGame);          // the bar shows until the frame ends
        // Ending the frame is what clears inGame.
        GameState.tick();
        assertFalse(GameState.inGame);
    }

    @Test
    public void loadingASheetsImagesReportsProgressThenReturnsToTheGame() throws Exception
    {
        InputStream in = SaveTest.class.getResourceAsStream("/sheet0.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Read into memory because the same bytes serve as both images.
        for (int b; (b = in.read()) != -1;)
        {
            png.write(b);
        }
        Emulator.putResource("t0.png", png.toByteArray());
        Emulator.putResource("t1.png", png.toByteArray());
        // two images of group 0xFFFF, one frame, one cell
        Emulator.putResource("t.bin", new byte[] {0, 0, 1, 0, 1, 0, 2, 0, -1, -1, -1, -1, 0,
            0, 0, 16, 16, 1, 0, 0, 0, 0});
        // -1 marks "nothing reported", since 0 is a real value for the first image.
        GameState.scrollPercent = -1;
        SpriteSheet sheet = new SpriteSheet("/t", true);
        assertEquals(50, GameState.scrollPercent); // 0 for the first image, 50 for the second
        assertTrue(GameState.inGame);
        assertFalse(GameState.loading);
        assertEquals(16, sheet.getWidth(0));

        GameState.scrollPercent = -1;
        sheet.loadImages();                    // nothing left to read: no progress
        assertEquals(-1, GameState.scrollPercent);
        Emulator.load(new byte[] {0x11});
        GameState.tick();
        assertFalse(GameState.inGame);
        for (int i = 0; i < 2; i++)
        {
            Emulator.removeResource("t" + i + ".png");
        }
        Emulator.removeResource("t.bin");
    }
}
