package com.pos.emvcore;

import com.pos.emvcore.beans.*;
import com.pos.emvcore.stubs.StubCard;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.*;

import static com.pos.emvcore.example.EmvExample.*;
import static com.pos.emvcore.stubs.StubCard.bytes;
import static org.junit.Assert.assertEquals;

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
        assertEquals("-1 0 0", core.EmvLibInit(null, config, 2) + " " + core.EmvLibInit(card, config, 2) + " " + core.EmvLibGetKernelConfigCheckSum(sum));
        assertEquals(Arrays.toString(sha1.digest(Arrays.copyOf(config, 2))), Arrays.toString(sum));
        core.EmvLibGetKernelCheckSum(sum);
        assertEquals(Arrays.toString(sha1.digest(Files.readAllBytes(Paths.get("target/libEmvCore.so")))), Arrays.toString(sum));
    }

    @Test
    public void lists() throws Exception {
        checkList(new AidList(), "AID AidLen", core::EmvLibAddApp, core::EmvLibGetApp, x -> core.EmvLibDelApp(x.AID, x.AidLen));
        checkList(new CAPK(), "RID KeyID", core::EmvLibAddCapk, core::EmvLibGetCapk, x -> core.EmvLibDelCapk(x.KeyID, x.RID));
        checkList(new ExceptPan(), "PAN PANLen PANSeq", core::EmvLibAddExceptPan, core::EmvLibGetExceptPan, core::EmvLibDelExceptPan);
        TermParam param = fill(new TermParam(), 1), out = new TermParam();
        assertEquals("0 0", core.EmvLibSetParam(param) + " " + core.EmvLibGetParam(out));
        assertEquals(fields(param), fields(out));
    }

    /** From an empty list: two entries read back, the second replaced by one with its key, both deleted. */
    private <T> void checkList(T out, String key, Function<T, Integer> add, BiFunction<Integer, T, Integer> get,
                               Function<T, Integer> del) throws Exception {
        Class<T> type = (Class<T>) out.getClass();
        T first = fill(type.newInstance(), 1), second = fill(type.newInstance(), 2), replacement = fill(type.newInstance(), 3);
        for (String name : key.split(" ")) type.getField(name).set(replacement, type.getField(name).get(second));
        while (get.apply(0, out) == 0) del.apply(out);
        assertEquals("0 0 0", add.apply(first) + " " + add.apply(second) + " " + get.apply(0, out));
        assertEquals(fields(first), fields(out));
        assertEquals("0 0 -1", add.apply(replacement) + " " + get.apply(1, out) + " " + get.apply(2, out));
        assertEquals(fields(replacement), fields(out));
        assertEquals("0 -1 0 -1", del.apply(first) + " " + del.apply(first) + " " + del.apply(replacement) + " " + get.apply(0, out));
    }

    private static <T> T fill(T bean, int seed) throws Exception {
        for (Field f : bean.getClass().getFields())
            if (f.getType() != byte[].class) f.set(bean, (byte) seed);
            else for (int i = 0; i < ((byte[]) f.get(bean)).length; i++) ((byte[]) f.get(bean))[i] = (byte) (seed + i);
        return bean;
    }

    private static String fields(Object bean) throws Exception {
        String s = "";
        for (Field f : bean.getClass().getFields()) s += f.getName() + Arrays.deepToString(new Object[]{f.get(bean)});
        return s;
    }

    private String candidates(int status) {
        return status + " " + count[0] + new String(apps[0].AppName).trim() + apps[0].AidLen;
    }

    @Test
    public void candidateLists() {
        assertEquals("0 2CREDIT7", candidates(core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_ALL, apps, count)));
        core.EmvLibSelectApp(0);
        assertEquals("0 1DEBIT7", candidates(core.EmvLibGetNewCandidateList(apps, count)));
        assertEquals("0 1DEBIT7", candidates(core.EmvLibBuildCandidateList(EmvCore.SEL_FLAG_PARTIAL, apps, count)));
        core.EmvLibDelApp(bytes("A0000009990101"), 7);
        core.EmvLibDelApp(bytes("A0000009990102"), 7);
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
    public void offlinePurchase() {
        assertEquals("40 010002 0000000000", purchase(1500));
    }

    @Test
    public void cardDataChecks() {
        ExceptPan pan = new ExceptPan();
        pan.PAN = bytes("12345678901234560000");
        pan.PANLen = 8;
        pan.PANSeq = 1;
        core.EmvLibAddExceptPan(pan);
        assertEquals("40 010002 1000000000 1", purchase(1500) + " " + core.EmvLibCheckExceptPan());
        core.EmvLibDelExceptPan(pan);
        card.expiry = "200101";
        core.EmvLibDelCapk((byte) 1, bytes("A000000999"));
        assertEquals("40 010002 4040000000", purchase(1500));
    }

    @Test
    public void cardholderVerification() {
        card.typedPin = "9999";
        assertEquals("80 010001 0000800000", purchase(1500));
        card.typedPin = "";
        card.cvmList = "000000000000000041001E00";
        assertEquals("40 1E0002 0000000000 1", purchase(1500) + " " + core.EmvLibGetSignFlag());
    }

    @Test
    public void riskManagement() {
        TermParam param = new TermParam();
        String decisions = purchase(10000).substring(0, 3) + purchase(6000).substring(0, 3) + purchase(6000).substring(0, 3);
        core.EmvLibClearTransLog();
        decisions += purchase(6000).substring(0, 3);
        param.ForceOnline = 1;
        core.EmvLibSetParam(param);
        assertEquals("80 40 80 40 80 010002 0000000000", decisions + purchase(1500));
    }
}
