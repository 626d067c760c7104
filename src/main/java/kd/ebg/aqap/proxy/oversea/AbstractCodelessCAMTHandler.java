/*
 * Reads a bank statement file as UTF-8 text and, when a subclass supplies a business code, looks
 * up the matching codeless configuration, splits the file into repeated records and maps each
 * record onto a detail or a balance object. Detail parsing runs first and balance parsing second.
 * Each stage sets its own CodeLess on the shared EBContext just before it runs, so the balance
 * configuration replaces the detail one. Detail records get an ISO currency, can be matched to
 * stored payments, and are saved per account through DetailInfoService. Balance records are added
 * to the caller's list. A failure in one stage is logged and does not stop the other.
 */
package kd.ebg.aqap.proxy.oversea;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.DetailInfoService;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.egf.common.codeless.PackerUtil.CodeLessUtil;
import kd.ebg.egf.common.codeless.ParserUtil.MapToObjectUtil;
import kd.ebg.egf.common.codeless.ParserUtil.ParseUtil;
import kd.ebg.egf.common.codeless.dateUtil.LocalDateTimeUtil;
import kd.ebg.egf.common.codeless.dateUtil.LocalDateUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.framework.service.codeless.CodeLessService;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.codeless.CodeLess;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.commons.io.FileUtils;

public abstract class AbstractCodelessCAMTHandler extends AbstractMT940Handler {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractCodelessCAMTHandler.class);
    /**
     * Cache from a raw currency value to its CurrencyUtils.convert2Iso result. It is an instance
     * field, so its entries last across every file this handler instance processes.
     */
    Map<String, String> currencyMap = new HashMap<>(16);

    /**
     * An empty value sends processFile to processHisDetailNocodeless instead of the codeless
     * detail lookup.
     */
    protected abstract String getBalanceBizCode(); //  账户余额点码

    protected abstract String getDetailBizCode(); //  账户明细点码

    protected abstract boolean isTodayFile(File file);

    /**
     * Subclasses may override this to choose the bank version used for the codeless lookups. The
     * default null makes processFile fall back to the bank version ID of the context field set in
     * initContext.
     */
    protected String getRealbankVersion() {
        return null;
    }

    /**
     * Both stages read the same file. detailInfoList is passed through but is not filled by this
     * class, so the run() log count comes only from what subclasses add.
     */
    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        EBContext ebContext = EBContext.getContext();
        // 补录明细
        if (!StringUtils.isEmpty(getDetailBizCode())) {
            try {
                String bankVersion = getRealbankVersion();
                // A non-empty override wins; otherwise the context field's bank version ID is
                // used.
                if (StringUtils.isEmpty(getRealbankVersion())) {
                    bankVersion= context.getBankVersionID();
                }
                // Finds the configuration for interface "queryDetail" under the subclass's detail
                // business code in the "QUERY" app, and makes it the context's current CodeLess.
                CodeLess codeLess = CodeLessService.getInstance().getCodeLessByBankVersionIDAndInterfaceCodeAndApp(bankVersion, "queryDetail",
                        this.getDetailBizCode(), "QUERY");
                ebContext.setCodeLess(codeLess);
                // An empty map is created only when none exists, so running parameters already on
                // the context are kept.
                if (ebContext.getRunningParams() == null) {
                    Map<String, String> param = new HashMap<>(1);
                    ebContext.setRunningParams(param);
                }

                processHisDetail(file, detailInfoList, payInfoList, balanceInfoList);
            } catch (Exception e) {
                logger.error(String.format(ResManager.loadKDString("处理报告【%1$s】出错。", "AbstractCodelessCAMTHandler_1", "ebg-aqap-proxy"), file.getName()), e);
            }
        } else {
            processHisDetailNocodeless(file, detailInfoList, payInfoList, balanceInfoList);
        }
        // 补录余额
        if (!StringUtils.isEmpty(getBalanceBizCode())) {
            try {
                String bankVersion = getRealbankVersion();
                if (StringUtils.isEmpty(getRealbankVersion())) {
                    bankVersion= context.getBankVersionID();
                }
                // The same lookup for "queryBalance". Setting it overwrites the detail
                // configuration on the same context.
                CodeLess codeLess = CodeLessService.getInstance().getCodeLessByBankVersionIDAndInterfaceCodeAndApp(bankVersion, "queryBalance",
                        this.getBalanceBizCode(), "QUERY");
                ebContext.setCodeLess(codeLess);
                if (ebContext.getRunningParams() == null) {
                    Map<String, String> param = new HashMap<>(1);
                    ebContext.setRunningParams(param);
                }
                processHisBalance(file, detailInfoList, payInfoList, balanceInfoList);
            } catch (Exception e) {
                logger.error(String.format(ResManager.loadKDString("处理报告【%1$s】出错。", "AbstractCodelessCAMTHandler_1", "ebg-aqap-proxy"), file.getName()), e);
            }
        } else {
            processHisBalanceNocodeless(file, detailInfoList, payInfoList, balanceInfoList);
        }
    }

    private void processHisDetailNocodeless(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        return;
    }

    /**
     * Parses the file content into record maps and builds one DetailInfo per record that
     * ParseUtil.isPassing does not flag. Payments matched by dealPay go into payInfoList at once.
     * The details themselves are only stored after the loop, by dealDetail.
     */
    private void processHisDetail(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList)
            throws Exception {
        List<Map<String, Object>> eachData = ParseUtil.getRepeaterDataWithAttr(getFromFile(file));
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        Map<String, String> map = CodeLessUtil.getNeedParam();
        for(Map<String, Object> objectMap: eachData) {
            boolean isPasss = ParseUtil.isPassing(objectMap, null);
            if (!isPasss) {
                DetailInfo detail = new DetailInfo();
                reloadData(detail, objectMap, map);
                // A "jsonMap" entry, when present, is serialized with fastjson and kept on the
                // detail as a string.
                Map jsonMap = (Map)objectMap.get("jsonMap");
                if (jsonMap != null) {
                    String jsonString = JSON.toJSONString(jsonMap);
                    detail.setJsonMap(jsonString);
                }
                // Bank version and custom ID are taken from the context field, not from the
                // record.
                detail.setBankVersionID(context.getBankVersionID());
                detail.setCustomID(context.getCustomID());
                detailInfos.add(detail);
                // The first record with a given raw currency converts it and caches the result.
                // Later records with the same raw value reuse the cache, so convert2Iso runs once
                // per distinct value per handler instance. A null raw currency is also a valid
                // HashMap key.
                if (!currencyMap.containsKey(detail.getCurrency())) {
                    currencyMap.put(detail.getCurrency(), CurrencyUtils.convert2Iso(detail.getCurrency()));
                }
                String currency = currencyMap.get(detail.getCurrency());
                detail.setCurrency(currency);
                // isDealPay returns false by default, so payment matching happens only in
                // subclasses that override it.
                if (isDealPay()){
                    dealPay(payInfoList, detail);
                }
            }
        }
        dealDetail(detailInfos);
    }

    
    /**
     * Subclass hook; returning true makes processHisDetail call dealPay for every parsed detail.
     */
    public boolean isDealPay(){
        return false;
    } 
    
    /**
     * Uses the detail's kdFlag as the bank detail sequence ID to find a stored payment. A match is
     * set to SUCCESS with code PAY_SUCCESS and added to payInfoList, which run() later hands to
     * OverseaDBHelper. A detail with no kdFlag, or with no matching payment, adds nothing. Lookup
     * errors are logged at info level and ignored.
     */
    public void dealPay(List<PaymentInfo> payInfoList, DetailInfo detailInfo) {
        if (StringUtils.isNotEmpty(detailInfo.getKdFlag())) {
            try {
                PaymentInfo paymentInfo = OverseaDBHelper.getPaymentInfoByBankDetailSeqId(detailInfo.getKdFlag());
                if (paymentInfo != null) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "AbstractCodelessCAMTHandler_3", "ebg-aqap-proxy"), "PAY_SUCCESS", ResManager.loadKDString("交易成功", "AbstractCodelessCAMTHandler_3", "ebg-aqap-proxy"));
                    payInfoList.add(paymentInfo);
                }
            } catch (Exception  e) {
                logger.info(String.format(ResManager.loadKDString("查询数据库中的付款数据失败，无法更新付款状态%1$s。", "AbstractCodelessCAMTHandler_4", "ebg-aqap-proxy"), e));
            }
        }
    }


    /**
     * Group order within each list follows the input. Example: details with accounts A, null, A
     * give key A with two details and key "" with one.
     */
    public static Map<String, List<DetailInfo>> groupByName_Stream(List<DetailInfo> detailInfos)
    {
        // groupingBy 不接受 null 键，账号为空时按空串分组
        return detailInfos.stream()
                .collect(Collectors.groupingBy(detail -> detail.getAccNo() == null ? "" : detail.getAccNo()));
    }

    /**
     * Saves details one account at a time. A group whose key is empty, or whose account does not
     * resolve to a BankAcnt for the current custom ID, is logged and dropped as a whole. The other
     * groups are still saved.
     */
    private void dealDetail(List<DetailInfo> detailInfos) {
        if (detailInfos.isEmpty()) {
            return;
        }
        // 按照账号分组
        Map<String, List<DetailInfo>> detailGroupMap = groupByName_Stream(detailInfos);

        // return inside the lambda ends only the current group, not the whole loop.
        detailGroupMap.forEach((accno, detailInfoList)->{
            if (StringUtils.isEmpty(accno)) {
                logger.info("账号为空，无法处理");
                return;
            }
            BankAcnt bankAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(accno, EBContext.getContext().getCustomID());
            if (bankAcnt == null) {
                logger.info("账号在银企云未维护，无法处理");
                return;
            }
            // 取交易日期的最小值和最大值
            LocalDate minDate = detailInfoList.stream().map(DetailInfo::getTransDate).filter(Objects::nonNull).min(LocalDate::compareTo).orElse(null);
            LocalDate maxDate = detailInfoList.stream().map(DetailInfo::getTransDate).filter(Objects::nonNull).max(LocalDate::compareTo).orElse(null);
            DetailInfoService.getInstance().insertOrUpdate(detailInfoList, bankAcnt,
                    EBContext.getContext().getCustomID(), minDate, maxDate);
        });
    }

    private void processHisBalanceNocodeless(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        return;
    }

    /**
     * Reads and parses the file again. It builds one OverseaBalance per record that isPassing does
     * not flag and appends it to the caller's balanceInfoList, which run() passes on to be stored.
     */
    private void processHisBalance(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {
        List<Map<String, Object>> eachData = ParseUtil.getRepeaterDataWithAttr(getFromFile(file));
        Map<String, String> map = CodeLessUtil.getNeedParam();
        for(Map<String, Object> objectMap: eachData) {
            boolean isPasss = ParseUtil.isPassing(objectMap, null);
            if (!isPasss) {
                OverseaBalance balance = new OverseaBalance();
                reloadData(balance, objectMap, map);
                // Unlike details, the bank version here comes from EBContext.getContext(), and the
                // file name is recorded as the update source.
                balance.setBankVersion(EBContext.getContext().getBankVersionID());
                balance.setUpdateSource(file.getName());
                balanceInfoList.add(balance);

            }
        }
        dealBalance(balanceInfoList);

    }

    public static void dealBalance(List<OverseaBalance> balanceInfoList) {
    }

    /**
     * Reads the whole file as UTF-8 and removes every U+FEFF character, so a byte-order mark at
     * the start never reaches the parser.
     */
    protected String getFromFile(File file) throws Exception {
        String fileContent  = FileUtils.readFileToString(file, getEncoding());
        fileContent = fileContent.replace("\uFEFF", "");
        return fileContent;
    }

    private String getEncoding(){
        return "UTF-8";
    }

    /**
     * Converts the raw record through the field mapping, then overlays ParseUtil's parse results.
     * Because of putAll, a parse result replaces a mapped value under the same key. The
     * two-argument overload then applies the merged map.
     */
    private static OverseaBalance reloadData(OverseaBalance balanceInfo, Map eachData, Map reflect) throws Exception {
        Map<String, String> result = MapToObjectUtil.coventMap(eachData, reflect);

        Map<String, String> parseResult = ParseUtil.getParseResultMap(eachData, null);

        result.putAll(parseResult);

        return reloadData(balanceInfo, result);
    }

    /**
     * Only the five keys below are copied; any other key is ignored. An empty value leaves the
     * field unset. Amounts use new BigDecimal, so non-numeric text throws NumberFormatException,
     * which reaches processFile's catch and ends this file's balance stage.
     */
    private static OverseaBalance reloadData(OverseaBalance balanceInfo, Map eachData) {
        Set<String> keys = eachData.keySet();
        keys.stream().forEach((key) -> {
            if ("currentBalance".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setCurrentBalance(new BigDecimal(value));
                }
            } else if ("availableBalance".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setAvailableBalance(new BigDecimal(value));
                }

            } else if ("balanceDateTime".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    // Hyphens are removed before parsing, so a YYYY-MM-DD value reaches
                    // LocalDateTimeUtil.tryParse as YYYYMMDD.
                    value = value.replaceAll("-", "");
                    balanceInfo.setBalanceDate(LocalDateTimeUtil.tryParse(value));

                }

            } else if ("accNo".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setNumber(value);
                }

            } else if ("currency".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setCurrency(value);
                }

            }
        });
        return balanceInfo;
    }



    /**
     * Same merge as the balance overload: mapped fields first, then parse results overlaid, then
     * applied to the DetailInfo.
     */
    private static DetailInfo reloadData(DetailInfo detailInfo, Map eachData, Map reflect) throws Exception {
        Map<String, String> result = MapToObjectUtil.coventMap(eachData, reflect);

        Map<String, String> parseResult = ParseUtil.getParseResultMap(eachData, null);

        result.putAll(parseResult);

        return reloadData(detailInfo, result);
    }

    /**
     * Empty debit or credit amounts become zero rather than staying unset. An empty balance or
     * transferCharge stays unset. Text fields are copied as they are, including null or empty
     * values.
     */
    private static DetailInfo reloadData(DetailInfo detailInfo, Map eachData) {
        Set<String> keys = eachData.keySet();
        keys.stream().forEach((key) -> {
            if ("debitAmount".equals(key)) {
                String value = (String)eachData.get(key);
                if (StringUtils.isEmpty(value)) {
                    detailInfo.setDebitAmount(new BigDecimal("0"));
                } else {
                    detailInfo.setDebitAmount(new BigDecimal(value));
                }
            } else if ("creditAmount".equals(key)) {
                String value = (String)eachData.get(key);
                if (StringUtils.isEmpty(value)) {
                    detailInfo.setCreditAmount(new BigDecimal("0"));
                } else {
                    detailInfo.setCreditAmount(new BigDecimal(value));
                }

            } else if ("accNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setAccNo(value);
            } else if ("bankName".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setBankName(value);
            } else if ("currency".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setCurrency(value);
            } else if ("oppAccNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setOppAccNo(value);
            } else if ("oppBankName".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setOppBankName(value);
            } else if ("oppAccName".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setOppAccName(value);
            }  else if ("balance".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    detailInfo.setBalance(new BigDecimal(value));
                }
            } else if ("transDate".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    value = value.replaceAll("-", "");
                    // As with balances, hyphens are removed first, so a YYYY-MM-DD date reaches
                    // tryParse as YYYYMMDD.
                    detailInfo.setTransDate(LocalDateUtil.tryParse(value));

                }

            } else if ("detailDateTime".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    value = value.replaceAll("-", "");
                    detailInfo.setTransTime(LocalDateTimeUtil.tryParse(value));
                }
            } else if ("bankDetailNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setBankDetailNo(value);
            } else if ("bizRefNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setBizRefNo(value);
            } else if ("agentAccNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setAgentAccNo(value);
            } else if ("agentAccName".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setAgentAccName(value);
            } else if ("agentAccBankName".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setAgentAccBankName(value);
            } else if ("vouhNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setVouhNo(value);
            } else if ("payBankDetailSeqID".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setPayBankDetailSeqID(value);
            } else if ("receiptNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setReceiptNo(value);
            } else if ("transferCharge".equals(key)) {
                String value = (String)eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    detailInfo.setTransferCharge(new BigDecimal(value));
                }

            } else if ("extraAccNo".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setExtraAccNo(value);
            } else if ("frmcod".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setFrmcod(value);
            } else if ("kdFlag".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setKdFlag(value);
            } else if ("explanation".equals(key)) {
                String value = (String)eachData.get(key);
                detailInfo.setExplanation(value);
            }
        });
        return detailInfo;
    }

    /**
     * Stores the context in the inherited field that processFile and processHisDetail read for the
     * bank version and custom ID.
     */
    @Override
    public void initContext(EBContext ebContext) {
        this.context = ebContext;
    }
}
