/*
 * Stand-in for the gateway platform (host): the bank parameters of a bank login.
 */
package kd.ebg.egf.common.framework.conf;

public interface IParameter {

    String getBankParameter(String key);
}
