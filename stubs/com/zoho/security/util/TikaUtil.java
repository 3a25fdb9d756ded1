/* Stand-in for the security library's Tika helper (com.zoho.security.util): the MIME types
 * tika-core knows. */
package com.zoho.security.util;

import org.apache.tika.mime.MimeTypes;

public final class TikaUtil {

    private TikaUtil() {
    }

    public static MimeTypes getMimeTypeDetector() {
        return MimeTypes.getDefaultMimeTypes();
    }
}
