// Stand-in for the host's error levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
