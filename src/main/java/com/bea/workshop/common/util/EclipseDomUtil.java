package com.bea.workshop.common.util;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class makes easy the translation between org.eclipse.core.resources.IFile
 * and org.w3c.dom.Document.
 */
public final class EclipseDomUtil {

    /**
     * Files are always decoded with this charset.
     */
    private static final String UTF8_ENCODING = "UTF-8";

    /**
     * Static factory method.
     * @param f IFile instance. Cannot be null.
     * @return A Document instance for the Xml content in the IFile object. Cannot be null.
     * @throws CoreException if we cannot read the eclipse file.
     */
    public static Document doc(IFile f) throws CoreException {
        // The stream is opened here and closed in the finally block below, whatever the outcome of
        // parsing.
        InputStream in = f.getContents();

        try {
             // The parser receives characters rather than bytes, so an encoding named in the XML
             // declaration does not change how the file is decoded.
             Reader reader = new InputStreamReader(new BufferedInputStream(in), UTF8_ENCODING);
             return doc(reader);
         } catch (IOException e) {
             throw convert(e);
         } finally {
             // Closing the underlying stream releases the file; the reader and buffer wrapped
             // around it hold nothing else.
             try {
                 in.close();
             } catch (IOException e2) {
                 // do nothing. You could be here if the stream was already closed before finally is
                 // called.
             }
         }
    }

    /**
     * Static factory method.
     * @param r Reader object.
     * @return A Document instance for the Xml content in the file object. Cannot be null.
     * @throws CoreException if we cannot read the given reader.
     */
    public static Document doc(Reader r) throws CoreException {
        // Each call creates a new builder, so parser state is never shared between calls.
        final DocumentBuilder docbuilder = docbuilder();

        try {
            return docbuilder.parse(new InputSource(r));
        } catch (IOException e) {
            throw convert(e);
        } catch (SAXParseException e) {
            // SAXParseException extends SAXException; both become the same kind of CoreException.
            throw convert(e);
        } catch (SAXException e) {
            throw convert(e);
        }
    }

    /**
     * Static factory method.
     * @param f IFile instance. Cannot be null.
     * @return An Element representing the root Xml element of the content in the IFile object.
     * Cannot be null.
     * @throws CoreException if we cannot read the eclipse file.
     */
    public static Element root(IFile f) throws CoreException {
        return doc(f).getDocumentElement();

    }

    /**
     * Static factory method.
     * @param r Reader object.
     * @return An Element representing the root Xml element of the content in the file object.
     * Cannot be null.
     * @throws CoreException if we cannot read the given reader.
     */
    public static Element root(Reader r) throws CoreException {
        return doc(r).getDocumentElement();
    }

    /**
     * Static factory method. External entities are resolved to empty content.
     * @return A DocumentBuilder instance. Cannot be null.
     * @throws CoreException if the builder cannot be configured.
     */
    public static DocumentBuilder docbuilder() throws CoreException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DTD validation is off. Together with the resolver below, a DOCTYPE does not make the
            // parser load DTD content.
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicID, String systemID) {
                    // Every external entity, including an external DTD, resolves to empty input,
                    // so parsing never reads a file or URL named in the document.
                    return new InputSource(new StringReader(""));
                }
            });
            return builder;
        } catch (ParserConfigurationException e) {
            throw convert(e);
        }
    }

    private static CoreException convert(Throwable e) {
        IStatus status = CommonUtilPlugin
                .createErrorStatus(e.getMessage() + "", e);
        return new CoreException(status);
    }
}
