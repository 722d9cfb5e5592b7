/*
 * Tests SoundPlayer through two paths: one where a sound map marks files to be preloaded into a
 * players array, and one where a file is loaded only when its id is played. They also cover
 * stopping, the sound-off script op, and the volume range. Players are started on a sound thread,
 * so started() polls the private busy flag before reading currentPlayer. Private fields are read
 * by reflection through field(). setUp places the same small MIDI file at resources 0 and 1;
 * tearDown removes these and the sound map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SoundPlayer: the sound map, playing by id on both paths, stop, on and off, volume. */
public class SoundTest
{
    /**
     * A minimal MIDI file, so each sound resource holds data a Player can open.
     */
    private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 72, 100, 0x60, (byte) 0x80, 72, 0, 0,
        (byte) 0xFF, 0x2F, 0};

    @Before
    public void setUp() throws Exception
    {
        Emulator.start();
        SoundPlayer.setDefaultFlags(92);
        CGame.soundEnabled = true;
        CGame.running = true;
        // Clears any player an earlier test left on CGame.
        CGame.soundPlayer = null;
        Emulator.putResource("0", MIDI);
        Emulator.putResource("1", MIDI);
    }

    @After
    public void tearDown() throws Exception
    {
        Emulator.removeResource("s.map");
        Emulator.removeResource("0");
        Emulator.removeResource("1");
    }

    /**
     * Reads a private SoundPlayer field by reflection; pass null as owner for a static field.
     */
    private static Object field(Object owner, String name) throws Exception
    {
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The player started last, once the sound thread has started it. */
    private static Player started() throws Exception
    {
        // Waits up to 100 times 50 ms, about 5 seconds, while the sound thread is still busy.
        for (int i = 0; i < 100 && ((Boolean) field(null, "busy")).booleanValue(); i++)
        {
            Thread.sleep(50);
        }
        return (Player) field(null, "currentPlayer");
    }

    @Test
    public void anIdPlaysItsMappedFileWhenPreloaded() throws Exception
    {
        Emulator.putResource("s.map", new byte[] {2, 1, 0, 2, 6, 6}); // id 0 is file 1
        SoundPlayer sound = new SoundPlayer();
        sound.playSound(0);
        // On the preloaded path, players already holds an entry for each file.
        Player[] players = (Player[]) field(sound, "players");
        assertSame(players[1], started());
        assertEquals(Player.STARTED, players[1].getState());

        sound.playSound(2);                    // no such id
        // An unmapped id leaves the player that was started before.
        assertSame(players[1], started());
        sound.playSound(-1);                   // stops the current sound
        assertTrue(players[1].getState() != Player.STARTED);
        sound.release();
    }

    @Test
    public void anIdPlaysItsMappedFileOnDemand() throws Exception
    {
        // The 44-byte header is copied into the start of a 144-byte buffer, and the rest stays
        // zero.
        byte[] wav = new byte[144];
        byte[] header = {'R', 'I', 'F', 'F', (byte) 136, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
            16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0,
            'd', 'a', 't', 'a', 100, 0, 0, 0};
        System.arraycopy(header, 0, wav, 0, header.length);
        Emulator.putResource("1", wav);
        Emulator.putResource("s.map", new byte[] {2, 1, 0, 2, 6, 7}); // id 0 is file 1, a WAV
        SoundPlayer sound = new SoundPlayer();
        // On this path nothing is loaded until an id is played.
        assertNull(field(sound, "players"));
        sound.playSound(0);
        Player player = started();
        assertNotNull(player);
        // The WAV file is played by a sampled-audio player.
        assertTrue(player.getClass().getName().endsWith("SampledAudioPlayer"));
        sound.release();
        sound.playSound(0);                    // the released sound loads again
        assertNotNull(started());
        sound.release();
    }

    @Test
    public void soundOffStopsAndBlocksPlaying() throws Exception
    {
        Emulator.putResource("s.map", new byte[] {1, 0, 1, 6});
        Emulator.textSlots(1);
        Emulator.load(new Emulator.Code()
            .op(0x3F, 198, 0, 0)       // play sound 0
            .op(0x11)
            .op(0x3F, 198, 4, 0)       // sound off
            .op(0x3F, 198, 0, 0)       // play sound 0: blocked
            .label("end").op(0x11).op(0x05).at("end").bytes());
        Emulator.frames(1);
        // The first frame only plays the sound; the second turns sound off and tries to play it
        // again.
        Player player = started();
        assertEquals(Player.STARTED, player.getState());
        Emulator.frames(1);
        assertFalse(CGame.soundEnabled);
        // Turning sound off stops the player that was playing.
        assertTrue(player.getState() != Player.STARTED);
        // Releases the player that the script's own SoundPlayer created.
        CGame.soundPlayer.release();
    }

    @Test
    public void volumeIsKeptWithin0To100() throws Exception
    {
        // 250 is cut to 100, -5 is raised to 0, and 40 is kept as it is.
        SoundPlayer.setVolume(250);
        assertEquals(100, field(null, "volume"));
        SoundPlayer.setVolume(-5);
        assertEquals(0, field(null, "volume"));
        SoundPlayer.setVolume(40);
        assertEquals(40, field(null, "volume"));
    }
}
