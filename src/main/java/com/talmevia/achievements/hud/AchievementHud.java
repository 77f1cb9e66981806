package com.talmevia.achievements.hud;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.book.BookService;
import com.talmevia.achievements.book.EntryState;
import com.talmevia.achievements.book.EntryView;
import com.talmevia.achievements.book.HudPrefs;
import com.talmevia.achievements.book.RewardView;
import com.talmevia.achievements.book.UnlockNotice;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.ui.book.BookModel;
import com.talmevia.achievements.ui.book.BookText;
import com.talmevia.achievements.ui.book.Defs;
import com.talmevia.achievements.ui.book.RewardCells;
import com.talmevia.achievements.ui.book.Ui;
import com.kyuubisoft.core.api.ToastLane;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The tracker stack plus the transient "Earned" toast / "You have N rewards"
 * hint - ONE CustomUIHud mounted under {@code ks.achievements.hud}.
 */
public class AchievementHud extends CustomUIHud {

    public static final String HUD_KEY = "ks.achievements.hud";

    /** Z-order of our mount on the shared Custom UI stack. */
    public static final int Z_ORDER = 50;

    /**
     * Time after a build during which {@link #push()} does not send a diff;
     * the caller retries on a later tick instead.
     */
    private static final long BUILD_GRACE_MS = 1000L;

    /** Toast row reservation in the toast lane. */
    private static final int TOAST_ROW_HEIGHT = 84;

    /** Hint row reservation in the toast lane. */
    private static final int HINT_ROW_HEIGHT = 40;

    private static final String MUTED = "#938f86";
    private static final String TEXT = "#eef0f4";

    private final AchievementPlugin plugin;
    /** The PlayerRef of THIS HUD instance, used for every render and translation. */
    private final PlayerRef playerRef;

    /**
     * Zero means build() has not run yet; push() then refuses to diff, and the service keeps the
     * player dirty to retry.
     */
    private volatile long builtAtMs = 0L;
    /**
     * Written from the map-visibility listener and read while rendering on the world thread, so it
     * is volatile.
     */
    private volatile boolean mapOpen = false;

    /** The one current banner; null = idle. */
    public sealed interface Banner permits Unlock, Hint {}

    public record Unlock(UnlockNotice notice) implements Banner {}

    public record Hint(int count) implements Banner {}

    /**
     * Set by the service on the world thread and read by render; null means both the toast and
     * hint rows are hidden.
     */
    private volatile Banner banner;

    /** The toast lane's y for the current banner (px, banner top edge). */
    private volatile int bannerTop = 68;

    public AchievementHud(PlayerRef playerRef, AchievementPlugin plugin) {
        super(playerRef, HUD_KEY, Z_ORDER);
        this.playerRef = playerRef;
        this.plugin = plugin;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("Hud/Achievements/AchievementHud.ui");
        render(ui);
        // Stamped after rendering, so the push grace counts from the end of the build.
        builtAtMs = System.currentTimeMillis();
    }

    /**
     * Re-renders the frame as a diff once the build grace has elapsed.
     * Returns true when it pushed.
     */
    boolean push() {
        // A never-built HUD has no base for a diff. Within 1000 ms of a build, nothing is sent
        // either.
        if (builtAtMs == 0L
                || (System.currentTimeMillis() - builtAtMs) < BUILD_GRACE_MS) {
            return false;
        }
        UICommandBuilder ui = new UICommandBuilder();
        render(ui);
        update(false, ui);
        return true;
    }

    /** The open map covers the tracker. */
    void setMapOpen(boolean open) {
        this.mapOpen = open;
    }

    /** Shows (or clears) the one banner at its lane offset. */
    void setBanner(Banner banner, int top) {
        // The top is written before the volatile banner. A render that reads the new banner
        // therefore also sees its top.
        this.bannerTop = top;
        this.banner = banner;
    }

    static int rowHeight(Banner banner) {
        // Every non-Hint banner reserves the toast height. The lane claim and the row anchor both
        // use this, so their heights match.
        return banner instanceof Hint ? HINT_ROW_HEIGHT : TOAST_ROW_HEIGHT;
    }

    private void render(UICommandBuilder ui) {
        // Tracker and banner are rendered into the same builder, so every frame or diff carries
        // both.
        KsLang.run(playerRef, () -> {
            renderTracker(ui);
            renderBanner(ui);
        });
    }

    // ---- tracker ----

    private void renderTracker(UICommandBuilder ui) {
        BookService svc = plugin.getBookService();
        // Without a book service, only the tracker is hidden; the banner below still renders.
        if (svc == null) {
            ui.set("#ACHud.Visible", false);
            return;
        }
        HudPrefs prefs = svc.hudPrefs(playerRef.getUuid());
        List<EntryView> tracked = new ArrayList<>();
        // Null entries are dropped here, so card() never receives one.
        for (EntryView e : svc.tracked(playerRef.getUuid())) {
            // A hidden secret must never leak through the HUD.
            if (e != null && e.state() != EntryState.HIDDEN) {
                tracked.add(e);
            }
        }
        // The count comes from the filtered list, so tracked.get(i) for i < cards is always in
        // range.
        int cards = HudModel.visibleCards(tracked.size(), prefs.maxTracked());
        // A missing config counts as enabled.
        boolean globalOn = plugin.getAchievementConfig() == null
                || plugin.getAchievementConfig().isTrackerHudEnabled();
        boolean show = HudModel.showTracker(globalOn, prefs.enabled(),
                mapOpen, cards, prefs.hideWhenEmpty());
        ui.set("#ACHud.Visible", show);
        if (!show) {
            return;
        }

        for (int i = 0; i < HudModel.MAX_CARDS; i++) {
            boolean visible = i < cards;
            // Every slot is set each frame, so a diff also hides cards left over from a previous
            // frame. With 2 cards, gap 0 shows and gap 1 does not.
            ui.set("#ACC" + i + ".Visible", visible);
            // The gap only between two filled slots.
            ui.set("#ACG" + i + ".Visible", visible && i < cards - 1);
            if (visible) {
                card(ui, i, tracked.get(i), prefs.showProgress());
            }
        }
        // The footer also shows with zero cards, which happens only when hideWhenEmpty is off; it
        // then uses the empty text.
        ui.set("#ACFoot.Visible", true);
        ui.set("#ACFoot.Text", BookText.hud(
                cards > 0 ? "footer" : "footer_empty"));
    }

    private void card(UICommandBuilder ui, int i, EntryView e, boolean showProgress) {
        String p = "#ACC" + i;
        String ring = BookModel.ring(e.difficulty());
        Ui.icon(ui, p + "Icon", e.iconItem());
        Ui.ring(ui, p + "Rar", ring);
        ui.setObject(p + "Dot.Background",
                Ui.texture("Achievements/dot-" + ring + ".png"));

        // With no category, the kind line is just the difficulty, with no leading middot.
        String category = e.category() != null ? BookText.category(e.category()) : "";
        String kind = category.isEmpty()
                ? BookText.difficulty(e.difficulty())
                : category + " \u00b7 " + BookText.difficulty(e.difficulty());
        ui.set(p + "Kind.Text", kind);

        double fraction = BookModel.fraction(e.have(), e.need());
        ui.set(p + "Pct.Text", BookText.t("percent",
                BookModel.percent(fraction)));
        ui.set(p + "Name.Text", BookText.name(e.achievementId()));

        ui.set(p + "Prog.Visible", showProgress);
        if (showProgress) {
            Ui.fill(ui, p + "Fill", fraction, HudModel.BAR_INNER);
            // The count is clamped to the need: 12 of 10 shows "10 / 10".
            ui.set(p + "Count.Text", BookText.n(Math.min(e.have(), e.need()))
                    + " / " + BookText.n(e.need()));
        }
        // A compact card gets its own, smaller height.
        Ui.height(ui, p, HudModel.cardHeight(showProgress));
    }

    // ---- toast / hint ----

    private void renderBanner(UICommandBuilder ui) {
        Banner current = banner;
        ui.set("#ACToast.Visible", current instanceof Unlock);
        ui.set("#ACHint.Visible", current instanceof Hint);
        // The anchor is only moved while a banner exists. When cleared, both rows are simply
        // hidden.
        if (current != null) {
            // Uses the same height the lane claimed for this banner in advanceBanner.
            ui.setObject("#ACToastRow.Anchor",
                    ToastLane.rowAnchor(bannerTop, rowHeight(current)));
        }

        if (current instanceof Unlock u) {
            toast(ui, u.notice());
        } else if (current instanceof Hint h) {
            // The service only queues hints with a count of at least 1; exactly 1 uses the
            // singular text.
            ui.set("#ACHintText.TextSpans", Message.join(new Message[]{
                    Message.raw(h.count() == 1
                            ? BookText.hud("hint_one")
                            : BookText.hud("hint", h.count())).color(TEXT),
                    Message.raw(" \u00b7 /ksrewards").color(MUTED)}));
        }
    }

    private void toast(UICommandBuilder ui, UnlockNotice n) {
        Defs.Info info = Defs.of(n.achievementId());
        Ui.icon(ui, "#ACToastIcon", info.icon());
        Ui.ring(ui, "#ACToastRar", BookModel.ring(info.difficulty()));

        ui.set("#ACToastHead.Text", BookText.hud("toast_head"));
        // Zero or negative points leave the points text empty.
        ui.set("#ACToastPts.Text", n.points() > 0
                ? BookText.hud("toast_points", BookText.n(n.points())) : "");
        ui.set("#ACToastName.Text", BookText.name(n.achievementId()));

        // The sub line: title and reward segments, joined by middots.
        List<Message> parts = new ArrayList<>();

        if (n.titleId() != null) {
            // The lifted colour may carry an alpha pair, which rgb strips before Message#color.
            Message title = Message.raw(BookText.title(n.titleId()))
                    .color(rgb(BookModel.lift(n.titleColor())))
                    .bold(true);
            parts.add(Ui.fill(BookText.hud("toast_title"),
                    MUTED, title));
        }

        // The first reward's label, with a +N badge when there are several.
        // A pending reward is labelled as waiting, not as granted.
        List<RewardView> rewards =
                n.rewards() != null ? n.rewards() : java.util.List.of();
        if (!rewards.isEmpty()) {
            RewardView first = rewards.get(0);
            // An amount of 0 or less is labelled as 1.
            Message label = RewardCells.label(first,
                    Math.max(1, first.amount())).color(TEXT);
            // Three rewards show the first label plus " +2".
            if (rewards.size() > 1) {
                label = Message.join(new Message[]{label,
                        Message.raw(" +" + (rewards.size() - 1)).color(MUTED)});
            }
            String rewardTemplate = BookText.hud(n.rewardsPending()
                    ? "toast_reward_waiting" : "toast_reward_got");
            parts.add(Ui.fill(rewardTemplate, MUTED, label));
        }

        // With no title and no reward, a fallback keeps the sub line from being empty.
        if (parts.isEmpty()) {
            parts.add(Message.raw(BookText.hud("toast_none")).color(MUTED));
        }

        List<Message> joined = new ArrayList<>();
        // Separators go only between parts: two parts give "A · B".
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                joined.add(Message.raw(" \u00b7 ").color(MUTED));
            }
            joined.add(parts.get(i));
        }
        ui.set("#ACToastSub.TextSpans", Message.join(
                joined.toArray(new Message[0])));
    }

    /** "#rrggbbaa" to the "#rrggbb" Message#color takes. */
    private static String rgb(String rrggbbaa) {
        // "#aabbccdd" becomes "#aabbcc". A string of 7 characters or fewer is returned unchanged.
        return rrggbbaa.length() >= 7 ? rrggbbaa.substring(0, 7) : rrggbbaa;
    }
}
