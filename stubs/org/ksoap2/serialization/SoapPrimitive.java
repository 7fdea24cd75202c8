// Stand-in for ksoap2 (not served by the registries here): only what cn.dalbenor.lib.network
// calls, written for this project.
package org.ksoap2.serialization;

/**
 * A simple result value; toString gives its text.
 */
public class SoapPrimitive {
    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
