package com.pos.emvcore;

import com.pos.emvcore.beans.*;
import com.pos.emvcore.stubs.StubCard;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.*;

import static org.junit.Assert.assertEquals;

public class EmvCoreTest {
    private final EmvCore core = new EmvCore();
    private final StubCard card = new StubCard();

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
}
