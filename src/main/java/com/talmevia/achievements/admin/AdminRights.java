package com.talmevia.achievements.admin;

/**
 * Resolved admin rights for one editor session.
 *
 * @param adminName  actor name; blank or null becomes {@code "admin"}
 * @param mayWrite   whether achievement content may be edited and committed
 * @param mayConsole whether console commands may be used
 */
public record AdminRights(String adminName, boolean mayWrite, boolean mayConsole) {

    public AdminRights {
        adminName = adminName == null || adminName.isBlank() ? "admin" : adminName;
    }

    /** Full rights for a console or offline operator. */
    public static AdminRights console(String name) {
        return new AdminRights(name, true, true);
    }
}
