/* Stand-in for the security framework's uploaded file (com.adventnet.iam.security): a file of a
 * multipart request, stored by the security filter, or the reason it was refused. The filter puts
 * the request's files in the request attribute "MULTIPART_FORM_REQUEST". */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fileName;
    private final File uploadedFile;
    private final Exception exception;

    UploadedFileItem(String fileName, File uploadedFile, Exception exception) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    /** The file's name as the client sent it. */
    public String getFileName() {
        return fileName;
    }

    /** The stored file, or null when it was refused. */
    public File getUploadedFile() {
        return uploadedFile;
    }

    /** Why the file was refused, or null. */
    public Exception getException() {
        return exception;
    }
}
