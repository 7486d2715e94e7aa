package com.pos.emvcore.beans;

/**
 * @brief 应用列表结构
 */
public class AppList {
    /**
     * ！< 应用名称
     */
    public byte[] AppName = new byte[33];

    /**
     * ！< AID
     */
    public byte[] AID = new byte[17];

    /**
     * ！< AID长度
     */
    public byte AidLen;

    /**
     * ！< 应用在列表中的优先级
     */
    public byte Priority;

}
