// Stand-in for the GIS server platform: commands the machines of a data store item, as listed in
// the "machines" array ({name, role, status}) of the item's info. No process runs: a machine's
// state is what the last command set.
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class ArcGISDataStore {
  private final DataItem item;

  public ArcGISDataStore(DataItem item) {
    this.item = item;
  }

  private JSONArray machines() {
    JSONArray a = item.getInfo().optJSONArray("machines");
    return a == null ? new JSONArray() : a;
  }

  private int indexOf(String machine) throws AdminException {
    JSONArray a = machines();
    for (int i = 0; i < a.length(); i++) {
      if (a.getJSONObject(i).optString("name").equalsIgnoreCase(machine)) {
        return i;
      }
    }
    throw new AdminException("Machine " + machine + " is not a machine of data store " + item.getPath() + ".");
  }

  /** The machine's entry: name, role and status (STOPPED until started). */
  public JSONObject validateMachine(String machine) throws AdminException {
    JSONObject m = new JSONObject(machines().getJSONObject(indexOf(machine)).toString());
    return m.put("status", m.optString("status", "STOPPED"));
  }

  public void startMachine(String machine) throws AdminException {
    machines().getJSONObject(indexOf(machine)).put("status", "STARTED");
  }

  public void stopMachine(String machine) throws AdminException {
    machines().getJSONObject(indexOf(machine)).put("status", "STOPPED");
  }

  public void removeMachine(String machine) throws AdminException {
    machines().remove(indexOf(machine));
  }

  /** Makes the machine the primary; the former primary becomes the standby. */
  public void makePrimary(String machine) throws AdminException {
    int at = indexOf(machine);
    JSONArray a = machines();
    for (int i = 0; i < a.length(); i++) {
      JSONObject m = a.getJSONObject(i);
      if (i == at) {
        m.put("role", "PRIMARY");
      } else if ("PRIMARY".equalsIgnoreCase(m.optString("role"))) {
        m.put("role", "STANDBY");
      }
    }
  }
}
