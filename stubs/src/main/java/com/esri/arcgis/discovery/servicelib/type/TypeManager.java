// Stand-in for the GIS server platform: the service and extension types known on this machine,
// the built-in ones plus the extensions registered here.
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.GISServiceExtensionTypes;
import com.esri.arcgis.discovery.GISServiceTypes;
import java.util.ArrayList;
import java.util.List;

public class TypeManager {
  private static final TypeManager INSTANCE = new TypeManager();

  private final List<ServiceTypeInfo> serviceTypes = new ArrayList<>();
  private final List<ExtensionTypeInfo> extensionTypes = new ArrayList<>();

  private TypeManager() {
    for (GISServiceTypes t : GISServiceTypes.values()) {
      serviceTypes.add(new ServiceTypeInfo(t.name()));
    }
    for (GISServiceExtensionTypes e : GISServiceExtensionTypes.values()) {
      for (GISServiceTypes t : e.getServiceTypes()) {
        extensionTypes.add(new ExtensionTypeInfo(e.name(), t.name(), false));
      }
    }
  }

  public static TypeManager getTypeManager() {
    return INSTANCE;
  }

  public synchronized ServiceTypeInfo[] getServiceTypeInfos() {
    return serviceTypes.toArray(new ServiceTypeInfo[0]);
  }

  /** The type of that name (any case), or null. */
  public synchronized ServiceTypeInfo getServiceTypeInfo(String name) {
    for (ServiceTypeInfo t : serviceTypes) {
      if (t.getName().equalsIgnoreCase(name)) {
        return t;
      }
    }
    return null;
  }

  /** The extension types of a service type; hidden ones only when listHidden. */
  public synchronized ExtensionTypeInfo[] getExtensionTypeInfos(String serviceType,
      boolean listHidden) {
    List<ExtensionTypeInfo> r = new ArrayList<>();
    for (ExtensionTypeInfo e : extensionTypes) {
      if (e.getServiceType().equalsIgnoreCase(serviceType) && (listHidden || !e.isHidden())) {
        r.add(e);
      }
    }
    return r.toArray(new ExtensionTypeInfo[0]);
  }

  public synchronized void addExtensionType(ExtensionTypeInfo info) {
    removeExtensionType(info.getName(), info.getServiceType());
    extensionTypes.add(info);
  }

  public synchronized void removeExtensionType(String name, String serviceType) {
    extensionTypes.removeIf(e -> e.getName().equalsIgnoreCase(name)
        && e.getServiceType().equalsIgnoreCase(serviceType));
  }
}
