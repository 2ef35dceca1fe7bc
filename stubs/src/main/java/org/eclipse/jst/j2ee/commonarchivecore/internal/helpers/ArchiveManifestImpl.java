/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.jst.j2ee.commonarchivecore.internal.helpers;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ArchiveManifestImpl extends Manifest implements ArchiveManifest {

    public ArchiveManifestImpl(Manifest manifest) {
        super(manifest);
    }

    public String[] getClassPathTokenized() {
        String classPath = getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        return classPath == null || classPath.trim().isEmpty() ? new String[0] : classPath.trim().split("\\s+");
    }
}
