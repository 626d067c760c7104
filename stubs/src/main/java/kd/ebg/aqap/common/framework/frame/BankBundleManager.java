/*
 * Stand-in for the gateway platform (host): the register of bank versions, in memory.
 */
package kd.ebg.aqap.common.framework.frame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BankBundleManager {

    private static final BankBundleManager INSTANCE = new BankBundleManager();

    private final Map<String, BankVersion> bankVersions = new ConcurrentHashMap<>();

    public static BankBundleManager getInstance() {
        return INSTANCE;
    }

    public void register(BankVersion bankVersion) {
        bankVersions.put(bankVersion.getBankVersionID(), bankVersion);
    }

    public BankVersion getBankVersionInfo(String bankVersionID) {
        return bankVersions.get(bankVersionID);
    }
}
