// Stand-in for the GIS server platform: a report of chosen configuration values of a service.
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;

public class ServiceSummary {
  private final FQServiceName name;
  private final JSONObject values;

  public ServiceSummary(FQServiceName name, JSONObject values) {
    this.name = name;
    this.values = values;
  }

  /** The service's name fields and the reported values. */
  public JSONObject toJSON() {
    JSONObject j = FQServiceName.toJSON(name);
    for (String k : values.keySet()) {
      j.put(k, values.get(k));
    }
    return j;
  }
}
