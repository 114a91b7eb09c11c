// Stand-in for the Adobe AIR runtime's FREExtension: the initializer that the extension
// descriptor names and the runtime loads.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
