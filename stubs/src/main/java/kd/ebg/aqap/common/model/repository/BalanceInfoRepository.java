/*
 * Stand-in for the gateway platform (host): the balance store, in memory.
 */
package kd.ebg.aqap.common.model.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ebg.aqap.common.model.BalanceInfo;

public class BalanceInfoRepository {

    private final List<BalanceInfo> balances = new CopyOnWriteArrayList<>();

    public void save(BalanceInfo balanceInfo) {
        balances.add(balanceInfo);
    }

    public List<BalanceInfo> findAll() {
        return new ArrayList<>(balances);
    }
}
