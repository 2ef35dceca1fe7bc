/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.internal.operation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.internal.ComponentFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelProvider;

/** Adds references from the source component to each target component, deployed at the deploy path ("/" by default). */
public class CreateReferenceComponentsDataModelProvider implements IDataModelProvider {

    static final String SOURCE_COMPONENT = "ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT";

    static final String TARGET_COMPONENT = "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT";

    static final String TARGET_COMPONENT_DEPLOY_PATH = "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_DEPLOY_PATH";

    public Object getDefaultProperty(String propertyName) {
        if (TARGET_COMPONENT.equals(propertyName)) {
            return new ArrayList<Object>();
        }
        return TARGET_COMPONENT_DEPLOY_PATH.equals(propertyName) ? "/" : null;
    }

    public IStatus execute(IDataModel model, IProgressMonitor monitor) throws ExecutionException {
        try {
            ComponentFile file = new ComponentFile(((IVirtualComponent) model.getProperty(SOURCE_COMPONENT)).getProject());
            for (Object target : (List<?>) model.getProperty(TARGET_COMPONENT)) {
                change(file, ((IVirtualComponent) target).getProject(), (String) model.getProperty(TARGET_COMPONENT_DEPLOY_PATH));
            }
            file.save();
            return Status.OK_STATUS;
        } catch (CoreException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
    }

    protected void change(ComponentFile file, IProject target, String deployPath) {
        file.addReference(target, deployPath);
    }
}
