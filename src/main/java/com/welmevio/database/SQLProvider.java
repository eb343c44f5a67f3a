/*
 * Picks one of two query builders and the matching JDBC settings from a database name, and opens
 * connections with those settings. The settings are copied from PropertiesConfig when the provider
 * is built, so they must be set before that.
 */
package com.welmevio.database;

import com.welmevio.database.mysql.MySqlCommand;
import com.welmevio.database.sqlserver.SqlServerCommand;
import com.welmevio.util.PropertiesConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Gives the Command and the connection of a database by its name.
 */
public class SQLProvider {
    public static final String MYSQL = "mysql";
    public static final String SQLSERVER = "sqlserver";

    private final Command command;
    private final String url;
    private final String user;
    private final String password;

    public SQLProvider(String database) {
        if (MYSQL.equals(database)) {
            command = new MySqlCommand();
            url = PropertiesConfig.mysqlUrl;
            user = PropertiesConfig.mysqlUser;
            password = PropertiesConfig.mysqlPassword;
        } else if (SQLSERVER.equals(database)) {
            command = new SqlServerCommand();
            url = PropertiesConfig.sqlserverUrl;
            user = PropertiesConfig.sqlserverUser;
            password = PropertiesConfig.sqlserverPassword;
        } else {
            // Names match exactly and by case, so "MySQL" or null ends up here.
            throw new IllegalArgumentException("unknown database: " + database);
        }
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Opens a new connection on every call, and the caller closes it.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
