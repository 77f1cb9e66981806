// Stand-in console verbs of the game server (not the real API): written from this plug-in's calls; thin dispatch into the stand-ins.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

final class HostVerbs {
    private static final String[][] ARMOR_SLOTS = {
        {"Head", "Helmet"}, {"Chest", "Cuirass"}, {"Hands", "Gloves"}, {"Legs", "Leg", "Pants", "Boots", "Feet"}};

    private HostVerbs() {}

    static void register() {
        HytaleServer.registerVerb("join", (s, a) -> join(s, a[0]));
        HytaleServer.registerVerb("leave", (s, a) -> leave(s, player(s, a)));
        HytaleServer.registerVerb("op", (s, a) -> player(s, a).getPlayerRef().setOp(true));
        HytaleServer.registerVerb("perm", (s, a) -> player(s, a).getPlayerRef().setPermission(a[1], Boolean.parseBoolean(a[2])));
        HytaleServer.registerVerb("cmd", (s, a) -> s.getCommandRegistry().dispatch(player(s, a).getPlayerRef(), rest(a, 1)));
        HytaleServer.registerVerb("console", (s, a) -> s.getCommandRegistry().dispatch(ConsoleSender.INSTANCE, rest(a, 0)));
        HytaleServer.registerVerb("say", (s, a) -> say(s, player(s, a).getPlayerRef(), rest(a, 1)));
        HytaleServer.registerVerb("wait", (s, a) -> Thread.sleep((long) (Double.parseDouble(a[0]) * 1000)));
        HytaleServer.registerVerb("stop", (s, a) -> s.stop());
        HytaleServer.registerVerb("give", (s, a) -> give(player(s, a), a[1], Integer.parseInt(a[2])));
        HytaleServer.registerVerb("equip", (s, a) -> equip(player(s, a), a[1]));
        HytaleServer.registerVerb("hold", (s, a) -> hold(player(s, a), a[1]));
        HytaleServer.registerVerb("use", (s, a) -> use(player(s, a)));
        HytaleServer.registerVerb("show", (s, a) -> HytaleServer.println(ui(s, a).show()));
        HytaleServer.registerVerb("click", (s, a) -> ui(s, a).click(String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
        HytaleServer.registerVerb("type", (s, a) -> ui(s, a).type(a[1], a[2]));
        HytaleServer.registerVerb("enter", (s, a) -> ui(s, a).enter(String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
        HytaleServer.registerVerb("close", (s, a) -> ui(s, a).closePage());
    }

    static Player player(HytaleServer s, String[] a) {
        Player p = a.length > 0 ? s.getPlayer(a[0]) : null;
        if (p == null) throw new IllegalArgumentException("no such player: " + (a.length > 0 ? a[0] : ""));
        return p;
    }

    private static UiClient ui(HytaleServer s, String[] a) {
        return UiClient.of(player(s, a).getPlayerRef());
    }

    /** The words from index {@code from} on, re-quoted where they hold blanks. */
    private static String rest(String[] a, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < a.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(a[i].contains(" ") ? '"' + a[i] + '"' : a[i]);
        }
        return sb.toString();
    }

    private static void join(HytaleServer s, String name) {
        if (s.getPlayer(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        UiClient.forget(uuid); // a connecting client starts with an empty screen
        PlayerRef ref = new PlayerRef(uuid, name);
        Player player = new Player(ref, s.getWorld());
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(Player.getComponentType(), player);
        holder.addComponent(PlayerRef.getComponentType(), ref);
        holder.addComponent(Nameplate.getComponentType(), new Nameplate(name));
        s.getEventRegistry().dispatch(new PlayerConnectEvent(holder, ref));
        player.setReference(s.getWorld().getEntityStore().getStore().addEntity(holder));
        s.addPlayer(player);
        HytaleServer.println("* " + name + " joined");
        s.getEventRegistry().dispatch(new AddPlayerToWorldEvent(holder));
        s.getEventRegistry().dispatch(new PlayerReadyEvent(player.getReference(), player));
    }

    private static void leave(HytaleServer s, Player player) {
        s.getEventRegistry().dispatch(new PlayerDisconnectEvent(player.getPlayerRef()));
        s.getWorld().getEntityStore().getStore().removeEntity(player.getReference());
        s.removePlayer(player);
        UiClient.forget(player.getUuid());
        HytaleServer.println("* " + player.getDisplayName() + " left");
    }

    /** Chat: the async handlers run, then the formatted line (or "<Name>: text") is shown. */
    private static void say(HytaleServer s, PlayerRef sender, String text) {
        PlayerChatEvent e = s.getEventRegistry().dispatch(new PlayerChatEvent(sender));
        if (e.isCancelled()) return;
        PlayerChatEvent.Formatter f = e.getFormatter();
        HytaleServer.println(f != null ? f.format(sender, text).getText() : "<" + sender.getUsername() + ">: " + text);
    }

    private static void changed(Player player) {
        Ref<EntityStore> ref = player.getReference();
        ref.getStore().invoke(ref, new InventoryChangeEvent());
    }

    private static void give(Player player, String itemId, int n) {
        ItemStack left = player.getInventory().getCombinedHotbarFirst().addItemStack(new ItemStack(itemId, n)).getRemainder();
        if (left != null) HytaleServer.println("* inventory full, " + left.getQuantity() + " left over");
        changed(player);
    }

    private static void equip(Player player, String itemId) {
        ItemContainer armor = player.getInventory().getArmor();
        short slot = -1;
        for (short i = 0; i < ARMOR_SLOTS.length && slot < 0; i++) {
            for (String part : ARMOR_SLOTS[i]) {
                if (itemId.contains("_" + part)) slot = i;
            }
        }
        for (short i = 0; i < armor.getCapacity() && slot < 0; i++) {
            if (armor.getItemStack(i) == null) slot = i;
        }
        armor.setItemStackForSlot(slot < 0 ? 0 : slot, new ItemStack(itemId, 1));
        changed(player);
    }

    private static void hold(Player player, String itemId) {
        Inventory inv = player.getInventory();
        inv.getHotbar().setItemStackForSlot(inv.getActiveHotbarSlot(), new ItemStack(itemId, 1));
        changed(player);
    }

    /** Runs the held item's "Use" interaction, found through the item asset and the interaction registry. */
    private static void use(Player player) throws Exception {
        ItemStack held = player.getInventory().getItemInHand();
        if (held == null || held.isEmpty()) throw new IllegalStateException(player.getDisplayName() + " holds nothing");
        Item item = Item.getAssetMap().getAsset(held.getItemId());
        String id = item != null ? item.getInteraction("Use") : null;
        Class<? extends Interaction> type = id != null ? Interaction.CODEC.get(id) : null;
        if (type == null) throw new IllegalStateException(held.getItemId() + " has no registered Use interaction");
        Constructor<? extends Interaction> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Ref<EntityStore> ref = player.getReference();
        InteractionContext ctx = new InteractionContext(new CommandBuffer<>(ref.getStore()), ref);
        ctor.newInstance().run(InteractionType.Use, ctx, new CooldownHandler());
        if (ctx.getState().state == InteractionState.Failed) HytaleServer.println("* interaction " + id + " failed");
    }
}
