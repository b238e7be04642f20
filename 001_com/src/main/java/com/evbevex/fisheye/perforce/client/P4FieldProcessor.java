package com.evbevex.fisheye.perforce.client;

/**
 * Receives the "Name: value" fields of a spec form such as "p4 branch -o".
 */
public abstract class P4FieldProcessor implements P4Processor {
    public abstract void processField(String fieldName, String fieldValue);

    public String getFormatOption() {
        return null;
    }
}
