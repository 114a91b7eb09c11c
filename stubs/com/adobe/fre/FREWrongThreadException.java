// Stand-in for the Adobe AIR runtime's class of the same name, which only the AIR runtime provides.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException(String message) {
        super(message);
    }
}
