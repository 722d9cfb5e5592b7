import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 with the alphabet A-Z, a-z, 0-9, + and /. Characters outside the table map to
 * -1.
 */
final class Base64Codec {
    private static byte[] decodeTable;
    private static byte[] encodeTable;

    static {
        decodeTable = new byte[255];
        encodeTable = new byte[64];
        int index;
        for (index = 0; index < 255; ++index) {
            decodeTable[index] = -1;
        }

        for (index = 'Z'; index >= 'A'; --index) {
            decodeTable[index] = (byte) (index - 'A');
        }

        for (index = 'z'; index >= 'a'; --index) {
            decodeTable[index] = (byte) (index - 'a' + 26);
        }

        for (index = '9'; index >= '0'; --index) {
            decodeTable[index] = (byte) (index - '0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (index = 0; index <= 25; ++index) {
            encodeTable[index] = (byte) ('A' + index);
        }

        index = 26;
        int offset = 0;
        while (index <= 51) {
            encodeTable[index] = (byte) ('a' + offset);
            ++index;
            ++offset;
        }

        index = 52;
        offset = 0;
        while (index <= 61) {
            encodeTable[index] = (byte) ('0' + offset);
            ++index;
            ++offset;
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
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
        byte[] buf = new byte[input.length];
        int count = 0;
        for (int idx = 0; idx < input.length; ++idx) {
            byte current = input[idx];
            // padding is kept, characters outside the alphabet are skipped
            if (current == '=' || current >= 0 && decodeTable[current] != -1) {
                buf[count++] = current;
            }
        }
        byte[] data = new byte[count];
        System.arraycopy(buf, 0, data, 0, count);
        if (data.length < 4) {
            return new byte[0];
        }
        // Only whole groups of four are decoded. Leftover characters after the last full group are
        // ignored, and get no room in the output.
        int blockCount = data.length / 4;
        int outIdx = 0;
        int length = blockCount << 2;
        while (data[length - 1] == '=') {
            if (--length == 0) {
                return new byte[0];
            }
        }
        // The output size is the characters left after padding minus one per group. For example,
        // "TWE=" leaves 3 characters in 1 group, giving 2 bytes, and "TWFu" gives 4 - 1 = 3 bytes.
        byte[] out = new byte[length - blockCount];
        for (int block = 0; block < blockCount; ++block) {
            int pos = block << 2;
            byte fourthChar = data[pos + 3];
            byte first = decodeTable[data[pos]];
            byte second = decodeTable[data[pos + 1]];
            // A padded group writes only the bytes its characters cover. Padding at the third
            // character gives 1 byte, and padding at the fourth gives 2.
            if (data[pos + 2] == '=') {
                out[outIdx] = (byte) (first << 2 | second >> 4);
            } else if (fourthChar == '=') {
                byte third = decodeTable[data[pos + 2]];
                out[outIdx] = (byte) (first << 2 | second >> 4);
                out[outIdx + 1] = (byte) ((second & 0xF) << 4 | third >> 2 & 0xF);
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
