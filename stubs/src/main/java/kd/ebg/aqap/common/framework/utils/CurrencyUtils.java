/*
 * Stand-in for the gateway platform (host): currency codes.
 */
package kd.ebg.aqap.common.framework.utils;

import java.util.Currency;

public class CurrencyUtils {

    /**
     * A letter or numeric code (978) to the ISO letters (EUR); RMB is CNY. An unknown code is
     * handed back as it is.
     */
    public static String convert2Iso(String code) {
        if (code == null) {
            return null;
        }
        if ("RMB".equalsIgnoreCase(code)) {
            return "CNY";
        }
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getCurrencyCode().equalsIgnoreCase(code)
                    || String.valueOf(currency.getNumericCode()).equals(code.replaceFirst("^0+", ""))) {
                return currency.getCurrencyCode();
            }
        }
        return code;
    }
}
