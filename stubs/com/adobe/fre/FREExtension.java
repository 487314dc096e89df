package com.adobe.fre;

/** Stand-in for the AIR runtime's FREExtension: the class the runtime loads for a native extension. */
public interface FREExtension {
    FREContext createContext(String contextType);
}
