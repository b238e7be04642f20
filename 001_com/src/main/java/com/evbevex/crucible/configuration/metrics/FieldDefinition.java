package com.evbevex.crucible.configuration.metrics;

import com.evbevex.crucible.model.CustomField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One metric a review or comment can carry, e.g. a comment's rank, with its numbered values.
 */
public class FieldDefinition {
    private final Integer configVersion;
    private final String scope;
    private final String name;
    private final String label;
    private final Map<Integer, String> values = new LinkedHashMap<Integer, String>();

    public FieldDefinition(Integer configVersion, String scope, String name, String label) {
        this.configVersion = configVersion;
        this.scope = scope;
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getScope() {
        return scope;
    }

    public Map<Integer, String> getValues() {
        return values;
    }

    void addValue(Integer value, String valueName) {
        values.put(value, valueName);
    }

    /**
     * The name of a numbered value, or null when the value has none.
     */
    public String getValueName(Object value) {
        return value instanceof Integer ? values.get(value) : null;
    }

    /**
     * Builds a field of this definition from a request parameter: a number when the definition has
     * numbered values, the text otherwise.
     */
    public CustomField makeCustomField(String val) {
        CustomField cf = new CustomField();
        cf.setConfigVersion(configVersion);
        cf.setFieldScope(scope);
        cf.setName(name);
        if (values.isEmpty()) {
            cf.setValue(val);
        } else {
            cf.setValue(Integer.valueOf(val.trim()));
        }
        return cf;
    }
}
