// Stand-in of the host program's ServiceMethod (the host is not available; see README.md): a named method that the
// browser client of a module calls on the server.
package com.inet.remote.gui.angular;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * @param <I> the type of the request data
 * @param <O> the type of the answer
 */
public abstract class ServiceMethod<I, O> {

    /**
     * @return the name the client calls the method by
     */
    public abstract String getMethodName();

    /**
     * @return how the method answers: 1 = its result is sent to the client as JSON; 2 = it writes the response
     *         itself (for example an image) from the request's parameters
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param request the request
     * @param response the response
     * @param data the request data, of type I; null if the request has none
     * @return the answer, of type O; null if none or the method wrote the response itself
     * @throws IOException if writing the response fails
     */
    public abstract Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException;
}
