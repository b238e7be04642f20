/*
 * Binds an XML complex type to a Java interface through Apache XMLBeans; the type holds a bind
 * string and optional minimum and maximum thread counts. Each value has a plain getter and setter,
 * plus x-prefixed forms that work on XMLBeans schema value objects. The thread counts use
 * BigInteger in plain form and XmlNonNegativeInteger in schema form. Only the thread counts carry
 * isSet and unset methods, so this interface gives no way to test for or remove bind. The static
 * type field is resolved once, and each Factory method passes it to the context type loader to
 * create empty instances, parse XML from many sources, or wrap a validating input stream.
 */
package com.evbevex.fisheye.config1;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

// Definition of type ajp13servertype
public interface Ajp13ServerType extends XmlObject
{
    /**
     * Loads the named schema type system through this interface's class loader and resolves this
     * type's handle inside it. Being an interface field, it is static and final and is set once
     * when the interface initialises. The Factory methods, by contrast, hand the resolved type to
     * XmlBeans.getContextTypeLoader() and do not use this class loader again.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(Ajp13ServerType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("ajp13servertype79c1type");

    /**
     * Gets the bind value
     */
    java.lang.String getBind();

    /**
     * Gets (as xml) the bind value
     */
    org.apache.xmlbeans.XmlString xgetBind();

    /**
     * Sets the bind value
     */
    void setBind(java.lang.String bind);

    /**
     * Sets (as xml) the bind value
     */
    void xsetBind(org.apache.xmlbeans.XmlString bind);

    /**
     * Gets the min threads value
     */
    java.math.BigInteger getMinThreads();

    /**
     * Gets (as xml) the min threads value
     */
    org.apache.xmlbeans.XmlNonNegativeInteger xgetMinThreads();

    /**
     * True if the min threads value is set
     */
    boolean isSetMinThreads();

    /**
     * Sets the min threads value
     */
    void setMinThreads(java.math.BigInteger minThreads);

    /**
     * Sets (as xml) the min threads value
     */
    void xsetMinThreads(org.apache.xmlbeans.XmlNonNegativeInteger minThreads);

    /**
     * Unsets the min threads value
     */
    void unsetMinThreads();

    /**
     * Gets the max threads value
     */
    java.math.BigInteger getMaxThreads();

    /**
     * Gets (as xml) the max threads value
     */
    org.apache.xmlbeans.XmlNonNegativeInteger xgetMaxThreads();

    /**
     * True if the max threads value is set
     */
    boolean isSetMaxThreads();

    /**
     * Sets the max threads value
     */
    void setMaxThreads(java.math.BigInteger maxThreads);

    /**
     * Sets (as xml) the max threads value
     */
    void xsetMaxThreads(org.apache.xmlbeans.XmlNonNegativeInteger maxThreads);

    /**
     * Unsets the max threads value
     */
    void unsetMaxThreads();

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * A new instance holds no values. Bind has to be supplied through setBind or xsetBind, and
         * isSetMinThreads and isSetMaxThreads report the counts as absent until one of their
         * setters runs.
         */
        public static com.evbevex.fisheye.config1.Ajp13ServerType newInstance() {
          // Null options let the loader apply its defaults.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().newInstance( com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        /**
         * Identical to newInstance(), except that the given options are forwarded to the loader in
         * place of null.
         */
        public static com.evbevex.fisheye.config1.Ajp13ServerType newInstance(XmlOptions options) {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().newInstance( com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses the string as XML for this type and casts the loader's result. For example, if
          // the parsed XML sets min threads to 4, getMinThreads returns BigInteger 4 and
          // xgetMinThreads returns the same number as an XmlNonNegativeInteger. Parse errors
          // arrive as XmlException.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.lang.String xmlAsString, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          // Same parse as above, with the caller's options forwarded to the loader.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Opens and reads the file during the call, so unreadable files raise IOException, while
          // XML problems raise XmlException.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( file, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.io.File file, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( file, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Retrieves the content behind the URL before parsing, so failures to reach or read it
          // show up as IOException.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( u, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.net.URL u, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( u, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Consumes bytes from the stream, while the Reader form below consumes characters that
          // are already decoded.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( is, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.io.InputStream is, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( is, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Parses characters from the reader; read failures appear as IOException.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( r, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(java.io.Reader r, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( r, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          // Reads from a StAX XMLStreamReader, and only XmlException is declared here.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( sr, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( sr, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          // Converts an existing DOM node into an instance of this type without going through
          // text.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( node, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(org.w3c.dom.Node node, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( node, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Parses from the XMLBeans XMLInputStream, which can add XMLStreamException to the usual
          // XmlException.
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( xis, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static com.evbevex.fisheye.config1.Ajp13ServerType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.evbevex.fisheye.config1.Ajp13ServerType) XmlBeans.getContextTypeLoader().parse( xis, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Returns a stream rather than an instance: the returned XMLInputStream validates the
          // events from xis against this type as they are read.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.evbevex.fisheye.config1.Ajp13ServerType.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Validating wrapper as above, with the caller's options in place of null.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.evbevex.fisheye.config1.Ajp13ServerType.type, options );
        }

        /**
         * Because Factory is final and has only this private constructor, it serves solely as a
         * holder for the static methods above.
         */
        private Factory() { } // No instance of this class allowed
    }
}
