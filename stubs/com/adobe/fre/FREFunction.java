package com.adobe.fre;

/** Stand-in for the AIR runtime's FREFunction: what ActionScript's ExtensionContext.call reaches. */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
