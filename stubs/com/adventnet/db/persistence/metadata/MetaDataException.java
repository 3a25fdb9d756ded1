/* Stand-in for the persistence framework's table metadata: raised when a table's definition
 * cannot be read. */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
