package jrun.security;

import java.nio.charset.StandardCharsets;

/**
 * Reversible scrambling of data source passwords marked encrypted in jrun.xml
 * (it keeps them from being read at a glance; it is not strong encryption).
 * <code>java jrun.security.JRunCrypter password</code> prints the stored form.
 */
public class JRunCrypter {
    private static final byte[] KEY = "solberel-jrun".getBytes(StandardCharsets.UTF_8);

    public String encrypt(String plain) {
        byte[] b = plain.getBytes(StandardCharsets.UTF_8);
        StringBuffer out = new StringBuffer();
        int prev = 0;
        for (int i = 0; i < b.length; i++) {
            prev = (b[i] ^ KEY[i % KEY.length] ^ prev) & 0xff;
            out.append(Character.forDigit(prev >> 4, 16)).append(Character.forDigit(prev & 15, 16));
        }
        return out.toString();
    }

    public String decrypt(String encrypted) {
        byte[] b = new byte[encrypted.length() / 2];
        int prev = 0;
        for (int i = 0; i < b.length; i++) {
            int c = Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
            b[i] = (byte)(c ^ KEY[i % KEY.length] ^ prev);
            prev = c;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) {
        System.out.println(new JRunCrypter().encrypt(args[0]));
    }
}
