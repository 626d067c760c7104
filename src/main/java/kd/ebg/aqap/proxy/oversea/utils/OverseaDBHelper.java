/*
 * Stores what the overseas jobs read from bank files: payment states into the payment store,
 * details per known account through BankAcntService and DetailInfoService, and balances into the
 * balance store.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ebg.aqap.common.framework.services.DetailInfoService;
import kd.ebg.aqap.common.model.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.BalanceInfoRepository;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.AbstractCodelessCAMTHandler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * All methods are static and fetch their repository or service on every call. Nothing is cached
 * except the logger.
 */
public class OverseaDBHelper {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(OverseaDBHelper.class);

    /**
     * Payments are saved one at a time, and an empty list saves nothing.
     */
    public static void updatePayInfos(List<PaymentInfo> paymentInfos) {
        PaymentInfoRepository paymentInfoRepository = SpringContextUtil.getBean(PaymentInfoRepository.class);
        for (PaymentInfo paymentInfo : paymentInfos) {
            paymentInfoRepository.save(paymentInfo);
        }
    }

    /**
     * Callers treat a null result as a payment that is not stored. ExampleAckHandler and
     * SwiftStatementReader skip such entries.
     */
    public static PaymentInfo getPaymentInfoByBankDetailSeqId(String bankDetailSeqId) {
        return SpringContextUtil.getBean(PaymentInfoRepository.class).findByBankDetailSeqID(bankDetailSeqId);
    }

    /**
     * MT940 and MT942 results take the same path. The two entry points differ only in name.
     */
    public static void updateDetailAndPayStateAndBalanceFromMT940(List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        updateDetailAndPayStateAndBalance(detailInfoList, payInfoList, balanceInfoList);
    }

    public static void updateDetailAndPayStateAndBalanceFromMT942(List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        updateDetailAndPayStateAndBalance(detailInfoList, payInfoList, balanceInfoList);
    }

    /**
     * The store order is details, then payment states, then balances. Any step whose list is empty
     * is skipped, and the other steps still run.
     */
    private static void updateDetailAndPayStateAndBalance(List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        if (CollectionUtil.isNotEmpty(detailInfoList)) {
            saveDetails(detailInfoList);
        }
        if (CollectionUtil.isNotEmpty(payInfoList)) {
            updatePayInfos(payInfoList);
        }
        if (CollectionUtil.isNotEmpty(balanceInfoList)) {
            saveBalances(balanceInfoList);
        }
    }

    /**
     * Details of an account that is empty or unknown for the current custom ID are dropped with a
     * log line; the other accounts' details are still saved.
     */
    private static void saveDetails(List<OverseaDetail> detailInfoList) {
        // The custom ID comes from the current thread's EBContext, so a context must be set before
        // the call.
        String customID = EBContext.getContext().getCustomID();
        // The lambda's key is used as the account number. An empty key skips the lookup and is
        // treated like an unknown account.
        AbstractCodelessCAMTHandler.groupByName_Stream(new ArrayList<>(detailInfoList)).forEach((accNo, details) -> {
            BankAcnt bankAcnt = StringUtils.isEmpty(accNo) ? null : BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, customID);
            if (bankAcnt == null) {
                logger.info("账号{}在银企云未维护，无法处理", accNo);
                return;
            }
            // Details with no transaction date are left out of the range, and if none has a date
            // both bounds are null. For example, details dated D1 and D3 plus one undated detail
            // give minDate D1 and maxDate D3.
            LocalDate minDate = details.stream().map(DetailInfo::getTransDate).filter(Objects::nonNull).min(LocalDate::compareTo).orElse(null);
            LocalDate maxDate = details.stream().map(DetailInfo::getTransDate).filter(Objects::nonNull).max(LocalDate::compareTo).orElse(null);
            DetailInfoService.getInstance().insertOrUpdate(details, bankAcnt, customID, minDate, maxDate);
        });
    }

    /**
     * Each OverseaBalance becomes a new BalanceInfo. number maps to accNo, balanceDate to
     * balanceDateTime, and bankVersion to bankVersionID.
     */
    private static void saveBalances(List<OverseaBalance> balanceInfoList) {
        BalanceInfoRepository balanceInfoRepository = SpringContextUtil.getBean(BalanceInfoRepository.class);
        for (OverseaBalance overseaBalance : balanceInfoList) {
            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.setAccNo(overseaBalance.getNumber());
            balanceInfo.setCurrency(overseaBalance.getCurrency());
            balanceInfo.setCurrentBalance(overseaBalance.getCurrentBalance());
            balanceInfo.setAvailableBalance(overseaBalance.getAvailableBalance());
            balanceInfo.setBalanceDateTime(overseaBalance.getBalanceDate());
            balanceInfo.setBankVersionID(overseaBalance.getBankVersion());
            balanceInfo.setUpdateSource(overseaBalance.getUpdateSource());
            balanceInfoRepository.save(balanceInfo);
        }
    }
}
