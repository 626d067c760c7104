/*
 * Reads a bank statement file and turns it into detail and balance records, using codeless parsing
 * definitions looked up by bank version and by the business codes a subclass returns. The detail
 * pass maps each parsed row to a DetailInfo, normalises its currency to an ISO code, optionally
 * marks matching payments successful, and upserts the details per registered account. The balance
 * pass maps rows to OverseaBalance entries appended to the caller's list. An empty business code
 * skips the matching pass, and each pass logs its own failure so one failing pass does not stop
 * the other.
 */
package kd.ebg.aqap.proxy.oversea;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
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

public abstract class AbstractCodelessCAMT052Handler extends AbstractMT942Handler {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractCodelessCAMT052Handler.class);

    /**
     * An empty value skips the balance pass in processFile.
     */
    protected abstract String getBalanceBizCode();

    /**
     * An empty value skips the detail pass in processFile.
     */
    protected abstract String getDetailBizCode();

    protected abstract boolean isTodayFile(File file);


    /**
     * Cache from a report's currency text to its ISO code. It lives as long as the handler
     * instance and is shared across every file it processes, so each distinct currency is
     * converted once.
     */
    Map<String,String> currencyMap = new HashMap<>(16);


    /*指定银行版本信息*/
    protected String getRealbankVersion() {
        // Null, or an empty string from a subclass, makes processFile fall back to the bank
        // version of the handler's own context.
        return null;
    }


    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {


        // The codeless definition and running parameters go on the thread's EBContext, while bank
        // version and customer for the records come from the handler context set in initContext.
        EBContext ebContext = EBContext.getContext();

        if (!StringUtils.isEmpty(getDetailBizCode())) {//流水报文是否存在
            try {
                String bankVersion = getRealbankVersion();
                if (StringUtils.isEmpty(bankVersion)) {
                    bankVersion = super.context.getBankVersionID();
                }
                // Loads the detail definition for interface queryDetail under app QUERY and
                // installs it on the context. The balance pass below installs its own definition
                // over it, so the two passes run strictly one after the other.
                CodeLess codeLess = CodeLessService.getInstance().getCodeLessByBankVersionIDAndInterfaceCodeAndApp(bankVersion, "queryDetail",
                        getDetailBizCode(), "QUERY");
                ebContext.setCodeLess(codeLess);
                // Running parameters are only created when absent, so values already on the
                // context are kept.
                if (ebContext.getRunningParams() == null) {
                    Map<String, String> param = new HashMap<>(1);
                    ebContext.setRunningParams(param);
                }
                processHisDetail(file, detailInfoList, payInfoList, balanceInfoList);
            } catch (Exception e) {
                logger.error(String.format(ResManager.loadKDString("处理报告【%1$s】出错。",
                        "AbstractCodelessCAMTHandler_1", "ebg-aqap-proxy"), file.getName()), e);
            }
        } else {
            //走原来的逻辑
            processHisDetailNocodeless(file, detailInfoList, payInfoList, balanceInfoList);
        }

        if (!StringUtils.isEmpty(getBalanceBizCode())) {//余额报文是否存在
            try {
                String bankVersion = getRealbankVersion();
                if (StringUtils.isEmpty(bankVersion)) {
                    bankVersion = super.context.getBankVersionID();
                }
                // Same lookup for interface queryBalance, replacing the detail definition on the
                // context.
                CodeLess codeLess = CodeLessService.getInstance().getCodeLessByBankVersionIDAndInterfaceCodeAndApp(bankVersion, "queryBalance",
                        getBalanceBizCode(), "QUERY");
                ebContext.setCodeLess(codeLess);
                if (ebContext.getRunningParams() == null) {
                    Map<String, String> param = new HashMap<>(1);
                    ebContext.setRunningParams(param);
                }
                processHisBalance(file, detailInfoList, payInfoList, balanceInfoList);
            } catch (Exception e) {
                logger.error(String.format(ResManager.loadKDString("处理报告【%1$s】出错。",
                        "AbstractCodelessCAMTHandler_1", "ebg-aqap-proxy"), file.getName()), e);
            }
        } else {
            processHisBalanceNocodeless(file, detailInfoList, payInfoList, balanceInfoList);
        }


    }

    private void processHisDetailNocodeless(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        //不做处理
    }

    /**
     * Parses the file into repeated row maps, skips rows that ParseUtil.isPassing flags, and
     * builds one DetailInfo per remaining row. Each detail gets the handler's bank version and
     * customer, a JSON copy of any jsonMap entry, and its currency replaced by the cached ISO
     * form. Payment updates go into payInfoList row by row when isDealPay is true, while the
     * details are saved together by dealDetail after the loop.
     */
    private void processHisDetail(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {
        List<Map<String, Object>> eachData = ParseUtil.getRepeaterDataWithAttr(getFromFile(file));
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // Need-param mapping from the codeless setup, passed to reloadData for coventMap.
        Map<String, String> map = CodeLessUtil.getNeedParam();

        for (Map<String, Object> objectMap : eachData) {
            boolean isPasss = ParseUtil.isPassing(objectMap, null);
            if (!isPasss) {
                DetailInfo detail = new DetailInfo();
                reloadData(detail, objectMap, map);
                Map jsonMap = (Map) objectMap.get("jsonMap");
                if (jsonMap != null) {
                    String jsonString = JSON.toJSONString(jsonMap);
                    detail.setJsonMap(jsonString);


                }
                detail.setBankVersionID(super.context.getBankVersionID());
                detail.setCustomID(super.context.getCustomID());
                detailInfos.add(detail);
                // Example: the first row in currency X calls convert2Iso once and stores the
                // result; later rows in X reuse it.
                if (!currencyMap.containsKey(detail.getCurrency())){
                    currencyMap.put(detail.getCurrency(),CurrencyUtils.convert2Iso(detail.getCurrency()));
                }
                String currency = currencyMap.get(detail.getCurrency());
                detail.setCurrency(currency);
                if (isDealPay()) {
                    dealPay(payInfoList, detail);
                }

            }
        }
        dealDetail(detailInfos);
    }

    /**
     * Off by default; a subclass returns true to have each parsed detail matched against stored
     * payments.
     */
    public boolean isDealPay(){
        return false;
    }

    /**
     * Only details with a non-empty kdFlag are matched. The flag is looked up as a payment's bank
     * detail sequence ID, and a found payment is set to SUCCESS and appended to payInfoList. A
     * failed lookup is only logged, and the detail itself is still saved.
     */
    public void dealPay(List<PaymentInfo> payInfoList, DetailInfo detailInfo) {
        if (StringUtils.isNotEmpty(detailInfo.getKdFlag())) {
            try {
                PaymentInfo paymentInfo = OverseaDBHelper.getPaymentInfoByBankDetailSeqId(detailInfo.getKdFlag());
                if (paymentInfo != null) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "AbstractCodelessCAMTHandler_3", "ebg-aqap-proxy"), "PAY_SUCCESS", ResManager.loadKDString("交易成功", "AbstractCodelessCAMTHandler_3", "ebg-aqap-proxy"));
                    payInfoList.add(paymentInfo);
                }
            } catch (Exception e) {
                logger.info(String.format(ResManager.loadKDString("查询数据库中的付款数据失败，无法更新付款状态%1$s。",
                        "AbstractCodelessCAMTHandler_4", "ebg-aqap-proxy"), e));
            }
        }
    }


    /**
     * 使用Java 8的Stream API按账号分组，账号为null时归入空字符串
     */
    public static Map<String, List<DetailInfo>> groupByName_Stream(List<DetailInfo> detailInfos) {
        return detailInfos.stream().collect(Collectors.groupingBy(detail -> detail.getAccNo() == null ? "" : detail.getAccNo()));
    }

    /**
     * Saves details per account. The empty-key group, which also holds details with a null
     * account, is skipped with a log entry, as are accounts not found for the current customer.
     * For each remaining account the smallest and largest transDate, of the details that have one,
     * bound the range passed to insertOrUpdate; details dated the 3rd, 5th and 4th of a month give
     * a range from the 3rd to the 5th.
     */
    private void dealDetail(List<DetailInfo> detailInfos) {
        if (detailInfos.isEmpty()) {
            return;
        }
        Map<String, List<DetailInfo>> detailGroupMap = groupByName_Stream(detailInfos);
        detailGroupMap.forEach((accno, detailInfoList) -> {
            if (StringUtils.isEmpty(accno)) {
                logger.info("账号为空，无法处理");
                return;
            }
            // The customer here comes from the thread's EBContext, not from the handler context
            // used when the details were built.
            BankAcnt bankAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(accno, EBContext.getContext().getCustomID());
            if (bankAcnt == null) {
                logger.info("账号在银企云未维护，无法处理");
                return;
            }
            LocalDate minDate = detailInfoList.stream().map(DetailInfo::getTransDate).filter(Objects::nonNull).min(LocalDate::compareTo).orElse(null);
            LocalDate maxDate = detailInfoList.stream().map(DetailInfo::getTransDate).filter(Objects::nonNull).max(LocalDate::compareTo).orElse(null);
            DetailInfoService.getInstance().insertOrUpdate(detailInfoList, bankAcnt, EBContext.getContext().getCustomID(), minDate, maxDate);

        });

    }

    private void processHisBalanceNocodeless(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {

    }


    /**
     * Builds one OverseaBalance per row not flagged by ParseUtil.isPassing and tags it with the
     * thread context's bank version and the file name as its update source. Each entry is appended
     * to the caller's balanceInfoList, which may already hold entries from earlier files.
     */
    private void processHisBalance(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {
        List<Map<String, Object>> eachData = ParseUtil.getRepeaterDataWithAttr(getFromFile(file));

        Map<String, String> map = CodeLessUtil.getNeedParam();

        for (Map<String, Object> objectMap : eachData) {
            boolean isPasss = ParseUtil.isPassing(objectMap, null);
            if (!isPasss) {
                OverseaBalance balance = new OverseaBalance();
                reloadData(balance, objectMap, map);
                balance.setBankVersion(EBContext.getContext().getBankVersionID());
                balance.setUpdateSource(file.getName());
                // This always overwrites any date parsed from balanceDateTime, so the balance is
                // dated at processing time.
                balance.setBalanceDate(LocalDateTime.now());// 取当前日期
                balanceInfoList.add(balance);
            }
        }
        dealBalance(balanceInfoList);

    }

    public static void dealBalance(List<OverseaBalance> balanceInfoList) {

    }

    /**
     * Reads the whole file as UTF-8 and removes every U+FEFF character, not only a leading byte
     * order mark, before it reaches the parser. Subclasses may override this to read differently.
     */
    protected String getFromFile(File file) throws Exception {
        String fileContent = FileUtils.readFileToString(file, getEncoding());
        fileContent = fileContent.replace("\ufeff", "");
        return fileContent;
    }

    private String getEncoding() {
        return "UTF-8";
    }


    /**
     * Maps the raw row through the need-param mapping, then lays the ParseUtil result on top, so
     * the parse result wins on a key clash; the merged map then fills the balance.
     */
    private static OverseaBalance reloadData(OverseaBalance balanceInfo, Map eachData, Map reflect) throws Exception {
        Map<String, String> result = MapToObjectUtil.coventMap(eachData, reflect);
        Map<String, String> parseResult = ParseUtil.getParseResultMap(eachData, null);
        result.putAll(parseResult);
        return reloadData(balanceInfo, result);
    }

    /**
     * Only the five listed keys are read; other keys are ignored and empty values leave the field
     * untouched. An amount new BigDecimal cannot parse, such as one with thousands separators,
     * throws NumberFormatException, which processFile logs as a failure of the whole balance pass.
     */
    private static OverseaBalance reloadData(OverseaBalance balanceInfo, Map eachData) {
        Set<String> keys = eachData.keySet();

        keys.stream().forEach(key -> {
            if ("currentBalance".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setCurrentBalance(new BigDecimal(value));
                }
            } else if ("availableBalance".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setAvailableBalance(new BigDecimal(value));

                }
            } else if ("balanceDateTime".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    // Hyphens are stripped before tryParse, so a yyyy-MM-dd style date part
                    // arrives as yyyyMMdd.
                    value = value.replaceAll("-", "");
                    balanceInfo.setBalanceDate(LocalDateTimeUtil.tryParse(value));
                }
            } else if ("accNo".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setNumber(value);
                }
            } else if ("currency".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    balanceInfo.setCurrency(value);
                }
            }
        });
        return balanceInfo;
    }


    /**
     * Same merge as the balance variant: the mapped row first, then the ParseUtil result
     * overriding any clashing key.
     */
    private static DetailInfo reloadData(DetailInfo detailInfo, Map eachData, Map reflect) throws Exception {
        Map<String, String> result = MapToObjectUtil.coventMap(eachData, reflect);
        Map<String, String> parseResult = ParseUtil.getParseResultMap(eachData, null);
        result.putAll(parseResult);
        return reloadData(detailInfo, result);
    }

    /**
     * Copies known keys into the detail and ignores all others. A present but empty debit or
     * credit amount becomes zero, whereas an empty balance or transfer charge leaves the field
     * unset. String fields are copied as they are, empty or null included, and every value is cast
     * to String, so a non-string entry throws ClassCastException.
     */
    private static DetailInfo reloadData(DetailInfo detailInfo, Map eachData) {
        Set<String> keys = eachData.keySet();

        keys.stream().forEach(key -> {
            if ("debitAmount".equals(key)) {
                String value = (String) eachData.get(key);
                if (StringUtils.isEmpty(value)) {
                    detailInfo.setDebitAmount(new BigDecimal("0"));
                } else {
                    detailInfo.setDebitAmount(new BigDecimal(value));

                }
            } else if ("creditAmount".equals(key)) {
                String value = (String) eachData.get(key);
                if (StringUtils.isEmpty(value)) {
                    detailInfo.setCreditAmount(new BigDecimal("0"));
                } else {
                    detailInfo.setCreditAmount(new BigDecimal(value));
                }
            } else if ("accNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setAccNo(value);
            } else if ("bankName".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setBankName(value);
            } else if ("currency".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setCurrency(value);
            } else if ("oppAccNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setOppAccNo(value);
            } else if ("oppBankName".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setOppBankName(value);
            } else if ("oppAccName".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setOppAccName(value);
            } else if ("balance".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    detailInfo.setBalance(new BigDecimal(value));
                }
            } else if ("transDate".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    // Removing hyphens turns a yyyy-MM-dd value into yyyyMMdd before tryParse;
                    // detailDateTime below gets the same treatment.
                    value = value.replaceAll("-", "");
                    detailInfo.setTransDate(LocalDateUtil.tryParse(value));
                }
            } else if ("detailDateTime".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    value = value.replaceAll("-", "");
                    detailInfo.setTransTime(LocalDateTimeUtil.tryParse(value));

                }
            } else if ("bankDetailNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setBankDetailNo(value);
            } else if ("bizRefNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setBizRefNo(value);
            } else if ("agentAccNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setAgentAccNo(value);
            } else if ("agentAccName".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setAgentAccName(value);
            } else if ("agentAccBankName".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setAgentAccBankName(value);
            } else if ("vouhNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setVouhNo(value);
            } else if ("payBankDetailSeqID".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setPayBankDetailSeqID(value);
            } else if ("receiptNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setReceiptNo(value);
            } else if ("transferCharge".equals(key)) {
                String value = (String) eachData.get(key);
                if (!StringUtils.isEmpty(value)) {
                    detailInfo.setTransferCharge(new BigDecimal(value));
                }
            } else if ("extraAccNo".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setExtraAccNo(value);
            } else if ("frmcod".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setFrmcod(value);
            } else if ("kdFlag".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setKdFlag(value);
            } else if ("explanation".equals(key)) {
                String value = (String) eachData.get(key);
                detailInfo.setExplanation(value);
            }

        });
        return detailInfo;
    }

    @Override
    public void initContext(EBContext ebContext) {
        // Replaces the handler's context, which supplies the bank version and customer that
        // processFile and processHisDetail read through super.context.
        this.context = ebContext;
    }
}
