/*
 * Checks that CleanOut deletes files in the temp folder last modified longer ago than the cleanout
 * setting in hours, and keeps newer ones. The static settings are set directly.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CleanOutTest {

    @Test
    public void filesOlderThanTheCleanoutHoursGoAndNewOnesStay() throws Exception {
        File tempPath = Files.createTempDirectory("daap-tmp").toFile();
        ElementaryDAAP.tempPath = tempPath.getPath();
        ElementaryDAAP.cleanout = "24";
        File old = new File(tempPath, "old.pdf");
        File fresh = new File(tempPath, "fresh.pdf");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(fresh.toPath(), new byte[]{1});
        // 25 and 23 hours back lie one hour on each side of the 24-hour limit.
        old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
        fresh.setLastModified(System.currentTimeMillis() - 23L * 3600 * 1000);

        new CleanOut().run();

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
