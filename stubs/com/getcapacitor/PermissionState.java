// Stand-in for Capacitor's Android library (com.getcapacitor), which no registry here serves.
package com.getcapacitor;

/** The state of a permission alias. */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
