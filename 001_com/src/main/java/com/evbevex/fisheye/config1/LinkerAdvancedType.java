/*
 * Binds a linker configuration XML element to a Java interface holding two strings, a syntaxdef
 * and a description, each with a plain String accessor pair and an x-prefixed pair that works on
 * the XmlString node. Only the description has isSet and unset, so it is the one member whose
 * presence can be tested and removed; the syntaxdef can only be read and replaced. The nested
 * Factory creates empty instances, parses XML from many kinds of source, or wraps an
 * XMLInputStream for validation. Every one of these passes the static type field to the context
 * type loader. That field has to resolve when the interface initializes before any factory method
 * can work.
 */
package com.evbevex.fisheye.config1;

/**
 * Java type: com.evbevex.fisheye.config1.LinkerAdvancedType
 */
public interface LinkerAdvancedType extends org.apache.xmlbeans.XmlObject {
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Returns an instance in which neither syntaxdef nor description has been set yet. The
         * syntaxdef has no isSet method, so this interface offers no way to test whether it has
         * been filled.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType newInstance() {
            // Null options select the loader's defaults, and the cast expects the loader to build
            // an object of LinkerAdvancedType.type.
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        /**
         * Forwards the caller's options unchanged, so settings made on them apply to how the empty
         * instance is created.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType newInstance(org.apache.xmlbeans.XmlOptions options) {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // Parses the full string as one XML document and types the result as
            // LinkerAdvancedType; text the parser rejects raises an XmlException.
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        /**
         * With null options this matches the single-argument string parse.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The loader reads the file itself; I/O failures come as an IOException, separate from
            // XmlException for bad content.
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Fetching the URL happens inside the loader, so connection or resource errors arrive as
         * an IOException.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Bytes are decoded by the parser, so the document's own encoding declaration governs the
         * text.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Characters from a Reader are already decoded, so an encoding in the XML declaration has
         * no effect on reading.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Parses from a caller-supplied StAX reader and declares only XmlException.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Uses a DOM node already in memory as the source, so no IOException is declared here.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * XMLBeans XMLInputStream source; stream failures surface as XMLStreamException next to
         * XmlException.
         */
        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static com.evbevex.fisheye.config1.LinkerAdvancedType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.evbevex.fisheye.config1.LinkerAdvancedType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Returns a wrapped stream that validates events against LinkerAdvancedType.type instead
         * of returning a bound object.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, com.evbevex.fisheye.config1.LinkerAdvancedType.type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, com.evbevex.fisheye.config1.LinkerAdvancedType.type, options);
        }

        /**
         * Keeps Factory a static-only holder.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Resolved once from the type system attached to this interface's class loader, by a handle
     * that has to exist in that system. Factory methods, by contrast, use the thread's context
     * type loader. If this lookup throws, initializing the interface fails, and every factory
     * method fails with it.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(LinkerAdvancedType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("linkeradvancedtype14b2type");

    /**
     * Gets the syntaxdef
     */
    java.lang.String getSyntaxdef();

    /**
     * Gets (as xml) the syntaxdef
     */
    org.apache.xmlbeans.XmlString xgetSyntaxdef();

    /**
     * Sets the syntaxdef
     */
    void setSyntaxdef(java.lang.String syntaxdef);

    /**
     * Sets (as xml) the syntaxdef
     */
    void xsetSyntaxdef(org.apache.xmlbeans.XmlString syntaxdef);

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
