/*
 * Chooses a HOCON config file for the named application, points the Typesafe Config library at it,
 * and exposes typed getters for stamp settings. It also holds the shared lock object and a few
 * in-memory settings that do not come from the file.
 */
package io.meltedor.plugin.stamp;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
    private Config config;
    private String applicationName;
    private String basePath;

    public Configuration(String applicationName) {
        this.applicationName = applicationName;

        // Clears the library's cached default config, so that the load below uses the config.file
        // property set just before it.
        ConfigFactory.invalidateCaches();

        String generalConfigLocation;
        String appSpecificConfigLocation;

        // An explicit stamp.config.file property is used both as the app-specific file and as the
        // general file.
        if (System.getProperty("stamp.config.file") != null) {
            generalConfigLocation = System.getProperty("stamp.config.file");
            appSpecificConfigLocation = System.getProperty("stamp.config.file");
        } else {
            generalConfigLocation = "/usr/local/meltedor/conf/stamp.conf";
            // For example, the application name "Live" gives the path stamp-live.conf.
            appSpecificConfigLocation = "/usr/local/meltedor/conf/stamp-" + applicationName.toLowerCase() + ".conf";
        }

        // The app-specific file wins over the general one.
        if (new File(appSpecificConfigLocation).canRead()) {
            // Setting config.file is JVM-wide, so any later ConfigFactory.load in the same JVM
            // reads this file too.
            System.setProperty("config.file", appSpecificConfigLocation);
            logger.info("Loading app specific Stamp configuration from " + appSpecificConfigLocation);
        } else if (new File(generalConfigLocation).canRead()) {
            System.setProperty("config.file", generalConfigLocation);
            logger.info("Loading Stamp configuration from " + generalConfigLocation);
        } else {
            // Loading still goes ahead. Getters for keys that the loaded defaults lack will then
            // throw ConfigException.Missing.
            logger.error("Stamp configuration file is not readable on path: " + generalConfigLocation);
        }

        this.config = ConfigFactory.load();
    }

    /**
     * Shared monitor that the caption controller synchronizes on around its pool changes.
     */
    private Object lock = new Object();
    /**
     * Kept in memory only, starting at 0.85. It is never read from the config file.
     */
    private double alertPercentage = 0.85;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public Object getLock() {
        return lock;
    }

    public boolean isCalibrate() {
        return config.getBoolean("stamp.calibrate.grid");
    }

    public boolean isCalibrateInverse() {
        return config.getBoolean("stamp.calibrate.inverse");
    }

    public String getApplicationName() {
        return applicationName;
    }

    public double getAlertPercentage() {
        return alertPercentage;
    }

    public void setAlertPercentage(double alertPercentage) {
        this.alertPercentage = alertPercentage;
    }

    public String getImageCacheDir() {
        return config.getString("stamp.image.cache");
    }

    public String getChromeDriverUrl() {
        return config.getString("stamp.chrome.driver.url");
    }

    public List<String> getChromeOptions() {
        return config.getStringList("stamp.chrome.options");
    }

    public int getChromePngQuality() {
        return config.getInt("stamp.chrome.webcast.png.quality");
    }

    public boolean isAsyncMode() {
        return config.getBoolean("stamp.async.mode");
    }

    public String getAsyncSuffix() {
        return config.getString("stamp.async.suffix");
    }
}
