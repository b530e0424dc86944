// Stand-in of the host program's AngularModule (the host is not available; see README.md): the base of a module
// whose client is an Angular application served by an AngularApplicationServlet at the module's path.
package com.inet.remote.gui;

public abstract class AngularModule implements IModule {
}
