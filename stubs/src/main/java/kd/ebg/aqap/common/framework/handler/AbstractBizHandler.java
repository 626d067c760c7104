/*
 * Stand-in for the gateway platform (host): the base of the jobs that the platform schedules.
 */
package kd.ebg.aqap.common.framework.handler;

import kd.ebg.egf.common.context.EBContext;

public abstract class AbstractBizHandler implements Runnable {

    protected EBContext context;

    public void initContext(EBContext context) {
        this.context = context;
    }

    /**
     * Whether a downloaded bank file belongs to this handler.
     */
    public abstract boolean isNeedToProcessFile(String fileName);
}
