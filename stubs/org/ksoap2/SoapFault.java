// Stand-in for ksoap2 (not served by the registries here): only what cn.dalbenor.lib.network
// calls, written for this project.
package org.ksoap2;

import java.io.IOException;

/**
 * A fault that the service answered with; its message is the fault's reason text.
 */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
