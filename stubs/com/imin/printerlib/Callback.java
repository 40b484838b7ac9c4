// Stand-in for the iMin printer SDK Callback (com.imin.printerlib, not served here): receives a
// printer status value.
package com.imin.printerlib;

public interface Callback {
    void callback(int status);
}
