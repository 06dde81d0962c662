// Stand-in for hrdbs's kinds of metadata generation: a new form, an extension, an entry extension, layouts.
package kd.hdtc.hrdbs.common.enums;

public enum MetadataGenTypeEnum {
    NORMAL_METADATA,
    EXTEND_METADATA,
    EXTEND_ENTRY_METADATA,
    PC_LAYOUT_METADATA,
    MOBILE_LAYOUT_METADATA,
    EXTEND_MOBILE_LAYOUT_METADATA
}
