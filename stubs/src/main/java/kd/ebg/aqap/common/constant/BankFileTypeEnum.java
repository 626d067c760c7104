/*
 * Stand-in for the gateway platform (host): the types of a bank file row.
 */
package kd.ebg.aqap.common.constant;

public enum BankFileTypeEnum {
    ACK,
    MT940,
    CAMT053,
    MT942,
    CAMT052,
    PAY;

    public String getName() {
        return name();
    }
}
