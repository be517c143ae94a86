/*
 * Loads test fonts by name from src/test/resources relative to the working directory, and can hide
 * one sfnt table to build a font that lacks it.
 */
package org.zallero.converter.font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The test fonts under src/test/resources.
 */
final class TestFonts {

    private TestFonts() {
    }

    static Path path(String name) {
        return Paths.get("src/test/resources", name);
    }

    static byte[] font(String name) throws IOException {
        return Files.readAllBytes(path(name));
    }

    /**
     * The font with one table directory tag changed, so that no parser finds that table.
     */
    static byte[] withoutTable(String name, String tag) throws IOException {
        byte[] data = font(name);
        for (int i = 0; i < FontDescriptor.readU16(data, 4); i++) {
            int record = 12 + 16 * i;
            if (tag.equals(new String(data, record, 4, StandardCharsets.ISO_8859_1))) {
                // Changing only the tag's first byte leaves the table bytes in place, so only the
                // lookup by tag fails; every record with that tag is changed.
                data[record] = 'x';
            }
        }
        return data;
    }
}
