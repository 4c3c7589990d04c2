package com.hzy.libp7zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for libp7zip, which no registry serves: it runs the one command the app gives,
 * "7z x ARCHIVE -oFOLDER -aoa", extracting a zip archive into FOLDER and overwriting what is there.
 */
public class P7ZipApi {

    /**
     * Returns 0 on success and 2 when the extraction fails.
     */
    public static int executeCommand(String command) {
        String[] words = command.split(" ");
        File folder = new File(words[3].substring(2));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(words[2]))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                File f = new File(folder, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return 0;
        } catch (IOException ex) {
            return 2;
        }
    }
}
