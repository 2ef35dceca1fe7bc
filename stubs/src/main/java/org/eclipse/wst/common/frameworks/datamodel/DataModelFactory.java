/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.frameworks.datamodel;

import java.util.HashMap;
import java.util.Map;

public final class DataModelFactory {

    public static IDataModel createDataModel(final IDataModelProvider provider) {
        final Map<String, Object> properties = new HashMap<String, Object>();
        return new IDataModel() {
            public Object getProperty(String propertyName) {
                // This stub accepts any property name. WTP's data models throw for names their
                // provider does not declare.
                return properties.containsKey(propertyName) ? properties.get(propertyName)
                        : provider.getDefaultProperty(propertyName);
            }

            public void setProperty(String propertyName, Object value) {
                properties.put(propertyName, value);
            }

            public void setBooleanProperty(String propertyName, boolean value) {
                properties.put(propertyName, Boolean.valueOf(value));
            }

            public IDataModelOperation getDefaultOperation() {
                return (monitor, info) -> provider.execute(this, monitor);
            }
        };
    }
}
