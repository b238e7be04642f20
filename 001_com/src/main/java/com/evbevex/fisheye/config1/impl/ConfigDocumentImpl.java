/*
 * Binds a configuration XML file to typed Java objects through the XMLBeans runtime: an outer
 * holder for the single root "config" element in the config-1 namespace, and the nested ConfigImpl
 * that reads and writes that element's children and its four attributes. Every accessor locks the
 * store's shared monitor, checks that the object is still attached to its tree, and then finds,
 * appends, inserts or removes child nodes in the backing store by qualified name. Single-valued
 * children use find-or-add setters and getters that return null when absent. The two repeated
 * children, repository and trustedApplication, are addressed by zero-based index. Attributes can
 * be read either as plain strings or as XmlString values.
 */
package com.evbevex.fisheye.config1.impl;

import com.evbevex.fisheye.config1.ApiType;
import com.evbevex.fisheye.config1.AppHomeType;
import com.evbevex.fisheye.config1.CheckForUpdatesType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ContentType;
import com.evbevex.fisheye.config1.CurrentApplicationType;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.config1.P4ConfigType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.QuicksearchWeights;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.ResourcesType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.config1.SvnConfigType;
import com.evbevex.fisheye.config1.TrustedApplicationType;
import com.evbevex.fisheye.config1.ViewcvsUrlMapperType;
import com.evbevex.fisheye.config1.WebServerType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Wraps the document root, whose one child slot is named by CONFIG$0; each method here locks and
 * checks attachment before it touches the store.
 */
public class ConfigDocumentImpl extends XmlComplexContentImpl implements ConfigDocument {
    /**
     * Receives the schema type this instance is bound to and passes it to the XMLBeans base class,
     * which supplies the store, the monitor and the orphan check that every accessor below relies
     * on.
     */
    public ConfigDocumentImpl(SchemaType sType) {
        super(sType);
    }

    /**
     * The namespace URI must match the instance XML exactly; a root "config" element in another
     * namespace, or with no namespace, is not found, so getConfig returns null for it.
     */
    private static final QName CONFIG$0 = new QName("http://www.evbevex.com/fisheye/config-1", "config");

    /**
     * Gets the "config" element
     */
    public ConfigDocument.Config getConfig() {
        // Locks the monitor of the underlying store, so reads and writes from several threads on
        // the same XML tree run one at a time; every accessor in this file takes that same lock.
        synchronized (monitor()) {
            // Fails fast when this object has been detached from its tree, so no read or write is
            // made against a store that no longer backs it.
            check_orphaned();
            ConfigDocument.Config target = null;
            // Index 0 selects the first matching child; the store returns null instead of throwing
            // when there is none.
            target = (ConfigDocument.Config) get_store().find_element_user(CONFIG$0, 0);
            // Only passes the null through, so callers must handle a document that has no config
            // element.
            if (target == null) {
                return null;
            }
            return target;
        }
    }

    /**
     * Sets the "config" element
     */
    public void setConfig(ConfigDocument.Config config) {
        synchronized (monitor()) {
            check_orphaned();
            ConfigDocument.Config target = null;
            // Reuses an existing element when one is present, so repeated setConfig calls
            // overwrite the first config element in place instead of adding more roots.
            target = (ConfigDocument.Config) get_store().find_element_user(CONFIG$0, 0);
            if (target == null) {
                // An element is appended only when none was found, so that the following set call
                // always has a target to copy into.
                target = (ConfigDocument.Config) get_store().add_element_user(CONFIG$0);
            }
            // set copies the content of the argument into the stored element; the argument itself
            // is not attached, so later changes to it do not appear in this tree.
            target.set(config);
        }
    }

    /**
     * Appends and returns a new empty "config" element
     */
    public ConfigDocument.Config addNewConfig() {
        synchronized (monitor()) {
            check_orphaned();
            ConfigDocument.Config target = null;
            // Appends without checking for an existing element, so calling this twice leaves two
            // config elements, and getConfig still returns the first one.
            target = (ConfigDocument.Config) get_store().add_element_user(CONFIG$0);
            return target;
        }
    }
    /**
     * An XML config element.
     *
     * This is a complex type.
     */

    public static class ConfigImpl extends XmlComplexContentImpl implements ConfigDocument.Config {
        /**
         * Receives the schema type for the config element's complex type; the base class provides
         * the store that all accessors below read and write.
         */
        public ConfigImpl(SchemaType sType) {
            super(sType);
        }

        /**
         * Child elements are namespace-qualified with the same config-1 URI as the root; a child
         * written in another namespace is invisible to these accessors.
         */
        private static final QName LICENSE$0 = new QName("http://www.evbevex.com/fisheye/config-1", "license");
        private static final QName APPHOME$2 = new QName("http://www.evbevex.com/fisheye/config-1", "app-home");
        private static final QName SVNCONFIG$4 = new QName("http://www.evbevex.com/fisheye/config-1", "svn-config");
        private static final QName P4CONFIG$6 = new QName("http://www.evbevex.com/fisheye/config-1", "p4-config");
        private static final QName WEBSERVER$8 = new QName("http://www.evbevex.com/fisheye/config-1", "web-server");
        private static final QName API$10 = new QName("http://www.evbevex.com/fisheye/config-1", "api");
        private static final QName SMTP$12 = new QName("http://www.evbevex.com/fisheye/config-1", "smtp");
        private static final QName SECURITY$14 = new QName("http://www.evbevex.com/fisheye/config-1", "security");
        private static final QName RESOURCES$16 = new QName("http://www.evbevex.com/fisheye/config-1", "resources");
        private static final QName PROPERTIES$18 = new QName("http://www.evbevex.com/fisheye/config-1", "properties");
        private static final QName REPOSITORYDEFAULTS$20 = new QName("http://www.evbevex.com/fisheye/config-1", "repository-defaults");
        private static final QName REPOSITORY$22 = new QName("http://www.evbevex.com/fisheye/config-1", "repository");
        private static final QName VIEWCVSURLMAPPER$24 = new QName("http://www.evbevex.com/fisheye/config-1", "viewcvs-url-mapper");
        private static final QName CONTENT$26 = new QName("http://www.evbevex.com/fisheye/config-1", "content");
        private static final QName CURRENTAPPLICATION$28 = new QName("http://www.evbevex.com/fisheye/config-1", "currentApplication");
        private static final QName TRUSTEDAPPLICATION$30 = new QName("http://www.evbevex.com/fisheye/config-1", "trustedApplication");
        private static final QName CHECKFORUPDATES$32 = new QName("http://www.evbevex.com/fisheye/config-1", "check-for-updates");
        private static final QName QUICKSEARCHWEIGHTS$34 = new QName("http://www.evbevex.com/fisheye/config-1", "quicksearch-weights");
        /**
         * Attribute names use the empty namespace URI, so only unprefixed attributes on the config
         * element match; a namespace-qualified "version" attribute would not be found.
         */
        private static final QName VERSION$36 = new QName("", "version");
        private static final QName CONTROLBIND$38 = new QName("", "control-bind");
        private static final QName ADMINHASH$40 = new QName("", "admin-hash");
        private static final QName TIMEZONE$42 = new QName("", "timezone");

        /**
         * Gets the "license" element
         */
        public LicenseType getLicense() {
            synchronized (monitor()) {
                check_orphaned();
                LicenseType target = null;
                // Only the first license element is returned; if the XML holds several, the later
                // ones cannot be reached through this getter.
                target = (LicenseType) get_store().find_element_user(LICENSE$0, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "license" element
         */
        public boolean isSetLicense() {
            synchronized (monitor()) {
                check_orphaned();
                // count_elements counts every matching child, so the result is true for one or
                // more license elements, including an empty one.
                return get_store().count_elements(LICENSE$0) != 0;
            }
        }

        /**
         * Sets the "license" element
         */
        public void setLicense(LicenseType license) {
            synchronized (monitor()) {
                check_orphaned();
                LicenseType target = null;
                // Looks up the existing element first, so setLicense replaces the content of the
                // first license element rather than adding another.
                target = (LicenseType) get_store().find_element_user(LICENSE$0, 0);
                if (target == null) {
                    // Appends an empty license element only when none exists, which gives the copy
                    // on the next line a target.
                    target = (LicenseType) get_store().add_element_user(LICENSE$0);
                }
                // Copies the given value into the stored element; the caller's object stays
                // separate from the tree.
                target.set(license);
            }
        }

        /**
         * Appends and returns a new empty "license" element
         */
        public LicenseType addNewLicense() {
            synchronized (monitor()) {
                check_orphaned();
                LicenseType target = null;
                // Appends unconditionally; after two calls the XML has two license elements and
                // getLicense still yields the first, so use setLicense when a single element is
                // expected.
                target = (LicenseType) get_store().add_element_user(LICENSE$0);
                return target;
            }
        }

        /**
         * Unsets the "license" element
         */
        public void unsetLicense() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes only the first license element (index 0); any later duplicates stay in
                // place.
                get_store().remove_element(LICENSE$0, 0);
            }
        }

        /**
         * Gets the "app-home" element
         */
        public AppHomeType getAppHome() {
            synchronized (monitor()) {
                check_orphaned();
                AppHomeType target = null;
                // Returns the live store object for the first app-home element, so changes made
                // through it are written straight into this tree.
                target = (AppHomeType) get_store().find_element_user(APPHOME$2, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "app-home" element
         */
        public boolean isSetAppHome() {
            synchronized (monitor()) {
                check_orphaned();
                // Counting gives the same answer as testing getAppHome() for null, because the
                // lookup at index 0 is null exactly when the count is zero.
                return get_store().count_elements(APPHOME$2) != 0;
            }
        }

        /**
         * Sets the "app-home" element
         */
        public void setAppHome(AppHomeType appHome) {
            synchronized (monitor()) {
                check_orphaned();
                AppHomeType target = null;
                // The find-or-add order means setAppHome works whether or not app-home is already
                // present and never leaves two copies behind.
                target = (AppHomeType) get_store().find_element_user(APPHOME$2, 0);
                if (target == null) {
                    target = (AppHomeType) get_store().add_element_user(APPHOME$2);
                }
                target.set(appHome);
            }
        }

        /**
         * Appends and returns a new empty "app-home" element
         */
        public AppHomeType addNewAppHome() {
            synchronized (monitor()) {
                check_orphaned();
                AppHomeType target = null;
                // Each call adds a new trailing app-home element even if one exists; only the
                // first is visible to getAppHome.
                target = (AppHomeType) get_store().add_element_user(APPHOME$2);
                return target;
            }
        }

        /**
         * Unsets the "app-home" element
         */
        public void unsetAppHome() {
            synchronized (monitor()) {
                check_orphaned();
                // Deletes the first app-home child; isSetAppHome then reports false unless a
                // duplicate was present.
                get_store().remove_element(APPHOME$2, 0);
            }
        }

        /**
         * Gets the "svn-config" element
         */
        public SvnConfigType getSvnConfig() {
            synchronized (monitor()) {
                check_orphaned();
                SvnConfigType target = null;
                // Returns null when there is no svn-config element, so callers must check for null
                // or call isSetSvnConfig first.
                target = (SvnConfigType) get_store().find_element_user(SVNCONFIG$4, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "svn-config" element
         */
        public boolean isSetSvnConfig() {
            synchronized (monitor()) {
                check_orphaned();
                // True for any positive count, so duplicate svn-config elements still read as a
                // single set element.
                return get_store().count_elements(SVNCONFIG$4) != 0;
            }
        }

        /**
         * Sets the "svn-config" element
         */
        public void setSvnConfig(SvnConfigType svnConfig) {
            synchronized (monitor()) {
                check_orphaned();
                SvnConfigType target = null;
                target = (SvnConfigType) get_store().find_element_user(SVNCONFIG$4, 0);
                if (target == null) {
                    // Creating the element here lets setSvnConfig run on a config that has no
                    // svn-config yet.
                    target = (SvnConfigType) get_store().add_element_user(SVNCONFIG$4);
                }
                // The value is copied into the tree, so the argument can come from another
                // document without being moved.
                target.set(svnConfig);
            }
        }

        /**
         * Appends and returns a new empty "svn-config" element
         */
        public SvnConfigType addNewSvnConfig() {
            synchronized (monitor()) {
                check_orphaned();
                SvnConfigType target = null;
                // Appends an empty svn-config element that the caller fills in through the
                // returned object.
                target = (SvnConfigType) get_store().add_element_user(SVNCONFIG$4);
                return target;
            }
        }

        /**
         * Unsets the "svn-config" element
         */
        public void unsetSvnConfig() {
            synchronized (monitor()) {
                check_orphaned();
                // Removing index 0 also discards every nested setting inside that element.
                get_store().remove_element(SVNCONFIG$4, 0);
            }
        }

        /**
         * Gets the "p4-config" element
         */
        public P4ConfigType getP4Config() {
            synchronized (monitor()) {
                check_orphaned();
                P4ConfigType target = null;
                // Looks up only the first p4-config element and yields null when none exists.
                target = (P4ConfigType) get_store().find_element_user(P4CONFIG$6, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "p4-config" element
         */
        public boolean isSetP4Config() {
            synchronized (monitor()) {
                check_orphaned();
                // Reports presence from the element count, so an empty p4-config element counts as
                // set.
                return get_store().count_elements(P4CONFIG$6) != 0;
            }
        }

        /**
         * Sets the "p4-config" element
         */
        public void setP4Config(P4ConfigType p4Config) {
            synchronized (monitor()) {
                check_orphaned();
                P4ConfigType target = null;
                target = (P4ConfigType) get_store().find_element_user(P4CONFIG$6, 0);
                if (target == null) {
                    // Adds the element only when the lookup found nothing, so the copy below
                    // always has a target.
                    target = (P4ConfigType) get_store().add_element_user(P4CONFIG$6);
                }
                target.set(p4Config);
            }
        }

        /**
         * Appends and returns a new empty "p4-config" element
         */
        public P4ConfigType addNewP4Config() {
            synchronized (monitor()) {
                check_orphaned();
                P4ConfigType target = null;
                // Appends without replacing anything; a second call creates a second p4-config
                // element.
                target = (P4ConfigType) get_store().add_element_user(P4CONFIG$6);
                return target;
            }
        }

        /**
         * Unsets the "p4-config" element
         */
        public void unsetP4Config() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes the first p4-config element; the nested content goes with it.
                get_store().remove_element(P4CONFIG$6, 0);
            }
        }

        /**
         * Gets the "web-server" element
         */
        public WebServerType getWebServer() {
            synchronized (monitor()) {
                check_orphaned();
                WebServerType target = null;
                // web-server has no isSet or unset method, so a null result here is the only way
                // to tell that it is absent, and once added it can be replaced but not removed
                // through this class.
                target = (WebServerType) get_store().find_element_user(WEBSERVER$8, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * Sets the "web-server" element
         */
        public void setWebServer(WebServerType webServer) {
            synchronized (monitor()) {
                check_orphaned();
                WebServerType target = null;
                target = (WebServerType) get_store().find_element_user(WEBSERVER$8, 0);
                if (target == null) {
                    // Appended only when absent, so setWebServer keeps at most the one element it
                    // writes.
                    target = (WebServerType) get_store().add_element_user(WEBSERVER$8);
                }
                target.set(webServer);
            }
        }

        /**
         * Appends and returns a new empty "web-server" element
         */
        public WebServerType addNewWebServer() {
            synchronized (monitor()) {
                check_orphaned();
                WebServerType target = null;
                // A new empty element is appended on every call, even when one already exists.
                target = (WebServerType) get_store().add_element_user(WEBSERVER$8);
                return target;
            }
        }

        /**
         * Gets the "api" element
         */
        public ApiType getApi() {
            synchronized (monitor()) {
                check_orphaned();
                ApiType target = null;
                // Like web-server, api has no isSet or unset accessor; null is the only sign that
                // it is absent.
                target = (ApiType) get_store().find_element_user(API$10, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * Sets the "api" element
         */
        public void setApi(ApiType api) {
            synchronized (monitor()) {
                check_orphaned();
                ApiType target = null;
                target = (ApiType) get_store().find_element_user(API$10, 0);
                if (target == null) {
                    // Creates the api element on first use, then copies the argument's content
                    // into it.
                    target = (ApiType) get_store().add_element_user(API$10);
                }
                target.set(api);
            }
        }

        /**
         * Appends and returns a new empty "api" element
         */
        public ApiType addNewApi() {
            synchronized (monitor()) {
                check_orphaned();
                ApiType target = null;
                // The returned object is attached to the tree, so fields set on it are written
                // straight into the XML.
                target = (ApiType) get_store().add_element_user(API$10);
                return target;
            }
        }

        /**
         * Gets the "smtp" element
         */
        public SmtpType getSmtp() {
            synchronized (monitor()) {
                check_orphaned();
                SmtpType target = null;
                // Yields the first smtp element, or null when the config has none.
                target = (SmtpType) get_store().find_element_user(SMTP$12, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "smtp" element
         */
        public boolean isSetSmtp() {
            synchronized (monitor()) {
                check_orphaned();
                // Uses the count of matching children, so the result is true as soon as one smtp
                // element exists.
                return get_store().count_elements(SMTP$12) != 0;
            }
        }

        /**
         * Sets the "smtp" element
         */
        public void setSmtp(SmtpType smtp) {
            synchronized (monitor()) {
                check_orphaned();
                SmtpType target = null;
                target = (SmtpType) get_store().find_element_user(SMTP$12, 0);
                if (target == null) {
                    // Find-or-add keeps setSmtp idempotent with respect to the number of smtp
                    // elements.
                    target = (SmtpType) get_store().add_element_user(SMTP$12);
                }
                target.set(smtp);
            }
        }

        /**
         * Appends and returns a new empty "smtp" element
         */
        public SmtpType addNewSmtp() {
            synchronized (monitor()) {
                check_orphaned();
                SmtpType target = null;
                // Adds another smtp element even when one is present; getSmtp keeps returning the
                // first.
                target = (SmtpType) get_store().add_element_user(SMTP$12);
                return target;
            }
        }

        /**
         * Unsets the "smtp" element
         */
        public void unsetSmtp() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes the first smtp element together with everything nested in it.
                get_store().remove_element(SMTP$12, 0);
            }
        }

        /**
         * Gets the "security" element
         */
        public SecurityType getSecurity() {
            synchronized (monitor()) {
                check_orphaned();
                SecurityType target = null;
                // Returns the live first security element, or null when none is present.
                target = (SecurityType) get_store().find_element_user(SECURITY$14, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "security" element
         */
        public boolean isSetSecurity() {
            synchronized (monitor()) {
                check_orphaned();
                // True for one or more security elements, whatever their content.
                return get_store().count_elements(SECURITY$14) != 0;
            }
        }

        /**
         * Sets the "security" element
         */
        public void setSecurity(SecurityType security) {
            synchronized (monitor()) {
                check_orphaned();
                SecurityType target = null;
                target = (SecurityType) get_store().find_element_user(SECURITY$14, 0);
                if (target == null) {
                    // Adds an empty security element only when none exists, then the next line
                    // copies the value in.
                    target = (SecurityType) get_store().add_element_user(SECURITY$14);
                }
                target.set(security);
            }
        }

        /**
         * Appends and returns a new empty "security" element
         */
        public SecurityType addNewSecurity() {
            synchronized (monitor()) {
                check_orphaned();
                SecurityType target = null;
                // Always appends a new element; use setSecurity to overwrite an existing one
                // instead.
                target = (SecurityType) get_store().add_element_user(SECURITY$14);
                return target;
            }
        }

        /**
         * Unsets the "security" element
         */
        public void unsetSecurity() {
            synchronized (monitor()) {
                check_orphaned();
                // Drops only index 0, so any second security element would then become the one
                // getSecurity returns.
                get_store().remove_element(SECURITY$14, 0);
            }
        }

        /**
         * Gets the "resources" element
         */
        public ResourcesType getResources() {
            synchronized (monitor()) {
                check_orphaned();
                ResourcesType target = null;
                // Looks up the first resources child; an absent element gives null rather than an
                // exception.
                target = (ResourcesType) get_store().find_element_user(RESOURCES$16, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "resources" element
         */
        public boolean isSetResources() {
            synchronized (monitor()) {
                check_orphaned();
                // Presence test by count, so it agrees with getResources() returning non-null.
                return get_store().count_elements(RESOURCES$16) != 0;
            }
        }

        /**
         * Sets the "resources" element
         */
        public void setResources(ResourcesType resources) {
            synchronized (monitor()) {
                check_orphaned();
                ResourcesType target = null;
                target = (ResourcesType) get_store().find_element_user(RESOURCES$16, 0);
                if (target == null) {
                    // Creates the element on demand so setResources also works on a config that
                    // has no resources yet.
                    target = (ResourcesType) get_store().add_element_user(RESOURCES$16);
                }
                target.set(resources);
            }
        }

        /**
         * Appends and returns a new empty "resources" element
         */
        public ResourcesType addNewResources() {
            synchronized (monitor()) {
                check_orphaned();
                ResourcesType target = null;
                // Appends an empty resources element, which the caller fills through the returned
                // object.
                target = (ResourcesType) get_store().add_element_user(RESOURCES$16);
                return target;
            }
        }

        /**
         * Unsets the "resources" element
         */
        public void unsetResources() {
            synchronized (monitor()) {
                check_orphaned();
                // Removing the first resources element discards all of its nested content.
                get_store().remove_element(RESOURCES$16, 0);
            }
        }

        /**
         * Gets the "properties" element
         */
        public PropertiesType getProperties() {
            synchronized (monitor()) {
                check_orphaned();
                PropertiesType target = null;
                // Returns null when no properties element exists.
                target = (PropertiesType) get_store().find_element_user(PROPERTIES$18, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "properties" element
         */
        public boolean isSetProperties() {
            synchronized (monitor()) {
                check_orphaned();
                // True once at least one properties element is present.
                return get_store().count_elements(PROPERTIES$18) != 0;
            }
        }

        /**
         * Sets the "properties" element
         */
        public void setProperties(PropertiesType properties) {
            synchronized (monitor()) {
                check_orphaned();
                PropertiesType target = null;
                target = (PropertiesType) get_store().find_element_user(PROPERTIES$18, 0);
                if (target == null) {
                    // Only an absent element is created; an existing one is overwritten by the
                    // copy that follows.
                    target = (PropertiesType) get_store().add_element_user(PROPERTIES$18);
                }
                target.set(properties);
            }
        }

        /**
         * Appends and returns a new empty "properties" element
         */
        public PropertiesType addNewProperties() {
            synchronized (monitor()) {
                check_orphaned();
                PropertiesType target = null;
                // Appends unconditionally, so a second call produces a second properties element.
                target = (PropertiesType) get_store().add_element_user(PROPERTIES$18);
                return target;
            }
        }

        /**
         * Unsets the "properties" element
         */
        public void unsetProperties() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes index 0 only; later duplicates shift down and become first.
                get_store().remove_element(PROPERTIES$18, 0);
            }
        }

        /**
         * Gets the "repository-defaults" element
         */
        public RepositoryDefaultsType getRepositoryDefaults() {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryDefaultsType target = null;
                // repository-defaults has no isSet or unset method; null here is the only absence
                // signal.
                target = (RepositoryDefaultsType) get_store().find_element_user(REPOSITORYDEFAULTS$20, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * Sets the "repository-defaults" element
         */
        public void setRepositoryDefaults(RepositoryDefaultsType repositoryDefaults) {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryDefaultsType target = null;
                target = (RepositoryDefaultsType) get_store().find_element_user(REPOSITORYDEFAULTS$20, 0);
                if (target == null) {
                    // Adds the element on first use so the copy always has a target.
                    target = (RepositoryDefaultsType) get_store().add_element_user(REPOSITORYDEFAULTS$20);
                }
                target.set(repositoryDefaults);
            }
        }

        /**
         * Appends and returns a new empty "repository-defaults" element
         */
        public RepositoryDefaultsType addNewRepositoryDefaults() {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryDefaultsType target = null;
                // Appends a new empty repository-defaults element on every call.
                target = (RepositoryDefaultsType) get_store().add_element_user(REPOSITORYDEFAULTS$20);
                return target;
            }
        }

        /**
         * Gets array of all "repository" elements
         */
        public RepositoryType[] getRepositoryArray() {
            synchronized (monitor()) {
                check_orphaned();
                // Collects all repository children in document order into a fresh list, which the
                // store fills on the next line.
                java.util.List targetList = new java.util.ArrayList();
                get_store().find_all_element_users(REPOSITORY$22, targetList);
                // The array is sized exactly to the list, so toArray fills this array instead of
                // allocating another; with no repository elements the result is an empty array,
                // not null.
                RepositoryType[] result = new RepositoryType[targetList.size()];
                // The array entries are the live store objects, so edits through them change the
                // XML, while adding or removing entries in the array does not.
                targetList.toArray(result);
                return result;
            }
        }

        /**
         * Gets ith "repository" element
         */
        public RepositoryType getRepositoryArray(int i) {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryType target = null;
                // i is zero-based; with three repositories, indices 0 to 2 are valid and index 3
                // makes the lookup return null.
                target = (RepositoryType) get_store().find_element_user(REPOSITORY$22, i);
                if (target == null) {
                    // A missing index turns into IndexOutOfBoundsException here rather than a null
                    // return, unlike the single-element getters.
                    throw new IndexOutOfBoundsException();
                }
                return target;
            }
        }

        /**
         * Returns number of "repository" element
         */
        public int sizeOfRepositoryArray() {
            synchronized (monitor()) {
                check_orphaned();
                // The returned count is the valid index range: indices 0 to count minus 1.
                return get_store().count_elements(REPOSITORY$22);
            }
        }

        /**
         * Sets array of all "repository" element
         */
        public void setRepositoryArray(RepositoryType[] repositoryArray) {
            synchronized (monitor()) {
                check_orphaned();
                // arraySetterHelper makes the number of repository elements equal to the array
                // length and copies each entry into place; for example, with four stored and an
                // array of two, the last two are removed.
                arraySetterHelper(repositoryArray, REPOSITORY$22);
            }
        }

        /**
         * Sets ith "repository" element
         */
        public void setRepositoryArray(int i, RepositoryType repository) {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryType target = null;
                // Replaces an existing entry only; it never appends, so i must be below
                // sizeOfRepositoryArray.
                target = (RepositoryType) get_store().find_element_user(REPOSITORY$22, i);
                if (target == null) {
                    // Throws for an index past the end, so a new repository must be added with
                    // addNewRepository or insertNewRepository first.
                    throw new IndexOutOfBoundsException();
                }
                // Copies the argument's content into the repository at index i, keeping its
                // position among its siblings.
                target.set(repository);
            }
        }

        /**
         * Inserts and returns a new empty value (as xml) as the ith "repository" element
         */
        public RepositoryType insertNewRepository(int i) {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryType target = null;
                // Inserts before the current element at i; with repositories A, B, C, inserting at
                // 1 gives A, new, B, C, and the old index 1 becomes 2.
                target = (RepositoryType) get_store().insert_element_user(REPOSITORY$22, i);
                return target;
            }
        }

        /**
         * Appends and returns a new empty value (as xml) as the last "repository" element
         */
        public RepositoryType addNewRepository() {
            synchronized (monitor()) {
                check_orphaned();
                RepositoryType target = null;
                // Appends after the last repository, so the new element's index equals the
                // previous sizeOfRepositoryArray.
                target = (RepositoryType) get_store().add_element_user(REPOSITORY$22);
                return target;
            }
        }

        /**
         * Removes the ith "repository" element
         */
        public void removeRepository(int i) {
            synchronized (monitor()) {
                check_orphaned();
                // Later repositories shift down by one; with A, B, C, removing 0 leaves B at index
                // 0 and C at index 1.
                get_store().remove_element(REPOSITORY$22, i);
            }
        }

        /**
         * Gets the "viewcvs-url-mapper" element
         */
        public ViewcvsUrlMapperType getViewcvsUrlMapper() {
            synchronized (monitor()) {
                check_orphaned();
                ViewcvsUrlMapperType target = null;
                // Returns the first viewcvs-url-mapper element, or null when none is configured.
                target = (ViewcvsUrlMapperType) get_store().find_element_user(VIEWCVSURLMAPPER$24, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "viewcvs-url-mapper" element
         */
        public boolean isSetViewcvsUrlMapper() {
            synchronized (monitor()) {
                check_orphaned();
                // True when the count of viewcvs-url-mapper children is above zero.
                return get_store().count_elements(VIEWCVSURLMAPPER$24) != 0;
            }
        }

        /**
         * Sets the "viewcvs-url-mapper" element
         */
        public void setViewcvsUrlMapper(ViewcvsUrlMapperType viewcvsUrlMapper) {
            synchronized (monitor()) {
                check_orphaned();
                ViewcvsUrlMapperType target = null;
                target = (ViewcvsUrlMapperType) get_store().find_element_user(VIEWCVSURLMAPPER$24, 0);
                if (target == null) {
                    // Creates the element only when absent, then the copy below fills it.
                    target = (ViewcvsUrlMapperType) get_store().add_element_user(VIEWCVSURLMAPPER$24);
                }
                target.set(viewcvsUrlMapper);
            }
        }

        /**
         * Appends and returns a new empty "viewcvs-url-mapper" element
         */
        public ViewcvsUrlMapperType addNewViewcvsUrlMapper() {
            synchronized (monitor()) {
                check_orphaned();
                ViewcvsUrlMapperType target = null;
                // Every call appends another viewcvs-url-mapper element.
                target = (ViewcvsUrlMapperType) get_store().add_element_user(VIEWCVSURLMAPPER$24);
                return target;
            }
        }

        /**
         * Unsets the "viewcvs-url-mapper" element
         */
        public void unsetViewcvsUrlMapper() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes the first viewcvs-url-mapper element and its nested content.
                get_store().remove_element(VIEWCVSURLMAPPER$24, 0);
            }
        }

        /**
         * Gets the "content" element
         */
        public ContentType getContent() {
            synchronized (monitor()) {
                check_orphaned();
                ContentType target = null;
                // Gets the first content element; null means the config has none.
                target = (ContentType) get_store().find_element_user(CONTENT$26, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "content" element
         */
        public boolean isSetContent() {
            synchronized (monitor()) {
                check_orphaned();
                // Counts content children, so an empty content element still reads as set.
                return get_store().count_elements(CONTENT$26) != 0;
            }
        }

        /**
         * Sets the "content" element
         */
        public void setContent(ContentType content) {
            synchronized (monitor()) {
                check_orphaned();
                ContentType target = null;
                target = (ContentType) get_store().find_element_user(CONTENT$26, 0);
                if (target == null) {
                    // Find-or-add keeps at most the one content element this setter writes.
                    target = (ContentType) get_store().add_element_user(CONTENT$26);
                }
                target.set(content);
            }
        }

        /**
         * Appends and returns a new empty "content" element
         */
        public ContentType addNewContent() {
            synchronized (monitor()) {
                check_orphaned();
                ContentType target = null;
                // Appends a new content element whose fields the caller sets through the result.
                target = (ContentType) get_store().add_element_user(CONTENT$26);
                return target;
            }
        }

        /**
         * Unsets the "content" element
         */
        public void unsetContent() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes only the first content element.
                get_store().remove_element(CONTENT$26, 0);
            }
        }

        /**
         * Gets the "currentApplication" element
         */
        public CurrentApplicationType getCurrentApplication() {
            synchronized (monitor()) {
                check_orphaned();
                CurrentApplicationType target = null;
                // Returns null when the config has no currentApplication element.
                target = (CurrentApplicationType) get_store().find_element_user(CURRENTAPPLICATION$28, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "currentApplication" element
         */
        public boolean isSetCurrentApplication() {
            synchronized (monitor()) {
                check_orphaned();
                // Presence by count; true for one or more currentApplication elements.
                return get_store().count_elements(CURRENTAPPLICATION$28) != 0;
            }
        }

        /**
         * Sets the "currentApplication" element
         */
        public void setCurrentApplication(CurrentApplicationType currentApplication) {
            synchronized (monitor()) {
                check_orphaned();
                CurrentApplicationType target = null;
                target = (CurrentApplicationType) get_store().find_element_user(CURRENTAPPLICATION$28, 0);
                if (target == null) {
                    // Adds the element only on first use, so repeated sets overwrite the same
                    // node.
                    target = (CurrentApplicationType) get_store().add_element_user(CURRENTAPPLICATION$28);
                }
                target.set(currentApplication);
            }
        }

        /**
         * Appends and returns a new empty "currentApplication" element
         */
        public CurrentApplicationType addNewCurrentApplication() {
            synchronized (monitor()) {
                check_orphaned();
                CurrentApplicationType target = null;
                // Appends unconditionally; getCurrentApplication keeps returning the first of any
                // duplicates.
                target = (CurrentApplicationType) get_store().add_element_user(CURRENTAPPLICATION$28);
                return target;
            }
        }

        /**
         * Unsets the "currentApplication" element
         */
        public void unsetCurrentApplication() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes the first currentApplication element and its content.
                get_store().remove_element(CURRENTAPPLICATION$28, 0);
            }
        }

        /**
         * Gets array of all "trustedApplication" elements
         */
        public TrustedApplicationType[] getTrustedApplicationArray() {
            synchronized (monitor()) {
                check_orphaned();
                // Gathers every trustedApplication child in document order, the same way as
                // getRepositoryArray.
                java.util.List targetList = new java.util.ArrayList();
                get_store().find_all_element_users(TRUSTEDAPPLICATION$30, targetList);
                // Sized from the list, so a config with no trusted applications yields a
                // zero-length array rather than null.
                TrustedApplicationType[] result = new TrustedApplicationType[targetList.size()];
                targetList.toArray(result);
                return result;
            }
        }

        /**
         * Gets ith "trustedApplication" element
         */
        public TrustedApplicationType getTrustedApplicationArray(int i) {
            synchronized (monitor()) {
                check_orphaned();
                TrustedApplicationType target = null;
                // Zero-based lookup; any i at or beyond the current count gives null, which the
                // next check turns into an exception.
                target = (TrustedApplicationType) get_store().find_element_user(TRUSTEDAPPLICATION$30, i);
                if (target == null) {
                    throw new IndexOutOfBoundsException();
                }
                return target;
            }
        }

        /**
         * Returns number of "trustedApplication" element
         */
        public int sizeOfTrustedApplicationArray() {
            synchronized (monitor()) {
                check_orphaned();
                // Valid indices for the indexed methods run from 0 to this count minus 1.
                return get_store().count_elements(TRUSTEDAPPLICATION$30);
            }
        }

        /**
         * Sets array of all "trustedApplication" element
         */
        public void setTrustedApplicationArray(TrustedApplicationType[] trustedApplicationArray) {
            synchronized (monitor()) {
                check_orphaned();
                // Resizes the trustedApplication list to the array length and copies each entry
                // into the matching position.
                arraySetterHelper(trustedApplicationArray, TRUSTEDAPPLICATION$30);
            }
        }

        /**
         * Sets ith "trustedApplication" element
         */
        public void setTrustedApplicationArray(int i, TrustedApplicationType trustedApplication) {
            synchronized (monitor()) {
                check_orphaned();
                TrustedApplicationType target = null;
                // Only replaces an existing entry; it cannot be used to grow the list.
                target = (TrustedApplicationType) get_store().find_element_user(TRUSTEDAPPLICATION$30, i);
                if (target == null) {
                    throw new IndexOutOfBoundsException();
                }
                // Copies the value into place, so the caller's object stays separate from this
                // tree.
                target.set(trustedApplication);
            }
        }

        /**
         * Inserts and returns a new empty value (as xml) as the ith "trustedApplication" element
         */
        public TrustedApplicationType insertNewTrustedApplication(int i) {
            synchronized (monitor()) {
                check_orphaned();
                TrustedApplicationType target = null;
                // Inserts before the element now at i, pushing it and all later entries one index
                // up.
                target = (TrustedApplicationType) get_store().insert_element_user(TRUSTEDAPPLICATION$30, i);
                return target;
            }
        }

        /**
         * Appends and returns a new empty value (as xml) as the last "trustedApplication" element
         */
        public TrustedApplicationType addNewTrustedApplication() {
            synchronized (monitor()) {
                check_orphaned();
                TrustedApplicationType target = null;
                // The new element goes last, at the index that sizeOfTrustedApplicationArray
                // returned before the call.
                target = (TrustedApplicationType) get_store().add_element_user(TRUSTEDAPPLICATION$30);
                return target;
            }
        }

        /**
         * Removes the ith "trustedApplication" element
         */
        public void removeTrustedApplication(int i) {
            synchronized (monitor()) {
                check_orphaned();
                // Removing an entry shifts every later trustedApplication down one index, so
                // indices held from before the call no longer point to the same elements.
                get_store().remove_element(TRUSTEDAPPLICATION$30, i);
            }
        }

        /**
         * Gets the "check-for-updates" element
         */
        public CheckForUpdatesType getCheckForUpdates() {
            synchronized (monitor()) {
                check_orphaned();
                CheckForUpdatesType target = null;
                // Yields the first check-for-updates element, or null when it is absent.
                target = (CheckForUpdatesType) get_store().find_element_user(CHECKFORUPDATES$32, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "check-for-updates" element
         */
        public boolean isSetCheckForUpdates() {
            synchronized (monitor()) {
                check_orphaned();
                // True for any positive count of check-for-updates children.
                return get_store().count_elements(CHECKFORUPDATES$32) != 0;
            }
        }

        /**
         * Sets the "check-for-updates" element
         */
        public void setCheckForUpdates(CheckForUpdatesType checkForUpdates) {
            synchronized (monitor()) {
                check_orphaned();
                CheckForUpdatesType target = null;
                target = (CheckForUpdatesType) get_store().find_element_user(CHECKFORUPDATES$32, 0);
                if (target == null) {
                    // Creates the element only when none exists, then copies the value into it.
                    target = (CheckForUpdatesType) get_store().add_element_user(CHECKFORUPDATES$32);
                }
                target.set(checkForUpdates);
            }
        }

        /**
         * Appends and returns a new empty "check-for-updates" element
         */
        public CheckForUpdatesType addNewCheckForUpdates() {
            synchronized (monitor()) {
                check_orphaned();
                CheckForUpdatesType target = null;
                // Each call appends another check-for-updates element.
                target = (CheckForUpdatesType) get_store().add_element_user(CHECKFORUPDATES$32);
                return target;
            }
        }

        /**
         * Unsets the "check-for-updates" element
         */
        public void unsetCheckForUpdates() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes the first check-for-updates element only.
                get_store().remove_element(CHECKFORUPDATES$32, 0);
            }
        }

        /**
         * Gets the "quicksearch-weights" element
         */
        public QuicksearchWeights getQuicksearchWeights() {
            synchronized (monitor()) {
                check_orphaned();
                QuicksearchWeights target = null;
                // Returns null when no quicksearch-weights element is present.
                target = (QuicksearchWeights) get_store().find_element_user(QUICKSEARCHWEIGHTS$34, 0);
                if (target == null) {
                    return null;
                }
                return target;
            }
        }

        /**
         * True if has "quicksearch-weights" element
         */
        public boolean isSetQuicksearchWeights() {
            synchronized (monitor()) {
                check_orphaned();
                // Presence by count, matching a non-null result from getQuicksearchWeights.
                return get_store().count_elements(QUICKSEARCHWEIGHTS$34) != 0;
            }
        }

        /**
         * Sets the "quicksearch-weights" element
         */
        public void setQuicksearchWeights(QuicksearchWeights quicksearchWeights) {
            synchronized (monitor()) {
                check_orphaned();
                QuicksearchWeights target = null;
                target = (QuicksearchWeights) get_store().find_element_user(QUICKSEARCHWEIGHTS$34, 0);
                if (target == null) {
                    // Find-or-add, so repeated setQuicksearchWeights calls keep a single element.
                    target = (QuicksearchWeights) get_store().add_element_user(QUICKSEARCHWEIGHTS$34);
                }
                target.set(quicksearchWeights);
            }
        }

        /**
         * Appends and returns a new empty "quicksearch-weights" element
         */
        public QuicksearchWeights addNewQuicksearchWeights() {
            synchronized (monitor()) {
                check_orphaned();
                QuicksearchWeights target = null;
                // Appends a new quicksearch-weights element on every call.
                target = (QuicksearchWeights) get_store().add_element_user(QUICKSEARCHWEIGHTS$34);
                return target;
            }
        }

        /**
         * Unsets the "quicksearch-weights" element
         */
        public void unsetQuicksearchWeights() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes the first quicksearch-weights element and its nested values.
                get_store().remove_element(QUICKSEARCHWEIGHTS$34, 0);
            }
        }

        /**
         * Gets the "version" attribute
         */
        public String getVersion() {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                // Attributes are single-valued, so the lookup takes no index and yields null when
                // the attribute is not written in the XML.
                target = (SimpleValue) get_store().find_attribute_user(VERSION$36);
                if (target == null) {
                    // Falls back to the default value the schema declares for version, so an
                    // absent attribute can still read as a value; only when no default exists does
                    // the method return null.
                    target = (SimpleValue) get_default_attribute_value(VERSION$36);
                }
                if (target == null) {
                    return null;
                }
                // Returns the attribute's lexical text as a string, whether it came from the XML
                // or from the schema default.
                return target.getStringValue();
            }
        }

        /**
         * Gets (as xml) the "version" attribute
         */
        public XmlString xgetVersion() {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                target = (XmlString) get_store().find_attribute_user(VERSION$36);
                if (target == null) {
                    // Applies the same schema-default fallback as getVersion, so the result can be
                    // non-null even when the XML has no version attribute.
                    target = (XmlString) get_default_attribute_value(VERSION$36);
                }
                return target;
            }
        }

        /**
         * Sets the "version" attribute
         */
        public void setVersion(String version) {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue) get_store().find_attribute_user(VERSION$36);
                if (target == null) {
                    // Adds the attribute when it is missing, so setVersion works on a config
                    // element that has no version yet.
                    target = (SimpleValue) get_store().add_attribute_user(VERSION$36);
                }
                // Stores the text in the attribute found or created above.
                target.setStringValue(version);
            }
        }

        /**
         * Sets (as xml) the "version" attribute
         */
        public void xsetVersion(XmlString version) {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                target = (XmlString) get_store().find_attribute_user(VERSION$36);
                if (target == null) {
                    // Creates the attribute on demand before copying the XmlString value into it.
                    target = (XmlString) get_store().add_attribute_user(VERSION$36);
                }
                // Copies the value of the given XmlString; the argument itself is not attached to
                // this tree.
                target.set(version);
            }
        }

        /**
         * Gets the "control-bind" attribute
         */
        public String getControlBind() {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                // Unlike version, control-bind has no default fallback, so an absent attribute
                // always reads as null.
                target = (SimpleValue) get_store().find_attribute_user(CONTROLBIND$38);
                if (target == null) {
                    return null;
                }
                return target.getStringValue();
            }
        }

        /**
         * Gets (as xml) the "control-bind" attribute
         */
        public XmlString xgetControlBind() {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                // Returns the store's attribute object directly, which is null when control-bind
                // is absent.
                target = (XmlString) get_store().find_attribute_user(CONTROLBIND$38);
                return target;
            }
        }

        /**
         * Sets the "control-bind" attribute
         */
        public void setControlBind(String controlBind) {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue) get_store().find_attribute_user(CONTROLBIND$38);
                if (target == null) {
                    // Creates control-bind on first set; there is no isSet or unset method for it,
                    // so once written it stays.
                    target = (SimpleValue) get_store().add_attribute_user(CONTROLBIND$38);
                }
                target.setStringValue(controlBind);
            }
        }

        /**
         * Sets (as xml) the "control-bind" attribute
         */
        public void xsetControlBind(XmlString controlBind) {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                target = (XmlString) get_store().find_attribute_user(CONTROLBIND$38);
                if (target == null) {
                    target = (XmlString) get_store().add_attribute_user(CONTROLBIND$38);
                }
                // Copies the XmlString value into the attribute found or created above.
                target.set(controlBind);
            }
        }

        /**
         * Gets the "admin-hash" attribute
         */
        public String getAdminHash() {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                // Returns null when admin-hash is absent; no default value is consulted.
                target = (SimpleValue) get_store().find_attribute_user(ADMINHASH$40);
                if (target == null) {
                    return null;
                }
                return target.getStringValue();
            }
        }

        /**
         * Gets (as xml) the "admin-hash" attribute
         */
        public XmlString xgetAdminHash() {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                // Gives the attribute as an XmlString, or null when it is not present.
                target = (XmlString) get_store().find_attribute_user(ADMINHASH$40);
                return target;
            }
        }

        /**
         * True if has "admin-hash" attribute
         */
        public boolean isSetAdminHash() {
            synchronized (monitor()) {
                check_orphaned();
                // Tests the attribute lookup directly, since an attribute has no count; true only
                // when admin-hash is written on this element.
                return get_store().find_attribute_user(ADMINHASH$40) != null;
            }
        }

        /**
         * Sets the "admin-hash" attribute
         */
        public void setAdminHash(String adminHash) {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue) get_store().find_attribute_user(ADMINHASH$40);
                if (target == null) {
                    // Adds admin-hash when it is missing so that the string can be stored.
                    target = (SimpleValue) get_store().add_attribute_user(ADMINHASH$40);
                }
                // Overwrites any previous admin-hash text with the given string.
                target.setStringValue(adminHash);
            }
        }

        /**
         * Sets (as xml) the "admin-hash" attribute
         */
        public void xsetAdminHash(XmlString adminHash) {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                target = (XmlString) get_store().find_attribute_user(ADMINHASH$40);
                if (target == null) {
                    target = (XmlString) get_store().add_attribute_user(ADMINHASH$40);
                }
                // Copies the given XmlString's value in; the argument stays detached from this
                // tree.
                target.set(adminHash);
            }
        }

        /**
         * Unsets the "admin-hash" attribute
         */
        public void unsetAdminHash() {
            synchronized (monitor()) {
                check_orphaned();
                // Deletes admin-hash, after which getAdminHash and xgetAdminHash return null and
                // isSetAdminHash returns false.
                get_store().remove_attribute(ADMINHASH$40);
            }
        }

        /**
         * Gets the "timezone" attribute
         */
        public String getTimezone() {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                // Returns null when timezone is absent; there is no schema-default fallback as
                // there is for version.
                target = (SimpleValue) get_store().find_attribute_user(TIMEZONE$42);
                if (target == null) {
                    return null;
                }
                return target.getStringValue();
            }
        }

        /**
         * Gets (as xml) the "timezone" attribute
         */
        public XmlString xgetTimezone() {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                // Returns the attribute node itself, or null when timezone is not written.
                target = (XmlString) get_store().find_attribute_user(TIMEZONE$42);
                return target;
            }
        }

        /**
         * True if has "timezone" attribute
         */
        public boolean isSetTimezone() {
            synchronized (monitor()) {
                check_orphaned();
                // True only when the timezone attribute is present on this element.
                return get_store().find_attribute_user(TIMEZONE$42) != null;
            }
        }

        /**
         * Sets the "timezone" attribute
         */
        public void setTimezone(String timezone) {
            synchronized (monitor()) {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue) get_store().find_attribute_user(TIMEZONE$42);
                if (target == null) {
                    // Creates timezone on first set so that the next line has a target.
                    target = (SimpleValue) get_store().add_attribute_user(TIMEZONE$42);
                }
                // Replaces the attribute's text with the given string.
                target.setStringValue(timezone);
            }
        }

        /**
         * Sets (as xml) the "timezone" attribute
         */
        public void xsetTimezone(XmlString timezone) {
            synchronized (monitor()) {
                check_orphaned();
                XmlString target = null;
                target = (XmlString) get_store().find_attribute_user(TIMEZONE$42);
                if (target == null) {
                    target = (XmlString) get_store().add_attribute_user(TIMEZONE$42);
                }
                // Copies the XmlString's value into the timezone attribute.
                target.set(timezone);
            }
        }

        /**
         * Unsets the "timezone" attribute
         */
        public void unsetTimezone() {
            synchronized (monitor()) {
                check_orphaned();
                // Removes timezone, after which getTimezone returns null and isSetTimezone returns
                // false.
                get_store().remove_attribute(TIMEZONE$42);
            }
        }
    }
}
