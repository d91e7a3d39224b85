// Stand-in for a Chinese ID card laid on a reader: it holds what such a card carries and gives
// the 1295-byte record that a reader's security module reads from it.
package host.reader;

import java.nio.charset.StandardCharsets;

public class Card {
    private final String text;
    private final byte[] photo = new byte[1024];

    /** Dates are yyyyMMdd; sexCode 1 or 2; nationCode as on the card (1 = Han); photo 1024 bytes. */
    public Card(String name, int sexCode, int nationCode, String birth, String address,
                String idNumber, String authority, String startDate, String endDate, byte[] photo) {
        // 256 text bytes in UTF-16LE: name 30, sex 2, nation 4, birth 16, address 70, id 36,
        // authority 30, start 16, end 16, then spaces to the end.
        text = pad(name, 15) + pad(String.valueOf(sexCode), 1) + pad(String.format("%02d", nationCode), 2)
                + pad(birth, 8) + pad(address, 35) + pad(idNumber, 18) + pad(authority, 15)
                + pad(startDate, 8) + pad(endDate, 8) + pad("", 18);
        if (photo != null)
            System.arraycopy(photo, 0, this.photo, 0, Math.min(photo.length, 1024));
    }

    private static String pad(String s, int chars) {
        StringBuilder b = new StringBuilder(s == null ? "" : s);
        b.setLength(Math.min(b.length(), chars));
        while (b.length() < chars)
            b.append(' ');
        return b.toString();
    }

    /** Preamble AA AA AA 96 69, length 1288, status 00 00 90, text and photo lengths, text, photo, XOR of bytes 5..1293. */
    public byte[] record() {
        byte[] r = new byte[1295];
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x08, 0, 0, (byte) 0x90, 0x01, 0x00, 0x04, 0x00};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(text.getBytes(StandardCharsets.UTF_16LE), 0, r, 14, 256);
        System.arraycopy(photo, 0, r, 270, 1024);
        for (int i = 5; i < 1294; i++)
            r[1294] ^= r[i];
        return r;
    }
}
