/*
 * Loads config.properties once, on the class's first use, into public static fields that the rest
 * of the program reads directly. It also holds the run's mode, path and cursors, which start at
 * null or 0 until set. All fields are plain mutable statics, so tests overwrite them before a run.
 */
package com.welmevio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from config.properties on the class path, and the mode, path and id cursors of
 * the current run, which Start sets from its arguments.
 */
public class PropertiesConfig {
    /**
     * optType is the only run field with a configured value; docPath, the cursors and the maxima
     * get none here.
     */
    public static String optType;
    public static String docPath;
    public static int lastFileId;
    public static int lastFolderId;
    public static int maxFolderId;
    public static int maxFileId;
    public static int pageSize;
    public static int batchSize;

    public static String esHost;
    public static int esPort;
    public static String folderIndex;
    public static String fileIndex;
    public static String type;

    public static String mysqlUrl;
    public static String mysqlUser;
    public static String mysqlPassword;
    public static String sqlserverUrl;
    public static String sqlserverUser;
    public static String sqlserverPassword;

    static {
        Properties properties = new Properties();
        // Any failure in this block, such as a missing resource or an absent numeric key whose
        // null makes parseInt throw, stops class loading with ExceptionInInitializerError.
        try (InputStream in = PropertiesConfig.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        optType = properties.getProperty("optType");
        pageSize = Integer.parseInt(properties.getProperty("pageSize"));
        batchSize = Integer.parseInt(properties.getProperty("batchSize"));
        esHost = properties.getProperty("es.host");
        esPort = Integer.parseInt(properties.getProperty("es.port"));
        folderIndex = properties.getProperty("es.folderIndex");
        fileIndex = properties.getProperty("es.fileIndex");
        type = properties.getProperty("es.type");
        mysqlUrl = properties.getProperty("mysql.url");
        mysqlUser = properties.getProperty("mysql.user");
        mysqlPassword = properties.getProperty("mysql.password");
        sqlserverUrl = properties.getProperty("sqlserver.url");
        sqlserverUser = properties.getProperty("sqlserver.user");
        sqlserverPassword = properties.getProperty("sqlserver.password");
    }
}
