/*
 * Parses XML text into a DOM document and compiles XPath expressions. Each call builds its own
 * parser factory or XPath object, so no parser or XPath state is kept between calls.
 */
package connector.common;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML parsing and XPath helpers.
 */
public class XmlUtil {

    public static Document getDocument(String xml, boolean namespaceAware)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // False keeps each prefix as part of the element name and treats namespace declarations as
        // plain attributes.
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static XPathExpression getXpathExpression(String expression, NamespaceContext namespaceContext)
            throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // With a null context no prefix in the expression can be resolved, so callers that pass
        // null must use unprefixed paths.
        if (namespaceContext != null) {
            xpath.setNamespaceContext(namespaceContext);
        }
        return xpath.compile(expression);
    }
}
