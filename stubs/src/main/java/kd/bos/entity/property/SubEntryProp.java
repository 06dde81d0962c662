// Stand-in for the host's sub-entry property: the rows of an entry nested in an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
