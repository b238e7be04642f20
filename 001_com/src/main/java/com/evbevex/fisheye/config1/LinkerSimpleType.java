/*
 * Binds a linker configuration XML element to a Java interface holding three strings: regex, href
 * and description. Each string can be read and written as a plain String or, through the
 * x-prefixed methods, as an XmlString node. The description alone has isSet and unset methods;
 * regex and href can only be read and replaced. The nested Factory creates empty instances or
 * parses XML from strings, files, URLs, byte streams, readers, StAX readers, DOM nodes and
 * XMLInputStreams, passing the static type field to the context type loader each time and casting
 * the result. That field is resolved when the interface initializes, and every factory path relies
 * on it.
 */
package com.evbevex.fisheye.config1;

/**
 * Java type: com.evbevex.fisheye.config1.LinkerSimpleType
 */
public interface LinkerSimpleType extends org.apache.xmlbeans.XmlObject {
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Produces an instance with none of regex, href or description set. Neither regex nor href
         * has an isSet method, so code using a fresh instance cannot test through this interface
         * whether they have been filled.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType newInstance() {
            // Null options mean loader defaults, and the cast assumes the loader returns an object
            // of LinkerSimpleType.type; anything else would throw a ClassCastException.
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        /**
         * The options object reaches the loader as given, so creation settings chosen by the
         * caller take effect.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType newInstance(org.apache.xmlbeans.XmlOptions options) {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // Treats the string as a complete XML document typed as LinkerSimpleType; unparseable
            // text raises an XmlException rather than returning null.
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        /**
         * Identical to the single-argument string parse when options is null.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // File access errors come out as an IOException, distinct from the XmlException raised
            // for content the parser rejects.
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * The URL is opened and read by the loader, so retrieval problems appear as an
         * IOException.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * The parser decodes the raw bytes, so the encoding the document declares governs how it
         * is read.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * The Reader hands over decoded characters, so the XML declaration's encoding does not
         * alter the text.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * Reads events from a StAX reader the caller has prepared; only XmlException is declared.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * Takes an in-memory DOM node as input, so this path declares no IOException.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * Source is an XMLBeans XMLInputStream; its own failures surface as XMLStreamException,
         * parse errors as XmlException.
         */
        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerSimpleType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.evbevex.fisheye.config1.LinkerSimpleType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * Does not build a LinkerSimpleType. It returns a wrapper that checks the events passing
         * through xis against LinkerSimpleType.type.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, com.evbevex.fisheye.config1.LinkerSimpleType.type, null);
        }

        /**
         * Same validating wrapper, with the caller's options forwarded to the loader.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, com.evbevex.fisheye.config1.LinkerSimpleType.type, options);
        }

        /**
         * Factory only groups static methods and cannot be instantiated.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Resolved at interface initialization from the type system bound to this interface's class
     * loader, while the factory methods use the thread's context loader. The handle has to name an
     * entry that exists in that system. A lookup that throws leaves the interface uninitialized,
     * and every factory call fails as a result.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(LinkerSimpleType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("linkersimpletypeb522type");

    /**
     * Gets the regex
     */
    java.lang.String getRegex();

    /**
     * Gets (as xml) the regex
     */
    org.apache.xmlbeans.XmlString xgetRegex();

    /**
     * Sets the regex
     */
    void setRegex(java.lang.String regex);

    /**
     * Sets (as xml) the regex
     */
    void xsetRegex(org.apache.xmlbeans.XmlString regex);

    /**
     * Gets the href
     */
    java.lang.String getHref();

    /**
     * Gets (as xml) the href
     */
    org.apache.xmlbeans.XmlString xgetHref();

    /**
     * Sets the href
     */
    void setHref(java.lang.String href);

    /**
     * Sets (as xml) the href
     */
    void xsetHref(org.apache.xmlbeans.XmlString href);

    /**
     * Gets the description
     */
    java.lang.String getDescription();

    /**
     * Gets (as xml) the description
     */
    org.apache.xmlbeans.XmlString xgetDescription();

    /**
     * True if has a description
     */
    boolean isSetDescription();

    /**
     * Sets the description
     */
    void setDescription(java.lang.String description);

    /**
     * Sets (as xml) the description
     */
    void xsetDescription(org.apache.xmlbeans.XmlString description);

    /**
     * Unsets the description
     */
    void unsetDescription();
}
