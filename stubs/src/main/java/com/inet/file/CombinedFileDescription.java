// Stand-in of the host program's CombinedFileDescription (the host is not available; see README.md): a plug-in's
// contribution to a combined client file of an application; the contributions to the same file name are joined in
// the order of their priority.
package com.inet.file;

public class CombinedFileDescription {

    private final String application;

    private final int priority;

    private final String fileName;

    private final FileCombiner.CombinedFile file;

    /**
     * @param application the application that serves the file, e.g. "remotegui"
     * @param priority the place of this contribution among the others to the same file, lower first
     * @param fileName the name the file is served by, e.g. "remotegui.lib.js"
     * @param file the content
     */
    public CombinedFileDescription( String application, int priority, String fileName, FileCombiner.CombinedFile file ) {
        this.application = application;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    public String getApplication() {
        return application;
    }

    public int getPriority() {
        return priority;
    }

    public String getFileName() {
        return fileName;
    }

    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}
