/*
 * Encodes and decodes standard Base64 with the A–Z, a–z, 0–9, + and / alphabet and = padding;
 * AppSettings uses it for the stored password and the logo. The static block fills reverseIndex so
 * each alphabet character maps back to its 6-bit value, and every other ASCII character, including
 * '=', maps to 0.
 */
package app.printer;

public abstract class Base64Codec {
    public static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Indexed by character code, so decode throws ArrayIndexOutOfBoundsException for characters
     * above 127.
     */
    public static final int[] reverseIndex = new int[128];

    static {
        for (int i = 0; i < alphabet.length; i++) {
            reverseIndex[alphabet[i]] = i;
        }
    }

    /**
     * Packs up to three bytes into a 24-bit group and emits one character per 6 bits, one fewer
     * for each missing byte, then appends '=' for each missing byte. For "Ma" (0x4D 0x61) the
     * group is 0x4D6100 with one byte missing, giving "TWE=". Only the final group can be short,
     * so padding only rises there.
     */
    public static String encode(byte[] input) {
        StringBuilder encoded = new StringBuilder();
        int padding = 0;
        for (int i = 0; i < input.length; i += 3) {
            int b = ((input[i] & 0xFF) << 16 & 0xFFFFFF);
            if (i + 1 < input.length) {
                b = b | ((input[i + 1] & 0xFF) << 8);
            } else {
                padding++;
            }
            if (i + 2 < input.length) {
                b = b | (input[i + 2] & 0xFF);
            } else {
                padding++;
            }
            for (int j = 0; j < (4 - padding); j++) {
                int c = (b & 0xFC0000) >> 18;
                encoded.append(alphabet[c]);
                // Shifting left brings the next 6 bits into the position masked by 0xFC0000.
                b <<= 6;
            }
        }
        for (int i = 0; i < padding; i++) {
            encoded.append("=");
        }
        return encoded.toString();
    }

    /**
     * Input length must be a multiple of four, or charAt runs past the end. The output size is
     * length*3/4 minus the padding count, and the breaks stop writing once it is full: "TWE="
     * gives 4*3/4-1 = 2 bytes, 0x4D then 0x61.
     */
    public static byte[] decode(String input) {
        int padding = 0;
        if (input.endsWith("==")) {
            padding = 2;
        } else if (input.endsWith("=")) {
            padding = 1;
        }
        byte[] decoded = new byte[input.length() * 3 / 4 - padding];
        int j = 0;
        for (int i = 0; i < input.length(); i += 4) {
            // The first byte is all 6 bits of the first character plus the top 2 bits of the
            // second; each later byte continues the same 8-bit window across the characters.
            int b = (reverseIndex[input.charAt(i)] << 2) | (reverseIndex[input.charAt(i + 1)] >> 4);
            decoded[j++] = (byte)(b & 0xFF);
            if (j >= decoded.length) {
                break;
            }
            b = (reverseIndex[input.charAt(i + 1)] << 4) | (reverseIndex[input.charAt(i + 2)] >> 2);
            decoded[j++] = (byte)(b & 0xFF);
            if (j >= decoded.length) {
                break;
            }
            b = (reverseIndex[input.charAt(i + 2)] << 6) | reverseIndex[input.charAt(i + 3)];
            decoded[j++] = (byte)(b & 0xFF);
        }
        return decoded;
    }
}
