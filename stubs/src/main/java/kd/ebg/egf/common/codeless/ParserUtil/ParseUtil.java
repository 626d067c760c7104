/*
 * Stand-in for the gateway platform (host): the codeless parser: records of the current context's CodeLess.
 */
package kd.ebg.egf.common.codeless.ParserUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.codeless.CodeLess;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ParseUtil {

    /**
     * One map per record element: every path that the definition names (values and conditions),
     * to its text in that record.
     */
    public static List<Map<String, Object>> getRepeaterDataWithAttr(String content) throws Exception {
        CodeLess codeLess = EBContext.getContext().getCodeLess();
        Document document = new SAXBuilder().build(new StringReader(content));
        List<Element> records = new ArrayList<>();
        collect(document.getRootElement(), codeLess.getRepeater(), records);
        List<String> paths = new ArrayList<>();
        for (String path : codeLess.getFields().values()) {
            paths.add(valuePath(path));
            if (path.contains("?")) {
                paths.add(condition(path)[0]);
            }
        }
        if (codeLess.getSkipCondition() != null) {
            paths.add(codeLess.getSkipCondition().split("=", 2)[0]);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Element record : records) {
            Map<String, Object> values = new HashMap<>();
            for (String path : paths) {
                values.put(path, read(record, path));
            }
            result.add(values);
        }
        return result;
    }

    /**
     * Whether the definition's skip condition holds for the record.
     */
    public static boolean isPassing(Map<String, Object> record, CodeLess codeLess) {
        String skip = current(codeLess).getSkipCondition();
        if (skip == null) {
            return false;
        }
        String[] condition = skip.split("=", 2);
        return condition[1].equals(record.get(condition[0]));
    }

    /**
     * The conditional fields: the value where the condition holds, "" where it does not.
     */
    public static Map<String, String> getParseResultMap(Map<String, Object> record, CodeLess codeLess) {
        Map<String, String> result = new HashMap<>();
        current(codeLess).getFields().forEach((key, path) -> {
            if (path.contains("?")) {
                String[] condition = condition(path);
                boolean holds = condition[1].equals(record.get(condition[0]));
                result.put(key, holds ? (String) record.get(valuePath(path)) : "");
            }
        });
        return result;
    }

    static String valuePath(String path) {
        int index = path.indexOf('?');
        return index < 0 ? path : path.substring(0, index);
    }

    private static String[] condition(String path) {
        return path.substring(path.indexOf('?') + 1).split("=", 2);
    }

    private static CodeLess current(CodeLess codeLess) {
        return codeLess != null ? codeLess : EBContext.getContext().getCodeLess();
    }

    private static void collect(Element element, String name, List<Element> found) {
        if (element.getName().equals(name)) {
            found.add(element);
            return;
        }
        for (Element child : element.getChildren()) {
            collect(child, name, found);
        }
    }

    private static String read(Element record, String path) {
        Element element = record;
        String rest = path;
        if (rest.startsWith("/")) {
            element = record.getDocument().getRootElement();
            rest = rest.substring(rest.indexOf('/', 1) < 0 ? rest.length() : rest.indexOf('/', 1) + 1);
        }
        for (String step : rest.split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            String name = step.contains("@") ? step.substring(0, step.indexOf('@')) : step;
            if (!name.isEmpty()) {
                element = child(element, name, record);
                if (element == null) {
                    return null;
                }
            }
            if (step.contains("@")) {
                return element.getAttributeValue(step.substring(step.indexOf('@') + 1));
            }
        }
        return element.getTextTrim();
    }

    /**
     * The first child of that name; where several share it, the one that holds the record, so a
     * path from the document root reads the record's own statement.
     */
    private static Element child(Element parent, String name, Element record) {
        Element first = null;
        for (Element child : parent.getChildren()) {
            if (child.getName().equals(name)) {
                if (child.isAncestor(record)) {
                    return child;
                }
                first = first == null ? child : first;
            }
        }
        return first;
    }
}
