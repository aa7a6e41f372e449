package com.evdetix.client;

import com.google.gson.JsonObject;
import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import com.evdetix.network.ActionSender;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class TerritoryUiScreen extends Screen {

    // ----- live state -----
    private StatusData st = MapDataStore.status();

    // ----- owned widget references -----
    private EditBox taskTitleBox;
    private EditBox taskItemBox;
    private EditBox taskCountBox;
    private EditBox taskBountyBox;
    private EditBox taskScoreBox;
    private EditBox materialItemBox;
    private EditBox negItemBox;

    // ---- item search picker ----
    private String itemPickerTarget = "";
    private boolean itemPickerOpen;
    private EditBox itemSearchBox;
    private List<ItemEntry> itemPickerResults = List.of();
    private int pickerX;
    private int pickerY;
    private int pickerW;
    private int pickerH;
    private int pickerScroll;
    private String lastPickerQuery;

    private String taskScope = "territory";

    private String taskType = "SUBMIT_ITEM";

    private String dropdownId;
    private List<String> dropdownOptions;
    private String dropdownTitle = "";
    private int dropdownX, dropdownY;
    private String armySel = "";
    private String squadSel = "";
    private String vehicleSel = "";
    private EditBox armyNameBox;
    private EditBox armyGunBox;
    private EditBox armySpacingBox;
    private EditBox armyFollowBox;
    private EditBox armySplitBox;
    private EditBox armyCoordXBox;
    private EditBox armyCoordYBox;
    private EditBox armyCoordZBox;
    private EditBox armyVehicleTypeBox;
    private boolean armyDeleteArmed;
    private String armyEngagement = "AGGRESSIVE";
    private String armyFormation = "RING";
    private boolean armyAttackMonsters = true;

    /** Apply button-click actions forwarded from the army panels. */
    private void handleArmyButton(String a) {
        // One snapshot is read per click, and every lookup in this call uses it.
        ArmyDataStore.Snapshot s = ArmyDataStore.get();
        if (a.startsWith("army_sel:")) {
            // Each substring offset equals the length of its prefix, e.g. "army_sel:" is 9
            // characters, so renaming a prefix means updating its offset too.
            armySel = a.substring(9);
            // A new army clears the squad and vehicle selections and disarms delete, so a pending
            // confirm cannot hit the newly selected army.
            squadSel = "";
            vehicleSel = "";
            armyDeleteArmed = false;
            ArmyDataStore.ArmyDto ad = s.army(armySel);
            if (ad != null) {
                armyNameBox.m_94144_(ad.name);
            }
        } else if (a.startsWith("army_squad_sel:")) {
            squadSel = a.substring(15);
            ArmyDataStore.SquadDto sq = s.squad(squadSel);
            if (sq != null) {
                // A squad with no army keeps the current army selection.
                if (!sq.armyId.isEmpty()) {
                    armySel = sq.armyId;
                }
                syncArmyFields(sq);
            }
        } else if (a.startsWith("army_veh_sel:")) {
            vehicleSel = a.substring(13);
        } else if (a.startsWith("army_assign:")) {
            if (armySel.isEmpty()) return;
            JsonObject p = ActionSender.params("army", armySel);
            ActionSender.put(p, "squad", a.substring(12));
            ActionSender.send("assign_squad", p);
        } else if (a.startsWith("army_unassign:")) {
            send("unassign_squad", "squad", a.substring(14));
        } else if (a.startsWith("army_recruit:")) {
            JsonObject p = ActionSender.params("type", a.substring(13));
            // Sent even when no army is selected. The gun is always an empty string.
            ActionSender.put(p, "army", armySel);
            ActionSender.put(p, "gun", "");
            ActionSender.send("recruit", p);
        } else if (a.startsWith("army_vehicle_spawn:")) {
            JsonObject p = ActionSender.params("category", a.substring(19));
            ActionSender.put(p, "army", armySel);
            ActionSender.put(p, "type", armyVehicleTypeBox.m_94155_().trim());
            ActionSender.send("vehicle_spawn", p);
        } else if (a.startsWith("army_veh_assign:")) {
            JsonObject p = ActionSender.params("vehicle", a.substring(16));
            ActionSender.put(p, "army", armySel);
            ActionSender.send("vehicle_assign", p);
        } else if (a.startsWith("army_eng:")) {
            armyEngagement = a.substring(9);
        } else if (a.startsWith("army_form:")) {
            armyFormation = a.substring(10);
        } else if (a.equals("army_toggle_monsters")) {
            armyAttackMonsters = !armyAttackMonsters;
        } else if (a.equals("army_leader_pick")) {
            if (squadSel.isEmpty()) return;
            List<String> ln = new ArrayList<>();
            for (ArmyDataStore.PlayerDto p : s.players)
                ln.add(p.name + (p.online ? "" : " (离线)"));
            // The squad id is embedded in the dropdown id so the choice can be routed back to that
            // squad.
            openDropdownList("army_leader:" + squadSel, "任命小队长", ln);
        } else if (a.equals("army_auto_leaders")) {
            send("auto_leaders", "army", armySel);
        } else if (a.equals("army_move_pick") || a.equals("army_merge_pick")) {
            ArmyDataStore.SquadDto cur = s.squad(squadSel);
            if (cur == null) return;
            List<String> opts = new ArrayList<>();
            for (ArmyDataStore.SquadDto o : s.squads)
                if (!o.id.equals(cur.id) && o.type.equals(cur.type))
                    opts.add(o.typeName + " #" + armyShort(o.id));
            openDropdownList((a.equals("army_move_pick") ? "army_move:" : "army_merge:") + squadSel,
                    a.equals("army_move_pick") ? "转移兵力到" : "并入小队", opts);
        } else if (a.equals("army_gun_pick")) {
            openItemPicker("gun");
        } else if (a.equals("army_gun_apply")) {
            if (squadSel.isEmpty()) return;
            JsonObject p = ActionSender.params("squad", squadSel);
            ActionSender.put(p, "gun", armyGunBox.m_94155_().trim());
            ActionSender.send("set_gun", p);
        } else if (a.equals("army_route_here")) {
            sendArmyRoute("route_add", myPos());
        } else if (a.equals("army_route_map")) {
            // The squad takes precedence over the army. With neither selected, nothing opens.
            if (!squadSel.isEmpty()) MapScreen.openArmyRoutePicker("squad:" + squadSel);
            else if (!armySel.isEmpty()) MapScreen.openArmyRoutePicker("army:" + armySel);
        } else if (a.equals("army_route_clear")) {
            sendArmyRoute("route_clear", null);
        } else if (a.startsWith("army_dispatch_")) {
            String order = "MOVE";
            int[] pos = null;
            switch (a.substring(14)) {
                case "move_here":
                    order = "MOVE";
                    pos = myPos();
                    break;
                case "hold":
                    order = "HOLD";
                    break;
                case "follow":
                    order = "FOLLOW";
                    break;
                case "attack":
                    order = "ATTACK";
                    break;
                case "patrol":
                    order = "PATROL";
                    break;
                case "coord":
                    order = "MOVE";
                    // Blank or non-numeric fields fall back to 0, 64, 0, the same position myPos
                    // uses when there is no player.
                    pos = new int[]{parseIntOr(armyCoordXBox.m_94155_(), 0),
                            parseIntOr(armyCoordYBox.m_94155_(), 64), parseIntOr(armyCoordZBox.m_94155_(), 0)};
                    break;
                // Unknown dispatch suffixes return without sending anything.
                default:
                    return;
            }
            JsonObject p = ActionSender.params("order", order);
            // The squad takes precedence over the army. When both are empty, an empty army id is
            // still sent.
            if (!squadSel.isEmpty()) ActionSender.put(p, "squad", squadSel);
            else ActionSender.put(p, "army", armySel);
            if (pos != null) {
                ActionSender.put(p, "x", pos[0]);
                ActionSender.put(p, "y", pos[1]);
                ActionSender.put(p, "z", pos[2]);
            }
            ActionSender.send("dispatch", p);
        } else if (a.equals("army_veh_wp_here")) {
            if (vehicleSel.isEmpty()) return;
            int[] m = myPos();
            JsonObject p = ActionSender.params("vehicle", vehicleSel);
            ActionSender.put(p, "x", m[0]);
            ActionSender.put(p, "y", m[1]);
            ActionSender.put(p, "z", m[2]);
            ActionSender.send("vehicle_waypoint", p);
        } else if (a.equals("army_veh_map")) {
            if (!vehicleSel.isEmpty()) MapScreen.openArmyRoutePicker("vehicle:" + vehicleSel);
        } else if (a.equals("army_veh_clear")) {
            send("vehicle_clear_route", "vehicle", vehicleSel);
        } else if (a.equals("army_veh_order")) {
            ArmyDataStore.VehicleDto v = s.vehicle(vehicleSel);
            if (v == null) return;
            JsonObject p = ActionSender.params("vehicle", v.id);
            // Toggles between HOLD and PATROL. Any order other than HOLD becomes HOLD.
            ActionSender.put(p, "order", "HOLD".equals(v.order) ? "PATROL" : "HOLD");
            ActionSender.send("vehicle_order", p);
        } else if (a.equals("army_veh_fire") || a.equals("army_veh_mode")) {
            ArmyDataStore.VehicleDto v = s.vehicle(vehicleSel);
            if (v == null) return;
            JsonObject p = ActionSender.params("vehicle", v.id);
            // Both fields are always sent, and only the one named by the action flips. A routeMode
            // other than "ONCE" becomes "ONCE".
            ActionSender.put(p, "autoFire", a.equals("army_veh_fire") ? !v.autoFire : v.autoFire);
            ActionSender.put(p, "routeMode", a.equals("army_veh_mode") ? (v.routeMode.equals("ONCE") ? "LOOP" : "ONCE") : v.routeMode);
            ActionSender.send("vehicle_behavior", p);
        } else if (a.equals("army_behavior_apply")) {
            JsonObject p = ActionSender.params("engagement", armyEngagement);
            ActionSender.put(p, "formation", armyFormation);
            // Typed values are sent unclamped. Only invalid text falls back to 2 and 8.
            ActionSender.put(p, "spacing", parseIntOr(armySpacingBox.m_94155_(), 2));
            ActionSender.put(p, "followDistance", parseIntOr(armyFollowBox.m_94155_(), 8));
            ActionSender.put(p, "attackMonsters", armyAttackMonsters);
            if (!squadSel.isEmpty()) ActionSender.put(p, "squad", squadSel);
            else ActionSender.put(p, "army", armySel);
            ActionSender.send("set_behavior", p);
        } else if (a.equals("army_create")) {
            JsonObject p = new JsonObject();
            ActionSender.put(p, "name", armyNameBox.m_94155_().trim());
            ActionSender.send("create_army", p);
            // The name box is cleared after a create is sent.
            armyNameBox.m_94144_("");
        } else if (a.equals("army_rename")) {
            if (armySel.isEmpty()) return;
            JsonObject p = ActionSender.params("army", armySel);
            ActionSender.put(p, "name", armyNameBox.m_94155_().trim());
            ActionSender.send("rename_army", p);
        } else if (a.equals("army_delete_arm")) {
            // Deleting takes two clicks: arm first, then confirm.
            armyDeleteArmed = true;
        } else if (a.equals("army_delete_confirm")) {
            // send skips an empty army id, but the selection and the armed flag are cleared either
            // way.
            send("delete_army", "army", armySel);
            armySel = "";
            squadSel = "";
            vehicleSel = "";
            armyDeleteArmed = false;
        } else if (a.equals("army_commander")) {
            if (armySel.isEmpty()) return;
            List<String> nm = new ArrayList<>();
            for (ArmyDataStore.PlayerDto p : s.players) nm.add(p.name);
            // Unlike the leader list, these names carry no offline suffix, and the dropdown id
            // does not embed the army.
            openDropdownList("army_commander", "任命军队指挥官", nm);
        } else if (a.equals("army_split")) {
            if (squadSel.isEmpty()) return;
            JsonObject p = ActionSender.params("squad", squadSel);
            // Invalid text splits 1.
            ActionSender.put(p, "count", parseIntOr(armySplitBox.m_94155_(), 1));
            ActionSender.send("split_squad", p);
        }
    }

    /**
     * Targets the squad if one is selected, otherwise the army. A null pos sends no coordinates,
     * as route_clear does.
     */
    private void sendArmyRoute(String action, int[] pos) {
        JsonObject p = new JsonObject();
        if (!squadSel.isEmpty()) ActionSender.put(p, "squad", squadSel);
        else ActionSender.put(p, "army", armySel);
        if (pos != null) {
            ActionSender.put(p, "x", pos[0]);
            ActionSender.put(p, "y", pos[1]);
            ActionSender.put(p, "z", pos[2]);
        }
        ActionSender.send(action, p);
    }

    /**
     * Flooring makes negative coordinates round down: x = -0.5 gives -1, where a plain int cast
     * would give 0. With no local player it falls back to 0, 64, 0.
     */
    private int[] myPos() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return new int[]{0, 64, 0};
        return new int[]{(int) Math.floor(me.m_20185_()), (int) Math.floor(me.m_20186_()), (int) Math.floor(me.m_20189_())};
    }

    /**
     * Fills the behaviour controls from the squad. Missing engagement or formation fall back to
     * AGGRESSIVE and RING. Spacing shows at least 1 and follow distance at least 3, so a stored 0
     * displays as 1 and 3.
     */
    private void syncArmyFields(ArmyDataStore.SquadDto sq) {
        armyGunBox.m_94144_(sq.gun == null ? "" : sq.gun);
        armyEngagement = sq.engagement == null || sq.engagement.isEmpty() ? "AGGRESSIVE" : sq.engagement;
        armyFormation = sq.formation == null || sq.formation.isEmpty() ? "RING" : sq.formation;
        armySpacingBox.m_94144_(String.valueOf(Math.max(1, sq.spacing)));
        armyFollowBox.m_94144_(String.valueOf(Math.max(3, sq.followDistance)));
        armyAttackMonsters = sq.attackMonsters;
    }

    // ----- sending -----

    private void send(String action, String key, String value) {
        // Null or empty values are dropped, so actions on an empty selection send nothing.
        if (value == null || value.isEmpty()) return;
        ActionSender.send(action, ActionSender.params(key, value));
    }

    private void send(String action) {
        ActionSender.send(action);
    }

    private void sendTaskCreate() {
        JsonObject p = ActionSender.params("scope", taskScope);
        ActionSender.put(p, "title", taskTitleBox.m_94155_().trim());
        ActionSender.put(p, "type", taskType);
        ActionSender.put(p, "item", taskItemBox.m_94155_().trim());
        // Non-numeric counts become 1. Zero and negative numbers pass through.
        int qty = 1;
        try {
            qty = Integer.parseInt(taskCountBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
        }
        ActionSender.put(p, "count", qty);
        // Bounty text is sent as typed, without parsing.
        ActionSender.put(p, "bounty", taskBountyBox.m_94155_().trim());
        ActionSender.put(p, "bountyscore", taskScoreBox.m_94155_().trim());
        ActionSender.send("task_create", p);
    }

    // ----- anchored dropdown -----

    private void openDropdown(String id, String title) {
        this.dropdownId = id;
        this.dropdownTitle = title;
        // Copies the player list so later status updates do not change an open dropdown. The
        // dropdown opens at the fixed spot 100, 60.
        this.dropdownOptions = new ArrayList<>(st.players);
        this.dropdownX = 100;
        this.dropdownY = 60;
    }

    /** Opens a dropdown over the given options at a fixed position. */
    private void openDropdownList(String id, String title, List<String> opts) {
        this.dropdownId = id;
        this.dropdownTitle = title;
        this.dropdownOptions = new ArrayList<>(opts);
        this.dropdownX = 100;
        this.dropdownY = 60;
    }

    private List<String> memberNames() {
        List<String> r = new ArrayList<>();
        for (StatusData.MemberDto m : st.members) r.add(m.name);
        return r;
    }

    private List<String> landAdminNames() {
        List<String> r = new ArrayList<>();
        // Only members holding the land_admin position are listed.
        for (StatusData.DiploMemberDto m : st.diploMembers) if (m.positions.contains("land_admin")) r.add(m.name);
        return r;
    }

    private List<String> diplomatNames() {
        List<String> r = new ArrayList<>();
        for (StatusData.DiploMemberDto m : st.diploMembers) if (m.positions.contains("diplomat")) r.add(m.name);
        return r;
    }

    private List<String> onlineMemberNames() {
        List<String> r = new ArrayList<>();
        // Excludes offline members and the player themself.
        for (StatusData.MemberDto m : st.members) if (m.online && !m.name.equals(st.myName)) r.add(m.name);
        return r;
    }

    private List<String> otherTerritoryNames() {
        List<String> r = new ArrayList<>();
        // Excludes the player's own territory.
        for (StatusData.TerritoryDto t : st.territories) if (!t.name.equals(st.territory)) r.add(t.name);
        return r;
    }

    /**
     * One selectable item: the registry id (submitted to the server) and its localized display name
     * (shown and matched against the search box).
     */
    private static class ItemEntry {
        final String id;
        final String name;
        /**
         * For name "Iron Ingot" and id "minecraft:iron_ingot" this holds "iron ingot
         * minecraft:iron_ingot minecraft:iron ingot". Locale.ROOT keeps lowercasing the same in
         * every locale.
         */
        final String search; // lowercased "name id id_spaced"

        ItemEntry(String id, String name) {
            this.id = id;
            this.name = name;
            this.search = (name + " " + id + " " + id.replace('_', ' ')).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Shared by all instances and built only once, so items registered after the first build never
     * appear.
     */
    private static List<ItemEntry> ITEM_CATALOG;

    /**
     * Lazily builds the full item list from the Forge registry, skipping air, and caches it.
     */
    private static List<ItemEntry> itemCatalog() {
        if (ITEM_CATALOG != null) return ITEM_CATALOG;
        List<ItemEntry> list = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
            // Entries with no key, and air, are skipped.
            if (rl == null || "minecraft:air".equals(rl.toString())) continue;
            String name;
            try {
                name = new ItemStack(item).m_41786_().getString();
            } catch (Exception e) {
                name = rl.m_135815_();
            }
            list.add(new ItemEntry(rl.toString(), name));
        }
        // Sort by display name only when building the cache (one-time), not every keystroke.
        list.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        ITEM_CATALOG = list;
        return list;
    }

    /**
     * Re-filters the result list from the search box. Tokens are AND-matched against each item's
     * cached lowercased {@link ItemEntry#search}; results are capped at 60. No sort is performed here
     * (the catalog was pre-sorted once in {@link #itemCatalog()}), so this stays cheap per keystroke.
     */
    private void refreshItemPicker() {
        String query = itemSearchBox == null ? "" : itemSearchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        // Unchanged queries skip re-filtering, which keeps repeated refreshes cheap.
        if (query.equals(lastPickerQuery)) return;
        lastPickerQuery = query;
        // An empty query yields no tokens, so every entry matches and the first 60 are shown.
        String[] tokens = query.isEmpty() ? new String[0] : query.split("\\s+");
        List<ItemEntry> out = new ArrayList<>();
        List<ItemEntry> src;
        // The gun list is rebuilt from the store on every refresh rather than cached.
        if ("gun".equals(itemPickerTarget)) {
            // 枪械候选来自 ArmyDataStore 的枪械清单，而非全量物品目录。
            src = new ArrayList<>();
            for (ArmyDataStore.GunDto g : ArmyDataStore.get().guns) src.add(new ItemEntry(g.id, g.name));
        } else {
            src = itemCatalog();
        }
        for (ItemEntry e : src) {
            boolean ok = true;
            for (String t : tokens) {
                if (!e.search.contains(t)) {
                    ok = false;
                    break;
                }
            }
            if (ok) out.add(e);
            // Checked after adding, so at most 60 results are kept.
            if (out.size() >= 60) break; // plenty of hits; stop early
        }
        itemPickerResults = out;
        // New results always start scrolled to the top.
        pickerScroll = 0;
    }

    /**
     * Opens the item-search picker targeting one box. {@code target}: {@code "task"} =
     * loot bounty item, {@code "upgrade"} = territory-upgrade material item, {@code "neg"} = negotiation
     * additional/treasure item, {@code "bounty"} = bounty reward list, {@code "gun"} = squad gun.
     */
    private void openItemPicker(String target) {
        this.itemPickerTarget = target;
        this.itemPickerOpen = true;
        // Closes any open dropdown so it and the picker are never shown together.
        this.dropdownId = null;
        this.pickerScroll = 0;
        // Resetting to null forces the next refresh to run even when the query is empty again,
        // which would otherwise match the previous query and return early.
        this.lastPickerQuery = null;
        blurBoxes();
        itemSearchBox.m_94144_("");
        itemSearchBox.m_252865_(-1000);
        itemSearchBox.m_253211_(-1000);
        itemSearchBox.m_93692_(true);
        m_7522_(itemSearchBox);
        refreshItemPicker();
    }

    private void closeItemPicker() {
        itemPickerOpen = false;
        itemSearchBox.m_93692_(false);
        itemSearchBox.m_252865_(-1000);
        itemSearchBox.m_253211_(-1000);
        m_7522_(null);
    }

    /** Writes the picked registry id into the target box. */
    private void applyPickedItem(String id) {
        if (itemPickerTarget == null) return;
        EditBox dest = null;
        switch (itemPickerTarget) {
            case "task":
                taskItemBox.m_94144_(id);
                dest = taskItemBox;
                break;
            case "upgrade":
                materialItemBox.m_94144_(id);
                dest = materialItemBox;
                break;
            case "neg":
                negItemBox.m_94144_(id);
                dest = negItemBox;
                break;
            case "bounty":
                // Appends "id:1" as a comma-separated entry: "a:1" plus a pick of b gives
                // "a:1,b:1", and a trailing comma is reused rather than doubled.
                String cur = taskBountyBox.m_94155_().trim();
                String add = id + ":1";
                if (cur.isEmpty()) taskBountyBox.m_94144_(add);
                else if (cur.endsWith(",")) taskBountyBox.m_94144_(cur + add);
                else taskBountyBox.m_94144_(cur + "," + add);
                dest = taskBountyBox;
                break;
            case "gun":
                armyGunBox.m_94144_(id);
                dest = armyGunBox;
                break;
            // Unknown targets write nothing, but the picker still closes.
            default:
                break;
        }
        closeItemPicker();
        if (dest != null) focusBox(dest);
    }

    private void layoutItemPicker() {
        // Width is f_96543_ minus 60, clamped to 260..460: 300 gives 260 and 1000 gives 460.
        // Height works the same way with 160..320.
        this.pickerW = Math.min(460, Math.max(260, this.f_96543_ - 60));
        this.pickerH = Math.min(320, Math.max(160, this.f_96544_ - 60));
        // The 8 minimum keeps the picker on screen even when it is wider than f_96543_: 200 gives
        // (200 - 260) / 2 = -30, which becomes 8.
        this.pickerX = Math.max(8, (this.f_96543_ - pickerW) / 2);
        this.pickerY = Math.max(8, (this.f_96544_ - pickerH) / 2);
    }

}
