// Stand-in for the GIS server platform: which dataspace items a search finds: by id, by parent or
// ancestor path (and types), by being managed, or by types only.
package com.esri.arcgis.discovery.admin.dataspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

public class DataItemFilter {
  private final String description;
  private final Predicate<DataItem> test;

  private DataItemFilter(String description, Predicate<DataItem> test) {
    this.description = description;
    this.test = test;
  }

  public static DataItemFilter newIdFilter(String id) {
    return new DataItemFilter("id=" + id, i -> id.equals(i.getId()));
  }

  public static DataItemFilter newParentFilter(String parentPath, Collection<String> types) {
    return typed("parentPath=" + parentPath, types, i -> i.getParentPath().equalsIgnoreCase(parentPath));
  }

  public static DataItemFilter newAncestorFilter(String ancestorPath, Collection<String> types) {
    String prefix = (ancestorPath.endsWith("/") ? ancestorPath : ancestorPath + "/").toLowerCase();
    return typed("ancestorPath=" + ancestorPath, types, i -> i.getPath().toLowerCase().startsWith(prefix));
  }

  public static DataItemFilter newManagedFilter(boolean managed) {
    return new DataItemFilter("managed=" + managed, i -> i.isManaged() == managed);
  }

  public static DataItemFilter newTypesOnlyFilter(Collection<String> types) {
    return typed("", types, i -> true);
  }

  /** The test, limited to the given types unless there are none. */
  private static DataItemFilter typed(String d, Collection<String> types, Predicate<DataItem> t) {
    Collection<String> ts = types == null ? new ArrayList<>() : new ArrayList<>(types);
    return new DataItemFilter(d + " types=" + ts,
        t.and(i -> ts.isEmpty() || ts.stream().anyMatch(i.getType()::equalsIgnoreCase)));
  }

  boolean accepts(DataItem item) {
    return test.test(item);
  }

  public String toString() {
    return description.trim();
  }
}
