/*
 * Static helpers that link Eclipse WTP projects through component data-model operations: manifest
 * Class-Path entries between modules, references deployed under /WEB-INF/lib, module references
 * from an EAR, and removal of 1.0.x-style dependencies. addDependency checks its projects, then
 * goes through addModuleDependency to the two updateManifestDependency overloads. Those locate
 * META-INF/MANIFEST.MF, merge the target jar name into its class path and run the update
 * operation. Preconditions are written as assert statements, so they are checked only when the JVM
 * runs with assertions enabled. Data-model properties are set by plain string keys, and each
 * operation runs through its default operation with the caller's monitor.
 */
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.ValidateEditUtil;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.jdt.JavaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.j2ee.application.internal.operations.AddComponentToEnterpriseApplicationDataModelProvider;
import org.eclipse.jst.j2ee.application.internal.operations.UpdateManifestDataModelProvider;
import org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveManifest;
import org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveManifestImpl;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.operation.CreateReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.internal.operation.RemoveReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;

public class J2EEProjectDependencyUtil {

	/**
	 * Project-relative path .settings/.component; its presence is one of the two conditions
	 * requires1_0_XModuleDependencyUpdate checks.
	 */
	public final static IPath DOT_COMPONENT_PATH = new Path(".settings").append(".component"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Supplies the localized text under the key error-reading-manifest for the ExecutionExceptions
	 * thrown below.
	 */
	private static ResourceLoader _resourceLoader = new ResourceLoader(J2EEProjectDependencyUtil.class);
	
	/**
	 * Adds a dependency from sourceProject to targetProject by adding it to the manifest class path.
	 */
	public static void addDependency(IProject sourceProject, IProject targetProject, IProject earProject, IProgressMonitor monitor) throws ExecutionException
	{
		checkProject(sourceProject, "Source");
		checkProject(targetProject, "Target");
		checkProject(earProject, "EAR");
		assert WtpProjectUtil.isEarProject(earProject) : "EAR project does not have jst.ear facet"; 
		
		IVirtualComponent sourceComponent = ComponentCore.createComponent(sourceProject);
		IVirtualComponent targetComponent = ComponentCore.createComponent(targetProject);
		
	
		// The list holds the projects of the EAR's referenced components; earProject takes part
		// only in these checks, while the dependency itself is written to the source module's
		// manifest.
		List<IProject> earProjects = getEARProjects(earProject);
		assert referencedByEAR(earProjects, sourceProject) :"Source project is not referenced by EAR project";
		assert referencedByEAR(earProjects, targetProject) :"Target project is not referenced by EAR project";
		addModuleDependency(sourceComponent, targetComponent, monitor);
	}
	
	/**
	 * Each check is an assert, so with assertions disabled this method does nothing and a null
	 * project is not caught here.
	 */
	protected static void checkProject(IProject project, String label) {
		assert project != null : label + " project cannot be null";
		assert project.exists() : label + " project must exist";
		assert project.isOpen() : label + " project must be open";
	}
	
	/**
	 * Adds a dependency from sourceComp to targetComp deployed to WEB-INF/lib.  Requires that the
	 * source project has the jst.web facet.
	 */
	@SuppressWarnings("unchecked")
	public static void addWebLibDependency(IVirtualComponent sourceComp, IVirtualComponent targetComp, boolean projectRef, boolean webLibRef, IProgressMonitor monitor) throws ExecutionException
	{
		assert sourceComp != null : "Source IVirtualComponent cannot be null";
		assert targetComp != null : "Target IVirtualComponent cannot be null";
		
		assert WtpProjectUtil.isDynamicWebProject(sourceComp.getProject()) : "Source project does not have jst.web facet";
		IDataModel refdm = DataModelFactory.createDataModel(new CreateReferenceComponentsDataModelProvider());
        // The model's current target list is fetched, extended with targetComp and set back, so
        // the operation sees a list with this component added.
        List targetCompList = (List) refdm.getProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT");
        targetCompList.add(targetComp);
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT", sourceComp);
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", targetCompList);
        // Deploying to /WEB-INF/lib packages the target inside the web module instead of listing
        // it in the manifest class path as addModuleDependency does.
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_DEPLOY_PATH", "/WEB-INF/lib"); //$NON-NLS-1$
        refdm.getDefaultOperation().execute(monitor, null);
	}
	
	/**
	 * Adds a dependency from sourceComp to targetComp by adding it to the manifest class path.
	 */
	public static void addModuleDependency(IVirtualComponent sourceComp, IVirtualComponent targetComp, IProgressMonitor monitor) throws ExecutionException
	{
		assert sourceComp != null : "Source IVirtualComponent cannot be null";
		assert targetComp != null : "Target IVirtualComponent cannot be null";
		
		updateManifestDependency(sourceComp, targetComp, monitor);
	}
	
	/**
	 * Returns whether the given project still uses a 1.0.x module dependency, i.e. a
	 * referenced component whose project is also a project entry on the raw classpath.
	 */
	public static boolean requires1_0_XModuleDependencyUpdate(IProject project) throws CoreException {
		// Only projects that have the module core nature and a .settings/.component file are
		// examined; any other project returns false.
		if (project.hasNature("org.eclipse.wst.common.modulecore.ModuleCoreNature") && project.findMember(DOT_COMPONENT_PATH) != null) 
		{
			// An EAR project never needs this update.
			if (WtpProjectUtil.isEarProject(project))
				return false;
			boolean isJavaProject = JavaProjectUtil.isJavaProject(project);
			IVirtualComponent source = ComponentCore.createComponent(project);
            IVirtualReference[] refs = source.getReferences();
            for (IVirtualReference ref : refs) 
            {
                IVirtualComponent target = ref.getReferencedComponent();
                if (target != null) 
                {
                	IProject targetProject = target.getProject();
                	// Only Java projects can return true, because the test needs the raw
                	// classpath.
                	if (isJavaProject)
                	{
	                	IJavaProject javaProject = JavaCore.create(project);
	                	IClasspathEntry[] entries = javaProject.getRawClasspath();
	                	for (IClasspathEntry entry : entries) {
	                		// For example, if the project references the component of project util
	                		// and its raw classpath has a project entry /util, the method returns
	                		// true at this first match.
	                		if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT && entry.getPath().equals(targetProject.getFullPath())) {
	                			return true;
	                		}
	                	}
                	}
                }
            }
		}
		return false;
	}
	
	/**
	 * Removes the 1.0.x module dependencies of this project from its classpath and,
	 * unless they are deployed to WEB-INF/lib of a web project, from its component references.
	 */
	public static void update1_0_XModuleDependencies(IProject project, IProgressMonitor monitor) throws CoreException, ExecutionException {
		checkProject(project, "source");
		
		if (WtpProjectUtil.isEarProject(project)) {
			return;
		}
		
		boolean isJavaProject = JavaProjectUtil.isJavaProject(project);
		boolean isWeb = WtpProjectUtil.isDynamicWebProject(project);
		
		IVirtualComponent source = ComponentCore.createComponent(project);
        IVirtualReference[] refs = source.getReferences();
        for (IVirtualReference ref : refs) 
        {
            IVirtualComponent target = ref.getReferencedComponent();
            if (target != null) 
            {
            	IProject targetProject = target.getProject();
            	// A reference deployed to /WEB-INF/lib of a web project keeps its component
            	// reference; only the matching project entry is removed from the Java classpath.
            	if (isWeb && ref.getRuntimePath().equals(new Path("/WEB-INF/lib"))) {
            		if (isJavaProject)
            		{
            			IJavaProject javaProject = JavaCore.create(project);
        				JavaUtil.removeFromClasspath(javaProject, targetProject.getFullPath());
            		}
            	} else {
   					// Any other reference is undone in three steps: the project's
   					// referenced-projects list, the classpath project entry, and then the
   					// component reference itself.
   					IProjectDescription desc = project.getDescription();
   					IProject[] projectRefs = desc.getReferencedProjects();
   					List<IProject> newRefs = new ArrayList<IProject>();
     				
   					for (IProject p : projectRefs) {
   						if (!p.equals(targetProject))
   							newRefs.add(p);
   					}
   					// The array is rebuilt without any occurrence of targetProject and keeps the
   					// order of the rest; getDescription hands out a copy, so the change takes
   					// effect only through setDescription.
   					desc.setReferencedProjects(newRefs.toArray(new IProject[newRefs.size()]));
   					project.setDescription(desc, monitor);
	                if (isJavaProject)
	                {
        				IJavaProject javaProject = JavaCore.create(project);
        				JavaUtil.removeFromClasspath(javaProject, targetProject.getFullPath());
	                }
					IDataModel model = DataModelFactory.createDataModel(new RemoveReferenceComponentsDataModelProvider());
					model.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT", source);
					// The model's target list is extended in place and set back, as in
					// addWebLibDependency.
					List modHandlesList = (List) model.getProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT");
					modHandlesList.add(target);
					model.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", modHandlesList);
					model.getDefaultOperation().execute(monitor, null);
            	}
            }
        }
	}
	
	/**
	 * Adds targetProject as a module of earProject.
	 * <p>
	 * If earProject already references targetProject, nothing is done.
	 */
	@SuppressWarnings("unchecked")
	public static void addEARDependency(IProject earProject, IProject targetProject, IProgressMonitor monitor) throws ExecutionException
	{
		checkProject(earProject, "EAR");
		checkProject(targetProject, "Target");
		assert WtpProjectUtil.isEarProject(earProject) : "EAR project does not have jst.ear facet"; 
		
		IVirtualComponent earComp = ComponentCore.createComponent(earProject);
		IVirtualComponent targetComp = ComponentCore.createComponent(targetProject);
		assert earComp != null : "EAR project does not have ModuleCoreNature";
		assert targetComp != null : "Target project does not have ModuleCoreNature";
		
		List<IProject> earProjects = getEARProjects(earProject);
		// Returning early means a repeated call does not add a target that is already among the
		// EAR's referenced projects a second time.
		if (referencedByEAR(earProjects, targetProject)) {
			return;
		}
	
		IDataModel dm = DataModelFactory.createDataModel(new AddComponentToEnterpriseApplicationDataModelProvider());
		dm.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT", earComp);
		List depList = new ArrayList();
		depList.add(targetComp);
		dm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", depList);
		dm.getDefaultOperation().execute(monitor, null);
	}
	
	/**
	 * Adds the jar of targetComp's project to the class path in sourceComp's
	 * META-INF/MANIFEST.MF file.
	 */
	public static void updateManifestDependency(IVirtualComponent sourceComp, IVirtualComponent targetComp, IProgressMonitor monitor) throws ExecutionException
	{
		// The manifest is resolved through the component's virtual root folder, which can map to
		// several workspace files.
		IVirtualFile vf = sourceComp.getRootFolder().getFile(new Path("META-INF/MANIFEST.MF")); //$NON-NLS-1$
		IFile manifestmf = null;
		IFile [] files = vf.getUnderlyingFiles();
		// With exactly one underlying file, that file is taken even if it does not exist yet;
		// otherwise the first existing one is used, and with none, or none existing, the method
		// throws.
		if (files.length != 1) {
			for (IFile f : files) {
				if (f.exists()) {
					manifestmf = f;
					break;
				}
			}
		} else {
			manifestmf = files[0];
		}
		if (manifestmf == null) {
			throw new ExecutionException(_resourceLoader.resource("error-reading-manifest"));
		}
		updateManifestDependency(sourceComp.getProject(), targetComp.getProject(), manifestmf, monitor);
	}

	public static void updateManifestDependency(IProject dependentProject, IProject targetProject, IFile manifestmf, IProgressMonitor monitor) throws ExecutionException{
		// The edit is validated before any model is built, and a non-OK status aborts with its
		// message, so the manifest is left untouched.
		IStatus status = ValidateEditUtil.validateEdit(manifestmf);
		if (!status.isOK()) {
			throw new ExecutionException(status.getMessage());
		}
		IDataModel updateManifestDataModel = DataModelFactory.createDataModel(new UpdateManifestDataModelProvider());
		updateManifestDataModel.setProperty("UpdateManifestDataModel.PROJECT_NAME", dependentProject.getName());
		updateManifestDataModel.setBooleanProperty("UpdateManifestDataModel.MERGE", false);
		updateManifestDataModel.setProperty("UpdateManifestDataModel.MANIFEST_FILE", manifestmf);
        ArchiveManifest manifest = getArchiveManifest(manifestmf);
        String[] cp = manifest.getClassPathTokenized();
        List cpList = new ArrayList();
        // The target is named by its project name plus .jar, e.g. util.jar for project util.
        String newCp = targetProject.getName()+".jar"; //$NON-NLS-1$
        // Existing entries equal to the new name are dropped and the name is appended, so a
        // Class-Path of a.jar util.jar b.jar becomes a.jar, b.jar, util.jar, with util.jar present
        // exactly once.
        for (int i = 0; i < cp.length; i++) {
            if (!cp[i].equals(newCp))
                cpList.add(cp[i]);
        }
        cpList.add(newCp);
        
        updateManifestDataModel.setProperty("UpdateManifestDataModel.CLASSPATH_LIST", cpList); 
        updateManifestDataModel.getDefaultOperation().execute(monitor, null);
	}
	
	/**
	 * Reads the file into a java.util.jar.Manifest and wraps it; read failures and I/O failures
	 * both become an ExecutionException with the same message.
	 */
	public static ArchiveManifest getArchiveManifest(IFile manifestFile) throws ExecutionException {
		InputStream in = null;
		try {
			in = manifestFile.getContents();
			return new ArchiveManifestImpl(new Manifest(in));
		} catch (CoreException ce) {
			throw new ExecutionException(_resourceLoader.resource("error-reading-manifest"), ce);
		} catch (IOException io) {
			throw new ExecutionException(_resourceLoader.resource("error-reading-manifest"), io);
		} finally {
			// The stream is closed on every path, and a failure while closing is ignored so it
			// cannot replace the result or the original exception.
			if (in != null) {
				try {
					in.close();
				} catch (IOException weTried) {}
			}
		}
	}
	
	/**
	 * Linear search by IProject equality; an empty list gives false.
	 */
	protected static boolean referencedByEAR(List<IProject> earProjects, IProject project)
	{
		boolean found = false;
		for (IProject earProject : earProjects)
		{
			if (earProject.equals(project)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Collects the projects of the EAR's referenced components in reference order, skipping
	 * references whose component or project is null; the returned list is unmodifiable.
	 */
	public static final List<IProject> getEARProjects(IProject earProject)
    {
        checkProject(earProject, "EAR");
		List<IProject> result = new ArrayList<IProject>();
		IVirtualComponent component = ComponentCore.createComponent(earProject);
		IVirtualReference[] refComponents = component.getReferences();
		for (IVirtualReference ref : refComponents) {
			IVirtualComponent comp = ref.getReferencedComponent();
			if (comp != null && comp.getProject() != null) {
				result.add(comp.getProject());
			}
		}
		return Collections.unmodifiableList(result);
    }
}
