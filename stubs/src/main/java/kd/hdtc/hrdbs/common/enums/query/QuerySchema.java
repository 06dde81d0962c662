// Stand-in for hrdbs's query schema kinds.
package kd.hdtc.hrdbs.common.enums.query;

public enum QuerySchema {
    KSQL
}
