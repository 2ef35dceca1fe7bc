/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.validation.internal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Enabled, build and manual validator lists kept in a preference node under the keys "enabled",
 * "build" and "manual" (unique names separated by ';'); a list never stored holds every validator.
 */
public class ValidationConfiguration {

    static final String NODE = "org.eclipse.wst.validation";

    protected final IEclipsePreferences prefs;

    ValidatorMetaData[] enabled;

    ValidatorMetaData[] build;

    ValidatorMetaData[] manual;

    ValidationConfiguration(IEclipsePreferences prefs) {
        this.prefs = prefs;
        enabled = read("enabled");
        build = read("build");
        manual = read("manual");
    }

    ValidationConfiguration(ValidationConfiguration other) {
        prefs = other.prefs;
        enabled = other.enabled;
        build = other.build;
        manual = other.manual;
    }

    public ValidatorMetaData[] getEnabledValidators() {
        return enabled;
    }

    public boolean isBuildEnabled(ValidatorMetaData vmd) {
        return contains(build, vmd);
    }

    public boolean isManualEnabled(ValidatorMetaData vmd) {
        return contains(manual, vmd);
    }

    /** Puts the settings into the preference node. */
    public void passivate() {
        write("enabled", enabled);
        write("build", build);
        write("manual", manual);
    }

    /** Saves the preference node. */
    public void store() throws InvocationTargetException {
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            throw new InvocationTargetException(e);
        }
    }

    private static boolean contains(ValidatorMetaData[] list, ValidatorMetaData vmd) {
        for (ValidatorMetaData v : list) {
            if (v.getValidatorUniqueName().equals(vmd.getValidatorUniqueName())) {
                return true;
            }
        }
        return false;
    }

    private ValidatorMetaData[] read(String key) {
        String names = prefs.get(key, null);
        List<ValidatorMetaData> result = new ArrayList<ValidatorMetaData>();
        if (names == null) {
            for (var e : Platform.getExtensionRegistry().getExtensionPoint(NODE + ".validator").getExtensions()) {
                result.add(new ValidatorMetaData(e.getUniqueIdentifier()));
            }
        } else {
            for (String name : names.split(";")) {
                if (!name.isEmpty()) {
                    result.add(new ValidatorMetaData(name));
                }
            }
        }
        return result.toArray(new ValidatorMetaData[result.size()]);
    }

    private void write(String key, ValidatorMetaData[] list) {
        StringBuilder names = new StringBuilder();
        for (ValidatorMetaData vmd : list) {
            names.append(vmd.getValidatorUniqueName()).append(';');
        }
        prefs.put(key, names.toString());
    }
}
