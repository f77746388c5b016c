package com.nortebex.dsi.core.impl;

/**
 * Holds the one DSI driver of the process, made from its class name by initialize.
 */
public final class DSIDriverSingleton {
    private static DSIDriver s_instance;

    private DSIDriverSingleton() {
    }

    /**
     * Loads and instantiates the DSIDriver subclass of that name (public no-argument constructor),
     * unless a driver is already set.
     * @throws IllegalStateException if the class cannot be loaded or made
     */
    public static synchronized void initialize(String dsiDriverClassName) {
        // Later calls do nothing, even with another class name; the first driver stays for the
        // process.
        if (s_instance != null) {
            return;
        }
        try {
            // asSubclass throws ClassCastException for a class that is not a DSIDriver. A throwing
            // constructor arrives as InvocationTargetException, a ReflectiveOperationException.
            s_instance = Class.forName(dsiDriverClassName).asSubclass(DSIDriver.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the DSI driver " + dsiDriverClassName, e);
        }
    }

    /**
     * @throws IllegalStateException if initialize has not run
     */
    public static synchronized DSIDriver getInstance() {
        if (s_instance == null) {
            throw new IllegalStateException("The DSI driver is not initialized");
        }
        return s_instance;
    }
}
