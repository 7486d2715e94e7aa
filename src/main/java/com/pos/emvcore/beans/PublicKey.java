package com.pos.emvcore.beans;

/**
 * @brief 公钥结构
 */
public class PublicKey {
    /**
     * ！< CA公钥模长
     */
    public byte ModulLen;

    /**
     * ！< CA公钥模
     */
    public byte[] Modul = new byte[248];

    /**
     * ！< CA公钥指数长度
     */
    public byte ExponentLen;

    /**
     * ！< CA公钥指数
     */
    public byte[] Exponent = new byte[3];

}
