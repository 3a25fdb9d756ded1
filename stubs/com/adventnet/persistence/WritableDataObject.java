/* Stand-in for the persistence framework: a DataObject made by code to be written. */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
