package com.evbevex.fisheye.io;

import java.io.InputStream;

/**
 * An input stream over a file that knows the file offset of the next byte it will return.
 */
public abstract class FilePointerStream extends InputStream {

    public abstract long getFilePointer();
}
