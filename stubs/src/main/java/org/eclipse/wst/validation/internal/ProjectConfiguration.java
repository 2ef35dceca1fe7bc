/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.validation.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;

/** A project's validation settings, in the project's preferences ("override" and the lists). */
public class ProjectConfiguration extends ValidationConfiguration {

    private boolean override;

    ProjectConfiguration(IProject project) {
        super(new ProjectScope(project).getNode(NODE));
        override = prefs.getBoolean("override", false);
    }

    public boolean doesProjectOverride() {
        return override;
    }

    public void setDoesProjectOverride(boolean override) {
        this.override = override;
    }

    public void setEnabledValidators(ValidatorMetaData[] validators) {
        enabled = validators;
    }

    public void setEnabledManualValidators(ValidatorMetaData[] validators) {
        manual = validators;
    }

    public void setEnabledBuildValidators(ValidatorMetaData[] validators) {
        build = validators;
    }

    @Override
    public void passivate() {
        super.passivate();
        prefs.putBoolean("override", override);
    }
}
