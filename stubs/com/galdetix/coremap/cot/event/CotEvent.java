/*
 * Stand-in for the host app: a Cursor-on-Target event (uid, type, how, times, point and detail
 * tree), parsed from and written back to CoT XML.
 */
package com.galdetix.coremap.cot.event;

import com.galdetix.coremap.maps.coords.GeoPoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class CotEvent {

    private final String uid;
    private final String type;
    private final String how;
    private final String time;
    private final String start;
    private final String stale;
    private final GeoPoint point;
    private final CotDetail detail;

    public CotEvent(String uid, String type, String how, String time, String start, String stale,
            GeoPoint point, CotDetail detail) {
        this.uid = uid;
        this.type = type;
        this.how = how;
        this.time = time;
        this.start = start;
        this.stale = stale;
        this.point = point;
        this.detail = detail;
    }

    /** Parses CoT XML; null when the text is not an event. */
    public static CotEvent parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document doc = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element ev = doc.getDocumentElement();
            if (!"event".equals(ev.getTagName())) return null;
            GeoPoint point = null;
            CotDetail detail = null;
            NodeList kids = ev.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                if (!(kids.item(i) instanceof Element)) continue;
                Element k = (Element) kids.item(i);
                if ("point".equals(k.getTagName())) {
                    point = new GeoPoint(Double.parseDouble(k.getAttribute("lat")),
                            Double.parseDouble(k.getAttribute("lon")),
                            k.hasAttribute("hae") ? Double.parseDouble(k.getAttribute("hae"))
                                    : Double.NaN);
                } else if ("detail".equals(k.getTagName())) {
                    detail = toDetail(k);
                }
            }
            return new CotEvent(ev.getAttribute("uid"), ev.getAttribute("type"),
                    ev.getAttribute("how"), ev.getAttribute("time"), ev.getAttribute("start"),
                    ev.getAttribute("stale"), point, detail != null ? detail : new CotDetail("detail"));
        } catch (Exception e) {
            return null;
        }
    }

    private static CotDetail toDetail(Element e) {
        CotDetail d = new CotDetail(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            d.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node k = kids.item(i);
            if (k instanceof Element) d.addChild(toDetail((Element) k));
            else if (k.getNodeType() == Node.TEXT_NODE) text.append(k.getNodeValue());
        }
        if (text.toString().trim().length() > 0) d.setInnerText(text.toString());
        return d;
    }

    /** An event needs a uid, a type and a valid point. */
    public boolean isValid() {
        return uid != null && !uid.isEmpty() && type != null && !type.isEmpty()
                && point != null && point.isValid();
    }

    public String getType() {
        return type;
    }

    public CotDetail getDetail() {
        return detail;
    }

    /** The event as CoT XML. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.append("<event version=\"2.0\" uid=\"").append(escape(uid)).append("\" type=\"")
                .append(escape(type)).append("\" how=\"").append(escape(how)).append("\" time=\"")
                .append(escape(time)).append("\" start=\"").append(escape(start))
                .append("\" stale=\"").append(escape(stale)).append("\">");
        if (point != null) {
            sb.append("<point lat=\"").append(point.getLatitude()).append("\" lon=\"")
                    .append(point.getLongitude()).append("\" hae=\"")
                    .append(point.isAltitudeValid() ? point.getAltitude() : 9999999.0)
                    .append("\" ce=\"9999999\" le=\"9999999\"/>");
        }
        if (detail != null) detail.buildXml(sb);
        sb.append("</event>");
        return sb.toString();
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
