/*
 * Stand-in for the gateway platform (host): reads codeless date-times.
 */
package kd.ebg.egf.common.codeless.dateUtil;

import java.time.LocalDateTime;
import java.time.LocalTime;

public class LocalDateTimeUtil {

    /**
     * yyyyMMdd (the start of that day), or yyyyMMdd'T'HH:mm[:ss]; null when it is no date.
     */
    public static LocalDateTime tryParse(String value) {
        try {
            LocalDateTime day = LocalDateUtil.tryParse(value).atStartOfDay();
            if (value.length() > 9 && value.charAt(8) == 'T') {
                String time = value.substring(9);
                return day.with(LocalTime.parse(time.length() > 8 ? time.substring(0, 8) : time));
            }
            return day;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
