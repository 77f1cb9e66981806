package com.talmevia.achievements.admin;

import java.util.List;

/**
 * One backup.
 *
 * @param id        backup id
 * @param createdAt creation time
 * @param admin     who created the backup
 * @param changes   number of changes
 * @param console   whether it was created from the console
 * @param files     the files in the backup; never null
 */
public record BackupInfo(String id, long createdAt, String admin, int changes,
                         boolean console, List<String> files) {

    public BackupInfo {
        files = files == null ? List.of() : List.copyOf(files);
    }
}
