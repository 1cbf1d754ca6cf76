// Stand-in for kSOAP2's org.ksoap2.serialization.SoapObject (ksoap2-android is not served by Maven
// Central): the outgoing method call, a method name in a namespace with its properties in order.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    final String namespace;
    final String name;
    final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // A repeated name replaces the earlier value here; kSOAP2 keeps both properties.
        properties.put(name, value);
        return this;
    }
}
