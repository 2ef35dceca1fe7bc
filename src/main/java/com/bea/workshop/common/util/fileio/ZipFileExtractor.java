package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Utility class for generic extraction of the contents of a zip file to a project.
 *
 * Also provides the option to override any existing files
 *
 */
public class ZipFileExtractor
{
    /**
     * Zip entry names always use '/' between folders, whatever the platform.
     */
    private static final String ARCHIVE_FILE_SEPARATOR = "/"; //$NON-NLS-1$

    // the project to extract the zip file to
    private final IProject _project;

    // the parent folder under the project in which the zip file will be extracted
    private IPath _parentFolder;

    private FileFilter _fileFilter = null;

    private File _file;

    public ZipFileExtractor(IProject proj, URI zipFileUri) throws IOException
    {
        this(proj, zipFileUri, null);
    }

    public ZipFileExtractor(IProject proj, URI zipFileUri, IPath parentFolder)
        throws IOException
    {
        assert proj != null;
        assert zipFileUri != null;

        _project = proj;
        // File(URI) accepts only file: URIs and throws IllegalArgumentException for others.
        _file = new File(zipFileUri);

        if (!_file.exists() || !_file.canRead())
            throw new IOException("Either the file " +  zipFileUri + " doesn't exist, or it can't be read."); //$NON-NLS-1$ //$NON-NLS-2$

        // Without a parent folder, files are placed at the project's root.
        _parentFolder = (parentFolder == null) ? Path.EMPTY : parentFolder;
    }

    public void setFileFilter(FileFilter filter)
    {
        _fileFilter = filter;
    }

    public void extractAllFiles() throws IOException, CoreException
    {
        extractAllFiles(false);
    }

    // "extractAllFiles" only loops through the zip and "extracts" the files
    // we don't handle directory entries here since the directories are created
    // as part of the file creation process
    public void extractAllFiles(boolean override) throws IOException, CoreException
    {
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(_file);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry zipEntry = e.nextElement();
                // Directory entries are skipped because folders are made from file entries. The
                // filter sees a relative File built from the entry name, not a file on disk.
                if (!zipEntry.isDirectory() && (_fileFilter == null || _fileFilter.accept(new File(zipEntry.getName()))))
                    writeFile(zipFile, zipEntry, override);
            }
        }
        finally
        {
            // The zip is closed even when an entry fails. The first failure stops all remaining
            // entries.
            if (zipFile != null) zipFile.close();
        }
    }

    private void writeFile(ZipFile zipFile, ZipEntry entry, boolean override) throws CoreException, IOException
    {
        InputStream inputStream = null;
        try
        {
            String name = entry.getName();
            // Names with a ".." segment are rejected before any folder or file is created, so an
            // entry cannot point outside the target folder.
            if (hasParentSegment(name))
                throw new IOException("Invalid entry name in zip file: " + name); //$NON-NLS-1$
            createFoldersForEntry(name);
            IFile file = _project.getFile(_parentFolder.append(name));
            // An existing file is left untouched unless override is set.
            if (!file.exists() || override)
            {
                inputStream = zipFile.getInputStream(entry);
                // an existing file can't be created again, so replace its contents
                if (file.exists())
                    file.setContents(inputStream, true, false, null);
                else
                    file.create(inputStream, true, null);
            }
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    // Close failures are ignored so they do not hide an exception from the write
                    // itself.
                    inputStream.close();
                }
                catch (IOException x)
                {
                    // nothing to do
                }
            }

        }
    }

    private static boolean hasParentSegment(String name)
    {
        // Splits on both '/' and '\', so "a\..\b" and "a/../b" are both caught.
        for (String segment : name.split("[/\\\\]")) //$NON-NLS-1$
        {
            if (segment.equals("..")) //$NON-NLS-1$
                return true;
        }
        return false;
    }

    private void createFoldersForEntry(String name) throws CoreException
    {
        int lastIndex = name.lastIndexOf(ARCHIVE_FILE_SEPARATOR);
        // The folder part keeps its trailing slash: "a/b/c.txt" gives "a/b/", "top.txt" gives "".
        String fileFolderPath = name.substring(0, lastIndex + 1);
        IPath folderPath = _parentFolder.append(new Path(fileFolderPath));
        // A top-level entry without a parent folder needs no folder.
        if (!folderPath.isEmpty())
            FolderUtil.createFolder(_project, _project.getFolder(folderPath));
    }
}
