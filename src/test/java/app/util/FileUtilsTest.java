/*
 * Checks FileUtils.copy on real files in a temporary folder: that it copies the content and the
 * modification time, creates the missing parent directories, and returns false for a missing
 * source, a directory source, or a destination that resolves to the source. It also checks
 * TimeUtils.formatDuration's mm:ss output.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyWritesContentAndModifiedTimeIntoNewDirectory() throws Exception {
        File src = tmp.newFile("a.mp4");
        byte[] data = {1, 2, 3, 4, 5};
        Files.write(src.toPath(), data);
        // setLastModified returns false on file systems that refuse the change. Asserting it keeps
        // such a failure from passing as copy dropping the time.
        assertTrue(src.setLastModified(1_500_000_000_000L));
        File dst = new File(tmp.getRoot(), "gallery/sub/b.mp4");

        assertTrue(FileUtils.copy(src, dst));
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        assertEquals(src.lastModified(), dst.lastModified());
    }

    @Test
    public void copyRefusesMissingSourceDirectoryAndItself() throws Exception {
        File src = tmp.newFile("a.jpg");
        Files.write(src.toPath(), new byte[]{7, 8});
        File dst = new File(tmp.getRoot(), "b.jpg");

        assertFalse(FileUtils.copy(new File(tmp.getRoot(), "missing"), dst));
        assertFalse(FileUtils.copy(tmp.getRoot(), dst));
        assertFalse(dst.exists());
        // "./a.jpg" names the source by another path. Copy must refuse it, and the source's two
        // bytes are checked afterwards to show it was not truncated.
        assertFalse(FileUtils.copy(src, new File(tmp.getRoot(), "./a.jpg")));
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(src.toPath()));
    }

    @Test
    public void formatDurationShowsMinutesAndSecondsWrappingAtAnHour() {
        assertEquals("00:00", TimeUtils.formatDuration(999));
        assertEquals("00:15", TimeUtils.formatDuration(15_000));
        assertEquals("01:05", TimeUtils.formatDuration(65_000));
        // 3,725,000 ms is 1 h 2 min 5 s, and the hour is dropped to give 02:05. 999 ms truncates
        // to 00:00.
        assertEquals("02:05", TimeUtils.formatDuration(3_725_000));
    }
}
