/*
 * Joins the pages of several TIFF files into one multi-page TIFF on a seekable output. It takes
 * the first ImageIO writer registered for "tiff" and, for each file, the first reader that accepts
 * its stream. Every page is read with readAll and added to a single write sequence.
 */
package com.soldelor.image.tiff;

import com.soldelor.io.RandomAccessOutputStream;

import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;

/**
 * Multi-page TIFF handling.
 */
public class TIFFTweaker {

    /**
     * Writes every page of the given TIFF files, in order, as one multi-page TIFF. Each page keeps
     * its metadata (resolution, compression).
     */
    public static void mergeTiffImages(RandomAccessOutputStream outputStream, File[] images) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try {
            writer.setOutput(outputStream);
            writer.prepareWriteSequence(null);
            for (File image : images) {
                try (ImageInputStream inputStream = ImageIO.createImageInputStream(image)) {
                    ImageReader reader = ImageIO.getImageReaders(inputStream).next();
                    try {
                        reader.setInput(inputStream);
                        // getNumImages(true) lets the reader scan the whole file to count its
                        // pages, and it is called again on each pass; pages are copied in file
                        // order, then page order.
                        for (int page = 0; page < reader.getNumImages(true); page++) {
                            IIOImage iioImage = reader.readAll(page, null);
                            writer.writeToSequence(iioImage, null);
                        }
                    } finally {
                        reader.dispose();
                    }
                }
            }
            // This is reached only after every page of every file has been written; an exception
            // skips it and goes straight to dispose.
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }
}
