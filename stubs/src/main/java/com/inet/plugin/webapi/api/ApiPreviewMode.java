// Stand-in of the host program's ApiPreviewMode (the host is not available; see README.md): tells a web API
// endpoint whether the request is a preview, which checks everything but changes nothing.
package com.inet.plugin.webapi.api;

public class ApiPreviewMode {

    private final boolean enabled;

    /**
     * @param enabled whether the request is a preview
     */
    public ApiPreviewMode( boolean enabled ) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
