/*
 * Switches workspace-wide validation on or off, removes named validators from one project's
 * enabled set, and reports whether a named validator is enabled for a project. Each operation
 * builds a GlobalConfiguration copy from the ConfigurationManager's global configuration. The
 * project methods use the project's own lists instead when that project overrides the global
 * settings. Changes are written by calling passivate and then store. Any InvocationTargetException
 * is rethrown as a CoreException with an ERROR status, and a project that is missing or closed is
 * only logged.
 */
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.validation.internal.ConfigurationManager;
import org.eclipse.wst.validation.internal.GlobalConfiguration;
import org.eclipse.wst.validation.internal.ProjectConfiguration;
import org.eclipse.wst.validation.internal.ValidationConfiguration;
import org.eclipse.wst.validation.internal.ValidatorMetaData;

/**
 * Utility for manipulating the list of validators enabled for a particular
 * project (or for all projects). Clients are responsible for disabling/enabling
 * validators as needed.
 */
public class ValidatorUtil {

    /**
     * Unique names are compared with ValidatorMetaData.getValidatorUniqueName, so they suit the
     * name arguments of disableValidation and isValidatorEnabled.
     */
    public static final String WSDL_VALIDATOR_UNIQUE_NAME = "org.eclipse.wst.wsdl.validation.internal.eclipse.WSDLDelegatingValidator"; //$NON-NLS-1$

    public static final String EJB_VALIDATOR_UNIQUE_NAME = "org.eclipse.jst.j2ee.internal.ejb.workbench.validation.UIEjbValidator"; //$NON-NLS-1$

    /**
     * Disable all validation in workspace.
     * 
     * @throws CoreException
     */
    public static synchronized void disableValidation() throws CoreException {
        // The public toggles are synchronized on the class, so two callers cannot interleave their
        // store calls.
        disableValidation(true);
    }

    /**
     * Enable all validation in workspace.
     * 
     * @throws CoreException
     */
    public static synchronized void enableValidation() throws CoreException {
        disableValidation(false);
    }

    private static void disableValidation(boolean disabled) throws CoreException {
        try {
            // Edits go to a new GlobalConfiguration built from the manager's global configuration
            // and reach the workspace only through store below.
            GlobalConfiguration gprefs = new GlobalConfiguration(ConfigurationManager.getManager()
                    .getGlobalConfiguration());
            gprefs.setDisableAllValidation(disabled);
            // passivate runs before store, so the changed flag is in place when store is called.
            gprefs.passivate();
            gprefs.store();
        } catch (InvocationTargetException x) {
            // The caught exception becomes both the status message and its cause, so callers
            // handle a single exception type.
            IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.common.util", IStatus.ERROR, x //$NON-NLS-1$
                    .getMessage(), x);
            throw new CoreException(status);
        }
    }

    /**
     * Disable the specified validators in project.
     * 
     * @param project
     * @param validatorsToDisable
     *            unique name(s) of validator(s) to disable
     * @throws CoreException
     */
    public static synchronized void disableValidation(IProject project, String... validatorsToDisable) throws CoreException {
        // Asserts only run when assertions are enabled, and an empty name list then fails here.
        assert project != null : "Must specify a non-null Project"; //$NON-NLS-1$
        assert validatorsToDisable.length > 0 : "Must specify a validator to disable"; //$NON-NLS-1$
        if (project.exists() && project.isOpen()) {
            try {
                GlobalConfiguration gprefs = new GlobalConfiguration(ConfigurationManager.getManager()
                        .getGlobalConfiguration());
                ValidationConfiguration vc = gprefs;
                // When the global settings forbid project overrides, the method returns without
                // changing anything and without logging.
                if (!gprefs.canProjectsOverride()) {
                    return;
                }
                ProjectConfiguration prjp = ConfigurationManager.getManager().getProjectConfiguration(project);

                List<ValidatorMetaData> enabledVmd = new ArrayList<ValidatorMetaData>();
                List<ValidatorMetaData> manualVmd = new ArrayList<ValidatorMetaData>();
                List<ValidatorMetaData> buildVmd = new ArrayList<ValidatorMetaData>();
                // The global enabled list is the default, and a project that already overrides
                // replaces it along with the configuration that supplies the build and manual
                // flags.
                ValidatorMetaData[] enabledValidators = vc.getEnabledValidators();
                if (prjp.doesProjectOverride()) {
                    vc = prjp;
                    enabledValidators = prjp.getEnabledValidators();
                }

                boolean disabledSomeValidators = false;
                for (ValidatorMetaData vmd : enabledValidators) {
                    String uniqueName = vmd.getValidatorUniqueName();
                    boolean disable = false;
                    // Every requested name is checked, so listing the same name twice or naming a
                    // validator that is not enabled does no harm.
                    for (String toDisable : validatorsToDisable) {
                        if (uniqueName.equals(toDisable)) {
                            disable = true;
                            disabledSomeValidators = true;
                        }
                    }

                    // A validator that is kept stays in the build and manual lists only if it was
                    // already enabled there in the configuration that supplied it.
                    if (!disable) {
                        enabledVmd.add(vmd);
                        if (vc.isBuildEnabled(vmd)) {
                            buildVmd.add(vmd);
                        }
                        if (vc.isManualEnabled(vmd)) {
                            manualVmd.add(vmd);
                        }
                    }
                }

                // Nothing is written unless a requested name matched. For example, with A, B and C
                // enabled and B passed in, the project stores A and C.
                if (disabledSomeValidators) {
                    // Turning override on makes the copied lists apply to this project even if it
                    // followed the global settings before.
                    prjp.setDoesProjectOverride(true);
                    prjp.setEnabledValidators(enabledVmd.toArray(new ValidatorMetaData[0]));
                    prjp.setEnabledManualValidators(manualVmd.toArray(new ValidatorMetaData[0]));
                    prjp.setEnabledBuildValidators(buildVmd.toArray(new ValidatorMetaData[0]));
                    // As with the global toggle, passivate comes before store so that all three
                    // lists are saved.
                    prjp.passivate();
                    prjp.store();
                }
            } catch (InvocationTargetException x) {
                IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.common.util", IStatus.ERROR, x //$NON-NLS-1$
                        .getMessage(), x);
                throw new CoreException(status);
            }
        } else {
            // Project doesn't exist or is not open
            // so we can't disable validation
            LoggingService.logInfo(CommonUtilPlugin.getPlugin(), "Unable to disable validators since the project is inaccessible"); //$NON-NLS-1$
        }
    }

    /**
     * Determine whether the specified validator is enabled in project.
     * 
     * @param project
     * @param validatorUniqueName
     * @return true if the validator is enabled
     * @throws CoreException
     */
    public static boolean isValidatorEnabled(IProject project, String validatorUniqueName) throws CoreException {
        assert project != null : "Must specify a non-null Project"; //$NON-NLS-1$
        assert validatorUniqueName != null : "Must specify a validator to disable"; //$NON-NLS-1$
        // For a missing or closed project the method logs and returns false, so false does not
        // always mean the validator is disabled.
        if (project.exists() && project.isOpen()) {
            try {
                ValidationConfiguration vc = new GlobalConfiguration(ConfigurationManager.getManager()
                        .getGlobalConfiguration());
                ProjectConfiguration prjp = ConfigurationManager.getManager().getProjectConfiguration(project);

                // The list is chosen the same way as in disableValidation, using the project list
                // only when the project overrides.
                ValidatorMetaData[] enabledValidators = vc.getEnabledValidators();
                if (prjp.doesProjectOverride()) {
                    enabledValidators = prjp.getEnabledValidators();
                }

                boolean validatorEnabled = false;
                for (ValidatorMetaData vmd : enabledValidators) {
                    String uniqueName = vmd.getValidatorUniqueName();
                    // The first exact, case-sensitive match on the unique name ends the search.
                    if (uniqueName.equals(validatorUniqueName)) {
                        validatorEnabled = true;
                        break;
                    }
                }
                return validatorEnabled;
            } catch (InvocationTargetException x) {
                IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.common.util", IStatus.ERROR, x //$NON-NLS-1$
                        .getMessage(), x);
                throw new CoreException(status);
            }
        } else {
            // Project doesn't exist or is not open
            // so we can't check the validator status
            LoggingService.logInfo(CommonUtilPlugin.getPlugin(), "Unable to check validator status since the project is inaccessible"); //$NON-NLS-1$
            return false;
        }
    }
}
