package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.RewardView;

import java.util.Locale;

/**
 * The reward icon cells the Rewards pane draws — a single reward in a detail slot or one of a
 * pending card's cells — plus the reward's readable label.
 */
public final class RewardCells {

    /**
     * The five visuals of a reward cell: the item icon, the bag glyph, the special (XP/command)
     * coin, the quality-ring prefix (Common…Legendary), and the quantity badge.
     */
    public record Cell(String icon, String bag, String special, String rarityPrefix, String qty) {
        /** The detail slot's single cell ({@code #RwIcon} / {@code #RwBag} / {@code #RwSpecial} / {@code #RwRar} / {@code #RwQty}). */
        public static Cell detail(String slot) {
            // Selectors are descendants of the slot. For a slot id S, the icon selector is "S
            // #RwIcon".
            return new Cell(slot + " #RwIcon", slot + " #RwBag", slot + " #RwSpecial", slot + " #RwRar", slot + " #RwQty");
        }

        /** Cell {@code k} of a pending row card. */
        public static Cell pending(String row, int k) {
            String p = row + " #PrC" + k;
            // For row "#RwPendList[2]" and k 1, the icon selector is "#RwPendList[2] #PrC1Icon".
            return new Cell(p + "Icon", p + "Bag", p + "Special", p + "Rar", p + "Qty");
        }
    }

    private RewardCells() {
    }

    /**
     * Draw a reward into a clean cell: a type-appropriate icon over a quality ring + a quantity badge
     * shown only for amounts above one (commands stay badge-less).
     */
    public static void render(UICommandBuilder ui, Cell c, RewardView r, int amount) {
        // A null reward or a null type counts as "command", so it draws the special coin and never
        // gets a quantity badge.
        String type = type(r);
        switch (type) {
            case "item" -> {
                // An unresolvable item id falls back to the special coin.
                String id = Items.valid(r.itemId());
                if (id != null) {
                    ui.set(c.icon() + ".ItemId", id);
                    ui.set(c.icon() + ".Visible", true);
                    // ringOn only turns a ring on, and render never hides the icon, bag or coin.
                    // The cell must therefore start with all of them hidden.
                    Ui.ringOn(ui, c.rarityPrefix(), Items.rarity(id));
                } else {
                    ui.set(c.special() + ".Visible", true);
                }
            }
            case "lootbag" -> {
                String id = Items.valid(r.itemId());
                if (id != null) {
                    ui.set(c.icon() + ".ItemId", id);
                    ui.set(c.icon() + ".Visible", true);
                    Ui.ringOn(ui, c.rarityPrefix(), Items.rarity(id));
                } else {
                    // A lootbag without a valid item id shows the bag glyph instead of the coin.
                    ui.set(c.bag() + ".Visible", true);
                }
            }
            default -> ui.set(c.special() + ".Visible", true);  // mmo_xp / command
        }
        // The quantity badge shows for amounts above one, except on command rewards.
        boolean showQty = amount > 1 && !"command".equals(type);
        ui.set(c.qty() + ".Visible", showQty);
        if (showQty) ui.set(c.qty() + ".Text", BookText.n(amount));
    }

    /** "Name ×5" (count only when more than one) — the reward's readable name + amount. */
    public static Message label(RewardView r, int amount) {
        return switch (type(r)) {
            // An amount of one or less shows the bare item name with no count.
            case "item" -> amount > 1
                    ? Message.join(Items.name(r.itemId()), Message.raw(" \u00d7" + BookText.n(amount)))
                    : Items.name(r.itemId());
            case "lootbag" -> Message.raw(BookText.t("reward.lootbag", lootbagName(r)));
            // XP shows the reward's own amount, floored at zero, not the amount argument.
            case "mmo_xp" -> Message.raw(BookText.t("reward.xp", BookText.n(Math.max(0, r.amount())), skill(r.skill())));
            default -> Message.raw(BookText.t("reward.special"));
        };
    }

    /** A lootbag's display name — the translated {@code lootbag.name.<id>}, or a generic fallback. */
    public static String lootbagName(RewardView r) {
        return (r == null || r.lootbagId() == null)
                ? BookText.t("reward.lootbag_unknown")
                : BookText.raw("lootbag.name." + r.lootbagId());
    }

    public static String type(RewardView r) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "ITEM"
        // always matches "item".
        return r == null || r.type() == null ? "command" : r.type().toLowerCase(Locale.ROOT);
    }

    private static String skill(String skill) {
        if (skill == null || skill.isBlank()) return "";
        // For example, "MINING_SPEED" becomes "Mining speed". Only the first character is
        // capitalised.
        String s = skill.replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
