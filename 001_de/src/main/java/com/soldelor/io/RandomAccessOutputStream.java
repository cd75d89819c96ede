package com.soldelor.io;

import javax.imageio.stream.ImageOutputStream;

/**
 * An output that can seek back over what it has written, as a TIFF writer needs.
 */
public interface RandomAccessOutputStream extends ImageOutputStream {
}
