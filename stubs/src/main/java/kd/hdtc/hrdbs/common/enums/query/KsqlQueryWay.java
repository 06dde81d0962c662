// Stand-in for hrdbs's ways a KSQL query is run.
package kd.hdtc.hrdbs.common.enums.query;

public enum KsqlQueryWay {
    SQL_QUERY
}
