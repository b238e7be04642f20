package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Reads config fragments posted to the admin config API, e.g. a whole repository element. As in
 * config.xml, elements without a namespace are read in the config namespace.
 */
public class ParseUtil {
    public static RepositoryType parseRepository(String xml) throws XmlException, ConfigException {
        return validated(RepositoryType.Factory.parse(xml, options()));
    }

    public static RepositoryDefaultsType parseRepositoryDefaults(String xml) throws XmlException, ConfigException {
        return validated(RepositoryDefaultsType.Factory.parse(xml, options()));
    }

    public static RepSecurityType parseRepositorySecurity(String xml) throws XmlException, ConfigException {
        return validated(RepSecurityType.Factory.parse(xml, options()));
    }

    private static XmlOptions options() {
        XmlOptions opts = new XmlOptions();
        opts.setLoadSubstituteNamespaces(Collections.singletonMap("", ConfigDocument.type.getDocumentElementName().getNamespaceURI()));
        // the posted element is the fragment itself: its attributes and children are the type's content
        opts.setLoadReplaceDocumentElement(null);
        return opts;
    }

    private static <T extends XmlObject> T validated(T xml) throws ConfigException {
        List<XmlError> errors = new LinkedList<XmlError>();
        XmlOptions opts = new XmlOptions();
        opts.setErrorListener(errors);
        if (!xml.validate(opts)) {
            throw new ConfigException("invalid config: " + errors);
        }
        return xml;
    }
}
