// Stand-in of the host program's ModuleMetaData (the host is not available; see README.md): what the page of a
// module is made of: its path, its HTML template, its title and its scripts.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ModuleMetaData {

    private final String path;

    private final URL template;

    private String name;

    private boolean pwaEnabled;

    private final List<String> jsPaths = new ArrayList<>();

    /**
     * @param path the path of the module
     * @param template the module's HTML, placed in the body of the page; null for none
     */
    public ModuleMetaData( String path, @Nullable URL template ) {
        this.path = path;
        this.template = template;
    }

    public String getPath() {
        return path;
    }

    @Nullable
    public URL getTemplate() {
        return template;
    }

    /**
     * @param name the title of the page
     */
    public void setName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @param pwaEnabled whether the page can be installed as a progressive web app
     */
    public void setPWAEnabled( boolean pwaEnabled ) {
        this.pwaEnabled = pwaEnabled;
    }

    public boolean isPWAEnabled() {
        return pwaEnabled;
    }

    /**
     * @param jsPath a script the page loads, relative to the module's path
     */
    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }

    /**
     * @return the scripts, in the order they were added
     */
    public List<String> getJsPaths() {
        return new ArrayList<>( jsPaths );
    }
}
