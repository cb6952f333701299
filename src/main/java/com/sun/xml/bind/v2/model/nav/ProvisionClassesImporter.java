package com.sun.xml.bind.v2.model.nav;

/**
 * Has no members; only its static block runs, once, when the class is initialized.
 */
public class ProvisionClassesImporter {
    static {
        // Referencing the class keeps it reachable so it is packaged and loaded along with this one.
        Class<?>[] delegateTo = {
            ReflectionNavigator.class
        };
    }
}
