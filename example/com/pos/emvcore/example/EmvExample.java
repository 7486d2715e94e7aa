/*
 * Runs one purchase through the EmvCore kernel with StubCard as reader and PIN pad. prepare loads
 * terminal parameters, three AIDs and one CA public key. main builds and prints the candidate list
 * and selects the first entry. offline runs the EMV steps in transaction order up to the first
 * GENERATE AC. If the card answers 80 (an ARQC in EMV), online passes a host reply and an issuer
 * script to the second GENERATE AC. The kernel keeps transaction state between these calls, tag
 * reads results back as hex, and EmvCoreTest reuses the same static helpers.
 */
package com.pos.emvcore.example;

import com.pos.emvcore.EmvCore;
import com.pos.emvcore.beans.*;
import com.pos.emvcore.stubs.StubCard;

import java.util.Arrays;

import static com.pos.emvcore.stubs.StubCard.bytes;
import static com.pos.emvcore.stubs.StubCard.hex;

/** A purchase with the card stand-in: EmvExample AMOUNT PIN. */
public class EmvExample {
    /**
     * Needs two arguments, amount then PIN; with fewer, args[1] or args[0] throws
     * ArrayIndexOutOfBoundsException. The PIN goes onto the card before prepare, so later PIN
     * callbacks see it.
     */
    public static void main(String[] args) {
        EmvCore core = new EmvCore();
        StubCard card = new StubCard();
        AppList[] apps = new AppList[4];
        // One-element out parameter that the kernel fills with the number of candidates written
        // into apps.
        int[] count = new int[1];
        card.typedPin = args[1];
        prepare(core, card);
        core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_ALL, apps, count);
        for (int i = 0; i < count[0]; i++)
            System.out.println("candidate " + new String(apps[i].AppName).trim() + " " + hex(apps[i].AID, 0, apps[i].AidLen));
        core.EmvLibSelectApp(0);
        offline(core, Integer.parseInt(args[0]));
        System.out.println("TVR " + tag(core, 0x95) + ", CVM result " + tag(core, 0x9F34) + ", sign flag "
                + core.EmvLibGetSignFlag() + ", decision " + tag(core, 0x9F27));
        if (tag(core, 0x9F27).equals("80"))
            System.out.println("script result " + online(core, bytes("0102030405060708"), bytes("710E9F18040000000186058418000000"))
                    + ", decision " + tag(core, 0x9F27));
    }

    public static void prepare(EmvCore core, StubCard card) {
        TermParam param = new TermParam();
        CAPK capk = new CAPK();
        // Passes an empty config with length 0; initAndCheckSums shows that the config checksum
        // covers only the first length bytes.
        core.EmvLibInit(card, new byte[0], 0);
        param.TerminalType = 0x22;
        param.CountryCode = bytes("0156");
        core.EmvLibSetParam(param);
        for (String aid : new String[]{"A0000009990101", "A0000009990102", "A0000009990201"}) {
            AidList app = new AidList();
            // Each AID is zero-padded to a 17-byte array, and AidLen 7 marks the used part.
            app.AID = Arrays.copyOf(bytes(aid), 17);
            app.AidLen = 7;
            app.Version = bytes("0002");
            app.FloorLimitCheck = 1;
            app.FloorLimit = 10000;
            core.EmvLibAddApp(app);
        }
        capk.RID = bytes("A000000999");
        capk.KeyID = 1;
        capk.ExpDate = bytes("301231");
        core.EmvLibAddCapk(capk);
    }

    public static void offline(EmvCore core, int amount) {
        // Every return code in this sequence is ignored; the outcome is read afterwards from tags
        // 95, 9F34 and 9F27.
        core.EmvLibInitTransaction(amount, 0, 0, 156);
        core.EmvLibReadAppData();
        core.EmvLibCheckExceptPan();
        core.EmvLibOfflineAuth();
        core.EmvLibProcRestriction();
        core.EmvLibCardholderVerify();
        core.EmvLibTermRiskManage();
        core.EmvLibTermActAnalysis();
        core.EmvLib1stGenAC(EmvCore.AC_TC);
    }

    /** The host's part after an ARQC: answers "00"; gives the script results. */
    public static String online(EmvCore core, byte[] issuerData, byte[] script) {
        byte[] result = new byte[160];
        int[] len = new int[1];
        core.EmvLibHostAuth("00".getBytes(), issuerData.length);
        core.EmvLib2stGenAC(EmvCore.AC_TC, 0, issuerData, script, script.length);
        core.EmvLibGetScriptResult(result, len);
        return hex(result, 0, len[0]);
    }

    public static String tag(EmvCore core, int tag) {
        byte[] value = new byte[256];
        int[] len = new int[1];
        // (short) 0x9F27 is -24793, which keeps the tag's two bytes. A negative return means the
        // kernel holds no value for the tag.
        return core.EmvLibGetTLV((short) tag, value, len) < 0 ? "absent" : hex(value, 0, len[0]);
    }
}
