/*
 * Stand-in for the gateway platform (host): reads the current context.
 */
package kd.ebg.egf.common.context;

import java.util.Map;

public class RequestContextUtils {

    public static String getBankParameterValue(String key) {
        return EBContext.getContext().getParameter().getBankParameter(key);
    }

    public static String getRunningParam(String key) {
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        return runningParams == null ? null : runningParams.get(key);
    }

    /**
     * The platform exchanges bank files in UTF-8.
     */
    public static String getCharset() {
        return "UTF-8";
    }

    public static EBContext getRequestContext() {
        return EBContext.getContext();
    }
}
