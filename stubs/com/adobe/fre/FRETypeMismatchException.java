// Stand-in for the Adobe AIR runtime's class of the same name, which only the AIR runtime provides.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException(String message) {
        super(message);
    }
}
