/*
 * Binds an XML complex type that holds one optional system-admins child to a Java interface
 * through Apache XMLBeans. The static type field resolves the schema type once. Every Factory
 * method hands that same type to the XMLBeans context type loader, either to create an empty
 * instance or to parse XML from a string, file, URL, stream, reader, DOM node or XMLBeans input
 * stream. The interface methods read, test, replace, create or remove the child, and
 * isSetSystemAdmins and unsetSystemAdmins exist because the child may be absent. Each Factory call
 * has a twin that takes XmlOptions, and the forms without options pass null.
 */
package com.evbevex.fisheye.config1;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

// Definition of type admins.
public interface Admins extends XmlObject
{
    /**
     * Loads the named schema type system through this interface's own class loader and resolves
     * this type's handle in it. Interface fields are implicitly static and final, so the lookup
     * runs once, when the interface is first initialised. Every Factory method passes this value
     * on, so nothing can be created or parsed unless it resolves.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(Admins.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("adminse351type");

    /**
     * Gets the system admins
     */
    com.evbevex.fisheye.config1.SystemAdmins getSystemAdmins();

    /**
     * True if the system admins are set
     */
    boolean isSetSystemAdmins();

    /**
     * Sets the system admins
     */
    void setSystemAdmins(com.evbevex.fisheye.config1.SystemAdmins systemAdmins);

    /**
     * Creates and returns a new system admins value
     */
    com.evbevex.fisheye.config1.SystemAdmins addNewSystemAdmins();

    /**
     * Unsets the system admins
     */
    void unsetSystemAdmins();

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * Creates an instance with no content, so the system-admins child stays unset until
         * setSystemAdmins or addNewSystemAdmins is called.
         */
        public static com.evbevex.fisheye.config1.Admins newInstance() {
          // Passing null instead of options makes the loader use its default settings.
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().newInstance( com.evbevex.fisheye.config1.Admins.type, null );
        }

        /**
         * Behaves as the no-argument form, except that the caller's options reach the loader
         * unchanged instead of null.
         */
        public static com.evbevex.fisheye.config1.Admins newInstance(XmlOptions options) {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().newInstance( com.evbevex.fisheye.config1.Admins.type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.evbevex.fisheye.config1.Admins parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses the whole string as XML for this type. Malformed text or content the loader
          // cannot treat as this type surfaces as XmlException, and the result is then cast to
          // Admins.
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(java.lang.String xmlAsString, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.evbevex.fisheye.config1.Admins parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the file itself, so an IOException is thrown when the file cannot be read, in
          // addition to XmlException for bad XML.
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( file, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(java.io.File file, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( file, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * Fetches the document from the URL before parsing, so access or transfer failures appear
         * as IOException.
         */
        public static com.evbevex.fisheye.config1.Admins parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( u, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(java.net.URL u, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( u, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * Takes raw bytes, unlike the Reader variant below, which receives characters the caller
         * has already decoded.
         */
        public static com.evbevex.fisheye.config1.Admins parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( is, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(java.io.InputStream is, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( is, com.evbevex.fisheye.config1.Admins.type, options );
        }

        public static com.evbevex.fisheye.config1.Admins parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( r, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(java.io.Reader r, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( r, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * Parses from a StAX XMLStreamReader and, unlike the file, URL and stream forms, declares
         * no IOException.
         */
        public static com.evbevex.fisheye.config1.Admins parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( sr, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( sr, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * Builds the instance from an existing DOM node instead of from raw text.
         */
        public static com.evbevex.fisheye.config1.Admins parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( node, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(org.w3c.dom.Node node, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( node, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * Accepts the XMLBeans XMLInputStream, and errors from that stream surface as
         * XMLStreamException alongside XmlException.
         */
        public static com.evbevex.fisheye.config1.Admins parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( xis, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static com.evbevex.fisheye.config1.Admins parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.evbevex.fisheye.config1.Admins) XmlBeans.getContextTypeLoader().parse( xis, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * Builds no instance: it returns an XMLInputStream over xis that checks the events passing
         * through it against this type, which is why no cast is applied.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.evbevex.fisheye.config1.Admins.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.evbevex.fisheye.config1.Admins.type, options );
        }

        /**
         * The class is final and its only constructor is private, so callers can reach Factory
         * only through its static methods.
         */
        private Factory() { } // No instance of this class allowed
    }
}
