/*
 * Four enum constants spelled as SQL column types, holding no fields or methods.
 */
package com.cyvalix.agent.constants;

public enum Type {
    VARCHAR,
    INTEGER,
    TINYINT,
    BIGINT;
}
