/*
 * JAXB bean that pairs a list of changeset ids with a maxReturn count, marshalled field by field.
 */
package com.atlassian.fisheye.spi.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangesetsData {
    /**
     * A primitive int, so it reads 0 when unmarshalled input leaves it out.
     */
    private int maxReturn;
    private List<String> csids;

    public ChangesetsData() {
    }

    public ChangesetsData(int maxReturn, List<String> csids) {
        this.maxReturn = maxReturn;
        this.csids = csids;
    }

    public int getMaxReturn() {
        return maxReturn;
    }

    public List<String> getCsids() {
        return csids;
    }
}
