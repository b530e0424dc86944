// Stand-in of the host program's PluginServlet (the host is not available; see README.md): a servlet that a plug-
// in registers; the host serves it at its path.
package com.inet.http;

import jakarta.servlet.Servlet;

public interface PluginServlet extends Servlet {

    /**
     * @return the path the servlet is served at, e.g. "/usersandgroups"
     */
    String getPath();
}
