/*
 * Stand-in for the gateway platform (host): reads codeless dates.
 */
package kd.ebg.egf.common.codeless.dateUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LocalDateUtil {

    /**
     * yyyyMMdd, optionally followed by T and a time; null when it is no date.
     */
    public static LocalDate tryParse(String value) {
        try {
            return LocalDate.parse(value.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
