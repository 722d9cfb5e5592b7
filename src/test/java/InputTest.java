/*
 * Checks that key presses and releases reach GameScreen's action arrays through the canvas, that a
 * key map record loads or fails, that pausing and resuming switch sound off and back on, and that
 * a script's quit stops the game loop. setUp starts the emulator and installs a key map resource
 * for record 3; tearDown removes both resources. The tests change static fields on GameScreen,
 * GameState and CGame directly, so a test that sets a lock or timer resets it before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Keys, the key map, pause and resume, and quit, through GameScreen. */
public class InputTest
{
    /**
     * The game that setUp starts; only the pause test uses it, to call pauseApp.
     */
    private CGame game;

    @Before
    public void setUp() throws Exception
    {
        game = Emulator.start();
        byte[] map = new byte[82];
        map[0] = 3;                  // record 3
        map[1 + 3] = 53;             // action 1: key '5'
        map[1 + 12] = 55;            // action 4: keys '7' and '5'
        map[1 + 13] = 53;
        // loadKeyMap reads the map from this resource name.
        Emulator.putResource("k.map", map);
    }

    @After
    public void tearDown() throws Exception
    {
        Emulator.removeResource("k.map");
        Emulator.removeResource("game.dat");
    }

    @Test
    public void aKeySetsAndClearsEveryActionThatListsIt()
    {
        // Record 3 is the one the map written in setUp holds.
        assertTrue(GameScreen.loadKeyMap(3));
        // Key 53 is listed for actions 1 and 4, so both go to 1, and index 30 is set as well;
        // action 0 lists no key and stays 0.
        CGame.gameCanvas.keyPressed(53);
        assertEquals(1, GameScreen.keyState[1]);
        assertEquals(1, GameScreen.keyState[4]);
        assertEquals(1, GameScreen.pressedKeys[4]);
        assertEquals(1, GameScreen.keyState[30]);
        assertEquals(0, GameScreen.keyState[0]);
        CGame.gameCanvas.keyReleased(53);
        assertEquals(0, GameScreen.keyState[1]);
        assertEquals(0, GameScreen.keyState[4]);
        assertEquals(1, GameScreen.releasedKeys[4]);

        // While keyLockUntil is ahead of the clock, a press of key 55, which action 4 lists,
        // changes neither keyState nor releasedKeys.
        GameScreen.keyLockUntil = Clock.now() + 60000;
        CGame.gameCanvas.keyPressed(55);
        assertEquals(0, GameScreen.keyState[4]);
        assertEquals(0, GameScreen.releasedKeys[4]);
        // The lock is static and would block keys in later tests.
        GameScreen.keyLockUntil = 0;
    }

    @Test
    public void aMissingKeyMapRecordFailsOnEveryCall()
    {
        // A second call is made so the test fails if the first failure is kept as a success.
        assertFalse(GameScreen.loadKeyMap(7));
        assertFalse(GameScreen.loadKeyMap(7));
    }

    @Test
    public void pauseMutesAndResumeRestoresTheSoundSetting()
    {
        CGame.soundEnabled = true;
        GameScreen.pendingSoundState = -1;     // no pause before this one
        GameState.pauseUntil = Clock.now() + 60000;
        game.pauseApp();
        assertTrue(CGame.soundEnabled);        // not within the grace window
        GameState.pauseUntil = 0;
        // With pauseUntil at 0 the pause goes ahead: sound is muted and pressedKeys[31] is set.
        game.pauseApp();
        assertFalse(CGame.soundEnabled);
        assertEquals(1, GameScreen.pressedKeys[31]);
        // Resuming turns sound back on and marks releasedKeys[31].
        CGame.gameCanvas.showNotify();
        assertTrue(CGame.soundEnabled);
        assertEquals(1, GameScreen.releasedKeys[31]);
    }

    @Test
    public void aScriptsQuitEndsTheGameLoop() throws Exception
    {
        byte[] file = {3, 0, 0, 0, 0x3F, 24, 0x11, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0};
        Emulator.putResource("game.dat", file);
        CGame.running = true;
        CGame.gameCanvas.run();              // sets up, runs one frame, then quits
        assertFalse(CGame.running);
        // Quitting sets pressedKeys[31], the same index that pausing sets.
        assertEquals(1, GameScreen.pressedKeys[31]);
    }
}
