/*
 * Hands React Native a single native module, a GoogleFitModule built on the context the host
 * passes in, and no view managers.
 */
package com.valrerel.react_native.google_fit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app registers: it hands the host the GoogleFitModule.
 */
public class GoogleFitPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built for each context passed in.
        return Collections.singletonList(new GoogleFitModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
