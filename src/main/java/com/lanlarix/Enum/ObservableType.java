/*
 * Tells which AppData observable an instance is: user data or analysis.
 */
package com.lanlarix.Enum;

public enum ObservableType {
    SELF_USER_DATA,
    ANALY_PHOTO
}
