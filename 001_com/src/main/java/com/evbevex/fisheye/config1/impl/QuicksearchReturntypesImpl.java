/*
 * Maps an XML element with five optional float attributes (path, branch, tag, changeset and
 * filerevision) to typed Java accessors backed by an XMLBeans store. Each attribute gets the same
 * six methods. A float getter and an XmlFloat getter fall back to the schema default. An isSet
 * test checks for the attribute, float and XmlFloat setters create it on first write, and an unset
 * removes it. Every method takes the store's monitor and calls check_orphaned before touching the
 * store. The class keeps no instance fields, and all values live in the store.
 */
package com.evbevex.fisheye.config1.impl;

import com.evbevex.fisheye.config1.QuicksearchReturntypes;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlFloat;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Each accessor resolves its attribute by the matching QName constant below. Callers see only the
 * interface and never the store.
 */
public class QuicksearchReturntypesImpl extends XmlComplexContentImpl implements QuicksearchReturntypes
{
    /**
     * XMLBeans supplies the schema type for this element; get_default_attribute_value relies on
     * that type to find attribute defaults.
     */
    public QuicksearchReturntypesImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Attribute keys: each QName has an empty namespace URI, so only unqualified attributes with
     * these local names match.
     */
    private static final QName PATH$0 =
        new QName("", "path");
    private static final QName BRANCH$2 =
        new QName("", "branch");
    private static final QName TAG$4 =
        new QName("", "tag");
    private static final QName CHANGESET$6 =
        new QName("", "changeset");
    private static final QName FILEREVISION$8 =
        new QName("", "filerevision");


    /**
     * Gets the "path" attribute
     */
    public float getPath()
    {
        // Locking the monitor means a read cannot interleave with a set or unset on the same
        // document from another thread.
        synchronized (monitor())
        {
            // XMLBeans throws here if this object has been disconnected from its document, for
            // example after its element was removed, rather than reading a stale store.
            check_orphaned();
            SimpleValue target = null;
            // Lookup order is: the attribute as written in the document, then the schema default,
            // then 0.0f.
            target = (SimpleValue)get_store().find_attribute_user(PATH$0);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(PATH$0);
            }
            // Example: path="2.5" yields 2.5. With no attribute and no schema default, this yields
            // 0.0f, which looks the same as an explicit 0; isSetPath tells the two apart.
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "path" attribute
     */
    public XmlFloat xgetPath()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            // When the attribute is present, the store's own value object is returned, so later
            // sets show through it.
            target = (XmlFloat)get_store().find_attribute_user(PATH$0);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(PATH$0);
            }
            // This can be null when the attribute is absent and the schema gives no default;
            // callers must check before use.
            return target;
        }
    }

    /**
     * True if has "path" attribute
     */
    public boolean isSetPath()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Only an attribute written in the document counts. A schema default does not, so this
            // can be false while getPath returns a non-zero default.
            return get_store().find_attribute_user(PATH$0) != null;
        }
    }

    /**
     * Sets the "path" attribute
     */
    public void setPath(float path)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Reuses the existing attribute and adds one only when absent, so repeated sets never
            // create a second path attribute.
            target = (SimpleValue)get_store().find_attribute_user(PATH$0);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(PATH$0);
            }
            // The float is stored into the attribute's text, replacing any earlier value.
            target.setFloatValue(path);
        }
    }

    /**
     * Sets (as xml) the "path" attribute
     */
    public void xsetPath(XmlFloat path)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            // Same find-or-add step as setPath, so the float and XmlFloat setters write to one
            // attribute.
            target = (XmlFloat)get_store().find_attribute_user(PATH$0);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(PATH$0);
            }
            // set replaces the attribute's value with that of the argument; the argument keeps its
            // own identity.
            target.set(path);
        }
    }

    /**
     * Unsets the "path" attribute
     */
    public void unsetPath()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Once removed, isSetPath is false and the getters fall back to the schema default, or
            // 0.0f and null.
            get_store().remove_attribute(PATH$0);
        }
    }

    /**
     * Gets the "branch" attribute
     */
    public float getBranch()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Same order as getPath: written value, then schema default, then 0.0f.
            target = (SimpleValue)get_store().find_attribute_user(BRANCH$2);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(BRANCH$2);
            }
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "branch" attribute
     */
    public XmlFloat xgetBranch()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(BRANCH$2);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(BRANCH$2);
            }
            // This can be null when branch is absent and has no schema default.
            return target;
        }
    }

    /**
     * True if has "branch" attribute
     */
    public boolean isSetBranch()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Ignores schema defaults, as isSetPath does.
            return get_store().find_attribute_user(BRANCH$2) != null;
        }
    }

    /**
     * Sets the "branch" attribute
     */
    public void setBranch(float branch)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Find-or-add keeps at most one branch attribute on the element.
            target = (SimpleValue)get_store().find_attribute_user(BRANCH$2);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(BRANCH$2);
            }
            target.setFloatValue(branch);
        }
    }

    /**
     * Sets (as xml) the "branch" attribute
     */
    public void xsetBranch(XmlFloat branch)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(BRANCH$2);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(BRANCH$2);
            }
            target.set(branch);
        }
    }

    /**
     * Unsets the "branch" attribute
     */
    public void unsetBranch()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Later reads of branch fall back to the default.
            get_store().remove_attribute(BRANCH$2);
        }
    }

    /**
     * Gets the "tag" attribute
     */
    public float getTag()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Written tag value first, then the schema default; 0.0f only if both are missing.
            target = (SimpleValue)get_store().find_attribute_user(TAG$4);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(TAG$4);
            }
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "tag" attribute
     */
    public XmlFloat xgetTag()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(TAG$4);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(TAG$4);
            }
            // This can be null when tag is absent and undefaulted.
            return target;
        }
    }

    /**
     * True if has "tag" attribute
     */
    public boolean isSetTag()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().find_attribute_user(TAG$4) != null;
        }
    }

    /**
     * Sets the "tag" attribute
     */
    public void setTag(float tag)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Adds the tag attribute only when it does not yet exist.
            target = (SimpleValue)get_store().find_attribute_user(TAG$4);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(TAG$4);
            }
            target.setFloatValue(tag);
        }
    }

    /**
     * Sets (as xml) the "tag" attribute
     */
    public void xsetTag(XmlFloat tag)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(TAG$4);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(TAG$4);
            }
            target.set(tag);
        }
    }

    /**
     * Unsets the "tag" attribute
     */
    public void unsetTag()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After this, isSetTag is false.
            get_store().remove_attribute(TAG$4);
        }
    }

    /**
     * Gets the "changeset" attribute
     */
    public float getChangeset()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Returns the written changeset, else its schema default, else 0.0f.
            target = (SimpleValue)get_store().find_attribute_user(CHANGESET$6);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(CHANGESET$6);
            }
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "changeset" attribute
     */
    public XmlFloat xgetChangeset()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(CHANGESET$6);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(CHANGESET$6);
            }
            // Callers must handle null here when changeset is absent with no default.
            return target;
        }
    }

    /**
     * True if has "changeset" attribute
     */
    public boolean isSetChangeset()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // True only for a changeset attribute present in the document.
            return get_store().find_attribute_user(CHANGESET$6) != null;
        }
    }

    /**
     * Sets the "changeset" attribute
     */
    public void setChangeset(float changeset)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Find-or-add, so setChangeset and xsetChangeset share the one attribute.
            target = (SimpleValue)get_store().find_attribute_user(CHANGESET$6);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(CHANGESET$6);
            }
            target.setFloatValue(changeset);
        }
    }

    /**
     * Sets (as xml) the "changeset" attribute
     */
    public void xsetChangeset(XmlFloat changeset)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(CHANGESET$6);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(CHANGESET$6);
            }
            target.set(changeset);
        }
    }

    /**
     * Unsets the "changeset" attribute
     */
    public void unsetChangeset()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Reads of changeset then use the schema default or 0.0f.
            get_store().remove_attribute(CHANGESET$6);
        }
    }

    /**
     * Gets the "filerevision" attribute
     */
    public float getFilerevision()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Same three-step fallback as the other float getters, ending in 0.0f.
            target = (SimpleValue)get_store().find_attribute_user(FILEREVISION$8);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(FILEREVISION$8);
            }
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "filerevision" attribute
     */
    public XmlFloat xgetFilerevision()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(FILEREVISION$8);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(FILEREVISION$8);
            }
            // This can be null when filerevision is absent and the schema gives no default.
            return target;
        }
    }

    /**
     * True if has "filerevision" attribute
     */
    public boolean isSetFilerevision()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // A schema default alone leaves this false.
            return get_store().find_attribute_user(FILEREVISION$8) != null;
        }
    }

    /**
     * Sets the "filerevision" attribute
     */
    public void setFilerevision(float filerevision)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Creates filerevision on first write; later writes overwrite it in place.
            target = (SimpleValue)get_store().find_attribute_user(FILEREVISION$8);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(FILEREVISION$8);
            }
            target.setFloatValue(filerevision);
        }
    }

    /**
     * Sets (as xml) the "filerevision" attribute
     */
    public void xsetFilerevision(XmlFloat filerevision)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(FILEREVISION$8);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(FILEREVISION$8);
            }
            // Copies the argument's value into the stored attribute.
            target.set(filerevision);
        }
    }

    /**
     * Unsets the "filerevision" attribute
     */
    public void unsetFilerevision()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes filerevision; getters then report the default.
            get_store().remove_attribute(FILEREVISION$8);
        }
    }
}
