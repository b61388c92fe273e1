package com.esri.arcgis.discovery.admin.rest.util;

/**
 * Hands out the one TomcatController, initialised on first use.
 */
public class TomcatControllerFactory {

    private static TomcatController controller = null;

    public static synchronized TomcatController getInstance() throws Exception {
        if (controller == null) {
            TomcatController c = new TomcatController();
            c.init();
            controller = c;
        }
        return controller;
    }
}
