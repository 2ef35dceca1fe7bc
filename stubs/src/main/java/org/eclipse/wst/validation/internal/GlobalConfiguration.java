/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.validation.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;

/** The workspace-wide validation settings, in the instance preferences ("disableAll", "projectsCanOverride"). */
public class GlobalConfiguration extends ValidationConfiguration {

    private boolean disableAll;

    GlobalConfiguration() {
        super(InstanceScope.INSTANCE.getNode(NODE));
        disableAll = prefs.getBoolean("disableAll", false);
    }

    public GlobalConfiguration(GlobalConfiguration original) {
        super(original);
        disableAll = original.disableAll;
    }

    public void setDisableAllValidation(boolean disableAll) {
        this.disableAll = disableAll;
    }

    public boolean canProjectsOverride() {
        return prefs.getBoolean("projectsCanOverride", true);
    }

    @Override
    public void passivate() {
        super.passivate();
        prefs.putBoolean("disableAll", disableAll);
    }
}
