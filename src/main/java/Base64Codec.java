import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 with the alphabet A-Z, a-z, 0-9, + and /. Characters outside the table map to
 * -1.
 */
final class Base64Codec {
    private static byte[] decodeTable;
    private static byte[] encodeTable;

    static {
        "\r\n".getBytes();
        decodeTable = new byte[255];
        encodeTable = new byte[64];
        int index;
        for (index = 0; index < 255; ++index) {
            decodeTable[index] = -1;
        }

        for (index = 90; index >= 65; --index) {
            decodeTable[index] = (byte) (index - 65);
        }

        for (index = 122; index >= 97; --index) {
            decodeTable[index] = (byte) (index - 97 + 26);
        }

        for (index = 57; index >= 48; --index) {
            decodeTable[index] = (byte) (index - 48 + 52);
        }

        decodeTable[43] = 62;
        decodeTable[47] = 63;

        for (index = 0; index <= 25; ++index) {
            encodeTable[index] = (byte) ('A' + index);
        }

        index = 26;
        int offset = 0;
        while (index <= 51) {
            encodeTable[index] = (byte) (offset + 97);
            ++index;
            ++offset;
        }

        index = 52;
        offset = 0;
        while (index <= 61) {
            encodeTable[index] = (byte) (offset + 48);
            ++index;
            ++offset;
        }

        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }

    public static String decodeBase64String(String encoded) {
        try {
            return new String(decodeBase64(encoded.getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any character outside the alphabet is dropped before decoding, and '=' is kept, so line
     * breaks and whitespace in the input are tolerated. Empty input, input shorter than one group,
     * or input made only of padding, gives an empty array.
     */
    public static byte[] decodeBase64(byte[] input) {
        byte[] src = input;
        byte[] buf = new byte[input.length];
        int count = 0;
        for (int idx = 0; idx < src.length; ++idx) {
            byte current;
            // padding is kept, characters outside the alphabet are skipped
            boolean valid = (current = src[idx]) == '='
                    || current >= 0 && decodeTable[current] != -1;
            if (valid) {
                buf[count++] = src[idx];
            }
        }
        byte[] trimmed = new byte[count];
        System.arraycopy(buf, 0, trimmed, 0, count);
        byte[] data = trimmed;
        if (trimmed.length < 4) {
            return new byte[0];
        }
        // Only whole groups of four are decoded. Leftover characters after the last full group are
        // ignored, and get no room in the output.
        int blockCount = data.length / 4;
        byte[] out = null;
        int outIdx = 0;
        int length = blockCount << 2;
        while (data[length - 1] == '=') {
            if (--length == 0) {
                return new byte[0];
            }
        }
        // The output size is the characters left after padding minus one per group. For example,
        // "TWE=" leaves 3 characters in 1 group, giving 2 bytes, and "TWFu" gives 4 - 1 = 3 bytes.
        out = new byte[length - blockCount];
        for (int block = 0; block < blockCount; ++block) {
            int pos = block << 2;
            byte fourthChar = data[pos + 3];
            byte first = decodeTable[data[pos]];
            byte second = decodeTable[data[pos + 1]];
            // A padded group writes only the bytes its characters cover. Padding at the third
            // character gives 1 byte, and padding at the fourth gives 2.
            if (data[pos + 2] == '='
                    || fourthChar == '=') {
                if (data[pos + 2] == '=') {
                    out[outIdx] = (byte) (first << 2 | second >> 4);
                } else if (fourthChar == '=') {
                    byte third = decodeTable[data[pos + 2]];
                    out[outIdx] = (byte) (first << 2 | second >> 4);
                    out[outIdx + 1] = (byte) ((second & 0xF) << 4 | third >> 2 & 0xF);
                }
            } else {
                byte third = decodeTable[data[pos + 2]];
                byte fourth = decodeTable[fourthChar];
                out[outIdx] = (byte) (first << 2 | second >> 4);
                out[outIdx + 1] = (byte) ((second & 0xF) << 4 | third >> 2 & 0xF);
                out[outIdx + 2] = (byte) (third << 6 | fourth);
            }
            outIdx += 3;
        }
        return out;
    }
}
