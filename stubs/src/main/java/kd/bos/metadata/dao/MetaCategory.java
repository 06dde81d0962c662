// Stand-in for the host's design-metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
