/*
 * Stand-in for the gateway platform (host): maps a parsed record onto target keys.
 */
package kd.ebg.egf.common.codeless.ParserUtil;

import java.util.HashMap;
import java.util.Map;

public class MapToObjectUtil {

    /**
     * The plain fields of the definition (target key to path): each key to its record value.
     * Conditional fields are left to ParseUtil.getParseResultMap.
     */
    public static Map<String, String> coventMap(Map<String, Object> record, Map<String, String> fields) {
        Map<String, String> result = new HashMap<>();
        fields.forEach((key, path) -> {
            if (!path.contains("?")) {
                result.put(key, (String) record.get(path));
            }
        });
        return result;
    }
}
