/*
 * Parses a release XML document into a ProductUpdateInfo. It reads the text of the first version,
 * downloadUrl and buildDate elements. It then sets the maintenance flag by comparing the build
 * date with the current licence's latest allowed build. Malformed XML, a missing element or a bad
 * date are reported as ProductUpdateParseException.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.license.LicenseException;
import com.evbevex.fisheye.license.LicenseInfo;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the update site's release document: a root element holding version, downloadUrl and
 * buildDate (yyyy-MM-dd) elements.
 */
public class ProductUpdateInfoParser {

    private final FisheyeVersionInfo currentVersion;

    public ProductUpdateInfoParser(FisheyeVersionInfo currentVersion) {
        this.currentVersion = currentVersion;
    }

    public ProductUpdateInfo parse(Reader in) throws ProductUpdateParseException, IOException, LicenseException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Documents with a DOCTYPE declaration are rejected as a SAXException. A parser
            // without this feature throws ParserConfigurationException, which is also wrapped
            // below.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
        } catch (SAXException e) {
            throw new ProductUpdateParseException("Invalid release document: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new ProductUpdateParseException(e.getMessage(), e);
        }
        String version = text(root, "version");
        String url = text(root, "downloadUrl");
        Date buildDate;
        try {
            // The parse uses the default time zone and only needs a leading yyyy-MM-dd; an empty
            // element gives ParseException.
            buildDate = new SimpleDateFormat("yyyy-MM-dd").parse(text(root, "buildDate"));
        } catch (ParseException e) {
            throw new ProductUpdateParseException("Invalid buildDate: " + e.getMessage(), e);
        }
        LicenseInfo license = currentVersion.getLicense();
        // Without a licence the flag is false. A build on exactly the latest allowed date is not
        // after it, so it also gives false.
        boolean needMaintenance = license != null && buildDate.after(license.getLatestBuildAllowedValue());
        return new ProductUpdateInfo(version, url, needMaintenance, buildDate);
    }

    private static String text(Element root, String name) throws ProductUpdateParseException {
        // Searches all descendants in document order, so a nested element of the same name can be
        // picked up.
        NodeList nodes = root.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            throw new ProductUpdateParseException("Release document has no " + name);
        }
        return nodes.item(0).getTextContent().trim();
    }
}
