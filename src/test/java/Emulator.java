import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test support: MicroEmulator's headless device and in-memory record stores, the MIDlet, and a
 * small assembler for the engine's bytecode.
 */
final class Emulator
{
    private static boolean started;

    /** The device as MicroEmulator's headless mode sets it up, then the game's own setup. */
    static CGame start() throws Exception
    {
        if (!started)
        {
            // The private emulator field of a new Headless holds its Common. It is set up only
            // once, as started guards, and later tests reuse it.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(new Headless());
            List params = new ArrayList();
            // "--rms memory" keeps record stores in memory, so tests write no store files.
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            started = true;
        }
        CGame game = new CGame();
        game.initGame();
        // init() builds the background image at the view size, so the view takes the canvas size
        // first.
        GameState.viewWidth = CGame.gameCanvas.getWidth();
        GameState.viewHeight = CGame.gameCanvas.getHeight();
        return game;
    }

    /** Writes a resource where the game's class loader finds it ahead of the shipped one. */
    static void putResource(String name, byte[] data) throws Exception
    {
        File root = new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    static void removeResource(String name) throws Exception
    {
        new File(new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name).delete();
    }

    /** Fresh actors with actor 0 at the start of code, as GameState.init() makes them. */
    static void load(byte[] code)
    {
        // Unlike init(), this loads no text, map or sheet; tests set up those they need.
        GameState.code = code;
        GameState.startActors();
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            // Runs only the actors; unlike tick(), this moves no camera and leaves inGame
            // unchanged.
            Sprite.updateActors();
        }
    }

    /** A text table of the given slot sizes, all empty. */
    static void textSlots(int... sizes)
    {
        GameState.textOffsets = new int[sizes.length + 1];
        for (int i = 0; i < sizes.length; i++)
        {
            GameState.textOffsets[i + 1] = GameState.textOffsets[i] + sizes[i];
        }
        // All chars start at zero, so every slot reads "".
        GameState.text = new char[GameState.textOffsets[sizes.length]];
        GameState.textDirty = new byte[sizes.length];
    }

    static int shown(int slot)
    {
        // Throws NumberFormatException if the slot does not hold a number.
        return Integer.parseInt(GameState.readText(slot));
    }

    /** Bytecode: ints are bytes; label(n) defines n; at(n) is n's 24-bit address. */
    static final class Code
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Hashtable labels = new Hashtable();
        private final List fixups = new ArrayList();

        Code op(int... bytes)
        {
            for (int b : bytes)
            {
                out.write(b);
            }
            return this;
        }

        Code label(String name)
        {
            labels.put(name, Integer.valueOf(out.size()));
            return this;
        }

        Code at(String name)
        {
            // Three zero bytes are reserved now and patched in bytes(), so a label may be defined
            // after its use.
            fixups.add(new Object[] {name, Integer.valueOf(out.size())});
            return op(0, 0, 0);
        }

        /** Op 63/142/0: the value of register reg as text into slot. */
        Code show(int slot, int reg)
        {
            return op(0xBF, 2, 142, 0, slot + 2, reg);
        }

        Code shortValue(int value)
        {
            // Low byte first, the order readValue reads.
            return op(value & 255, value >> 8 & 255);
        }

        byte[] bytes()
        {
            byte[] code = out.toByteArray();
            for (int i = 0; i < fixups.size(); i++)
            {
                Object[] fix = (Object[]) fixups.get(i);
                // A label that was never defined makes this throw NullPointerException.
                int target = ((Integer) labels.get(fix[0])).intValue();
                int pos = ((Integer) fix[1]).intValue();
                // Little-endian 24 bits: a label at 300 becomes 44, 1, 0.
                code[pos] = (byte) target;
                code[pos + 1] = (byte) (target >> 8);
                code[pos + 2] = (byte) (target >> 16);
            }
            return code;
        }
    }
}
