/**
 * Holds no state. setAu writes the purchase answer straight to GameState.resultCode, which op 58
 * reads.
 */
public final class AuHolder {
    private AuHolder(Sprite sprite, byte marker) {
    }

    public final void setAu(int au) {
        GameState.resultCode = au;
    }

    AuHolder(Sprite sprite) {
        this(sprite, (byte) 0);
    }
}
