/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A project's module component metadata, .settings/org.eclipse.wst.common.component:
 * project-modules / wb-module holding wb-resource (deploy-path, source-path) and dependent-module
 * (deploy-path, handle module:/resource/PROJECT/MODULE) elements.
 */
public final class ComponentFile {

    public static final String PATH = ".settings/org.eclipse.wst.common.component";

    private static final String HANDLE_PREFIX = "module:/resource/";

    private final IProject project;

    private final Document doc;

    private final Element module;

    public ComponentFile(IProject project) throws CoreException {
        this.project = project;
        IFile file = project.getFile(PATH);
        if (file.exists()) {
            doc = parse(file);
            module = (Element) doc.getElementsByTagName("wb-module").item(0);
        } else {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (Exception e) {
                throw new CoreException(new Status(IStatus.ERROR, "wtp.standin", e.getMessage(), e));
            }
            Element root = doc.createElement("project-modules");
            root.setAttribute("id", "moduleCoreId");
            doc.appendChild(root);
            module = doc.createElement("wb-module");
            module.setAttribute("deploy-name", project.getName());
            root.appendChild(module);
        }
    }

    public static Document parse(IFile file) throws CoreException {
        try (InputStream in = file.getContents(true)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, "wtp.standin", file.getFullPath() + ": " + e.getMessage(), e));
        }
    }

    /** @return the module's child elements with the tag, in order */
    public List<Element> elements(String tag) {
        List<Element> result = new ArrayList<Element>();
        if (module != null) {
            for (Node n = module.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().equals(tag)) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    /** @return the workspace project a dependent-module's handle names, or null for another kind of handle */
    public IProject referencedProject(Element dependentModule) {
        String handle = dependentModule.getAttribute("handle");
        if (!handle.startsWith(HANDLE_PREFIX)) {
            return null;
        }
        return project.getWorkspace().getRoot().getProject(handle.substring(HANDLE_PREFIX.length()).split("/")[0]);
    }

    /** Adds a reference to the target project at the deploy path, unless it is there already. */
    public void addReference(IProject target, String deployPath) {
        for (Element e : elements("dependent-module")) {
            if (target.equals(referencedProject(e)) && deployPath.equals(e.getAttribute("deploy-path"))) {
                return;
            }
        }
        Element ref = doc.createElement("dependent-module");
        ref.setAttribute("deploy-path", deployPath);
        ref.setAttribute("handle", HANDLE_PREFIX + target.getName() + "/" + target.getName());
        Element type = doc.createElement("dependency-type");
        type.setTextContent("uses");
        ref.appendChild(type);
        module.appendChild(ref);
    }

    /** Removes every reference to the target project. */
    public void removeReferences(IProject target) {
        for (Element e : elements("dependent-module")) {
            if (target.equals(referencedProject(e))) {
                module.removeChild(e);
            }
        }
    }

    public void save() throws CoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, "wtp.standin", e.getMessage(), e));
        }
        IFile file = project.getFile(PATH);
        if (file.exists()) {
            file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
        } else {
            IFolder settings = (IFolder) file.getParent();
            if (!settings.exists()) {
                settings.create(true, true, null);
            }
            file.create(new ByteArrayInputStream(out.toByteArray()), true, null);
        }
    }
}
