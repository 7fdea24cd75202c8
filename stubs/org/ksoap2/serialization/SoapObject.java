// Stand-in for ksoap2 (not served by the registries here): only what cn.dalbenor.lib.network
// calls, written for this project.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An element with named properties: a request's method and its parameters, or a complex result.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final ArrayList<String> propertyNames = new ArrayList<>();
    final ArrayList<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }
}
