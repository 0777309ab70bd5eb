// Stand-in for Capacitor's plugin base class (Capacitor's Android library cannot be built here; see README).
package com.getcapacitor;

/**
 * Empty here, unlike Capacitor's Plugin, which exposes its bridge and context.
 */
public class Plugin {
}
