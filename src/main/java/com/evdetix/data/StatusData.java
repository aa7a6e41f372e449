/*
 * Turns one JSON object pushed by the server into a flat, mutable snapshot of the player's
 * territory, drill, war, diplomacy, treasury, negotiation and voice state, and answers a few
 * derived questions about it. parse first reads scalar fields and a handful of nested lists from
 * the optional "status" object, then reads the remaining lists from the top level. Each list comes
 * from a private helper that builds one DTO per array element with the shared str, bool and intv
 * readers, which turn a missing key into "", false or 0. A single catch around the body of parse
 * means the first malformed value ends parsing, and the snapshot keeps whatever was filled before
 * it. The remaining-minutes methods compare the parsed millisecond timestamps with the current
 * clock on every call.
 */
package com.evdetix.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器推送的状态快照（parse 自 JSON）。
 */
public class StatusData {

    // ========== 基础身份 ==========
    public String myName = "";
    public String territory = "";      // 所属领地；空=无
    /**
     * The "none" initializer only survives when the root has no "status" object or parse stops
     * before reaching it; a status object without a "role" key gives "" instead, because str
     * returns "" for a missing key.
     */
    public String role = "none";
    /**
     * Read with the same has-then-getAsBoolean test that bool uses, so a missing key gives false.
     */
    public boolean isOwner;
    public boolean isServerOp;
    public boolean canInvite, canKick, canManagePerms, canDeclareWar, canStartDrill, canManageTasks;
    public int maxSize, maxMembers, expansionLevel, effectiveMaxSize;
    /**
     * 3 is both the initializer and the fallback parse uses when "status" lacks "warLevelGap", so
     * the value is 3 whether the status object or only the key is missing.
     */
    public int warLevelGap = 3;
    public String createCost = "";     // 创建领地的消耗文案
    public String expandCost = "";     // 扩张消耗文案

    // ========== 演练 ==========
    public boolean drillActive;
    public String drillRole = "";
    public boolean isCommander;        // 队长身份（演练）
    public String myTeam = "";
    /**
     * drillRemainMin subtracts System.currentTimeMillis from this value, so it must be epoch
     * milliseconds; the 0 left by a missing key always reads as 0 minutes remaining.
     */
    public long drillEndsAt;           // 演练结束时间戳
    /**
     * canCommandNow only honours this flag while drillActive is also true.
     */
    public boolean canDrillCommand;    // 演练指挥权限

    // ========== 真实战争 ==========
    public boolean warActive;
    public String warAttacker = "";
    public String warDefender = "";
    /**
     * Epoch milliseconds like drillEndsAt; warRemainMin clamps a past or missing (0) value to 0
     * minutes.
     */
    public long warEndsAt;
    public int warAliveAttacker, warAliveDefender;
    public String warRole = "";
    public boolean isWarCommander;
    /**
     * canCommandNow only honours this flag while warActive is also true.
     */
    public boolean canWarCommand;
    public String warTeam = "";
    public int warMyCapitalTotal, warMyCapitalLeft, warEnemyCapitalTotal, warEnemyCapitalLeft;
    /**
     * Read as doubles, unlike the other war counters, and default to 0 when the key is absent.
     */
    public double warMyPush, warEnemyPush;

    // ========== 暴乱争夺 ==========
    public String claimOpenFor = "";   // 此领地正在争夺中
    /**
     * Same epoch-millisecond convention as the other deadlines; read by claimRemainMin.
     */
    public long claimDeadline;

    // ========== 外交 ==========
    public boolean isDiplomat, isForeignMinister, isTreasurer;
    public boolean isAuthorizedDiplomat;
    public String authTarget = "";
    public boolean canAppoint, canAuthorize;
    public boolean canPeacePropose;
    public boolean canCallPrivate, canCallDiplo; // 通讯权限

    // ========== 升级 ==========
    public int level;
    public String upgradeCost = "";
    public String upgradeReward = "";
    public int upgradeMaxLevel;
    public int nextUpgradeLevel;
    public boolean canUpgrade;
    public String upgradeBaseCost = "";
    /**
     * Holds the serialized text of whatever JSON value "upgradeLevelCosts" has, not a parsed
     * structure: "" when there is no status object, "{}" when status exists but lacks the key.
     */
    public String upgradeLevelCostsJson = "";  // 原始 JSON
    /**
     * Left as the immutable List.of() when "status" is absent, because only the status branch of
     * parse replaces it; otherwise it becomes a mutable ArrayList.
     */
    public List<UpgradeMaterialDto> upgradeMaterials = List.of(); // 含背包/金库数量

    // ========== 金库 ==========
    public boolean treasurySet;
    public String treasuryCenter = "";
    public int treasurySize, treasuryLevel;
    public String treasuryUpgradeCost = "";
    public boolean canUseTreasury, canManageZones;

    // ========== 海域/区域 ==========
    public String myRegionName = "";
    public int myCenterX, myCenterZ;
    public boolean canManageSea;
    public boolean canManageRegions;
    /**
     * Replaced by an ArrayList only inside the status branch, so without a "status" object it
     * stays the immutable empty list and adding to it would throw.
     */
    public List<SeaAreaInfo> mySeaAreas = List.of();

    // ========== 领地分区 ==========
    public List<ZoneInfo> myZones = List.of();

    // ========== 个人领地 ==========
    public List<PlotInfo> myPlots = List.of();
    public boolean isLandAdmin;
    public boolean canManagePlots;
    public int plotMaxChunks;            // 可申领的最大区块数

    // ========== 人员/队伍/任务 ==========
    public List<MemberDto> members = List.of();
    /**
     * Top-level lists such as this one are replaced by a fresh ArrayList whenever parse reaches
     * them, even when the key is absent, so only an exception earlier in parse leaves the
     * immutable initializer in place.
     */
    public List<String> requests = List.of();
    public List<String> whitelist = List.of();
    public List<String> allied = List.of();
    public List<TerritoryDto> territories = List.of();
    public List<AllyDto> allies = List.of();
    public List<TeamDto> teams = List.of();  // 演练队伍
    public List<TaskDto> tasks = List.of();
    public List<String> players = List.of();

    // ========== 敌军标记（真实战争） ==========
    public List<EnemyDto> enemies = List.of();

    // ========== 外交员/财务专属 ==========
    public List<DiploMemberDto> diploMembers = List.of();
    public List<LogDto> diploLogs = List.of();
    public List<ReqDto> reqIn = List.of();
    public List<ReqDto> reqOut = List.of();
    public List<String> peaceTargets = List.of();
    public List<TItemDto> treasuryItems = List.of();
    public List<TChestDto> treasuryChests = List.of();
    public List<String> treasuryCategories = List.of();
    public List<LogDto> treasuryLogs = List.of();
    public String myWarSide = "";    // 本领地的参战方
    public List<WarPartDto> warParts = List.of(); // 参战方列表
    public List<WarItemDto> joinableWars = List.of(); // 可参加的战争
    public boolean canJoinWar;               // 有无参加权限
    public boolean negotiationActive;        // 谈判进行中
    public boolean negotiationWinner;        // 本方是否胜方
    public int negotiationPoints;            // 本方谈判点数
    /**
     * negotiationRemainMin turns this into whole minutes left, clamped at 0.
     */
    public long negotiationDeadline;         // 谈判截止时间戳(毫秒)
    public String negotiationWinnerSide = ""; // 获胜方
    public double negotiationContribution;   // 本领地贡献度
    public List<NegotiationTargetDto> negotiationTargets = List.of(); // 谈判对象
    public List<NegotiationZoneDto> negotiationZones = List.of();     // 谈判区块
    /**
     * Both this list and negotiationOut are built by the same parseNegotiationProposals helper
     * from different status keys.
     */
    public List<NegotiationProposalDto> negotiationIn = List.of();  // 收到待处理
    public List<NegotiationProposalDto> negotiationOut = List.of(); // 已发出待处理
    public boolean voiceServer;              // 服务器是否支持语音
    public List<VoiceRoomDto> voiceRooms = List.of(); // 语音频道
    public List<CallDto> myCalls = List.of();         // 进行中的通话会话

    // ========== DTO 类 ==========
    public static class AllyDto {
        public String name;
        public double x, z;
        public String relation;
        /**
         * These initializers match the fallbacks in parseAllies, which uses them only when the key
         * is absent; a present but null "role" or "kind" becomes "" through str.
         */
        public String role = "member";
        public String kind = "territory";
    }

    /**
     * One element of the top-level "enemies" array; parseEnemies applies the same "member"
     * fallback to role as parseAllies does.
     */
    public static class EnemyDto {
        public String name;                  // 领地名
        public double x, z;                  // 坐标
        public String side;
        public String sideLabel;
        public String role = "member";
    }

    /**
     * Built by parseMembers; online is false when the key is missing.
     */
    public static class MemberDto {
        public String name;
        public String role;
        public boolean online;
    }

    /**
     * Built by parseTerritories, which assigns every field, so the strings are "" rather than null
     * after parsing.
     */
    public static class TerritoryDto {
        public String name;
        public String owner;
        public String state;
        public String dimension;
        public int centerX, centerZ, members, maxMembers, level;
    }

    public static class TeamDto {
        public String name;
        public String leader;
        public String scope = "";
        /**
         * parseTeams overwrites this with the element's "members" strings, or an empty ArrayList
         * when that key is missing.
         */
        public List<String> members = List.of();
    }

    /**
     * No initializers here, but parseTasks assigns all twelve fields, so a parsed task never holds
     * a null string.
     */
    public static class TaskDto {
        public String id, scope, territory, title, type, item, bounty, publisher;
        public int count, claimed;
        public boolean acceptedByMe, manualDone;
    }

    public static class DiploMemberDto {
        public String name;
        // 职位展示文本
        public String positions;
        /**
         * False unless the element carries "authorized": true.
         */
        public boolean authorized;
        public String authTarget;  // 被授权的目标领地
    }

    public static class LogDto {
        /**
         * Read with getAsLong and defaulting to 0L, so an entry without "time" sorts or displays
         * as the epoch start.
         */
        public long time;             // 毫秒时间戳
        public String text;
    }

    public static class ReqDto {
        /**
         * Shared by reqIn and reqOut; parseReqs sets all six strings, each "" when missing.
         */
        public String id, type, from, to, detail, status;
    }

    /**
     * One element of the top-level "treasuryItems" array, as built by parseTItems.
     */
    public static class TItemDto {
        public String item; public int count; public String category;
    }

    /**
     * One element of the top-level "treasuryChests" array; x, y and z are whole-number coordinates
     * read with intv.
     */
    public static class TChestDto {
        public int x, y, z, count;
        public String category;
    }

    /**
     * One element of "warParts"; push is the only double, and color is a plain int from intv with
     * 0 when missing.
     */
    public static class WarPartDto {
        public String name, side, sideLabel;
        public int alive, capitalLeft, capitalTotal;
        public double push;
        public int color;
    }

    /**
     * Read from the status object's "upgradeMaterials" array rather than the top level.
     */
    public static class UpgradeMaterialDto {
        public String item;
        public int need, inv, treasury;
    }

    public static class NegotiationTargetDto {
        public String name;
        public boolean winner;
    }

    /**
     * cost and chunks are ints read with intv, so a missing value shows as 0.
     */
    public static class NegotiationZoneDto {
        public String id, name, territory;
        public int level, chunks, cost;
        public boolean enabled;
    }

    /**
     * Shared by negotiationIn and negotiationOut; createdAt defaults to 0L like the other
     * timestamps.
     */
    public static class NegotiationProposalDto {
        public String id, type, from, to, zoneId, zoneName, item;
        public int count, points;
        public long createdAt;
    }

    public static class WarItemDto {
        public String key;
        public String label;
    }

    /**
     * canSpeak is false unless the element sets it.
     */
    public static class VoiceRoomDto {
        public String key;
        public String label;
        public boolean canSpeak;
    }

    public static class CallDto {
        public String id;
        public String type;
        public String label;
    }

    // ========== 解析 ==========
    public static StatusData parse(JsonObject root) {
        // The snapshot starts with every field initializer, so any key parse never reaches keeps
        // that initial value.
        StatusData d = new StatusData();
        // Everything below runs inside one try: the first exception (a non-object status, a
        // non-array list, a null handed to getAsBoolean or getAsInt, a non-numeric number) skips
        // every later assignment in this order, e.g. a bad "members" entry leaves allies through
        // myCalls as their initializers.
        try {
            // 基础
            if (root.has("status")) {
                // getAsJsonObject casts the value, so a "status" that is not a JSON object throws
                // into the catch below and nothing is filled.
                JsonObject s = root.getAsJsonObject("status");
                d.myName = str(s, "myName");
                d.territory = str(s, "territory");
                d.role = str(s, "role");
                d.isOwner = s.has("isOwner") && s.get("isOwner").getAsBoolean();
                d.isServerOp = bool(s, "isServerOp");
                d.canInvite = bool(s, "canInvite");
                d.canKick = bool(s, "canKick");
                d.canManagePerms = bool(s, "canManagePerms");
                d.canDeclareWar = bool(s, "canDeclareWar");
                d.canStartDrill = bool(s, "canStartDrill");
                d.canManageTasks = bool(s, "canManageTasks");
                d.maxSize = intv(s, "maxSize");
                d.maxMembers = intv(s, "maxMembers");
                // An explicit has-check instead of intv keeps 3 as the fallback, since intv would
                // give 0.
                d.warLevelGap = s.has("warLevelGap") ? s.get("warLevelGap").getAsInt() : 3;
                d.expansionLevel = intv(s, "expansionLevel");
                d.effectiveMaxSize = intv(s, "effectiveMaxSize");
                d.createCost = str(s, "createCost");
                d.expandCost = str(s, "expandCost");
                // 演练
                d.drillActive = bool(s, "drillActive");
                d.drillRole = str(s, "drillRole");
                d.isCommander = bool(s, "isCommander");
                d.myTeam = str(s, "myTeam");
                // Long timestamps have no reader helper, so each one repeats the has-check and
                // falls back to 0.
                d.drillEndsAt = s.has("drillEndsAt") ? s.get("drillEndsAt").getAsLong() : 0;
                d.canDrillCommand = bool(s, "canDrillCommand");
                // 真实战争
                d.warActive = bool(s, "warActive");
                d.warAttacker = str(s, "warAttacker");
                d.warDefender = str(s, "warDefender");
                d.warEndsAt = s.has("warEndsAt") ? s.get("warEndsAt").getAsLong() : 0;
                d.warAliveAttacker = intv(s, "warAliveAttacker");
                d.warAliveDefender = intv(s, "warAliveDefender");
                d.warRole = str(s, "warRole");
                d.isWarCommander = bool(s, "isWarCommander");
                d.canWarCommand = bool(s, "canWarCommand");
                d.warTeam = str(s, "warTeam");
                d.warMyCapitalTotal = intv(s, "warMyCapitalTotal");
                d.warMyCapitalLeft = intv(s, "warMyCapitalLeft");
                d.warEnemyCapitalTotal = intv(s, "warEnemyCapitalTotal");
                d.warEnemyCapitalLeft = intv(s, "warEnemyCapitalLeft");
                // Doubles also lack a helper; a missing push value becomes 0.0.
                d.warMyPush = s.has("warMyPush") ? s.get("warMyPush").getAsDouble() : 0;
                d.warEnemyPush = s.has("warEnemyPush") ? s.get("warEnemyPush").getAsDouble() : 0;
                // 暴乱争夺
                d.claimOpenFor = str(s, "claimOpenFor");
                d.claimDeadline = s.has("claimDeadline") ? s.get("claimDeadline").getAsLong() : 0;
                // 外交
                d.isDiplomat = bool(s, "isDiplomat");
                d.isForeignMinister = bool(s, "isForeignMinister");
                d.isTreasurer = bool(s, "isTreasurer");
                d.isAuthorizedDiplomat = bool(s, "isAuthorizedDiplomat");
                d.authTarget = str(s, "authTarget");
                d.canAppoint = bool(s, "canAppoint");
                d.canAuthorize = bool(s, "canAuthorize");
                d.canPeacePropose = bool(s, "canPeacePropose");
                d.canCallPrivate = bool(s, "canCallPrivate");
                d.canCallDiplo = bool(s, "canCallDiplo");
                // 升级/金库
                d.level = intv(s, "level");
                d.upgradeCost = str(s, "upgradeCost");
                d.upgradeReward = str(s, "upgradeReward");
                d.upgradeMaxLevel = intv(s, "upgradeMaxLevel");
                d.nextUpgradeLevel = intv(s, "nextUpgradeLevel");
                d.canUpgrade = bool(s, "canUpgrade");
                d.upgradeBaseCost = str(s, "upgradeBaseCost");
                // toString re-serializes the element, so a nested object arrives as its JSON text,
                // e.g. {"2":"..."}.
                d.upgradeLevelCostsJson = s.has("upgradeLevelCosts")
                        ? s.get("upgradeLevelCosts").toString() : "{}";
                // Nested arrays in status are read through the same helpers as top-level ones; a
                // missing key gives an empty ArrayList.
                d.upgradeMaterials = parseUpgradeMaterials(s, "upgradeMaterials");
                d.treasurySet = bool(s, "treasurySet");
                d.treasuryCenter = str(s, "treasuryCenter");
                d.treasurySize = intv(s, "treasurySize");
                d.treasuryLevel = intv(s, "treasuryLevel");
                d.treasuryUpgradeCost = str(s, "treasuryUpgradeCost");
                d.canUseTreasury = bool(s, "canUseTreasury");
                d.canManageZones = bool(s, "canManageZones");
                d.myWarSide = str(s, "myWarSide");
                d.canJoinWar = bool(s, "canJoinWar");
                d.voiceServer = bool(s, "voiceServer");
                d.negotiationActive = bool(s, "negotiationActive");
                d.negotiationWinner = bool(s, "negotiationWinner");
                d.negotiationPoints = intv(s, "negotiationPoints");
                d.negotiationDeadline = s.has("negotiationDeadline") ? s.get("negotiationDeadline").getAsLong() : 0;
                d.negotiationWinnerSide = str(s, "negotiationWinnerSide");
                d.negotiationContribution = s.has("negotiationContribution") ? s.get("negotiationContribution").getAsDouble() : 0;
                d.myZones = parseZones(s, "myZones");
                d.myRegionName = str(s, "myRegionName");
                d.myCenterX = intv(s, "myCenterX");
                d.myCenterZ = intv(s, "myCenterZ");
                d.canManageSea = bool(s, "canManageSea");
                d.canManageRegions = bool(s, "canManageRegions");
                d.mySeaAreas = parseSeaAreas(s, "mySeaAreas");
                d.myPlots = parsePlots(s, "myPlots");
                d.isLandAdmin = bool(s, "isLandAdmin");
                d.canManagePlots = bool(s, "canManagePlots");
                d.plotMaxChunks = intv(s, "plotMaxChunks");
                // 谈判
                d.negotiationTargets = parseNegotiationTargets(s, "negotiationTargets");
                d.negotiationZones = parseNegotiationZones(s, "negotiationZones");
                d.negotiationIn = parseNegotiationProposals(s, "negotiationIn");
                d.negotiationOut = parseNegotiationProposals(s, "negotiationOut");
            }
            // The remaining lists are read from the root, not from status, and run even when
            // status is missing.
            d.members = parseMembers(root, "members");
            d.allies = parseAllies(root, "allies");
            d.requests = parseStrings(root, "requests");
            d.whitelist = parseStrings(root, "whitelist");
            d.allied = parseStrings(root, "allied");
            d.territories = parseTerritories(root, "territories");
            d.teams = parseTeams(root, "teams");
            d.tasks = parseTasks(root, "tasks");
            d.players = parseStrings(root, "players");
            d.enemies = parseEnemies(root, "enemies");
            d.diploMembers = parseDiploMembers(root, "diploMembers");
            d.diploLogs = parseLogs(root, "diploLogs");
            d.reqIn = parseReqs(root, "reqIn");
            d.reqOut = parseReqs(root, "reqOut");
            d.peaceTargets = parseStrings(root, "peaceTargets");
            d.treasuryItems = parseTItems(root, "treasuryItems");
            d.treasuryChests = parseTChests(root, "treasuryChests");
            d.treasuryCategories = parseStrings(root, "treasuryCategories");
            d.treasuryLogs = parseLogs(root, "treasuryLogs");
            d.warParts = parseWarParts(root, "warParts");
            d.joinableWars = parseWarItems(root, "joinableWars");
            d.voiceRooms = parseVoiceRooms(root, "voiceRooms");
            d.myCalls = parseCalls(root, "myCalls");
        } catch (Exception ignored) {}
        // Returned whether or not the try finished.
        return d;
    }

    /**
     * Reads the root array under k into AllyDto objects, one per element, keeping array order.
     */
    private static List<AllyDto> parseAllies(JsonObject root, String k) {
        List<AllyDto> r = new ArrayList<>();
        // A missing key returns an empty mutable list rather than null, which is what every list
        // helper does.
        if (!root.has(k)) return r;
        // getAsJsonArray casts the value, so a key holding null or a non-array throws into parse's
        // catch.
        for (JsonElement e : root.getAsJsonArray(k)) {
            // Each element must be a JSON object; a bare string or number throws here.
            JsonObject o = e.getAsJsonObject();
            AllyDto a = new AllyDto();
            a.name = str(o, "name");
            // Coordinates are read as doubles and fall back to 0 when absent.
            a.x = o.has("x") ? o.get("x").getAsDouble() : 0;
            a.z = o.has("z") ? o.get("z").getAsDouble() : 0;
            a.relation = str(o, "relation");
            // The has-check applies "member" only to a missing key; a JSON null still reaches str
            // and becomes "".
            a.role = o.has("role") ? str(o, "role") : "member";
            a.kind = o.has("kind") ? str(o, "kind") : "territory";
            r.add(a);
        }
        return r;
    }

    /**
     * Same element-by-element pattern as parseAllies, adding side and sideLabel and dropping
     * relation and kind.
     */
    private static List<EnemyDto> parseEnemies(JsonObject root, String k) {
        List<EnemyDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            EnemyDto en = new EnemyDto();
            en.name = str(o, "name");
            en.x = o.has("x") ? o.get("x").getAsDouble() : 0;
            en.z = o.has("z") ? o.get("z").getAsDouble() : 0;
            en.side = str(o, "side");
            en.sideLabel = str(o, "sideLabel");
            en.role = o.has("role") ? str(o, "role") : "member";
            r.add(en);
        }
        return r;
    }

    /**
     * Fills id, name, territory, level and the two x/z pairs of each ZoneInfo; every value falls
     * back to "" or 0.
     */
    private static List<ZoneInfo> parseZones(JsonObject root, String k) {
        List<ZoneInfo> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            ZoneInfo z = new ZoneInfo();
            z.id = str(o, "id");
            z.name = str(o, "name");
            z.territory = str(o, "territory");
            z.level = intv(o, "level");
            z.x1 = intv(o, "x1");
            z.z1 = intv(o, "z1");
            z.x2 = intv(o, "x2");
            z.z2 = intv(o, "z2");
            r.add(z);
        }
        return r;
    }

    /**
     * Like parseZones, plus centerX, centerZ and color, all read as ints.
     */
    private static List<SeaAreaInfo> parseSeaAreas(JsonObject root, String k) {
        List<SeaAreaInfo> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            SeaAreaInfo s = new SeaAreaInfo();
            s.id = str(o, "id");
            s.name = str(o, "name");
            s.territory = str(o, "territory");
            s.x1 = intv(o, "x1");
            s.z1 = intv(o, "z1");
            s.x2 = intv(o, "x2");
            s.z2 = intv(o, "z2");
            s.centerX = intv(o, "centerX");
            s.centerZ = intv(o, "centerZ");
            s.color = intv(o, "color");
            r.add(s);
        }
        return r;
    }

    /**
     * Fills each PlotInfo from its element, with every string "" and every int 0 when missing,
     * except color.
     */
    private static List<PlotInfo> parsePlots(JsonObject root, String k) {
        List<PlotInfo> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            PlotInfo p = new PlotInfo();
            p.id = str(o, "id"); p.name = str(o, "name");
            p.owner = str(o, "owner"); p.ownerUuid = str(o, "ownerUuid");
            p.territory = str(o, "territory"); p.zoneId = str(o, "zoneId");
            p.city = str(o, "city");
            p.x1 = intv(o, "x1"); p.z1 = intv(o, "z1");
            p.x2 = intv(o, "x2"); p.z2 = intv(o, "z2");
            p.chunks = intv(o, "chunks");
            // The literal colour is used only when the key is absent; a present value, even 0, is
            // kept as given.
            p.color = o.has("color") ? intv(o, "color") : 0x5EC8F0;
            r.add(p);
        }
        return r;
    }

    /**
     * Members list in array order, with online false when missing.
     */
    private static List<MemberDto> parseMembers(JsonObject root, String k) {
        List<MemberDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            MemberDto m = new MemberDto();
            m.name = str(o, "name");
            m.role = str(o, "role");
            m.online = bool(o, "online");
            r.add(m);
        }
        return r;
    }

    /**
     * Field reads here follow no particular order; each key is looked up independently, so
     * reordering them changes nothing.
     */
    private static List<TerritoryDto> parseTerritories(JsonObject root, String k) {
        List<TerritoryDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            TerritoryDto t = new TerritoryDto();
            t.name = str(o, "name");
            t.owner = str(o, "owner");
            t.centerX = intv(o, "centerX");
            t.centerZ = intv(o, "centerZ");
            t.members = intv(o, "members");
            t.maxMembers = intv(o, "maxMembers");
            t.state = str(o, "state");
            t.dimension = str(o, "dimension");
            t.level = intv(o, "level");
            r.add(t);
        }
        return r;
    }

    /**
     * Each team's member names are read from the element itself by reusing parseStrings on the
     * nested object.
     */
    private static List<TeamDto> parseTeams(JsonObject root, String k) {
        List<TeamDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            TeamDto t = new TeamDto();
            t.name = str(o, "name");
            t.leader = str(o, "leader");
            t.scope = str(o, "scope");
            // parseStrings works on any JsonObject, so it reads this nested "members" array the
            // same way as top-level string lists.
            t.members = parseStrings(o, "members");
            r.add(t);
        }
        return r;
    }

    /**
     * count and claimed come through intv, so a task without them reports 0 for both.
     */
    private static List<TaskDto> parseTasks(JsonObject root, String k) {
        List<TaskDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            TaskDto t = new TaskDto();
            t.id = str(o, "id");
            t.scope = str(o, "scope");
            t.territory = str(o, "territory");
            t.title = str(o, "title");
            t.type = str(o, "type");
            t.item = str(o, "item");
            t.count = intv(o, "count");
            t.bounty = str(o, "bounty");
            t.claimed = intv(o, "claimed");
            t.acceptedByMe = bool(o, "acceptedByMe");
            t.publisher = str(o, "publisher");
            t.manualDone = bool(o, "manualDone");
            r.add(t);
        }
        return r;
    }

    /**
     * Shared by every plain-string list, top-level and nested; a missing key gives an empty
     * ArrayList.
     */
    private static List<String> parseStrings(JsonObject root, String k) {
        List<String> r = new ArrayList<>();
        if (!root.has(k)) return r;
        // getAsString accepts any primitive, so a number element such as 5 is stored as "5", while
        // an object or null element throws into parse's catch.
        for (JsonElement e : root.getAsJsonArray(k)) r.add(e.getAsString());
        return r;
    }

    /**
     * Builds the diplomat roster; authTarget stays "" for members without an "authTarget" key.
     */
    private static List<DiploMemberDto> parseDiploMembers(JsonObject root, String k) {
        List<DiploMemberDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            DiploMemberDto d = new DiploMemberDto();
            d.name = str(o, "name");
            d.positions = str(o, "positions");
            d.authorized = bool(o, "authorized");
            d.authTarget = str(o, "authTarget");
            r.add(d);
        }
        return r;
    }

    /**
     * Serves both diploLogs and treasuryLogs, keeping the server's element order.
     */
    private static List<LogDto> parseLogs(JsonObject root, String k) {
        List<LogDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            LogDto l = new LogDto();
            // Missing times become 0L, the same fallback as the other millisecond timestamps.
            l.time = o.has("time") ? o.get("time").getAsLong() : 0L;
            l.text = str(o, "text");
            r.add(l);
        }
        return r;
    }

    /**
     * Serves both reqIn and reqOut; all six fields are strings from str.
     */
    private static List<ReqDto> parseReqs(JsonObject root, String k) {
        List<ReqDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            ReqDto q = new ReqDto();
            q.id = str(o, "id"); q.type = str(o, "type"); q.from = str(o, "from");
            q.to = str(o, "to"); q.detail = str(o, "detail"); q.status = str(o, "status");
            r.add(q);
        }
        return r;
    }

    /**
     * Builds the entries of the "treasuryItems" array; count falls back to 0.
     */
    private static List<TItemDto> parseTItems(JsonObject root, String k) {
        List<TItemDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            TItemDto t = new TItemDto();
            t.item = str(o, "item"); t.count = intv(o, "count");
            t.category = str(o, "category");
            r.add(t);
        }
        return r;
    }

    /**
     * Builds the entries of the "treasuryChests" array with int coordinates and count.
     */
    private static List<TChestDto> parseTChests(JsonObject root, String k) {
        List<TChestDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            TChestDto c = new TChestDto();
            c.x = intv(o, "x"); c.y = intv(o, "y"); c.z = intv(o, "z");
            c.count = intv(o, "count"); c.category = str(o, "category");
            r.add(c);
        }
        return r;
    }

    /**
     * One WarPartDto per element of "warParts", in array order.
     */
    private static List<WarPartDto> parseWarParts(JsonObject root, String k) {
        List<WarPartDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            WarPartDto wp = new WarPartDto();
            wp.name = str(o, "name");
            wp.side = str(o, "side");
            wp.sideLabel = str(o, "sideLabel");
            wp.alive = intv(o, "alive");
            wp.capitalLeft = intv(o, "capitalLeft");
            wp.capitalTotal = intv(o, "capitalTotal");
            // push needs a has-check because there is no double helper; a missing value becomes 0.
            wp.push = o.has("push") ? o.get("push").getAsDouble() : 0;
            wp.color = intv(o, "color");
            r.add(wp);
        }
        return r;
    }

    /**
     * Reads key and label pairs for "joinableWars"; both are "" when missing.
     */
    private static List<WarItemDto> parseWarItems(JsonObject root, String k) {
        List<WarItemDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            WarItemDto wi = new WarItemDto();
            wi.key = str(o, "key");
            wi.label = str(o, "label");
            r.add(wi);
        }
        return r;
    }

    /**
     * canSpeak comes from bool, so a missing key means false.
     */
    private static List<VoiceRoomDto> parseVoiceRooms(JsonObject root, String k) {
        List<VoiceRoomDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            VoiceRoomDto vr = new VoiceRoomDto();
            vr.key = str(o, "key");
            vr.label = str(o, "label");
            vr.canSpeak = bool(o, "canSpeak");
            r.add(vr);
        }
        return r;
    }

    /**
     * One CallDto per element of "myCalls", each with id, type and label strings.
     */
    private static List<CallDto> parseCalls(JsonObject root, String k) {
        List<CallDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            CallDto cd = new CallDto();
            cd.id = str(o, "id");
            cd.type = str(o, "type");
            cd.label = str(o, "label");
            r.add(cd);
        }
        return r;
    }

    /**
     * Called from the status branch, so this list stays the immutable initializer when status is
     * absent.
     */
    private static List<NegotiationTargetDto> parseNegotiationTargets(JsonObject root, String k) {
        List<NegotiationTargetDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            NegotiationTargetDto nt = new NegotiationTargetDto();
            nt.name = str(o, "name");
            nt.winner = bool(o, "winner");
            r.add(nt);
        }
        return r;
    }

    /**
     * Reads each zone offered for negotiation; enabled is false unless set.
     */
    private static List<NegotiationZoneDto> parseNegotiationZones(JsonObject root, String k) {
        List<NegotiationZoneDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            NegotiationZoneDto z = new NegotiationZoneDto();
            z.id = str(o, "id");
            z.name = str(o, "name");
            z.territory = str(o, "territory");
            z.level = intv(o, "level");
            z.chunks = intv(o, "chunks");
            z.cost = intv(o, "cost");
            z.enabled = bool(o, "enabled");
            r.add(z);
        }
        return r;
    }

    /**
     * Used twice by parse, for "negotiationIn" and "negotiationOut" under status.
     */
    private static List<NegotiationProposalDto> parseNegotiationProposals(JsonObject root, String k) {
        List<NegotiationProposalDto> r = new ArrayList<>();
        if (!root.has(k)) return r;
        for (JsonElement e : root.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            NegotiationProposalDto np = new NegotiationProposalDto();
            np.id = str(o, "id");
            np.type = str(o, "type");
            np.from = str(o, "from");
            np.to = str(o, "to");
            np.zoneId = str(o, "zoneId");
            np.zoneName = str(o, "zoneName");
            np.item = str(o, "item");
            np.count = intv(o, "count");
            np.points = intv(o, "points");
            // Same 0L fallback as the other long timestamps in this class.
            np.createdAt = o.has("createdAt") ? o.get("createdAt").getAsLong() : 0L;
            r.add(np);
        }
        return r;
    }

    /**
     * Takes the status object, not the root, because "upgradeMaterials" is nested there; need, inv
     * and treasury are ints defaulting to 0.
     */
    private static List<UpgradeMaterialDto> parseUpgradeMaterials(JsonObject s, String k) {
        List<UpgradeMaterialDto> r = new ArrayList<>();
        if (!s.has(k)) return r;
        for (JsonElement e : s.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            UpgradeMaterialDto u = new UpgradeMaterialDto();
            u.item = str(o, "item");
            u.need = intv(o, "need");
            u.inv = intv(o, "inv");
            u.treasury = intv(o, "treasury");
            r.add(u);
        }
        return r;
    }

    // ========== 工具 ==========
    static String str(JsonObject o, String k) {
        // A missing key gives "", which is why string fields never end up null after parsing.
        if (!o.has(k)) return "";
        JsonElement e = o.get(k);
        // Unlike bool and intv, a JSON null is mapped to "" instead of reaching getAsString.
        return e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * A missing key gives false; a JSON null or an object value makes getAsBoolean throw, which
     * ends parse through its catch.
     */
    static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    /**
     * A missing key gives 0; getAsInt also accepts a numeric string such as "12", while a
     * non-numeric value throws.
     */
    static int intv(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsInt() : 0;
    }

    // 便捷判定
    public boolean canCommandNow() {
        // True when either mode grants command, e.g. drillActive with canDrillCommand false but
        // warActive with canWarCommand true still returns true.
        return (drillActive && canDrillCommand) || (warActive && canWarCommand);
    }

    /**
     * Integer division truncates, e.g. 125000 ms left gives 2 minutes, and 59000 ms gives 0.
     */
    public long drillRemainMin() {
        // A past deadline makes the quotient negative, e.g. -90000 / 60000 = -1, and Math.max
        // clamps it to 0; a missing (0) timestamp always yields 0.
        return Math.max(0, (drillEndsAt - System.currentTimeMillis()) / 60000);
    }

    /**
     * Same truncation and clamping as drillRemainMin, applied to warEndsAt.
     */
    public long warRemainMin() {
        return Math.max(0, (warEndsAt - System.currentTimeMillis()) / 60000);
    }

    /**
     * Reads claimDeadline against the current clock on every call; the value is not cached.
     */
    public long claimRemainMin() {
        return Math.max(0, (claimDeadline - System.currentTimeMillis()) / 60000);
    }

    /**
     * Same calculation for negotiationDeadline, returning 0 once the deadline has passed or when
     * it was never set.
     */
    public long negotiationRemainMin() {
        return Math.max(0, (negotiationDeadline - System.currentTimeMillis()) / 60000);
    }
}
