// Stand-in for the Star Micronics StarIO SDK StarIOPortException (not served here): the only
// StarIO class this app uses, an exception with a message.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
