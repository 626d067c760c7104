/*
 * Stand-in for the gateway platform (host): the detail store, in memory.
 */
package kd.ebg.aqap.common.framework.services;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class DetailInfoService {

    private static final DetailInfoService INSTANCE = new DetailInfoService();

    private final List<DetailInfo> details = new ArrayList<>();

    public static DetailInfoService getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the account's details; a detail whose bankDetailNo is already held for
     * the account replaces the held one.
     */
    public synchronized void insertOrUpdate(List<? extends DetailInfo> detailInfos, BankAcnt bankAcnt, String customID,
                                            LocalDate from, LocalDate to) {
        for (DetailInfo detail : detailInfos) {
            detail.setAccNo(bankAcnt.getAccNo());
            detail.setCustomID(customID);
            if (detail.getBankDetailNo() != null) {
                details.removeIf(held -> Objects.equals(held.getAccNo(), detail.getAccNo())
                        && detail.getBankDetailNo().equals(held.getBankDetailNo()));
            }
            details.add(detail);
        }
    }

    public synchronized List<DetailInfo> findAll() {
        return new ArrayList<>(details);
    }
}
