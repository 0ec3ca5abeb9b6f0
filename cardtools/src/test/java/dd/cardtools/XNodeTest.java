/*
 * Round-trips an XML file through the binary form and checks that attributes, absent attributes
 * and nested tag search survive.
 */
package dd.cardtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XNodeTest {

    @Test
    void readsXmlAndKeepsTheTreeThroughBin(@TempDir Path tmp) throws Exception {
        File xml = tmp.resolve("settings.xml").toFile();
        // &amp; and the non-ASCII letter check that the parser decodes entities and that writeUTF
        // and readUTF keep the characters; the "text" node is dropped.
        Files.writeString(xml.toPath(), "<?xml version=\"1.0\"?>\n<settings name=\"K&amp;ö\">text<image name=\"a\"/>"
                + "<group><image name=\"b\"><image name=\"c\"/></image></group><set name=\"s\"/></settings>");
        File bin = tmp.resolve("settings.xml.bin").toFile();
        XNode.loadFromXML(xml).saveToBIN(bin);

        XNode doc = XNode.loadFromBIN(bin);
        assertEquals("K&ö", doc.getAttribute("name"));
        assertFalse(doc.hasAttribute("ignorable"));
        // Order a, b, c shows the depth-first search reaching c inside b inside group.
        assertEquals(List.of("a", "b", "c"), doc.getByTagName("image").stream().map(n -> n.getAttribute("name")).collect(Collectors.toList()));
        assertEquals("s", doc.getByTagName("set").get(0).getAttribute("name"));
    }
}
