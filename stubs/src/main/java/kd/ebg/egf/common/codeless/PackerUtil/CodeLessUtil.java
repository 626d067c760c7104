/*
 * Stand-in for the gateway platform (host): reads the current context's codeless definition.
 */
package kd.ebg.egf.common.codeless.PackerUtil;

import java.util.Map;

import kd.ebg.egf.common.context.EBContext;

public class CodeLessUtil {

    /**
     * The target keys of the current definition, each to its path.
     */
    public static Map<String, String> getNeedParam() {
        return EBContext.getContext().getCodeLess().getFields();
    }
}
