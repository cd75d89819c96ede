package com.soldelor.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.FileCacheImageOutputStream;

/**
 * Caches what is written in a temporary file and hands it on to the given stream when closed; the
 * given stream stays open.
 */
public class FileCacheRandomAccessOutputStream extends FileCacheImageOutputStream implements RandomAccessOutputStream {

    public FileCacheRandomAccessOutputStream(OutputStream outputStream) throws IOException {
        super(outputStream, null);
    }
}
