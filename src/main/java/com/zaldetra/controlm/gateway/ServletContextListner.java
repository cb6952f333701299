/*
 * On web application shutdown, clears the static flag so every watchdog loop exits after its
 * current cycle; startup does nothing.
 */
package com.zaldetra.controlm.gateway;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class ServletContextListner implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        KeepProxyTargetAlive.setApplicationStillDeployed(false); // to stop Watchdog
    }

}
