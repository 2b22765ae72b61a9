/*
 * Unit tests for Mover's static helpers on temporary files: fileOf turns a URL or path into a
 * File, copyFile copies bytes, and moveFile moves a file only when that is allowed.
 */
package nl.zendatix.corpusstructure.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileOfRefusesRemoteSchemesAndMakesPathsAbsolute() {
        // http, https and ftp give null; file: URLs with two or three slashes become plain paths.
        assertNull(Mover.fileOf("http://host/a.imdi"));
        assertNull(Mover.fileOf("https://host/a.imdi"));
        assertNull(Mover.fileOf("ftp://host/a.imdi"));
        assertEquals(new File("/data/a b.imdi"), Mover.fileOf("file:///data/a b.imdi"));
        assertEquals(new File("/data/x.wav"), Mover.fileOf("file:/data/x.wav"));
        // A string without a scheme is taken as a path and resolved against the working directory.
        assertEquals(new File("rel/x.wav").getAbsoluteFile(), Mover.fileOf("rel/x.wav"));
    }

    @Test
    public void copyFileCopiesContentAndFailsOnMissingSource() throws Exception {
        File src = tmp.newFile("src.txt");
        // The byte cast makes the values cycle through 256 values, e.g. index 256 stores 0, so
        // shifted or dropped blocks change the content.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(src.toPath(), data);
        File dst = new File(tmp.getRoot(), "dst.txt");
        // copyFile returns true on success and false, without throwing, when the source is
        // missing.
        assertTrue(Mover.copyFile(src, dst));
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        assertFalse(Mover.copyFile(new File(tmp.getRoot(), "none"), new File(tmp.getRoot(), "n2")));
    }

    @Test
    public void moveFileMovesOnlyWhenAllowed() throws Exception {
        File src = tmp.newFile("a.wav");
        Files.write(src.toPath(), "sound".getBytes());
        File sub = tmp.newFolder("sub");
        File dst = new File(sub, "a.wav");

        // With the third argument true, moveFile returns true but neither removes the source nor
        // creates the target.
        assertTrue(Mover.moveFile(src, dst, true));
        assertTrue(src.exists());
        assertFalse(dst.exists());

        assertTrue(Mover.moveFile(src, dst, false));
        assertFalse(src.exists());
        assertEquals("sound", new String(Files.readAllBytes(dst.toPath())));

        File other = tmp.newFile("b.wav");
        // Each case returns false: a target that exists, a missing source, and a directory as
        // source; the existing target's source file stays.
        assertFalse("existing target", Mover.moveFile(other, dst, false));
        assertFalse("missing source", Mover.moveFile(src, new File(sub, "c.wav"), false));
        assertFalse("directory source", Mover.moveFile(sub, new File(tmp.getRoot(), "d"), false));
        assertTrue(other.exists());
    }
}
