// Stand-in for ksoap2 (not served by the registries here): only what cn.dalbenor.lib.network
// calls, written for this project.
package org.ksoap2.transport;

import java.io.IOException;

/**
 * The server answered with an HTTP status that carries no SOAP answer.
 */
public class HttpResponseException extends IOException {
    public HttpResponseException(String message) {
        super(message);
    }
}
