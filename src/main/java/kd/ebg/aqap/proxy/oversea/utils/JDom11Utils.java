/*
 * Wraps JDOM2 calls to read and build XML elements and to convert between strings and Documents.
 * Each "UnNull" reader throws a RuntimeException that names the parent and child when the value is
 * absent, while its plain counterpart returns null (or "" for the namespaced text reader). str2Doc
 * makes sure the text starts with an XML declaration, then parses it with DOCTYPE declarations and
 * external entities turned off.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.ByteArrayInputStream;

import kd.bos.dataentity.resource.ResManager;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * <p>
 * 功能描述：XML信息获取通用工具
 * <p>
 * 作用：
 * 封装了常用的getChild和getChildText方法，使代码更清晰
 */
public class JDom11Utils {

    //获取节点下的非空子节点，不存在则抛出异常
    public static Element getUnNullChildElement(Element parent, String childName) {

        // getChild without a namespace matches only a child in no namespace and returns the first
        // match.
        Element child = parent.getChild(childName);
        if (null != child) {
            return child;
        } else {
            // The message is made from two resource strings, the first holding the parent name and
            // the second the missing child name.
            throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s", "JDom11Utils_6", "ebg-aqap-proxy"), parent.getName())
                    + String.format(ResManager.loadKDString(">下未包含节点<%s>", "JDom11Utils_7", "ebg-aqap-proxy"), childName));
        }
    }

    //获取节点下的子节点
    public static Element getChildElement(Element parent, String childName) {
        // Returns null when the child is missing, so callers must check.
        return parent.getChild(childName);
    }

    //获取节点下的非空子节点，不存在则抛出异常（需指定命名空间）
    public static Element getUnNullChildElement(Element parent, String childName, Namespace ns) {

        Element child = parent.getChild(childName, ns);
        if (null != child) {
            return child;
        } else {
            throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s", "JDom11Utils_6", "ebg-aqap-proxy"), parent.getName())
                    + String.format(ResManager.loadKDString(">下未包含节点<%s>", "JDom11Utils_7", "ebg-aqap-proxy"), childName));
        }
    }

    //获取节点下的子节点（需要指定命名空间），父节点为空时返回null
    public static Element getChildElement(Element parent, String childName, Namespace ns) {
        // A null parent gives null rather than an exception, unlike the two-argument version
        // above.
        if (parent != null) {
            return parent.getChild(childName, ns);
        }
        return null;
    }

    //获取节点Trim后的TEXT值，为空则抛出异常
    public static String getUnNullTextTrim(Element parent) {
        // JDOM's getTextTrim trims surrounding whitespace, and an element without text yields an
        // empty string, which is returned.
        String child = parent.getTextTrim();
        if (null != child) {
            return child;
        } else {
            throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s>下未包含TEXT节点", "JDom11Utils_8", "ebg-aqap-proxy"), parent.getName()));
        }
    }

    //获取非空的子节点TEXT值，为空则抛出异常
    public static String getUnNullChildText(Element parent, String childName) {

        // getChildText gives null only when the child element is missing; an empty child yields
        // "".
        String childText = parent.getChildText(childName);
        if (null != childText) {
            return childText;
        } else {
            throw new RuntimeException(String.format(ResManager.loadKDString("节点<%1$s>下子节点<%2$s>的Text值为NULL.", "JDom11Utils_9", "ebg-aqap-proxy"), parent.getName(), childName));
        }
    }

    //获取子节点TEXT值
    public static String getChildText(Element parent, String childName) {
        return parent.getChildText(childName);
    }

    //获取非空的子节点TEXT值，为空则抛出异常(传递命名空间)
    public static String getUnNuLLChildText(Element parent, String childName, Namespace ns) {
        // The namespace must match the child's, otherwise the child counts as missing and an
        // exception is thrown.
        String childText = parent.getChildText(childName, ns);
        if (null != childText) {
            return childText;
        } else {
            throw new RuntimeException(String.format(ResManager.loadKDString("节点<%s", "JDom11Utils_6", "ebg-aqap-proxy"), parent.getName())
                    + String.format(ResManager.loadKDString(">下子节点<%s>的Text值为NULL.", "JDom11Utils_10", "ebg-aqap-proxy"), childName));
        }
    }

    //获取子节点TEXT值(传递命名空间)，父节点为空时返回空字符串
    public static String getChildText(Element parent, String childName, Namespace ns) {
        // A null parent yields "" here, whereas the namespaced getChildElement yields null.
        if (parent != null) {
            return parent.getChildText(childName, ns);
        }
        return "";
    }

    //获取Trim后的非空子节点Text值，为空则抛出异常
    public static String getUnNullChildTextTrim(Element parent, String childName) {
        // The trim runs after the null check, so a missing child still throws, while
        // whitespace-only text becomes "".
        return getUnNullChildText(parent, childName).trim();
    }

    //创建根节点
    public static Element createRoot(String rootName) {
        return new Element(rootName);
    }

    //添加子节点(把子节点作为parent节点的最后一个节点)
    public static Element addChild(Element parent, String childName) {
        Element child = new Element(childName);
        // addContent appends the new element after the existing children.
        parent.addContent(child);
        return child;
    }

    //添加子节点(把子节点作为parent节点的最后一个节点)
    public static void addChild(Element parent, Element childElement) {
        // JDOM refuses an element that already has a parent and throws IllegalAddException, so a
        // detached element is expected.
        parent.addContent(childElement);
    }

    //添加子节点text
    public static Element addChild(Element parent, String childName, String childValue) {
        Element child = new Element(childName);
        // A null value becomes empty text, so the element is still written, e.g. <Amt></Amt>.
        child.setText(childValue == null ? "" : childValue);
        parent.addContent(child);
        return child;
    }

    /**
     * The string is produced with XMLOutputter's default Format and then trimmed.
     */
    public static String e2Str(Element element, String indent, String encoding, boolean newlines) {

        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(element).trim();
    }

    public static String e2StrGBK(Element element) {
        return e2Str(element, "    ", "GBK", true);
    }

    public static String e2StrUTF8(Element element) {
        return e2Str(element, "    ", "UTF-8", true);
    }

    /**
     * 将String转化为Document对象
     */
    public static Document str2Doc(String content, String encoding) {
        try {
            // Null input returns null instead of throwing.
            if (null == content) {
                return null;
            }
            // 去掉XML声明之前的内容
            if (-1 != content.indexOf("<?")) {
                // Everything before the first "<?" is dropped, e.g. "abc<?xml
                // version=\"1.0\"?><a/>" becomes "<?xml version=\"1.0\"?><a/>".
                content = content.substring(content.indexOf("<?"));
            }

            // 没有XML声明时补充声明
            if (-1 == content.indexOf("<?")) {
                // Only text with no "<?" at all gets a declaration, e.g. "<a/>" with GBK becomes a
                // GBK declaration, a newline and "<a/>".
                content = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>\n" + content;
            }

            // The features below make the parser reject DOCTYPE and skip external entities and
            // DTDs.
            SAXBuilder builder = new SAXBuilder();
            //    设为true，禁止文档中出现doctype声明
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            //     设为false，禁止解析外部通用实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            //     设为false，禁止解析外部参数实体
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            //     设为false，禁止加载外部DTD
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The bytes are encoded with the given encoding, and the parser decodes them by the
            // encoding named in the declaration, so a declaration already in the content must name
            // the same encoding.
            ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(encoding));
            return builder.build(bais);
        } catch (Exception e) {
            // Every failure, including an unsupported encoding name, is rethrown as a
            // RuntimeException holding the cause's message.
            throw new RuntimeException(String.format(ResManager.loadKDString("将String转化为document对象出现异常，原因:%s。", "JDom11Utils_11", "ebg-aqap-proxy"), e.getMessage()), e);
        }
    }

    public static Document str2DocGBK(String content) {
        return str2Doc(content, "GBK");
    }

    public static Document str2DocUTF8(String content) {
        return str2Doc(content, "UTF-8");
    }

}
