/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.frameworks.datamodel;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/** What a data model holds by default and what its default operation does. */
public interface IDataModelProvider {

    /** @return the value of a property that was never set */
    Object getDefaultProperty(String propertyName);

    IStatus execute(IDataModel model, IProgressMonitor monitor) throws ExecutionException;
}
