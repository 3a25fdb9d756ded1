package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;

/**
 * The program's access to files on this server.
 */
public class FileAccessAPI {

    private static FileAccessAPI fileAccessAPI;

    private FileAccessAPI() {
    }

    public static synchronized FileAccessAPI getInstance() {
        if (fileAccessAPI == null) {
            fileAccessAPI = new FileAccessAPI();
        }
        return fileAccessAPI;
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Makes an empty file; false when it exists already. */
    public boolean createNewFile(String path) throws IOException {
        return new File(path).createNewFile();
    }

    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    /** Makes the folder and the folders above it that are missing. */
    public boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }
}
