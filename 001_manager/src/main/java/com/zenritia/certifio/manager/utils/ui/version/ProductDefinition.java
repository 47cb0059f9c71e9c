/*
 * Immutable description of one row of the version dialog: the product's display name, its
 * installed and available version strings, and the label, handler and auto-update flag of the
 * button that acts on it. VersionDialogController reads these when building the grid; a current
 * version of "-1" is drawn as an X icon, and a row whose two versions match ignoring case shows a
 * check mark instead of a button.
 */
package com.zenritia.certifio.manager.utils.ui.version;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ProductDefinition {
    private final String name;
    private final String currentVersion;
    private final String availableVersion;
    private final String actionName;
    private final boolean autoUpdate;
    private final EventHandler<ActionEvent> action;
    private final String keyName;

    public ProductDefinition(final String aKeyName, final String aName, final String aCurrentVersion,
                             final String aAvailableVersion, final String aActionName, final boolean anAutoUpdate,
                             final EventHandler<ActionEvent> aAction) {
        keyName = aKeyName;
        name = aName;
        currentVersion = aCurrentVersion;
        availableVersion = aAvailableVersion;
        actionName = aActionName;
        autoUpdate = anAutoUpdate;
        action = aAction;
    }

    public String getName() {
        return name;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getAvailableVersion() {
        return availableVersion;
    }

    public String getActionName() {
        return actionName;
    }

    public EventHandler<ActionEvent> getAction() {
        return action;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public String getKeyName() {
        return keyName;
    }
}
