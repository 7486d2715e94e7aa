/*
 * Answers each command from fixed hex strings chosen by class, instruction and record number, with
 * 6D00 for any other instruction. It accepts only PIN 1234 and counts down tries only for wrong
 * non-empty PINs.
 */
package com.pos.emvcore.stubs;

import com.pos.emvcore.callback.EmvCoreCallBack;

import java.math.BigInteger;
import java.util.Arrays;

/** Stand-in for the card reader with a card in it and the PIN pad; public: the typed PIN, 5F24, 8E, 82. */
public class StubCard implements EmvCoreCallBack {
    public String typedPin = "1234", expiry = "301231", cvmList = "00000000000000000100", aip = "5C00";
    private final String[][] apps = {{"A0000009990101", "4445424954", "02"}, {"A0000009990102", "435245444954", "01"}};
    private int tries = 3, atc;

    public int IccReset(byte slot, byte resetMode, byte[] data) {
        return answer("3B0200", data);
    }

    public int IccCommand(byte slot, byte[] in, byte[] out) {
        int ins = in[1] & 0xFF, p1 = in[2] & 0xFF;
        String r = "6D00";
        if (in[0] == (byte) 0x84) r = "9000";
        else if (ins == 0xA4) {
            r = "6A82";
            for (String[] app : apps)
                if (app[0].startsWith(hex(in, 5, in[4])))
                    r = tlv("6F", tlv("84", app[0]) + tlv("A5", tlv("50", app[1]) + tlv("87", app[2]))) + "9000";
        } else if (ins == 0xA8) r = tlv("80", aip + "08010201") + "9000";
        else if (ins == 0xB2 && p1 == 1)
            r = tlv("70", tlv("5A", "1234567890123456") + tlv("5F34", "01") + tlv("5F24", expiry) + tlv("9F08", "0002")
                    + tlv("8F", "01") + tlv("9F0E", "0000000000") + tlv("9F0F", "0000808000")) + "9000";
        else if (ins == 0xB2 && p1 == 2)
            r = tlv("70", tlv("9F2D", "0102030405060708") + tlv("8E", cvmList)) + "9000";
        else if (ins == 0xCA && p1 == 0x9F && in[3] == 0x17) r = String.format("9F1701%02X9000", tries);
        else if (ins == 0xAE)
            r = tlv("80", String.format("%02X%04X%016X01", p1 & 0xC0, ++atc, Arrays.hashCode(in) * 65599L + atc)) + "9000";
        else if (ins == 0x82) r = in[4] >= 8 && in[4] <= 16 ? "9000" : "6300";
        return answer(r, out);
    }

    public int IccClose(byte slot) {
        return 0;
    }

    public int OnlinePin() {
        return typedPin.isEmpty() ? 1 : 0;
    }

    public int PlainPinVerify(int retry) {
        if (typedPin.equals("1234")) return 0;
        if (!typedPin.isEmpty() && tries > 0) tries--;
        return 1;
    }

    public int EncipherPinVerify(byte[] keyId, int keylen) {
        return PlainPinVerify(tries);
    }

    private static int answer(String hex, byte[] out) {
        System.arraycopy(bytes(hex), 0, out, 0, hex.length() / 2);
        return hex.length() / 2;
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    public static String hex(byte[] b, int offset, int len) {
        String s = "";
        for (int i = offset; i < offset + len; i++) s += String.format("%02X", b[i]);
        return s;
    }

    public static byte[] bytes(String hex) {
        return Arrays.copyOfRange(new BigInteger("1" + hex, 16).toByteArray(), 1, hex.length() / 2 + 1);
    }
}
