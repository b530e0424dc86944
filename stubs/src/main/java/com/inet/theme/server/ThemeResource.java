// Stand-in of the host program's ThemeResource (the host is not available; see README.md): a style sheet source
// (LESS) a plug-in adds to the theme of an application.
package com.inet.theme.server;

import java.net.URL;

import javax.annotation.Nullable;

public class ThemeResource {

    private final String application;

    private final URL url;

    /**
     * @param application the application whose theme gets the resource, e.g. "remotegui"
     * @param url the resource; null if the plug-in lacks the file
     */
    public ThemeResource( String application, @Nullable URL url ) {
        this.application = application;
        this.url = url;
    }

    public String getApplication() {
        return application;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }
}
