/*
 * Stand-in for the gateway platform (host): the bank parameters of a bank login, kept in memory per login.
 */
package kd.ebg.egf.common.framework.conf;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterImpl implements IParameter {

    private static final Map<String, Map<String, String>> CONFIGURATION = new ConcurrentHashMap<>();

    private final Map<String, String> bankParameters;

    /**
     * Loads the parameters configured for the bank login.
     */
    public ParameterImpl(String bankLoginID) {
        this.bankParameters = CONFIGURATION.getOrDefault(bankLoginID, new HashMap<>());
    }

    /**
     * Configures the parameters of a bank login.
     */
    public static void save(String bankLoginID, Map<String, String> bankParameters) {
        CONFIGURATION.put(bankLoginID, bankParameters);
    }

    @Override
    public String getBankParameter(String key) {
        return bankParameters.get(key);
    }

    public Map<String, String> getBankParameters() {
        return bankParameters;
    }
}
