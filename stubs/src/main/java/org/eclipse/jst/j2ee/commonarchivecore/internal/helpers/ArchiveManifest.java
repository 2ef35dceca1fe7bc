/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.jst.j2ee.commonarchivecore.internal.helpers;

public interface ArchiveManifest {

    /** @return the Class-Path entries, in order; none when there is no Class-Path */
    String[] getClassPathTokenized();
}
