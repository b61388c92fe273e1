/*
 * Pulls one named file out of a 7z archive with Commons Compress. It walks the archive's entries
 * in order and copies the first file entry whose name matches into a newly created file in
 * destDir. When none matches, it throws ResourceNotFoundException.
 */
package com.esri.arcgis.discovery.admin.rest.uploads;

import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Reads files out of uploaded 7z archives.
 */
public class UploadUtil {

    /**
     * Extracts the entry entryName of the 7z archive at archivePath into a new file in destDir that
     * keeps the entry's extension, and returns that file.
     */
    public static File extract7Zip(String archivePath, String destDir, String entryName) throws Exception {
        // Backslashes become slashes on both sides, so the name "data\layer.kml" finds the entry
        // "data/layer.kml"; the comparison is case-sensitive.
        String wanted = entryName.replace('\\', '/');
        try (SevenZFile archive = new SevenZFile(new File(archivePath))) {
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                if (!entry.isDirectory() && entry.getName().replace('\\', '/').equals(wanted)) {
                    String name = new File(wanted).getName();
                    int dot = name.lastIndexOf('.');
                    // createTempFile gives each extraction a distinct name, for example
                    // "extract-layer-<random>.kml" for layer.kml. A name with no dot, or only a
                    // leading dot, gets a null suffix, which becomes ".tmp". The "extract-" part
                    // also meets createTempFile's three-character minimum for the prefix.
                    File out = File.createTempFile("extract-" + (dot > 0 ? name.substring(0, dot) : name) + "-",
                            dot > 0 ? name.substring(dot) : null, new File(destDir));
                    try (InputStream in = archive.getInputStream(entry)) {
                        // createTempFile has already made the empty file, so without
                        // REPLACE_EXISTING Files.copy would throw FileAlreadyExistsException.
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    return out;
                }
            }
        }
        // This is reached only when no non-directory entry matched.
        throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(entryName).message());
    }
}
