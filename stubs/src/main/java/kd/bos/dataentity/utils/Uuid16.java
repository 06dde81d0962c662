// Stand-in for the host's 16-character unique id, as used for control and row ids.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid16 {
    private static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        char[] chars = new char[16];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new Uuid16(new String(chars));
    }

    @Override
    public String toString() {
        return value;
    }
}
