/*
 * Declares what a holder of metric fields must offer: adding, removing, counting and listing
 * fields, lookup by id or by name, and pairing fields with their definitions.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;

import java.util.List;
import java.util.Map;

/**
 * Something that carries metric fields: a review or a comment.
 */
public interface CustomFieldList {
    void addField(CustomField field);

    boolean removeField(CustomField field);

    int getFieldCount();

    List getFieldList();

    void setFieldList(List fieldList);

    void clearFields();

    CustomField getFieldById(Integer id);

    CustomField getFieldByName(String name);

    Map<FieldDefinition, CustomField> getAllMappedFields(Map<String, FieldDefinition> fieldDefs);

    Map<String, FieldDefinition> getFieldDefinitions();
}
