/*
 * Registers a Capacitor plugin named GameArchive that declares no methods.
 */
package uk.jalvilin.gameapp;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GameArchive")
public class GameArchivePlugin extends Plugin {
}
