/*
 * Describes an uploaded file: its content stream, content type, name, charset and description.
 */
package com.atlassian.crucible.spi.services;

import java.io.InputStream;

public interface FileData {
    InputStream getInputStream();

    String getContentType();

    String getName();

    String getCharSet();

    String getDescription();
}
