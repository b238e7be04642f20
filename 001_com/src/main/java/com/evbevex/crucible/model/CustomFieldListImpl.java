/*
 * Holds custom fields in insertion order and finds them by id or name with a linear scan that
 * returns the first match or null. getAllMappedFields pairs every supplied definition with the
 * field carrying its name, and leaves null for a definition with no field.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFieldListImpl {

    private List<CustomField> fields = new ArrayList<CustomField>();

    public void addField(CustomField field) {
        fields.add(field);
    }

    public boolean removeField(CustomField field) {
        // CustomField does not override equals, so this removes that same instance, not another
        // field with the same name or value.
        return fields.remove(field);
    }

    public int getFieldCount() {
        return fields.size();
    }
 
    /**
     * The live backing list is returned, so changes made through it change this object.
     */
    public List getFieldList() {
        return fields;
    }

    public void setFieldList(List fieldList) {
        this.fields = fieldList;
    }

    public void clearFields() {
        fields.clear();
    }

    public CustomField getFieldById(Integer id) {
        for (CustomField field : fields) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }

    public CustomField getFieldByName(String name) {
        for (CustomField field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Maps each field definition to the field of the same name, or to null when there is none.
     *
     * @param fieldDefs a hash of field definitions
     * @return a Map of FieldDefinition to CustomField
     */
    public Map<FieldDefinition, CustomField> getAllMappedFields(Map<String, FieldDefinition> fieldDefs) {
        // This new local map shadows the fields list, and the lookups below still search the list
        // through getFieldByName.
        Map<FieldDefinition, CustomField> fields = new HashMap<FieldDefinition, CustomField>();
        for (FieldDefinition field : fieldDefs.values()) {
            CustomField cf = getFieldByName(field.getName());
            fields.put(field, cf);
        }
        return fields;
    }
}
