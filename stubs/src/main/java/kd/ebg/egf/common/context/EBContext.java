/*
 * Stand-in for the gateway platform (host): the per-thread request context.
 */
package kd.ebg.egf.common.context;

import java.util.Map;

import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.codeless.CodeLess;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EBContext {

    private static final ThreadLocal<EBContext> CURRENT = new ThreadLocal<>();

    private long createTime;
    private String customID;
    private String requestSeqID;
    private String bizName;
    private String subBizName;
    private String bankVersionID;
    private String bankLoginID;
    private String bizSeqID;
    private String logBizSeqID;
    private String logRequestSeqID;
    private String loggerBankNo;
    private String loggerBatchNo;
    private String loggerDetailNo;
    private Map<String, String> runningParams;
    private IParameter parameter;
    private CodeLess codeLess;
    private int processFlag;
    private Throwable throwableAfterSend;
    private Throwable exceptionMsg;
    private BankAcnt bankAcnt;

    public static EBContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(EBContext context) {
        CURRENT.set(context);
    }

    public static void destroy() {
        CURRENT.remove();
    }

    /**
     * Loads the bank parameters of the current context's bank login.
     */
    public static void initParameter() {
        EBContext context = getContext();
        context.setParameter(new ParameterImpl(context.getBankLoginID()));
    }
}
