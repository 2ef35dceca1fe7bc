/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.validation.internal;

/** A validator contributed to the host (extension point org.eclipse.wst.validation.validator). */
public class ValidatorMetaData {

    private final String uniqueName;

    ValidatorMetaData(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getValidatorUniqueName() {
        return uniqueName;
    }
}
