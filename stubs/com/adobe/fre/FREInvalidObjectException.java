// Stand-in for the Adobe AIR runtime's class of the same name, which only the AIR runtime provides.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException(String message) {
        super(message);
    }
}
