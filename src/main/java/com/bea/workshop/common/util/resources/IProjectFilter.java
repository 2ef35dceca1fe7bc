/*
 * Declares a single yes-or-no test applied to an Eclipse project.
 */
package com.bea.workshop.common.util.resources;

import org.eclipse.core.resources.IProject;

public interface IProjectFilter
{
    boolean check( IProject project );
}
