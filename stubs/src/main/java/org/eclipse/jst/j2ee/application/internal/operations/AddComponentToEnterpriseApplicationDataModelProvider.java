/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.jst.j2ee.application.internal.operations;

import org.eclipse.wst.common.componentcore.internal.operation.CreateReferenceComponentsDataModelProvider;

/** Adds the target components as modules of the enterprise application (the source), deployed at its root. */
public class AddComponentToEnterpriseApplicationDataModelProvider extends CreateReferenceComponentsDataModelProvider {
}
