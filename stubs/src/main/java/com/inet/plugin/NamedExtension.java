// Stand-in of the host program's NamedExtension (the host is not available; see README.md): an extension that
// the plug-in manager finds by its name.
package com.inet.plugin;

public interface NamedExtension {

    String getExtensionName();
}
