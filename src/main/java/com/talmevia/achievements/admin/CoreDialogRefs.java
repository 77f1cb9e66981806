/*
 * Collects every dialog condition of type achievement_unlocked from the dialogs held by the
 * DialogService instance, as DialogUse entries carrying dialog id, node id, type and value. scan()
 * walks the trees, their nodes and each node's choices, skipping null entries, and hands each
 * condition to condition(), which keeps only matching conditions that have a value.
 */
package com.talmevia.achievements.admin;

import com.kyuubisoft.core.dialog.DialogChoice;
import com.kyuubisoft.core.dialog.DialogCondition;
import com.kyuubisoft.core.dialog.DialogNode;
import com.kyuubisoft.core.dialog.DialogService;
import com.kyuubisoft.core.dialog.DialogTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the loaded dialogs for conditions that reference an achievement id.
 */
final class CoreDialogRefs {

    /** The dialog condition type that matches an achievement id. */
    static final String CONDITION = "achievement_unlocked";

    private CoreDialogRefs() {
    }

    static List<AchContext.DialogUse> scan() {
        List<AchContext.DialogUse> out = new ArrayList<>();
        DialogService dialogs = DialogService.getInstance();
        // Without a dialog service the result is an empty list, never null.
        if (dialogs == null) {
            return out;
        }
        for (DialogTree tree : dialogs.getAllDialogs()) {
            if (tree == null || tree.nodes == null) {
                continue;
            }
            for (DialogNode node : tree.nodes) {
                if (node == null) {
                    continue;
                }
                // A node's own condition is recorded before its choices' conditions, which fixes
                // the output order.
                condition(out, tree.id, node.nodeId, node.condition);
                if (node.choices == null) {
                    continue;
                }
                for (DialogChoice choice : node.choices) {
                    if (choice != null) {
                        condition(out, tree.id, node.nodeId, choice.condition);
                    }
                }
            }
        }
        return out;
    }

    private static void condition(List<AchContext.DialogUse> out, String dialog, String node, DialogCondition c) {
        if (c != null && CONDITION.equals(c.type) && c.value != null) {
            out.add(new AchContext.DialogUse(dialog, node, c.type, c.value));
        }
    }
}
