package com.pos.emvcore.beans;

/**
 * @brief CAPK密钥
 */
public class CAPK {
    /**
     * ！< 应用提供商标志
     */
    public byte[] RID = new byte[5];

    /**
     * ！< CA公钥索引
     */
    public byte KeyID;

    /**
     * ！< CA公钥Hash运算标识：1--SHA-1；
     */
    public byte HashInd;

    /**
     * ！< CA公钥算法标识：1--RSA1024;2--RSA2048;
     */
    public byte ArithInd;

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

    /**
     * ！< CA公钥失效日期
     */
    public byte[] ExpDate = new byte[3];

    /**
     * ！< CA公钥校验值
     */
    public byte[] CheckSum = new byte[20];

}
