package customer.parse;

import customer.exception.AppDataException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML reply into a DOM document for XmlAutoFill.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document toDocument(String xml) throws AppDataException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new AppDataException(e.getMessage());
        }
    }
}
