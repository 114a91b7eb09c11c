package com.galnefen.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer that extension.xml names. The AIR runtime creates it and asks it for the
 * context whose functions ActionScript calls.
 */
public class LibHelperExtension implements FREExtension {

    @Override
    public void initialize() {
        Logger.Write(this, "extension initialized");
    }

    @Override
    public FREContext createContext(String contextType) {
        return new LibHelperContext();
    }

    @Override
    public void dispose() {
        Logger.Write(this, "extension disposed");
    }
}
