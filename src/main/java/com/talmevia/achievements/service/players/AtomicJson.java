package com.talmevia.achievements.service.players;

import com.talmevia.achievements.admin.AtomicFiles;

import java.io.IOException;
import java.nio.file.Path;

/** The players package's JSON writes; see {@link AtomicFiles}. */
final class AtomicJson {

    private AtomicJson() {
    }

    static void write(Path file, String json) throws IOException {
        AtomicFiles.write(file, json);
    }
}
