package com.pos.emvcore.beans;

/**
 * @brief 例外卡结构
 */
public class ExceptPan {
    /**
     * ！< 卡号
     */
    public byte[] PAN = new byte[10];

    /**
     * ！< 卡号长度
     */
    public byte PANLen;

    /**
     * ！< 卡号序列号
     */
    public byte PANSeq;

}
