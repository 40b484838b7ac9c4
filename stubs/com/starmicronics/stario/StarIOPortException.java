// Stand-in for the Star Micronics StarIO SDK StarIOPortException (not served here): an exception
// with a message, thrown by the StarIOPort stand-in and by this app.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
