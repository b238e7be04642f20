/*
 * Error payload marshalled as an error element that holds a short code and a message; JAXB builds
 * it through the empty constructor.
 */
package com.atlassian.crucible.spi.rpc;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "error")
public class ErrorBody {
    public String code;
    public String message;

    public ErrorBody() {
    }

    public ErrorBody(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
