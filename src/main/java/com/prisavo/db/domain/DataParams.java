/*
 * Plain mutable holder for one GlobalDataParams row; its fields are public and are not checked for
 * null.
 */
package com.prisavo.db.domain;

/**
 * A row of GlobalDataParams: a name and its value.
 */
public class DataParams {
    public String name;
    public String value;

    public DataParams(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
