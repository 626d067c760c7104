/*
 * Stand-in for the gateway platform (host): the account register, in memory.
 */
package kd.ebg.egf.common.framework.service.acnt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ebg.egf.common.model.bank.BankAcnt;

public class BankAcntService {

    private static final BankAcntService INSTANCE = new BankAcntService();

    private final List<BankAcnt> acnts = new CopyOnWriteArrayList<>();

    public static BankAcntService getInstance() {
        return INSTANCE;
    }

    public void save(BankAcnt bankAcnt) {
        acnts.add(bankAcnt);
    }

    public BankAcnt selectByCustomIDAndAccNo(String accNo, String customID) {
        return acnts.stream()
                .filter(a -> a.getAccNo().equals(accNo) && a.getCustomID().equals(customID))
                .findFirst()
                .orElse(null);
    }
}
