/*
 * Receives the index of the dialog button pressed; DialogHelper passes 0 or 1.
 */
package com.lanlarix.Helper;

public interface DialogCallBack {
    void onClick(int which);
}
