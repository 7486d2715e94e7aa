package com.pos.emvcore.beans;

/**
 * @brief 终端参数结构
 */
public class TermParam {
    /**
     * ！< 终端种类
     */
    public byte TerminalType;

    /**
     * ！< 终端能力
     */
    public byte[] Capability = new byte[3];

    /**
     * ！< 扩展终端能力
     */
    public byte[] ExCapability = new byte[5];

    /**
     * ！< 国家代码
     */
    public byte[] CountryCode = new byte[2];

    /**
     * ！< 默认交易类型
     */
    public byte TransType;

    /**
     * ！< 是否强制联机
     */
    public byte ForceOnline;

    /**
     * ！< 是否支持PSE
     */
    public byte SupportPSESel;

}
