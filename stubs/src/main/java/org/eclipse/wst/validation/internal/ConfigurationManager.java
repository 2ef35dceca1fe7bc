/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.validation.internal;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;

public final class ConfigurationManager {

    private static final ConfigurationManager MANAGER = new ConfigurationManager();

    public static ConfigurationManager getManager() {
        return MANAGER;
    }

    /** @return the workspace settings as stored now */
    public GlobalConfiguration getGlobalConfiguration() throws InvocationTargetException {
        return new GlobalConfiguration();
    }

    /** @return the project's settings as stored now */
    public ProjectConfiguration getProjectConfiguration(IProject project) throws InvocationTargetException {
        return new ProjectConfiguration(project);
    }
}
