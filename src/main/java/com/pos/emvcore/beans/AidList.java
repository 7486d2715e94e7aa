package com.pos.emvcore.beans;

/**
 * @brief AID列表
 */
public class AidList {
    /**
     * 应用名
     */
    public byte[] AppName = new byte[33];

    /**
     * AppName长度
     */
    public byte AppNameLen;

    /**
     * AID
     */
    public byte[] AID = new byte[17];

    /**
     * AID长度
     */
    public byte AidLen;

    /**
     * 选择标志
     */
    public byte SelFlag;

    /**
     * 优先级
     */
    public byte Priority;

    /**
     * 最小随即选择百分比
     */
    public byte TargetPer;

    /**
     * 最大随即选择百分比。
     */
    public byte MaxTargetPer;

    /**
     * 是否需要对低于门限进行监测
     */
    public byte FloorLimitCheck;

    /**
     * 随机交易选择标志1:选择。0:不选择。
     */
    public byte RandTransSel;

    /**
     * 连续脱机限制检查标志 1:表示需要 0:表示不需要。
     */
    public byte VelocityCheck;

    /**
     * 终端最低限额 单位为分。
     */
    public long FloorLimit;

    /**
     * 随机交易选择的偏移金额。
     */
    public long Threshold;

    /**
     * TAC-Denial终端行为代风码。
     */
    public byte[] TACDenial = new byte[5];

    /**
     * TAC-Online终端行为代风码。
     */
    public byte[] TACOnline = new byte[5];

    /**
     * TAC-Default终端行为代风码
     */
    public byte[] TACDefault = new byte[5];

    /**
     * 收单行标识
     */
    public byte[] AcquierId = new byte[6];

    /**
     * 默认DDOL
     */
    public byte[] dDOL = new byte[256];

    /**
     * 默认DDOL的长度
     */
    public byte dDOLLen;

    /**
     * 默认TDOL
     */
    public byte[] tDOL = new byte[256];

    /**
     * 默认TDOL的长度
     */
    public byte tDOLLen;

    /**
     * 终端应用版本号
     */
    public byte[] Version = new byte[2];

    /**
     * 终端风险管理数据
     */
    public byte[] RiskManData = new byte[10];

    /**
     * 终端风险管理数据长度
     */
    public byte RiskManDataLen;

    /**
     * 商户名称
     */
    public byte[] MerchName = new byte[256];

    /**
     * 商户名称长度
     */
    public byte MerchNameLen;

    /**
     * 商户类别代码
     */
    public byte[] MerchCateCode = new byte[2];

    /**
     * 商户标识
     */
    public byte[] MerchId = new byte[15];

    /**
     * 终端标识
     */
    public byte[] TermId = new byte[8];

    /**
     * 终端交易货币代码
     */
    public byte[] TransCurrCode = new byte[2];

    /**
     * 终端交易货币指数
     */
    public byte TransCurrExp;

    /**
     * 支持电子现金时的备用货币指数
     */
    public byte ReferCurrExp;

    /**
     * 支持电子现金时的备用货币
     */
    public long ReferCurrCon;

    /**
     * 支持电子现金时的备用货币代码
     */
    public byte[] ReferCurrCode = new byte[2];
}
