/*
 * Holds an XML element tree in memory and moves it between two forms: loadFromXML builds it from a
 * parsed DOM, saveToBIN and loadFromBIN write and read a compact binary form, and getByTagName
 * searches it. Only element names, attributes and child elements are kept, so text and comments
 * are dropped. write and read visit name, attributes and children in the same order, and the
 * binary form has no tags, only the two counts, so a change to one of them must be made to the
 * other.
 */
package dd.cardtools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * One XML element as a small tree: name, attributes and child elements. The BIN form is the same tree
 * written by a DataOutputStream: name, attribute count, names and values, child count, children.
 */
public final class XNode {

    private final String name;

    /**
     * LinkedHashMap keeps attributes in the order they were read, so a BIN round trip writes them
     * back in that order.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final List<XNode> children = new ArrayList<>();

    private XNode(String name) {
        this.name = name;
    }

    public boolean hasAttribute(String attribute) {
        return attributes.containsKey(attribute);
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    /**
     * The elements with that tag below this one, in document order.
     */
    public List<XNode> getByTagName(String tag) {
        // Depth-first pre-order: a match is added before the matches inside it, so for image a,
        // then group > image b > image c, the result is a, b, c; the node it is called on is never
        // included.
        List<XNode> result = new ArrayList<>();
        for (XNode child : children) {
            if (child.name.equals(tag))
                result.add(child);
            result.addAll(child.getByTagName(tag));
        }
        return result;
    }

    public static XNode loadFromXML(File f) throws ParserConfigurationException, SAXException, IOException {
        return fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement());
    }

    private static XNode fromElement(Element e) {
        XNode node = new XNode(e.getTagName());
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
            node.attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        // Only Element children are followed, so text such as "text" between tags is skipped
        // without changing the order of the elements around it.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                node.children.add(fromElement((Element) n));
        }
        return node;
    }

    public static XNode loadFromBIN(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            return read(in);
        }
    }

    private static XNode read(DataInputStream in) throws IOException {
        XNode node = new XNode(in.readUTF());
        // Attribute and child counts are 4-byte ints; a truncated file makes readUTF or readInt
        // throw EOFException.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            node.attributes.put(in.readUTF(), in.readUTF());
        count = in.readInt();
        for (int i = 0; i < count; i++)
            node.children.add(read(in));
        return node;
    }

    public void saveToBIN(File f) throws IOException {
        // Closing the stream in try-with-resources flushes the buffered bytes; without it the file
        // could be left incomplete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            write(out);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, so very
        // long names or attribute values can't be saved.
        out.writeUTF(name);
        out.writeInt(attributes.size());
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.writeUTF(attribute.getKey());
            out.writeUTF(attribute.getValue());
        }
        out.writeInt(children.size());
        for (XNode child : children)
            child.write(out);
    }
}
