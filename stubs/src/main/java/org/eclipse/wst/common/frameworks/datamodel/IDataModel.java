/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.frameworks.datamodel;

/** Named properties for an operation. */
public interface IDataModel {

    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object value);

    void setBooleanProperty(String propertyName, boolean value);

    /** @return the provider's operation over this model's properties */
    IDataModelOperation getDefaultOperation();
}
