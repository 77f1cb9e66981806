// Stand-in for the core plug-in's MySQL PlayerDataStorage (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.storage;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.function.Predicate;

/** One row per player in {@code <table>(uuid, username, data)} on a local MariaDB, through the MariaDB JDBC driver. */
public class MySQLPlayerDataStorage implements PlayerDataStorage {

    private final String url;
    private final String user;
    private final String password;

    public MySQLPlayerDataStorage(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * From {@code ks.mysql.url} / {@code KS_MYSQL_URL} (with optional {@code ks.mysql.user}/{@code KS_MYSQL_USER},
     * {@code ks.mysql.password}/{@code KS_MYSQL_PASSWORD}); null unless it names a database on this machine.
     */
    public static MySQLPlayerDataStorage fromSettings() {
        String url = setting("ks.mysql.url", "KS_MYSQL_URL");
        if (url == null || !url.startsWith("jdbc:")) return null;
        try {
            URI uri = URI.create(url.substring(5));
            String host = uri.getHost();
            boolean local = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || url.contains("localSocket=");
            if (!local || uri.getPath() == null || uri.getPath().length() < 2) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new MySQLPlayerDataStorage(url, setting("ks.mysql.user", "KS_MYSQL_USER"),
                setting("ks.mysql.password", "KS_MYSQL_PASSWORD"));
    }

    private static String setting(String property, String env) {
        String v = System.getProperty(property);
        if (v == null || v.isBlank()) v = System.getenv(env);
        return v == null || v.isBlank() ? null : v;
    }

    private Connection connect() throws SQLException {
        return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
    }

    private static String checked(String table) {
        if (table == null || !table.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Bad table name: " + table);
        return table;
    }

    @Override
    public void ensureTableExists(String table) {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS `" + checked(table) + "` (uuid CHAR(36) PRIMARY KEY,"
                    + " username VARCHAR(64), data LONGTEXT NOT NULL) DEFAULT CHARSET=utf8mb4");
        } catch (SQLException e) {
            throw new IllegalStateException("MySQL create table " + table + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String loadJson(String table, UUID playerId, Predicate<String> isReadable) {
        String json = loadJson(table, playerId);
        return json != null && isReadable.test(json) ? json : null;
    }

    @Override
    public String loadJson(String table, UUID playerId) {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT data FROM `" + checked(table) + "` WHERE uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("MySQL load " + playerId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void saveJson(String table, UUID playerId, String username, String json) {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("INSERT INTO `" + checked(table) + "` (uuid, username, data)"
                     + " VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE username = VALUES(username), data = VALUES(data)")) {
            ps.setString(1, playerId.toString());
            ps.setString(2, username);
            ps.setString(3, json);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("MySQL save " + playerId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean exists(String table, UUID playerId) {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM `" + checked(table) + "` WHERE uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("MySQL exists " + playerId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getTypeName() {
        return "mysql";
    }
}
