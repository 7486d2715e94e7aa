/*
 * Drives the kernel through EmvExample's helpers, with a fresh StubCard per test. Each assertion
 * compares one string built from return codes and tag values, so the order of calls inside each
 * expression matters. setUp loads the configuration and clears the transaction log first, and the
 * floor-limit results in riskManagement rely on that. Expected TVRs and decisions trace back to
 * StubCard's fixed record data, such as its online action code 0000808000.
 */
package com.pos.emvcore;

import com.pos.emvcore.beans.*;
import com.pos.emvcore.stubs.StubCard;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Arrays;

import static com.pos.emvcore.example.EmvExample.*;
import static com.pos.emvcore.stubs.StubCard.*;
import static org.junit.Assert.*;

public class EmvCoreTest {
    private final EmvCore core = new EmvCore();
    private final StubCard card = new StubCard();
    private final AppList[] apps = new AppList[4];
    private final int[] count = new int[1];

    @Before
    public void setUp() {
        prepare(core, card);
        core.EmvLibClearTransLog();
    }

    @Test
    public void initAndCheckSums() throws Exception {
        byte[] config = {1, 2, 3}, sum = new byte[20];
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Init without a callback gives -1 and with the card gives 0. The config checksum is the
        // SHA-1 of the first 2 config bytes, so the length argument bounds it.
        assertEquals("-1 0 0", core.EmvLibInit(null, config, 2) + " " + core.EmvLibInit(card, config, 2) + " " + core.EmvLibGetKernelConfigCheckSum(sum));
        assertArrayEquals(sha1.digest(Arrays.copyOf(config, 2)), sum);
        core.EmvLibGetKernelCheckSum(sum);
        // The library must already be built to target/libEmvCore.so, relative to the working
        // directory.
        assertArrayEquals(sha1.digest(Files.readAllBytes(Paths.get("target/libEmvCore.so"))), sum);
    }

    @Test
    public void lists() {
        AidList app = new AidList();
        CAPK capk = new CAPK();
        TermParam param = new TermParam();
        ExceptPan pan = new ExceptPan(), out = new ExceptPan();
        pan.PAN[0] = 0x12;
        pan.PANLen = 1;
        pan.PANSeq = 1;
        // Deleting the third AID and running prepare again still leaves three apps and one CA key:
        // indexes 3 and 1 give -1 below.
        core.EmvLibDelApp(bytes("A0000009990201"), 7);
        prepare(core, card);
        assertEquals("0 0 0 0 0 -1 -1 -1", core.EmvLibGetApp(2, app) + " " + core.EmvLibGetCapk(0, capk) + " " + core.EmvLibGetParam(param)
                + " " + core.EmvLibAddExceptPan(pan) + " " + core.EmvLibGetExceptPan(0, out) + " " + core.EmvLibGetApp(3, app)
                + " " + core.EmvLibGetCapk(1, capk) + " " + core.EmvLibGetExceptPan(1, out));
        // The last two pieces join with no separator, so PAN 12 and sequence number 1 read as 121.
        assertEquals("A0000009990201 10000 301231 0156 121", hex(app.AID, 0, app.AidLen) + " " + app.FloorLimit
                + " " + hex(capk.ExpDate, 0, 3) + " " + hex(param.CountryCode, 0, 2) + " " + hex(out.PAN, 0, out.PANLen) + out.PANSeq);
        assertEquals("0 -1", core.EmvLibDelExceptPan(pan) + " " + core.EmvLibDelExceptPan(pan));
    }

    private String candidates(int status) {
        // trim drops trailing NUL or space padding from the name. For example, status 0, two
        // candidates, CREDIT and AID length 7 read as 0 2CREDIT7.
        return status + " " + count[0] + new String(apps[0].AppName).trim() + apps[0].AidLen;
    }

    @Test
    public void candidateLists() {
        assertEquals("0 2CREDIT7", candidates(core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_ALL, apps, count)));
        core.EmvLibSelectApp(0);
        // After entry 0 is selected, the new list holds only the other card application.
        assertEquals("0 1DEBIT7", candidates(core.EmvLibGetNewCandidateList(apps, count)));
        assertEquals("0 1DEBIT7", candidates(core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_PARTIAL, apps, count)));
        core.EmvLibDelApp(bytes("A0000009990101"), 7);
        core.EmvLibDelApp(bytes("A0000009990102"), 7);
        // Only A0000009990201 is left, and StubCard answers its SELECT with 6A82, so no candidate
        // remains.
        assertEquals(-1, core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_ALL, apps, count));
    }

    /** Selects the first candidate, runs the steps to the first GENERATE AC; gives 9F27, 9F34 and 95. */
    private String purchase(int amount) {
        core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_ALL, apps, count);
        core.EmvLibSelectApp(0);
        offline(core, amount);
        return tag(core, 0x9F27) + " " + tag(core, 0x9F34) + " " + tag(core, 0x95);
    }

    @Test
    public void cardDataChecks() {
        ExceptPan pan = new ExceptPan();
        // The first 8 bytes match the card's PAN 1234567890123456, and sequence 1 matches its 5F34
        // value.
        pan.PAN = bytes("12345678901234560000");
        pan.PANLen = 8;
        pan.PANSeq = 1;
        core.EmvLibAddExceptPan(pan);
        // TVR 1000000000 has EMV's card-on-exception-file bit. That bit is not in the card's
        // online action code, and the test expects TC (40). Checking again afterwards gives 1.
        assertEquals("40 010002 1000000000 1", purchase(1500) + " " + core.EmvLibCheckExceptPan());
        core.EmvLibDelExceptPan(pan);
        card.expiry = "200101";
        core.EmvLibDelCapk((byte) 1, bytes("A000000999"));
        // The expired date and the missing key ID 1 add 40 to each of the first two TVR bytes; in
        // EMV these mean SDA failed and expired application.
        assertEquals("40 010002 4040000000", purchase(1500));
    }

    @Test
    public void cardholderVerification() {
        card.typedPin = "9999";
        // A wrong PIN sets 80 in TVR byte 3. The card's online action code also has that bit, and
        // the decision becomes ARQC (80).
        assertEquals("80 010001 0000800000", purchase(1500));
        card.typedPin = "";
        card.cvmList = "000000000000000041001E00";
        // With no PIN typed and a list offering PIN and then signature, 9F34 reports 1E with
        // result 02 and the sign flag is 1. StubCard does not count an empty PIN as a try.
        assertEquals("40 1E0002 0000000000 1", purchase(1500) + " " + core.EmvLibGetSignFlag());
    }

    @Test
    public void riskManagement() {
        TermParam param = new TermParam();
        // substring(0, 3) keeps the two-digit decision and its space. Against the floor limit of
        // 10000, the 10000 goes online, the first 6000 offline and the next 6000 online. After the
        // log is cleared, 6000 is offline again, so the earlier 6000 counts toward the limit while
        // the 10000 ARQC does not.
        String decisions = purchase(10000).substring(0, 3) + purchase(6000).substring(0, 3) + purchase(6000).substring(0, 3);
        core.EmvLibClearTransLog();
        decisions += purchase(6000).substring(0, 3);
        param.ForceOnline = 1;
        core.EmvLibSetParam(param);
        // ForceOnline gives ARQC at 1500 while the TVR stays all zero.
        assertEquals("80 40 80 40 80 010002 0000000000", decisions + purchase(1500));
    }

    @Test
    public void onlineCompletion() {
        // The first script (ID 00000002) holds 84180000 and then 00180000. StubCard answers class
        // 84 with 9000 and INS 18 with 6D00, so its result is 1200000002 even though the call
        // returns -1. The 71 script's single class-84 command gives 2000000001.
        String r = purchase(20000) + " " + core.EmvLibScriptProcessing((byte) 1, bytes("9F180400000002860484180000860400180000"), 19)
                + " " + online(core, new byte[8], bytes("710D9F180400000001860484180000")) + " " + tag(core, 0x9F27) + " "
                + tag(core, 0x95) + " " + core.EmvLibHostAuth("05".getBytes(), 8);
        // The first completion leaves the TVR ending in 20, and a later host authorisation with 05
        // gives -1. A new purchase starts the second check.
        purchase(20000);
        // StubCard answers INS 82 with 6300 unless Lc is 8 to 16, and four bytes of issuer data
        // fall outside that range. The TVR's last byte becomes 50: in EMV, issuer authentication
        // failed plus script failed after the final GENERATE AC, matching 1100000003.
        r += " " + online(core, new byte[4], bytes("720D9F180400000003860400180000")) + " " + tag(core, 0x95);
        assertEquals("80 010002 0000008000 -1 12000000022000000001 40 0000008020 -1 1100000003 0000008050", r);
    }
}
