/*
 * Binds an XML complex type that holds an auto-add flag and a positive cache TTL to a Java
 * interface through Apache XMLBeans. Both values have plain and x-prefixed getters and setters:
 * the flag as boolean and XmlBoolean, and the TTL as String and XmlString. Neither value has isSet
 * or unset methods, so this interface offers no way to test for or remove them. The TTL stays
 * text, because no method here turns it into a number or duration. The static type field is
 * resolved once, and every Factory method hands it to the context type loader to create, parse or
 * validate instances.
 */
package com.evbevex.fisheye.config1;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

// Definition of type ajpauthconfigtype
public interface AjpAuthConfigType extends XmlObject
{
    /**
     * Loads the named schema type system through this interface's own class loader and resolves
     * this type's handle in it. As an implicitly static final interface field, it is computed once
     * when the interface is initialised. Every Factory method below relies on this value being
     * resolved.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(AjpAuthConfigType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("ajpauthconfigtype58fctype");

    /**
     * Gets the auto add flag
     */
    boolean getAutoAdd();

    /**
     * Gets (as xml) the auto add flag
     */
    org.apache.xmlbeans.XmlBoolean xgetAutoAdd();

    /**
     * Sets the auto add flag
     */
    void setAutoAdd(boolean autoAdd);

    /**
     * Sets (as xml) the auto add flag
     */
    void xsetAutoAdd(org.apache.xmlbeans.XmlBoolean autoAdd);

    /**
     * Gets the positive cache TTL
     */
    java.lang.String getPositiveCacheTtl();

    /**
     * Gets (as xml) the positive cache TTL
     */
    org.apache.xmlbeans.XmlString xgetPositiveCacheTtl();

    /**
     * Sets the positive cache TTL
     */
    void setPositiveCacheTtl(java.lang.String positiveCacheTtl);

    /**
     * Sets (as xml) the positive cache TTL
     */
    void xsetPositiveCacheTtl(org.apache.xmlbeans.XmlString positiveCacheTtl);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * Creates an instance with no content. The auto-add flag and the TTL are filled in only
         * through their setters, since no addNew or isSet methods exist for them.
         */
        public static com.evbevex.fisheye.config1.AjpAuthConfigType newInstance() {
          // A null options argument means the loader's defaults apply.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().newInstance( com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        /**
         * Same as newInstance(), but the caller's options are passed to the loader instead of
         * null.
         */
        public static com.evbevex.fisheye.config1.AjpAuthConfigType newInstance(XmlOptions options) {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().newInstance( com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses the string as XML for this type and casts the result. The TTL is kept as the
          // exact text found, and the flag is exposed both as a primitive boolean and as an
          // XmlBoolean.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.lang.String xmlAsString, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          // String parse with the caller's options forwarded.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the file during the call, so file access errors surface as IOException,
          // separately from XmlException for invalid XML.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( file, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.io.File file, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( file, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Loads the content behind the URL first, so failures to reach or read it surface as
          // IOException.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( u, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.net.URL u, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( u, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Takes a byte stream, whereas the Reader overload takes characters the caller has
          // already decoded.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( is, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.io.InputStream is, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( is, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Parses from a character reader, and reader failures propagate as IOException.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( r, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(java.io.Reader r, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( r, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          // Parses from a StAX XMLStreamReader, and no IOException is declared for this source.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( sr, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( sr, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          // Creates the instance from an existing DOM node rather than from serialized text.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( node, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(org.w3c.dom.Node node, XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( node, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Parses from the XMLBeans XMLInputStream, so XMLStreamException may be thrown as well
          // as XmlException.
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( xis, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static com.evbevex.fisheye.config1.AjpAuthConfigType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.evbevex.fisheye.config1.AjpAuthConfigType) XmlBeans.getContextTypeLoader().parse( xis, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Creates no instance; it wraps xis in an XMLInputStream that checks the passing events
          // against this type, so the caller gets validation while reading.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.evbevex.fisheye.config1.AjpAuthConfigType.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Validating wrapper as above, with the caller's options in place of null.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.evbevex.fisheye.config1.AjpAuthConfigType.type, options );
        }

        /**
         * Factory is final with only this private constructor, so its static methods are the sole
         * way to use it.
         */
        private Factory() { } // No instance of this class allowed
    }
}
