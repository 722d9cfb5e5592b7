/*
 * Runs a script that starts a purchase with op 57 and reads BillingService's answer with op 58,
 * and checks what the game does when the answer is unpaid, paid, or never comes. The request runs
 * apart from the frames, so the tests wait in waitForAnswer while resultCode is 2. Holding the
 * lock on BillingService.class keeps request from returning until the first frame has read its
 * value. The paid answer is static, so a test that sets it sets it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** A purchase through op 57, the billing stand-in's answer in op 58, and the expiry check. */
public class PurchaseTest
{
    @Before
    public void setUp() throws Exception
    {
        Emulator.start();
        Emulator.textSlots(12, 12, 12);
        CGame.running = true;
        // The frames should set resultCode; -1 means none of them has yet.
        GameState.resultCode = -1;
        Emulator.load(new Emulator.Code()
            .op(0x39, 5, 2)                // op 57: level 5, text slot 0
            .op(0x3A).op(0x15, 0)          // op 58: R0 = resultCode
            .show(0, 0)
            .op(0x11)
            .op(0x3A).op(0x15, 1)
            .op(0x22).shortValue(3).shortValue(0) // op 34: cell 3,0
            .op(0x3F, 28, 2)               // R2 = the fixed X in cell units
            .show(1, 1).show(2, 2)
            .label("end").op(0x11).op(0x05).at("end").bytes());
    }

    /**
     * Polls up to 100 times, 20 ms apart, about 2 seconds in all, and stops early once resultCode
     * leaves 2.
     */
    private static void waitForAnswer() throws InterruptedException
    {
        for (int i = 0; i < 100 && GameState.resultCode == 2; i++)
        {
            Thread.sleep(20);
        }
    }

    @Test
    public void anUnpaidAnswerExpiresTheGame() throws Exception
    {
        assertTrue(!Clock.isExpired());
        synchronized (BillingService.class)    // holds the answer until op 58 has read
        {
            Emulator.frames(1);
        }
        assertEquals(2, Emulator.shown(0));    // asking
        // After the lock is released, request can return unpaid.
        waitForAnswer();
        Emulator.frames(1);
        assertEquals(0, Emulator.shown(1));    // unpaid
        assertTrue(Clock.isExpired());
        assertEquals(0, Emulator.shown(2));    // op 34 left X where it was
    }

    @Test
    public void onlyATestsOwnCallMakesThePurchasePaid() throws Exception
    {
        // Without this call every request answers unpaid.
        BillingService.answerPaid(true);
        Emulator.frames(1);
        waitForAnswer();
        Emulator.frames(1);
        // The answer is static; leaving it paid would carry into later tests.
        BillingService.answerPaid(false);
        assertEquals(1, Emulator.shown(1));
        // (3 * 16 + 8) << 6 is 56 * 64 = 3584, so shown(2) must be 224.
        assertEquals(3 * 16 + 8 << 6, Emulator.shown(2) * 16); // moved to the middle of cell 3
    }

    @Test
    public void missingBillingSettingsReportTheErrorAndAskNothing() throws Exception
    {
        // billing.cfg sits in the location CGame was loaded from.
        File settings = new File(new File(CGame.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()), "billing.cfg");
        File away = new File(settings.getPath() + ".away");
        // With the settings moved away, the request finds none; the test fails here if the rename
        // does not work.
        assertTrue(settings.renameTo(away));
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try
        {
            Emulator.frames(1);
            // Gives the request 200 ms to print its report.
            Thread.sleep(200);
        }
        finally
        {
            // Both restores are in finally so a failed frame cannot leave System.err redirected or
            // the settings file renamed.
            System.setErr(err);
            away.renameTo(settings);
        }
        assertTrue(printed.toString().startsWith("error 1 module 0 detail 5"));
        // resultCode stays 2 because no answer was ever given.
        assertEquals(2, GameState.resultCode);
    }
}
