/*
 * Writes VALUE, which names the bridge's loopback port, into two files in the given Unity
 * directory: once as plain text and once XOR-encoded as dash-separated hex, both framed by
 * writeUTF. A file is rewritten only when its bytes differ, through a temp file renamed into
 * place, after a one-time copy of the first replaced content is kept.
 */
package vn.dravavel.bridge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class ServerConfig {
    static final String VALUE = "DragonBoy:127.0.0.1:" + BridgeService.LOCAL_PORT + ":0,0,0";

    static void initialize(File unityDirectory) throws IOException {
        if (unityDirectory == null || (!unityDirectory.isDirectory() && !unityDirectory.mkdirs())) throw new IOException("Unity storage unavailable");
        writeIfDifferent(new File(unityDirectory, "NRO_CUSTOM_SERVER"), rmsUtf(VALUE));
        byte[] bytes = VALUE.getBytes(StandardCharsets.US_ASCII);
        StringBuilder encoded = new StringBuilder(); char[] digits = "0123456789ABCDEF".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            if (index > 0) encoded.append('-');
            // Each byte is XORed with an alternating key and written as dash-separated hex.
            int value = bytes[index] ^ ((index & 1) == 0 ? 0x36 : 0x39);
            encoded.append(digits[value >>> 4]).append(digits[value & 15]);
        }
        writeIfDifferent(new File(unityDirectory, "NRlink2"), rmsUtf(encoded.toString()));
    }

    // Modified UTF-8 with a two-byte length prefix, as written by DataOutputStream.writeUTF.
    private static byte[] rmsUtf(String value) throws IOException {
        // VALUE becomes 2 length bytes plus 31 data bytes, 33 in all.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) { out.writeUTF(value); }
        return buffer.toByteArray();
    }

    private static void writeIfDifferent(File file, byte[] expected) throws IOException {
        if (file.isFile()) {
            boolean same = false;
            // A file of a different length is known to differ without being read.
            if (file.length() == expected.length) {
                byte[] actual = new byte[expected.length];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) { in.readFully(actual); }
                same = Arrays.equals(actual, expected);
            }
            if (same) return;
            File backup = new File(file.getPath() + ".before-dravavel");
            // The backup is made only when none exists, so it keeps the earliest replaced content.
            if (!backup.exists()) try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(backup)) {
                byte[] buffer = new byte[4096]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        }
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(expected); out.getFD().sync(); }
        // If the rename fails, the file is written directly and the leftover temp must then be
        // deleted, or an IOException is thrown.
        if (!temp.renameTo(file)) { try (FileOutputStream out = new FileOutputStream(file)) { out.write(expected); out.getFD().sync(); } if (!temp.delete()) throw new IOException("Config temp cleanup failed"); }
    }
}
