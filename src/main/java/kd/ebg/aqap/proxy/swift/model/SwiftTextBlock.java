/*
 * The text block (block 4) of a SWIFT message such as MT940 or MT942. parserText splits it into
 * its ":tag:" fields in the order they stand; a line without a tag continues the field before it,
 * so multi-line fields such as :86: keep their lines.
 */
package kd.ebg.aqap.proxy.swift.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwiftTextBlock {

    private static final Pattern TAG = Pattern.compile("^:(\\d{2}[A-Z]?):(.*)$");

    private String unParserText;

    private final List<Map.Entry<String, String>> fields = new ArrayList<>();

    public void setUnParserText(String unParserText) {
        this.unParserText = unParserText;
    }

    /**
     * "{4:\n:20:REF\n:25:ACC\n-}" gives the fields 20=REF and 25=ACC.
     */
    public void parserText() {
        fields.clear();
        String text = unParserText.trim();
        if (text.startsWith("{4:")) {
            text = text.substring(3);
        }
        if (text.endsWith("-}")) {
            text = text.substring(0, text.length() - 2);
        }
        for (String line : text.split("\\r?\\n")) {
            Matcher matcher = TAG.matcher(line);
            if (matcher.matches()) {
                fields.add(new AbstractMap.SimpleEntry<>(matcher.group(1), matcher.group(2)));
            } else if (!fields.isEmpty() && !line.isEmpty()) {
                Map.Entry<String, String> last = fields.get(fields.size() - 1);
                last.setValue(last.getValue() + "\n" + line);
            }
        }
    }

    /**
     * The fields in order, each its tag (for example "61") to its value.
     */
    public List<Map.Entry<String, String>> getFields() {
        return fields;
    }
}
