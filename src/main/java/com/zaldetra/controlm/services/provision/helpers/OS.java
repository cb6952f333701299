/*
 * Classifies an operating-system name into a fixed set of platforms by lowercase substring
 * matching, falling back to the JVM's os.name property when no name is given. Each constant
 * carries a display name, and UNDEFINED carries null.
 */
package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

public enum OS {
    
    WINDOWS("Windows"),
    LINUX("Linux"),
    MAC("Mac"),
    SOLARIS("Solaris"),
    AIX("AIX"),
    UNDEFINED(null);
    
    public String name; 
	OS(String name){
        this.name = name;
    }
    
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(OS.class.getName());
	
    public static OS getOS(String os){
        logger.debug("OS.getOS - starting - os is {}", os);
        // A null argument means the running platform.
        os = os == null ? platformName() : os;
        logger.debug("OS.getOS - after using platformName in case os is null - os is {}", os);
        os = os.toLowerCase();
        logger.debug("OS.getOS - after os to lower case - os is {}", os);
        // Checks run in this order and the first substring hit wins. For example, "Windows 10"
        // gives WINDOWS, "Linux" matches "nux", "SunOS" gives SOLARIS, and anything unmatched
        // gives UNDEFINED.
        if (os.contains("win")){
            return WINDOWS;
        // adding "nux" as official operative name is "GNU/Linux"
        // lowercase words were matched- this will match both cases
        } else if (os.contains("nix") || os.contains("nux")){
            return LINUX;
        } else if (os.contains("aix")){
            return AIX;
        } else if (os.contains("mac")){
            return MAC;
        } else if (os.contains("sunos")){
            return SOLARIS;
        } else {
            return UNDEFINED;
        }
    }
    
    public String getName(){
        return name;
    }
    
    public boolean isWindows(){
        return this == WINDOWS ? true : false;
    }
    
    public static String platformName(){
        // Already lowercased here; getOS lowercases again, which changes nothing.
        return System.getProperty("os.name").toLowerCase();
    }
}
