/*
 * Checks the uninstall flag first, then the install flag. Only for other events does it read the
 * event's private type field by reflection, to tell CONFIGURE from UNCONFIGURE. Anything else
 * gives "Unknown event".
 */
package org.zeroturnaround.eclipse.plugins;

import java.lang.reflect.Field;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;

/**
 * Resolves a readable name for the type of a p2 installable unit event.
 */
public class InstallableUnitEventWrapper {
    public static String getEventTypeName(InstallableUnitEvent event) {
        if (event.isUninstall()) {
            return "UNINSTALL";
        }

        if (event.isInstall()) {
            return "INSTALL";
        }

        int type = getType(event);
        if (type == InstallableUnitEvent.UNCONFIGURE) {
            return "UNCONFIGURE";
        }

        if (type == InstallableUnitEvent.CONFIGURE) {
            return "CONFIGURE";
        }

        return "Unknown event";
    }

    /**
     * Any reflection failure, such as a missing field or denied access, gives -1 instead of
     * throwing, as does a value that is not an Integer.
     */
    private static int getType(InstallableUnitEvent event) {
        try {
            Field typeField = event.getClass().getDeclaredField("type");
            // The field is not public, so access checks must be turned off before it can be read.
            typeField.setAccessible(true);
            Object val = typeField.get(event); // Equals event.type

            // Some safety, if type isn't number.
            if (!(val instanceof Integer)) return -1;

            return ((Integer)val).intValue();
        } catch (Exception e) {
            return -1;
        }
    }
}
