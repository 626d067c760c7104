/*
 * Stand-in for the gateway platform (host): a codeless parsing definition: the XML element that holds one record, and for each target key (accNo, creditAmount, ...) a path below it.
 */
package kd.ebg.egf.common.model.codeless;

import java.util.Map;

import lombok.Data;

/**
 * A path names child elements with "/" between them, namespaces ignored; "@attr" (or "Child@attr")
 * reads an attribute, and a leading "/" starts at the document root element. A path may end in one
 * condition "?path=value": the value counts only when that holds. skipCondition "path=value" skips
 * every record for which it holds.
 */
@Data
public class CodeLess {
    private String bankVersionID;
    private String interfaceCode;
    private String bizCode;
    private String app;
    private String repeater;
    private Map<String, String> fields;
    private String skipCondition;
}
