/*
 * Stand-in for the host app: one element of a CoT event's detail tree, with its attributes and
 * child elements.
 */
package com.galdetix.coremap.cot.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CotDetail {

    private final String elementName;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<CotDetail> children = new ArrayList<>();
    private String innerText;

    public CotDetail(String elementName) {
        this.elementName = elementName;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addChild(CotDetail child) {
        children.add(child);
    }

    /** The first child named elementName at or after index start, or null. */
    public CotDetail getFirstChildByName(int start, String elementName) {
        for (int i = Math.max(0, start); i < children.size(); i++) {
            if (children.get(i).elementName.equals(elementName)) return children.get(i);
        }
        return null;
    }

    void setInnerText(String text) {
        this.innerText = text;
    }

    /** Writes this element and its children as XML. */
    void buildXml(StringBuilder sb) {
        sb.append('<').append(elementName);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(CotEvent.escape(a.getValue()))
                    .append('"');
        }
        if (children.isEmpty() && innerText == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (innerText != null) sb.append(CotEvent.escape(innerText));
        for (CotDetail c : children) c.buildXml(sb);
        sb.append("</").append(elementName).append('>');
    }
}
