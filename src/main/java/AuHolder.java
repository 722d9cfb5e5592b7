/**
 * Holds no state. setAu writes straight to Engine.auId.
 */
public final class AuHolder {
    private AuHolder(Sprite sprite, byte marker) {
    }

    public final void setAu(int au) {
        Engine.auId = au;
    }

    AuHolder(Sprite sprite) {
        this(sprite, (byte) 0);
    }
}
