package com.pos.emvcore.callback;

/**
 * 内核需要底层实现的接口，以便对卡的操作
 * Passed to EmvLibInit; these methods give the native kernel card and PIN access.
 */
public interface EmvCoreCallBack {

    int IccCommand(byte Ic_Slot, byte[] ApduIn, byte[] ApduOut);

    int IccReset(byte Ic_Slot, byte resetMode, byte[] data);

    int IccClose(byte Ic_Slot);

    int OnlinePin();

    int PlainPinVerify(int retry);

    int EncipherPinVerify(byte[] keyId, int keylen);
}
