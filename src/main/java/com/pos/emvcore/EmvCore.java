package com.pos.emvcore;

import com.pos.emvcore.beans.AidList;
import com.pos.emvcore.beans.AppList;
import com.pos.emvcore.beans.CAPK;
import com.pos.emvcore.beans.ExceptPan;
import com.pos.emvcore.beans.TermParam;
import com.pos.emvcore.callback.EmvCoreCallBack;

/**
 * EMV内核接口类
 */
public class EmvCore {

    /**
     * 成功
     */
    public static final int STATUS_SUCCESS = 0;

    /**
     * 选择标志：一次全选
     */
    public static final int SEL_FLAG_ALL = 0;

    /**
     * 选择标志：逐次选择
     */
    public static final int SEL_FLAG_PARTIAL = 1;

    /**
     * AC类型：TC
     */
    public static final int AC_TC = 0x40;

    /**
     * AC类型：ARQC
     */
    public static final int AC_ARQC = 0x80;

    /**
     * EMV内核初始化函数。
     * @param emvCoreCallBack 参见定义
     * @param config          内核配置参数
     * @param configLen       数据实际有效长度
     * @return 成功 STATUS_SUCCESS
     */
    public native int EmvLibInit(EmvCoreCallBack emvCoreCallBack, byte[] config, int configLen);

    static {
        System.loadLibrary("EmvCore");
    }

    /**
     * EMV内核
     * 1.根据交易环境建立初始候选列表。
     * 2.初始候选列表排除不能被终端支持的AID应用。
     * 3.根据应用栋优先级排序。
     *
     * @param selFlag    选择标志：一次全选，逐次选择。取值：SEL_FLAG_ALL, SEL_FLAG_PARTIAL
     * @param appList    应用候选列表
     * @param appCounter 候选应用个数
     * @return 成功 STATUS_SUCCESS
     */
    public native int EmvLibBuildCandidateList(int selFlag, AppList appList[], int appCounter[]);

    /**
     * EMV内核
     * 1.根据用户选择，删除用户选择索引之前的所有候选应用。
     *
     * @param appList    应用候选列表
     * @param appCounter 候选应用个数
     * @return 成功 STATUS_SUCCESS
     */
    public native int EmvLibGetNewCandidateList(AppList appList[], int appCounter[]);

    /**
     * EMV内核
     * 1.选择终端支持的应用。
     * 2.设置：pin超时时间、pin bypass使用标志、交易金额等。
     *
     * @param index 选择的索引
     * @return 成功 STATUS_SUCCESS
     */
    public native int EmvLibSelectApp(int index);

    /**
     * EMV内核初始化交易参数，处理Certificate Revocation 和Warning Message。
     *
     * @param transAmount     交易金额
     * @param otherAmount     另外的金额
     * @param transType       交易类型，参见值定义
     * @param transCurrencyID 交易货币， 数字，参见值定义
     * @return 成功 STATUS_SUCCESS
     */
    public native int EmvLibInitTransaction(int transAmount, int otherAmount, int transType, int transCurrencyID);

    /**
     * EMV执行数据读取。
     * 1.根据GPO中的AIP和AFL，执行Read Record。
     * 2.除了SDA所需记录外，其他记录数据也被读回。
     *
     * @return 成功 STATUS_SUCCESS
     */
    public native int EmvLibReadAppData();

    /**
     * EMV内核检查指定的PAN号码是否属于例外记录，跳过卡号范围检查或者卡认证。
     *
     * @return 当函数正常执行完成后,其返回值有以下几种情况:
     * 0： 表示 卡号不需要其他处理。
     */
    public native int EmvLibCheckExceptPan();

    /**
     * EMV内核执行持卡人认证方法。
     *
     * @return 执行状态
     */
    public native int EmvLibCardholderVerify();

    /**
     * EMV内核处理应用使用限制。
     *
     * @return 执行状态
     */
    public native int EmvLibProcRestriction();

    /**
     * EMV内核执行终端风险管理。
     *
     * @return 成功 STATUS_SUCCESS。
     */
    public native int EmvLibTermRiskManage();

    /**
     * EMV内核执行脱机数据认证。
     *
     * @return 执行状态
     */
    public native int EmvLibOfflineAuth();

    /**
     * EMV内核执行终端行为分析。
     *
     * @return 执行状态
     */
    public native int EmvLibTermActAnalysis();

    /**
     * EMV内核执行第一次GENERATE AC。
     *
     * @param acType 申请的AC类型。可以取的值为：AC_TC/AC_ARQC
     * @return 执行状态
     */
    public native int EmvLib1stGenAC(int acType);

    /**
     * EMV内核执行第二次GENERATE AC。
     *
     * @param acType       申请的AC类型。
     * @param responseCode 交易过程中如果联机处理返回的响应码。
     * @param issuerData   交易过程中如果联机处理返回的发卡行认证数据。
     * @param issuerScript 发卡行脚本数据。
     * @param scriptLen    参数 issuerScript 的有效数据的长度。
     * @return 执行状态
     */
    public native int EmvLib2stGenAC(int acType, int responseCode, byte[] issuerData, byte[] issuerScript, int scriptLen);

    /**
     * EMV内核请求联机。
     *
     * @return EMV内核返回执行状态
     */
    public native int EmvLibHostAuth(byte[] responseCode, int issuerDataLen);

    /**
     * EMV 内核请求执行发卡行脚本。
     *
     * @param scriptType 脚本类型标识了该部分的脚本来自那个命令信息。 1：来自TAG_71(多个条目) 2：来自TAG_72(多个条目)。
     * @param script     服务器返回的脚本数据缓冲区，注意一次只有一条脚本
     * @param scriptLen  脚本数据有效长度
     * @return 执行状态
     */
    public native int EmvLibScriptProcessing(byte scriptType, byte[] script, int scriptLen);

    /**
     * EMV内核返回脚本执行结果。
     *
     * @param scriptResult 脚本执行结果信息。
     * @param resultLen    脚本执行结果的有效长度。
     * @return 执行状态
     */
    public native int EmvLibGetScriptResult(byte scriptResult[], int[] resultLen);

    /**
     * EMV内核读取 TLV 格式数据对象。
     *
     * @param tag      TLV格式的标签
     * @param value    TLV格式的值
     * @param valueLen TLV格式的值的有效长度。
     * @return EMVStatus
     */
    public native int EmvLibGetTLV(short tag, byte[] value, int[] valueLen);

    /**
     * EMV 内核提供该 EMV库内AID列表维护函数。
     *
     * @param appInfo 应用数据
     * @return EMVStatus
     */
    public native int EmvLibAddApp(AidList appInfo);

    /**
     * EMV 内核提供获取 EMV库内AID列表维护函数。
     *
     * @param index   索引号
     * @param appInfo 应用数据
     * @return EMVStatus
     */
    public native int EmvLibGetApp(int index, AidList appInfo);

    /**
     * EMV 内核提供在 EMV库内删除指定AID的接口。
     *
     * @param aid    指定删除的AID码
     * @param aidLen 长度
     * @return EMVStatus
     */
    public native int EmvLibDelApp(byte[] aid, int aidLen);

    /**
     * EMV 内核提供在 EMV库内添加 CAPK的接口。
     *
     * @param capk CAPK数据
     * @return EMVStatus
     */
    public native int EmvLibAddCapk(CAPK capk);

    /**
     * EMV 内核提供获取在 EMV库内 CAPK的接口。
     *
     * @param index 索引号
     * @param capk  CAPK数据
     * @return EMVStatus
     */
    public native int EmvLibGetCapk(int index, CAPK capk);

    /**
     * EMV 内核提供在 EMV库内 删除指定CAPK的接口。
     *
     * @param keyID 公钥索引
     * @param rid   应用提供商标志(RID)
     * @return EMVStatus
     */
    public native int EmvLibDelCapk(byte keyID, byte[] rid);

    /**
     * EMV 内核提供在 EMV库内 添加例外卡帐号记录的接口。
     *
     * @param exceptPan 例外卡帐号
     * @return EMVStatus
     */
    public native int EmvLibAddExceptPan(ExceptPan exceptPan);

    /**
     * EMV 内核提供获取 EMV库内 例外卡帐号记录的接口。
     *
     * @param index     索引号
     * @param exceptPan 记录
     * @return EMVStatus
     */
    public native int EmvLibGetExceptPan(int index, ExceptPan exceptPan);

    /**
     * EMV 内核提供在 EMV库内 删除例外卡帐号记录的接口。
     *
     * @param exceptPan 指定卡帐号
     * @return EMVStatus
     */
    public native int EmvLibDelExceptPan(ExceptPan exceptPan);

    /**
     * EMV 内核提供获取 EMV库内 终端参数记录的接口。
     *
     * @param termParam 终端参数结构数据
     * @return EMVStatus
     */
    public native int EmvLibGetParam(TermParam termParam);

    /**
     * EMV 内核提供配置 EMV库内 终端参数的接口。
     *
     * @param termParam 终端参数结构数据
     * @return EMVStatus
     */
    public native int EmvLibSetParam(TermParam termParam);

    /**
     * 获取卡片是否需要进行手写签名的标志。
     *
     * @return 签名标志
     */
    public native int EmvLibGetSignFlag();

    /**
     * EMV 内核提供该函数用于获取其内核文件的校验码。
     *
     * @param checkSum 数据缓冲区。
     * @return EMVStatus
     */
    public native int EmvLibGetKernelCheckSum(byte[] checkSum);

    /**
     * EMV 内核提供该函数用于获取其内核配置参数的校验码。
     *
     * @param checkSum 数据缓冲区。
     * @return EMVStatus
     */
    public native int EmvLibGetKernelConfigCheckSum(byte[] checkSum);

    /**
     * EMV 内核提供该函数用于清除交易记录。
     *
     * @return EMVStatus
     */
    public native int EmvLibClearTransLog();
}
