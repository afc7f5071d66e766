// Stand-in for React Native's ReactPackage: the app hands its packages to the host.
package com.facebook.react

/**
 * This declares no methods, while React Native's ReactPackage declares createNativeModules and
 * createViewManagers.
 */
interface ReactPackage
