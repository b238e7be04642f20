/*
 * Maps a weights element to typed accessors over an XMLBeans store. The element has two optional
 * child elements, fields and returntypes, and three float attributes: primary-fields,
 * secondary-fields and date-dropoff. Child elements are qualified with the schema's namespace,
 * while attributes use the empty namespace. Element accessors find, fill, append or remove the
 * first matching child; attribute accessors look up the written value, fall back to the schema
 * default, add on first write and remove on unset. Every method holds the store's monitor and
 * calls check_orphaned first.
 */
package com.evbevex.fisheye.config1.impl;

import com.evbevex.fisheye.config1.QuicksearchWeights;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlFloat;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * The returntypes child read here is the element type implemented by QuicksearchReturntypesImpl.
 */
public class QuicksearchWeightsImpl extends XmlComplexContentImpl implements QuicksearchWeights
{
    /**
     * XMLBeans supplies the schema type for this element; it supplies the attribute defaults read
     * below.
     */
    public QuicksearchWeightsImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Child element keys carry the schema's target namespace, so an unqualified fields or
     * returntypes element does not match.
     */
    private static final QName FIELDS$0 =
        new QName("http://www.evbevex.com/fisheye/config-1", "fields");
    private static final QName RETURNTYPES$2 =
        new QName("http://www.evbevex.com/fisheye/config-1", "returntypes");
    /**
     * Attribute keys use the empty namespace, like the attributes of the returntypes element.
     */
    private static final QName PRIMARYFIELDS$4 =
        new QName("", "primary-fields");
    private static final QName SECONDARYFIELDS$6 =
        new QName("", "secondary-fields");
    private static final QName DATEDROPOFF$8 =
        new QName("", "date-dropoff");


    /**
     * Gets the "fields" element
     */
    public com.evbevex.fisheye.config1.QuicksearchFields getFields()
    {
        // Taken before any store access, so readers and writers on one document do not interleave.
        synchronized (monitor())
        {
            // Throws if this object was disconnected from its document instead of reading a stale
            // store.
            check_orphaned();
            com.evbevex.fisheye.config1.QuicksearchFields target = null;
            // Index 0 picks the first fields child. Elements have no default fallback, so this
            // returns null when the child is absent.
            target = (com.evbevex.fisheye.config1.QuicksearchFields)get_store().find_element_user(FIELDS$0, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "fields" element
     */
    public boolean isSetFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Counts children rather than fetching one, so this is true whether there is one
            // fields child or several.
            return get_store().count_elements(FIELDS$0) != 0;
        }
    }

    /**
     * Sets the "fields" element
     */
    public void setFields(com.evbevex.fisheye.config1.QuicksearchFields fields)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.QuicksearchFields target = null;
            // Reuses the first fields child, or adds one when none exists, before copying the
            // argument's content into it.
            target = (com.evbevex.fisheye.config1.QuicksearchFields)get_store().find_element_user(FIELDS$0, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.QuicksearchFields)get_store().add_element_user(FIELDS$0);
            }
            // The argument's content replaces that of the stored child; the child object kept in
            // the document is the one found or added above.
            target.set(fields);
        }
    }

    /**
     * Appends and returns a new empty "fields" element
     */
    public com.evbevex.fisheye.config1.QuicksearchFields addNewFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.QuicksearchFields target = null;
            // Appends without checking for an existing child. Calling this twice gives two fields
            // elements, and getFields and setFields then see only the first.
            target = (com.evbevex.fisheye.config1.QuicksearchFields)get_store().add_element_user(FIELDS$0);
            return target;
        }
    }

    /**
     * Unsets the "fields" element
     */
    public void unsetFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes only the first fields child; any others stay, and isSetFields stays true.
            get_store().remove_element(FIELDS$0, 0);
        }
    }

    /**
     * Gets the "returntypes" element
     */
    public com.evbevex.fisheye.config1.QuicksearchReturntypes getReturntypes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.QuicksearchReturntypes target = null;
            // Returns the first returntypes child or null; there is no default element.
            target = (com.evbevex.fisheye.config1.QuicksearchReturntypes)get_store().find_element_user(RETURNTYPES$2, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "returntypes" element
     */
    public boolean isSetReturntypes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // True if at least one returntypes child exists.
            return get_store().count_elements(RETURNTYPES$2) != 0;
        }
    }

    /**
     * Sets the "returntypes" element
     */
    public void setReturntypes(com.evbevex.fisheye.config1.QuicksearchReturntypes returntypes)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.QuicksearchReturntypes target = null;
            // Find-or-add on index 0, so a set never adds a second child when one exists.
            target = (com.evbevex.fisheye.config1.QuicksearchReturntypes)get_store().find_element_user(RETURNTYPES$2, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.QuicksearchReturntypes)get_store().add_element_user(RETURNTYPES$2);
            }
            target.set(returntypes);
        }
    }

    /**
     * Appends and returns a new empty "returntypes" element
     */
    public com.evbevex.fisheye.config1.QuicksearchReturntypes addNewReturntypes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.QuicksearchReturntypes target = null;
            // Always appends a new empty child, even if returntypes is already present.
            target = (com.evbevex.fisheye.config1.QuicksearchReturntypes)get_store().add_element_user(RETURNTYPES$2);
            return target;
        }
    }

    /**
     * Unsets the "returntypes" element
     */
    public void unsetReturntypes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Only the first returntypes child is removed.
            get_store().remove_element(RETURNTYPES$2, 0);
        }
    }

    /**
     * Gets the "primary-fields" attribute
     */
    public float getPrimaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Lookup order: the written attribute, then the schema default, then 0.0f.
            target = (SimpleValue)get_store().find_attribute_user(PRIMARYFIELDS$4);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(PRIMARYFIELDS$4);
            }
            // Example: with primary-fields absent and no default, getPrimaryFields is 0.0f;
            // isSetPrimaryFields separates that from an explicit 0.
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "primary-fields" attribute
     */
    public XmlFloat xgetPrimaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(PRIMARYFIELDS$4);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(PRIMARYFIELDS$4);
            }
            // This can be null when the attribute is absent and the schema gives no default.
            return target;
        }
    }

    /**
     * True if has "primary-fields" attribute
     */
    public boolean isSetPrimaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Only a written attribute counts; a schema default leaves this false.
            return get_store().find_attribute_user(PRIMARYFIELDS$4) != null;
        }
    }

    /**
     * Sets the "primary-fields" attribute
     */
    public void setPrimaryFields(float primaryFields)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Adds the attribute only if missing, so the float and XmlFloat setters share one
            // attribute.
            target = (SimpleValue)get_store().find_attribute_user(PRIMARYFIELDS$4);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(PRIMARYFIELDS$4);
            }
            target.setFloatValue(primaryFields);
        }
    }

    /**
     * Sets (as xml) the "primary-fields" attribute
     */
    public void xsetPrimaryFields(XmlFloat primaryFields)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(PRIMARYFIELDS$4);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(PRIMARYFIELDS$4);
            }
            target.set(primaryFields);
        }
    }

    /**
     * Unsets the "primary-fields" attribute
     */
    public void unsetPrimaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Reads then fall back to the default, or to 0.0f and null.
            get_store().remove_attribute(PRIMARYFIELDS$4);
        }
    }

    /**
     * Gets the "secondary-fields" attribute
     */
    public float getSecondaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Same fallback chain as getPrimaryFields.
            target = (SimpleValue)get_store().find_attribute_user(SECONDARYFIELDS$6);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(SECONDARYFIELDS$6);
            }
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "secondary-fields" attribute
     */
    public XmlFloat xgetSecondaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(SECONDARYFIELDS$6);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(SECONDARYFIELDS$6);
            }
            // This can be null when secondary-fields is absent and has no default.
            return target;
        }
    }

    /**
     * True if has "secondary-fields" attribute
     */
    public boolean isSetSecondaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().find_attribute_user(SECONDARYFIELDS$6) != null;
        }
    }

    /**
     * Sets the "secondary-fields" attribute
     */
    public void setSecondaryFields(float secondaryFields)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Find-or-add keeps one secondary-fields attribute.
            target = (SimpleValue)get_store().find_attribute_user(SECONDARYFIELDS$6);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(SECONDARYFIELDS$6);
            }
            target.setFloatValue(secondaryFields);
        }
    }

    /**
     * Sets (as xml) the "secondary-fields" attribute
     */
    public void xsetSecondaryFields(XmlFloat secondaryFields)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(SECONDARYFIELDS$6);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(SECONDARYFIELDS$6);
            }
            target.set(secondaryFields);
        }
    }

    /**
     * Unsets the "secondary-fields" attribute
     */
    public void unsetSecondaryFields()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Afterwards, isSetSecondaryFields is false.
            get_store().remove_attribute(SECONDARYFIELDS$6);
        }
    }

    /**
     * Gets the "date-dropoff" attribute
     */
    public float getDateDropoff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Written date-dropoff value first, then its schema default, else 0.0f.
            target = (SimpleValue)get_store().find_attribute_user(DATEDROPOFF$8);
            if (target == null)
            {
                target = (SimpleValue)get_default_attribute_value(DATEDROPOFF$8);
            }
            if (target == null)
            {
                return 0.0f;
            }
            return target.getFloatValue();
        }
    }

    /**
     * Gets (as xml) the "date-dropoff" attribute
     */
    public XmlFloat xgetDateDropoff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(DATEDROPOFF$8);
            if (target == null)
            {
                target = (XmlFloat)get_default_attribute_value(DATEDROPOFF$8);
            }
            // Callers must handle null here when date-dropoff is absent and undefaulted.
            return target;
        }
    }

    /**
     * True if has "date-dropoff" attribute
     */
    public boolean isSetDateDropoff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().find_attribute_user(DATEDROPOFF$8) != null;
        }
    }

    /**
     * Sets the "date-dropoff" attribute
     */
    public void setDateDropoff(float dateDropoff)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Creates date-dropoff on first write; later writes overwrite it in place.
            target = (SimpleValue)get_store().find_attribute_user(DATEDROPOFF$8);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(DATEDROPOFF$8);
            }
            target.setFloatValue(dateDropoff);
        }
    }

    /**
     * Sets (as xml) the "date-dropoff" attribute
     */
    public void xsetDateDropoff(XmlFloat dateDropoff)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlFloat target = null;
            target = (XmlFloat)get_store().find_attribute_user(DATEDROPOFF$8);
            if (target == null)
            {
                target = (XmlFloat)get_store().add_attribute_user(DATEDROPOFF$8);
            }
            // Copies the argument's value into the stored attribute.
            target.set(dateDropoff);
        }
    }

    /**
     * Unsets the "date-dropoff" attribute
     */
    public void unsetDateDropoff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes date-dropoff; getters then report the schema default or 0.0f.
            get_store().remove_attribute(DATEDROPOFF$8);
        }
    }
}
