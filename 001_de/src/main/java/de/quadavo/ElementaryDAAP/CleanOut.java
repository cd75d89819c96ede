/*
 * Deletes files from the directory named by ElementaryDAAP.tempPath, using that class's shared
 * static settings and logger. run removes only files at least as old as the configured number of
 * hours, while cleanAll removes every file at the top level. Any exception inside the try blocks
 * is logged rather than rethrown.
 */
package de.quadavo.ElementaryDAAP;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;

public class CleanOut implements Runnable {

    @Override
    public void run() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // hours
        calendar.add(Calendar.HOUR, Integer.parseInt(ElementaryDAAP.cleanout) * -1);

        // With true, the filter accepts files last modified at or before the cutoff.
        AgeFileFilter ageFilter = new AgeFileFilter(calendar.getTime(), true);

        try {
            // The same filter also serves as the directory filter, so the search descends only
            // into subdirectories that are themselves older than the cutoff. Directories are
            // listed for descent but never returned or deleted.
            List<File> foundFiles = new ArrayList<>(FileUtils.listFiles(new File(ElementaryDAAP.tempPath), ageFilter, ageFilter));
            if (foundFiles.size() > 0) {
                for (File foundFile : foundFiles) {
                    foundFile.delete();
                }
                // The count logged is the number of files found; the result of each delete is not
                // checked.
                ElementaryDAAP.LOGGER.log(Level.INFO, "Clean out...done ({0} Files)", foundFiles.size());
            }

        } catch (Exception ex) {
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while clean out.", ex);
        }
    }

    public void cleanAll() {
        try {
            // The null extension array selects every file, and false keeps the listing to the top
            // level only, regardless of age.
            List<File> foundFiles = new ArrayList<>(FileUtils.listFiles(new File(ElementaryDAAP.tempPath), null, false));
            if (foundFiles.size() > 0) {
                for (File foundFile : foundFiles) {
                    foundFile.delete();
                }
                ElementaryDAAP.LOGGER.log(Level.INFO, "Clean out...done ({0} Files)", foundFiles.size());
            }

        } catch (Exception ex) {
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while clean out.", ex);
        }
    }
}
