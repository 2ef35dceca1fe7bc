/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.jst.j2ee.application.internal.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelProvider;

/** Writes CLASSPATH_LIST as the Class-Path of MANIFEST_FILE, keeping its other attributes. */
public class UpdateManifestDataModelProvider implements IDataModelProvider {

    private static final String MANIFEST_FILE = "UpdateManifestDataModel.MANIFEST_FILE";

    private static final String CLASSPATH_LIST = "UpdateManifestDataModel.CLASSPATH_LIST";

    public Object getDefaultProperty(String propertyName) {
        return CLASSPATH_LIST.equals(propertyName) ? new ArrayList<Object>() : null;
    }

    public IStatus execute(IDataModel model, IProgressMonitor monitor) throws ExecutionException {
        IFile file = (IFile) model.getProperty(MANIFEST_FILE);
        try {
            Manifest manifest = new Manifest();
            if (file.exists()) {
                try (InputStream in = file.getContents(true)) {
                    manifest.read(in);
                }
            }
            Attributes main = manifest.getMainAttributes();
            main.putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
            List<?> classPath = (List<?>) model.getProperty(CLASSPATH_LIST);
            StringBuilder value = new StringBuilder();
            for (Object entry : classPath) {
                value.append(value.length() == 0 ? "" : " ").append(entry);
            }
            main.put(Attributes.Name.CLASS_PATH, value.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            manifest.write(out);
            if (file.exists()) {
                file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, monitor);
            } else {
                file.create(new ByteArrayInputStream(out.toByteArray()), true, monitor);
            }
            return Status.OK_STATUS;
        } catch (CoreException | IOException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
    }
}
