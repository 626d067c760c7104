/*
 * Stand-in for the gateway platform (host): marks a pay implementation as a transfer.
 */
package kd.ebg.aqap.business.payment.atomic;

public interface IPayTransfer {
}
