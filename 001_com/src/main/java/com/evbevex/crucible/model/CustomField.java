package com.evbevex.crucible.model;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;
import com.evbevex.crucible.configuration.metrics.MetricsConfig;
import com.evbevex.crucible.configuration.metrics.MetricsManager;

import java.util.Date;

public class CustomField {
    // Stored fields
    private Integer id;
    private Integer configVersion;
    private String fieldScope = "";
    private String name;
    private Object value;
    private int type = -1;    // -1 = not set, 0 = string, 1 = int, 2 = boolean, 3 = date

    // Derived Fields
    private FieldDefinition fd;

    public CustomField() {}

    public CustomField(Object value) {
        setValue(value);
    }

    /**
     * Copies config version, value and name only. id is not copied, fieldScope stays "", and the
     * field definition is looked up again.
     */
    public CustomField(CustomField field) {
        setConfigVersion(field.getConfigVersion());
        setValue(field.getValue());
        setName(field.getName());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(Integer configVersion) {
        this.configVersion = configVersion;
    }

    public String getFieldScope() {
        return fieldScope;
    }

    public void setFieldScope(String fieldScope) {
        this.fieldScope = fieldScope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * False only while type is -1, meaning no value was ever set or setValue(null) was called.
     */
    public boolean isSet() {
        return type != -1;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @param value the value to set - must be a String, Integer, Boolean or Date, or null
     * @throws ClassCastException on class type mismatch
     */
    public void setValue(Object value) throws ClassCastException {
        this.value = value;

        if (value == null) {
            type = -1;
        } else {
            if (value instanceof String) {
                type = 0;
            } else if (value instanceof Integer) {
                type = 1;
            } else if (value instanceof Boolean) {
                type = 2;
            } else if (value instanceof Date) {
                type = 3;
            } else {
                this.value = null;
                throw new ClassCastException("Unsupported Field type");
            }
        }
    }

    public int getType() {
        return type;
    }

    public String getTypeDesc() {
        switch (type) {
            case 0:
                return "String";
            case 1:
                return "Integer";
            case 2:
                return "Boolean";
            case 3:
                return "Date";
            default:
                return "Not Set";
        }
    }

    /**
     * @return the value of type String or null if field type doesn't match
     */
    public String getStringVal() {
        // Returns null on a type mismatch instead of attempting a cast.
        return type == 0 ? (String) value : null;
    }

    /**
     * Sets the string value and updates the field type
     *
     * @param stringVal the string value to set or null to no change
     */
    public void setStringVal(String stringVal) {
        // A null argument leaves both value and type unchanged. Only setValue(null) marks the
        // field as not set.
        if (stringVal != null) {
            value = stringVal;
            type = 0;
        }
    }

    public boolean isString() {
        return type == 0;
    }

    /**
     * @return the value of type Integer or null if field type doesn't match
     */
    public Integer getIntVal() {
        return type == 1 ? (Integer) value : null;
    }

    /**
     * Sets the int value and updates the field type
     *
     * @param intVal the int value to set or null to no change
     */
    public void setIntVal(Integer intVal) {
        if (intVal != null) {
            value = intVal;
            type = 1;
        }
    }

    public boolean isInteger() {
        return type == 1;
    }

    /**
     * @return the value of type Boolean or null if field type doesn't match
     */
    public Boolean getBooleanVal() {
        return type == 2 ? (Boolean) value : null;
    }

    /**
     * Sets the Boolean value and updates the field type
     *
     * @param booleanVal the Boolean value to set or null to no change
     */
    public void setBooleanVal(Boolean booleanVal) {
        if (booleanVal != null) {
            value = booleanVal;
            type = 2;
        }
    }

    public boolean isBoolean() {
        return type == 2;
    }

    /**
     * @return the value of type Date or null if field type doesn't match
     */
    public Date getDateVal() {
        return type == 3 ? (Date) value : null;
    }

    /**
     * Sets the Date value and updates the field type
     *
     * @param dateVal the Date value to set or null to no change
     */
    public void setDateVal(Date dateVal) {
        if (dateVal != null) {
            value = dateVal;
            type = 3;
        }
    }

    public boolean isDate() {
        return type == 3;
    }

    /**
     * When the definition names the value, both are shown, as "name (value)". getHrValue returns
     * the name alone.
     */
    public String toString() {
        if (value == null) return "null";

        FieldDefinition fd = getFieldDefinition();
        String valName = fd.getValueName(value);
        if (valName != null) {
            return valName + " (" + value.toString() + ")";
        } else {
            return value.toString();
        }
    }

    public String getHrValue() {
        if (value == null) return "not set";

        FieldDefinition fd = getFieldDefinition();
        String valName = fd.getValueName(value);
        if (valName != null) {
            return valName;
        } else {
            return value.toString();
        }
    }


    public String getLabel() {
        return getFieldDefinition().getLabel();
    }

    /**
     * @return the field definition
     */
    public FieldDefinition getFieldDefinition() {
        // Looked up once from config version, scope and name, then cached. Later changes to those
        // fields do not refresh it.
        if (fd == null) {
            MetricsConfig mc = MetricsManager.INSTANCE.getConfig(getConfigVersion());
            fd = mc.getField(getFieldScope(), getName());
        }

        return fd;
    }
}
