/*
 * Binds an LDAP repository configuration XML element to a Java interface that holds a filter
 * string and a match type attribute, each readable and writable either as a plain String or as a
 * typed XMLBeans value. The nested Factory builds empty instances, or parses XML from strings,
 * files, URLs, byte streams, readers, StAX readers, DOM nodes and XMLInputStreams. Every one of
 * those paths hands the static type field to the context type loader and casts what comes back.
 * That field is resolved when the interface is first initialized, so each factory call depends on
 * that lookup having worked. Only the match type has isSet and unset methods, which makes it the
 * one member a caller can test for presence and remove. MatchType is the attribute's own schema
 * type, derived from XmlString, with its own type handle and a smaller factory.
 */
package com.evbevex.fisheye.config1;

/**
 * Java type: com.evbevex.fisheye.config1.LdapRepositoryConfigType
 */
public interface LdapRepositoryConfigType extends org.apache.xmlbeans.XmlObject {
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Starts an instance with no filter or match type in it, for callers that fill it through
         * the setters instead of parsing existing XML.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType newInstance() {
            // Null options make the loader use its defaults, and the cast relies on the loader
            // returning an object bound to the schema type it was given; any other object would
            // cause a ClassCastException here.
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        /**
         * Same as the no-argument form, except that the caller's options are passed through
         * unchanged to the loader.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType newInstance(org.apache.xmlbeans.XmlOptions options) {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // The whole string is read as XML and typed against LdapRepositoryConfigType.type;
            // malformed input surfaces as an XmlException instead of a null result.
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        /**
         * With null options this behaves exactly like the one-argument string parse above.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reading the file can fail with an IOException, which is kept apart from the
            // XmlException thrown for content the parser rejects.
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * The loader opens and reads the URL itself, so a missing resource or a network failure
         * arrives as an IOException.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * The XML parser decodes the bytes, so the encoding declared inside the document decides
         * how its text is read.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * A Reader already delivers decoded characters, so an encoding named in the XML
         * declaration does not change how the text is read.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * Takes its input from a StAX reader built by the caller, and unlike the file, URL and
         * stream forms it declares only XmlException.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * Builds the instance from an existing DOM node instead of serialized text, so no
         * IOException is declared on this path.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * Reads from an XMLBeans XMLInputStream; failures in that stream come as
         * XMLStreamException, alongside XmlException for content that does not parse.
         */
        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static com.evbevex.fisheye.config1.LdapRepositoryConfigType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.evbevex.fisheye.config1.LdapRepositoryConfigType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * Builds no object. It wraps xis in a stream that checks the events read through it
         * against LdapRepositoryConfigType.type.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, com.evbevex.fisheye.config1.LdapRepositoryConfigType.type, options);
        }

        /**
         * The private constructor leaves Factory as a holder of static methods only.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Resolved during interface initialization from the type system tied to this interface's own
     * class loader, while the factory methods go through the thread's context type loader. The
     * handle string picks one type out of that system and has to match an entry stored there. If
     * the lookup throws, the interface cannot initialize, and no factory method can run after
     * that.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(LdapRepositoryConfigType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("ldaprepositoryconfigtype5ba8type");

    /**
     * Gets the filter
     */
    java.lang.String getFilter();

    /**
     * Gets (as xml) the filter
     */
    org.apache.xmlbeans.XmlString xgetFilter();

    /**
     * Sets the filter
     */
    void setFilter(java.lang.String filter);

    /**
     * Sets (as xml) the filter
     */
    void xsetFilter(org.apache.xmlbeans.XmlString filter);

    /**
     * Gets the match type attribute
     */
    java.lang.String getMatchType();

    /**
     * Gets (as xml) the match type attribute
     */
    com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType xgetMatchType();

    /**
     * True if has the match type attribute
     */
    boolean isSetMatchType();

    /**
     * Sets the match type attribute
     */
    void setMatchType(java.lang.String matchType);

    /**
     * Sets (as xml) the match type attribute
     */
    void xsetMatchType(com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType matchType);

    /**
     * Unsets the match type attribute
     */
    void unsetMatchType();

    /**
     * Schema type of the match type attribute.
     */
    public interface MatchType extends org.apache.xmlbeans.XmlString {
        /**
         * Looked up in the same type system as the outer type but under its own handle, so the
         * match type attribute has a schema type separate from LdapRepositoryConfigType.type.
         */
        public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
                org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(MatchType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2F2B32A6CC27F51A99FCA2564E1706E5").resolveHandle("matchtypeba8aattrtype");

        /**
         * A factory class with static methods for creating instances
         * of this type.
         */

        public static final class Factory {
            /**
             * Converts an arbitrary Java value into a MatchType through the attribute's schema
             * type, giving a standalone value that can be passed to xsetMatchType.
             */
            public static com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType newValue(java.lang.Object obj) {
                // The unqualified name type means MatchType.type here, because the nested
                // interface's field hides the outer one. If that field were removed, the call
                // would still compile but would resolve to LdapRepositoryConfigType.type.
                return (com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType) type.newValue(obj);
            }

            /**
             * Creates an empty MatchType value rather than a whole element. This factory has no
             * parse methods, so a match type is read from XML only through the outer element.
             */
            public static com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType newInstance() {
                return (com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType.type, null);
            }

            public static com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType newInstance(org.apache.xmlbeans.XmlOptions options) {
                return (com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance(com.evbevex.fisheye.config1.LdapRepositoryConfigType.MatchType.type, options);
            }

            /**
             * Like the outer Factory, this one cannot be instantiated.
             */
            private Factory() { } // No instance of this class allowed
        }
    }
}
