/*
 * Plain JUnit tests of ServerConfig writing NRO_CUSTOM_SERVER and NRlink2 into a given folder as
 * readUTF-readable strings. They check that it rewrites only what differs and keeps a backup of
 * the first differing original. They also check that it refuses a null or uncreatable directory.
 */
package vn.dravavel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerConfigTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String readUtf(File file) throws IOException {
        // readUTF reads a two-byte length followed by modified UTF-8, the form both files are
        // written in.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) { return in.readUTF(); }
    }

    @Test public void writesBothFilesInTheFormTheGameReads() throws IOException {
        File unity = new File(folder.getRoot(), "Unity"); ServerConfig.initialize(unity);
        assertEquals("DragonBoy:127.0.0.1:14445:0,0,0", readUtf(new File(unity, "NRO_CUSTOM_SERVER")));
        // 'D' ^ 0x36, 'r' ^ 0x39, 'a' ^ 0x36, ... and the last '0' ^ 0x36.
        String link = readUtf(new File(unity, "NRlink2"));
        // Each character becomes two hex digits, joined by dashes, so n characters give 2n + (n −
        // 1) = 3n − 1. For example, 3 characters give "72-4B-57", which is 8 long.
        assertEquals(ServerConfig.VALUE.length() * 3 - 1, link.length());
        assertEquals("72-4B-57", link.substring(0, 8)); assertEquals("-06", link.substring(link.length() - 3));
    }

    @Test public void rewritesOnlyWhatDiffersAndKeepsTheFirstBackup() throws IOException {
        File unity = folder.getRoot(), server = new File(unity, "NRO_CUSTOM_SERVER"), backup = new File(unity, "NRO_CUSTOM_SERVER.before-dravavel");
        Files.write(server.toPath(), "first".getBytes());
        ServerConfig.initialize(unity);
        assertEquals(ServerConfig.VALUE, readUtf(server));
        // An old modification time that survives a second initialize proves an unchanged file is
        // not rewritten.
        server.setLastModified(1000000); ServerConfig.initialize(unity);
        assertEquals(1000000, server.lastModified());
        Files.write(server.toPath(), "second".getBytes()); ServerConfig.initialize(unity);
        // The backup still holds "first" rather than "second", so an existing backup is kept when
        // a later difference is overwritten.
        assertEquals("first", new String(Files.readAllBytes(backup.toPath())));
        assertEquals(ServerConfig.VALUE, readUtf(server));
        // NRlink2 did not exist before, so no backup of it is made.
        assertFalse(new File(unity, "NRlink2.before-dravavel").exists());
    }

    @Test public void refusesAMissingOrUnmakableDirectory() throws IOException {
        // Both a null directory and a path beneath a regular file must throw IOException rather
        // than write anywhere.
        assertThrows(IOException.class, () -> ServerConfig.initialize(null));
        File plain = folder.newFile();
        assertThrows(IOException.class, () -> ServerConfig.initialize(new File(plain, "Unity")));
    }
}
