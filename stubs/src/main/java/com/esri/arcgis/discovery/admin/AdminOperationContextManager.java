// Stand-in for the GIS server platform: holds the operation context of the request the current thread serves.
package com.esri.arcgis.discovery.admin;

public final class AdminOperationContextManager {
  private static final ThreadLocal<AdminOperationContext> CONTEXT = new ThreadLocal<>();

  public static void registerContext(AdminOperationContext context) {
    CONTEXT.set(context);
  }

  public static AdminOperationContext getContext() {
    return CONTEXT.get();
  }

  public static void unregisterContext() {
    CONTEXT.remove();
  }
}
