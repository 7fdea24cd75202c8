// Stand-in for ksoap2 (not served by the registries here): only what cn.dalbenor.lib.network
// calls, written for this project.
package org.ksoap2;

/**
 * A SOAP envelope: the object to send in bodyOut, and after a call the answer in bodyIn.
 */
public class SoapEnvelope {
    public static final int VER12 = 120;
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public Object bodyOut;
    public Object bodyIn;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
