/*
 * Holds one form field's name and value, both starting as empty strings.
 */
package com.sollenix.http;

public class FormKeyData {
    public FormKeyData() {
        strKey = "";
        strValue = "";
    }

    public String strKey;
    public String strValue;
}
