/*
 * Stand-in for the gateway platform (host): puts the context IDs into the slf4j MDC.
 */
package kd.ebg.egf.common.log;

import kd.ebg.egf.common.context.EBContext;

import org.slf4j.MDC;

public class MDCUtil {

    public static void clearBankMDC() {
        MDC.clear();
    }

    public static void initMDC(EBContext context) {
        MDC.put("bizSeqID", context.getBizSeqID());
        MDC.put("bankVersionID", context.getBankVersionID());
    }
}
