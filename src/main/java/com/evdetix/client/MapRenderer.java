/*
 * Draws each map layer onto a GuiGraphics surface from world coordinates, converting every point
 * with a ViewTransform's toScreenX/toScreenZ and the viewport size. The area layers (territories,
 * named areas, sea areas, zones, plots) share one pattern: project the two corners, skip boxes
 * lying more than 16 px off-screen, fill, draw a border whose width grows with scale, then add
 * centred labels only when a scale threshold and a width check pass. The point layers (waypoints,
 * allies, enemies, treasuries, player) cull by a pixel margin and draw small fixed-size icons. War
 * routes go through drawLine, which first clips each segment with clipToView. No state is kept
 * between calls apart from the constant arrow table, so the caller chooses the layer order and
 * later calls paint over earlier ones.
 */
package com.evdetix.client;

import com.mojang.math.Axis;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.NamedRegionInfo;
import com.evdetix.data.PlotInfo;
import com.evdetix.data.Region;
import com.evdetix.data.SeaAreaInfo;
import com.evdetix.data.StatusData;
import com.evdetix.data.TreasuryInfo;
import com.evdetix.data.Waypoint;
import com.evdetix.data.ZoneInfo;
import com.evdetix.render.TerrainCache;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Static draw routines for the map layers, each mapping world coordinates through a
 * {@link ViewTransform}.
 */
public final class MapRenderer {
    /**
     * All members are static, so the class is never instantiated.
     */
    private MapRenderer() {}

    // Player-arrow half-widths per row, from the tip (y=-9) downwards.
    private static final int[] ARROW_HB = {0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4};

    /** Terrain backdrop: one texture quad per cached chunk visible in the viewport. */
    public static void drawTerrain(GuiGraphics g, ClientLevel level, ViewTransform t, int viewW, int viewH) {
        if (level == null) return;
        // Treats scale as screen pixels per block to get the view's half-extent in blocks; for
        // example, viewW=320 at scale 2 gives 80 blocks either side of centerX.
        double bw = viewW / 2.0 / t.scale;
        double bh = viewH / 2.0 / t.scale;
        // Chunk indices come from floor division by 16, so negative coordinates land in the right
        // chunk; with centerX=100 and bw=80 this gives x0=1 and x1=11, and both ends are included
        // by the loop.
        int x0 = (int) Math.floor((t.centerX - bw) / 16.0);
        int x1 = (int) Math.floor((t.centerX + bw) / 16.0);
        int z0 = (int) Math.floor((t.centerZ - bh) / 16.0);
        int z1 = (int) Math.floor((t.centerZ + bh) / 16.0);
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                ChunkPos cp = new ChunkPos(cx, cz);
                int sx = (int) Math.round(t.toScreenX(cx * 16.0, viewW));
                int sy = (int) Math.round(t.toScreenZ(cz * 16.0, viewH));
                // The quad side is 16 blocks in pixels, for example 32 at scale 2; the floor of 1
                // keeps far-zoomed chunks from vanishing to zero width.
                int size = Math.max(1, (int) Math.round(16 * t.scale));
                // Called once for every visible chunk on every frame, so TerrainCache is what
                // keeps this from rebuilding textures each time.
                TerrainCache.ChunkTex tex = TerrainCache.getOrBuild(level, cp);
                if (tex == null) {
                    // No texture for this chunk: a neutral placeholder keeps missing area distinguishable.
                    g.m_280509_(sx, sy, sx + size, sy + size, 0xFF445544);
                } else {
                    // Samples the full 16x16 texture and stretches it over the size-by-size quad
                    // at the chunk's projected top-left corner.
                    g.m_280411_(tex.location, sx, sy, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
                }
            }
        }
    }

    /** Territory regions: low-alpha fill + border + labels. */
    public static void drawRegions(GuiGraphics g, List<Region> regions, ViewTransform t,
                                   int viewW, int viewH, boolean showLabels) {
        // Every label width in this method is measured with this font, so the fit checks match the
        // drawn text.
        Font fr = Minecraft.m_91087_().f_91062_;
        for (Region r : regions) {
            int x0 = (int) Math.round(t.toScreenX(r.x1, viewW));
            int z0 = (int) Math.round(t.toScreenZ(r.z1, viewH));
            int x1 = (int) Math.round(t.toScreenX(r.x2, viewW));
            int z1 = (int) Math.round(t.toScreenZ(r.z2, viewH));
            // Culls boxes lying wholly outside the view plus a 16 px margin; this assumes x1 and
            // z1 are the larger corners after projection.
            if (x1 < -16 || z1 < -16 || x0 > viewW + 16 || z0 > viewH + 16) continue;

            // ORs a low alpha byte onto the region colour for the translucent fill, while the edge
            // colour below forces full alpha over only the RGB bits.
            int fill = 0x26000000 | r.color;   // weak fill
            int edge = 0xFF000000 | (r.color & 0x00FFFFFF);
            // The border thickens with zoom: scale 1 gives round(1.0)=1 px, scale 4 gives
            // round(2.5)=3 px, and small scales are held at 1 px.
            int bw = Math.max(1, (int) Math.round(t.scale * 0.5 + 0.5));

            // Right and bottom are drawn at x1+1 and z1+1 so the far edge pixel is included; the
            // four border strips below use the same inclusive bounds.
            g.m_280509_(x0, z0, x1 + 1, z1 + 1, fill);
            g.m_280509_(x0, z0, x1 + 1, z0 + bw, edge);
            g.m_280509_(x0, z1 + 1 - bw, x1 + 1, z1 + 1, edge);
            g.m_280509_(x0, z0, x0 + bw, z1 + 1, edge);
            g.m_280509_(x1 + 1 - bw, z0, x1 + 1, z1 + 1, edge);

            // Territory labels appear only at scale 0.12 or more, a stricter threshold than the
            // 0.08 used for named areas.
            if (showLabels && t.scale >= 0.12) {
                int cx = (x0 + x1) / 2;
                int cy = (z0 + z1) / 2;
                String name = r.label();
                String coord = "[\u9886\u5730] " + r.centerX + "," + r.centerZ;
                int nw = fr.m_92895_(name);
                int cw = fr.m_92895_(coord);
                int pillW = Math.abs(x1 - x0);
                // The name and the coordinate line must both fit inside the box's pixel width,
                // otherwise no text is drawn at all, which keeps small boxes unlabelled.
                if (nw <= pillW && cw <= pillW) {
                    int nameColor = 0xFF000000 | (r.color & 0x00FFFFFF);
                    g.m_280488_(fr, name, cx - nw / 2, cy - 9, nameColor);
                    g.m_280488_(fr, coord, cx - cw / 2, cy + 1, 0xFFDDDDDD);
                    // The owner line is optional: it is skipped when empty and also skipped on its
                    // own when it is wider than the box.
                    if (!r.owner.isEmpty()) {
                        int ow = fr.m_92895_(r.owner);
                        if (ow <= pillW) g.m_280488_(fr, r.owner, cx - ow / 2, cy + 10, 0xFFAAAAAA);
                    }
                }
            }
        }
    }

    /** Named areas: light tint, dashed border, centered name pill. */
    public static void drawNamedRegions(GuiGraphics g, List<NamedRegionInfo> list, ViewTransform t,
                                        int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (NamedRegionInfo n : list) {
            int x0 = (int) Math.round(t.toScreenX(n.x1, viewW));
            int z0 = (int) Math.round(t.toScreenZ(n.z1, viewH));
            int x1 = (int) Math.round(t.toScreenX(n.x2, viewW));
            int z1 = (int) Math.round(t.toScreenZ(n.z2, viewH));
            if (x1 < -16 || z1 < -16 || x0 > viewW + 16 || z0 > viewH + 16) continue;

            // The configured colour is used only for the dashed border and the name, while the
            // fill tint is one of two fixed colours.
            int base = 0xFF000000 | (n.color & 0x00FFFFFF);
            // Very light tint so the terrain stays readable; high seas blue, other areas grey.
            g.m_280509_(x0, z0, x1 + 1, z1 + 1, n.isHighSeas() ? 0x332F6FD0 : 0x269AA0A6);

            // Dashed border (quiet vs the solid territory border).
            int bw = Math.max(1, (int) Math.round(t.scale * 0.45 + 0.5));
            // Dash length scales with zoom but is never under 6 px; at scale 1 it is 8 px,
            // followed by an 8 px gap, so the pattern repeats every 16 px.
            int dash = Math.max(6, (int) Math.round(t.scale * 8));
            for (int x = x0; x < x1; x += dash * 2) {
                // The last dash on each edge is cut at x1+1 so it never overshoots the box corner.
                int xe = Math.min(x + dash, x1 + 1);
                g.m_280509_(x, z0, xe, z0 + bw, base);
                g.m_280509_(x, z1 + 1 - bw, xe, z1 + 1, base);
            }
            for (int z = z0; z < z1; z += dash * 2) {
                int ze = Math.min(z + dash, z1 + 1);
                g.m_280509_(x0, z, x0 + bw, ze, base);
                g.m_280509_(x1 + 1 - bw, z, x1 + 1, ze, base);
            }

            // Named areas are labelled from scale 0.08 upward, which is a lower threshold than
            // territories and sea areas use.
            if (showLabels && !(t.scale < 0.08)) {
                int cx = (x0 + x1) / 2;
                int cy = (z0 + z1) / 2;
                String name = n.name + " [" + n.typeName + "]";
                String coord = "\u4E2D\u5FC3 " + n.centerX + "," + n.centerZ;
                int nw = fr.m_92895_(name);
                int cw = fr.m_92895_(coord);
                int pillW = Math.abs(x1 - x0);
                if (nw <= pillW && cw <= pillW) {
                    // A translucent dark pill 10 px tall sits behind the name, 2 px wider than the
                    // text on each side; the coordinate line below it has no pill.
                    g.m_280509_(cx - nw / 2 - 2, cy - 15, cx + nw / 2 + 2, cy - 5, 0x99000000);
                    g.m_280488_(fr, name, cx - nw / 2, cy - 14, base);
                    g.m_280488_(fr, coord, cx - cw / 2, cy - 3, 0xFFCCCCCC);
                }
            }
        }
    }

    /** Sea areas: cool tint, solid border, name + centre. */
    public static void drawSeaAreas(GuiGraphics g, List<SeaAreaInfo> list, ViewTransform t,
                                    int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (SeaAreaInfo s : list) {
            int x0 = (int) Math.round(t.toScreenX(s.x1, viewW));
            int z0 = (int) Math.round(t.toScreenZ(s.z1, viewH));
            int x1 = (int) Math.round(t.toScreenX(s.x2, viewW));
            int z1 = (int) Math.round(t.toScreenZ(s.z2, viewH));
            if (x1 < -16 || z1 < -16 || x0 > viewW + 16 || z0 > viewH + 16) continue;

            int base = 0xFF000000 | (s.color & 0x00FFFFFF);
            // Light blue tint.
            g.m_280509_(x0, z0, x1 + 1, z1 + 1, 0x302FA8C8);

            int bw = Math.max(1, (int) Math.round(t.scale * 0.45 + 0.5));
            g.m_280509_(x0, z0, x1 + 1, z0 + bw, base);
            g.m_280509_(x0, z1 + 1 - bw, x1 + 1, z1 + 1, base);
            g.m_280509_(x0, z0, x0 + bw, z1 + 1, base);
            g.m_280509_(x1 + 1 - bw, z0, x1 + 1, z1 + 1, base);

            // Sea labels use the same 0.12 scale threshold as territories and the same pill layout
            // as named areas.
            if (showLabels && !(t.scale < 0.12)) {
                int cx = (x0 + x1) / 2;
                int cy = (z0 + z1) / 2;
                String name = "\u2248 " + s.name + " [\u6D77\u57DF]";
                String coord = "\u4E2D\u5FC3 " + s.centerX + "," + s.centerZ;
                int nw = fr.m_92895_(name);
                int cw = fr.m_92895_(coord);
                int pillW = Math.abs(x1 - x0);
                if (nw <= pillW && cw <= pillW) {
                    g.m_280509_(cx - nw / 2 - 2, cy - 15, cx + nw / 2 + 2, cy - 5, 0x99000000);
                    g.m_280488_(fr, name, cx - nw / 2, cy - 14, base);
                    g.m_280488_(fr, coord, cx - cw / 2, cy - 3, 0xFFCCEEFF);
                }
            }
        }
    }

    /** War routes: colored polyline + numbered knots (all points but the last). */
    public static void drawWarRoutes(GuiGraphics g, List<MapDataStore.WarRouteInfo> routes,
                                     ViewTransform t, int viewW, int viewH) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (MapDataStore.WarRouteInfo r : routes) {
            // A route needs at least two points to form a segment, so shorter routes draw nothing,
            // knots included.
            if (r.points.size() < 2) continue;
            int color = 0xFF000000 | (r.color & 0x00FFFFFF);
            // px and py carry the previous projected point; they are read only when i>0, so the
            // initial zeros are never drawn.
            int px = 0, py = 0;
            for (int i = 0; i < r.points.size(); i++) {
                int[] p = r.points.get(i);
                int sx = (int) Math.round(t.toScreenX(p[0], viewW));
                int sy = (int) Math.round(t.toScreenZ(p[1], viewH));
                // The segment goes in before the knot at its end, so each knot covers that
                // segment's end point.
                if (i > 0) drawLine(g, px, py, sx, sy, color, viewW, viewH);
                px = sx;
                py = sy;
                // The last point gets no knot or number, and knots are numbered from 1 in the
                // order of the list.
                if (i != r.points.size() - 1) {
                    // Knot: dark ring + colour core.
                    g.m_280509_(sx - 3, sy - 3, sx + 4, sy + 4, 0xCC000000);
                    g.m_280509_(sx - 2, sy - 2, sx + 3, sy + 3, color);
                    g.m_280488_(fr, String.valueOf(i + 1), sx + 5, sy - 4, color);
                }
            }
        }
    }

    /**
     * The part of a segment inside -2..viewW by -2..viewH (Liang-Barsky) as {x0, y0, x1, y1}, or
     * null when none of it is, so a line's capped steps are spent on screen however far off an
     * end lies.
     */
    static int[] clipToView(int x0, int y0, int x1, int y1, int viewW, int viewH) {
        // t0 and t1 bound the kept part of the parameter range 0..1 along the segment; each of the
        // four view edges can only narrow that range.
        double t0 = 0, t1 = 1;
        // p holds the direction terms and q the distances to the edges x=-2, x=viewW, y=-2 and
        // y=viewH; p<0 means the segment runs into that edge, and p>0 means it runs out of it.
        double[] p = {x0 - x1, x1 - x0, y0 - y1, y1 - y0};
        double[] q = {x0 + 2, viewW - x0, y0 + 2, viewH - y0};
        for (int k = 0; k < 4; k++) {
            // A segment parallel to an edge (p=0) either lies wholly outside that edge, when q<0,
            // and is rejected, or is unaffected by it.
            if (p[k] == 0) { if (q[k] < 0) return null; }
            else if (p[k] < 0) t0 = Math.max(t0, q[k] / p[k]);
            else t1 = Math.min(t1, q[k] / p[k]);
        }
        // An empty range means no part lies in the view. For example, (-100,50) to (100,50) with
        // viewW=200 gives t0=98/200=0.49, so the start clips to x=-100+98=-2.
        if (t0 > t1) return null;
        int dx = x1 - x0, dy = y1 - y0;
        // The clipped ends are rounded back to whole pixels from the original start point and
        // delta.
        return new int[]{x0 + (int) Math.round(t0 * dx), y0 + (int) Math.round(t0 * dy),
                x0 + (int) Math.round(t1 * dx), y0 + (int) Math.round(t1 * dy)};
    }

    /** Bresenham line drawn in 2x2 pixel steps, capped at 4096 steps, over its part inside the view. */
    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int viewW, int viewH) {
        int[] c = clipToView(x0, y0, x1, y1, viewW, viewH);
        // A fully off-screen segment is dropped before any stepping starts.
        if (c == null) return;
        x0 = c[0]; y0 = c[1]; x1 = c[2]; y1 = c[3];
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        // Standard integer Bresenham error term; it handles all octants because sx and sy carry
        // the direction and the two ifs can step both axes in one pass.
        int err = dx - dy;
        int x = x0, y = y0, guard = 0;
        // Stops after 4096 squares even if (x1, y1) has not been reached, which bounds the work.
        while (guard++ < 4096) {
            // Each step moves one pixel but draws a 2x2 square, so neighbouring squares overlap
            // into a line about 2 px thick.
            g.m_280509_(x, y, x + 2, y + 2, color);
            // The end point is drawn before this check, so a zero-length clipped segment still
            // yields one square.
            if (x == x1 && y == y1) break;
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /** Military waypoints: glyph badge for attack/defend/rally, diamond otherwise; name, distance. */
    public static void drawWaypoints(GuiGraphics g, List<Waypoint> waypoints, ViewTransform t,
                                     int viewW, int viewH, double playerX, double playerZ,
                                     boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (Waypoint wp : waypoints) {
            int sx = (int) Math.round(t.toScreenX(wp.x, viewW));
            int sy = (int) Math.round(t.toScreenZ(wp.z, viewH));
            // Culling uses a 60 px margin, wider than the unit markers' 20 px, which appears to
            // leave room for the labels drawn to the right of the marker.
            if (sx < -60 || sy < -60 || sx > viewW + 60 || sy > viewH + 60) continue;

            // Only these three exact type strings get a glyph badge; any other type, including
            // null, falls through to the diamond.
            boolean tactical = "attack".equals(wp.type) || "defend".equals(wp.type)
                    || "rally".equals(wp.type);
            int core = 0xFF000000 | (wp.color & 0x00FFFFFF);
            if (tactical) {
                String glyph = "attack".equals(wp.type) ? "\u653B"
                        : "defend".equals(wp.type) ? "\u5B88" : "\u96C6";
                g.m_280509_(sx - 5, sy - 5, sx + 6, sy + 6, 0xDD000000);
                // The glyph is drawn in the waypoint colour on a dark 11x11 square centred on the
                // point.
                g.m_280488_(fr, glyph, sx - 3, sy - 4, core);
            } else {
                // Other waypoints: a square rotated 45 degrees into a diamond.
                int r = Math.max(3, (int) Math.round(t.scale * 1.4));
                // The transform is saved, moved to the marker centre and rotated, so the
                // rectangles below are given around (0,0); the closing call restores it so later
                // layers are not rotated.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(sx, sy, 0.0F);
                g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.toRadians(45.0)));
                // A black square one pixel larger sits behind the coloured one and shows as a 1 px
                // outline after rotation.
                g.m_280509_(-r - 1, -r - 1, r + 1, r + 1, 0xFF000000);
                g.m_280509_(-r, -r, r, r, core);
                g.m_280168_().m_85849_();
            }
            // showLabels only gates the text; markers are drawn either way.
            if (showLabels) {
                // Straight-line distance in the XZ plane in world blocks, rounded to whole metres;
                // for example, a waypoint at (30,40) seen from (0,0) shows 50m.
                double d = Math.sqrt((wp.x - playerX) * (wp.x - playerX)
                        + (wp.z - playerZ) * (wp.z - playerZ));
                g.m_280488_(fr, wp.name, sx + 9, sy - 5, core);
                // A non-empty suffix goes before the distance, separated by two spaces.
                g.m_280488_(fr, (wp.suffix.isEmpty() ? "" : wp.suffix + "  ") + Math.round(d) + "m",
                        sx + 9, sy + 5, 0xFFAAAAAA);
            }
        }
    }

    /** Allies: rank-weighted marker in relation color + name. Commander ★ / leader ▲. */
    public static void drawAllies(GuiGraphics g, List<StatusData.AllyDto> allies, ViewTransform t,
                                  int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (StatusData.AllyDto a : allies) {
            int sx = (int) Math.round(t.toScreenX(a.x, viewW));
            int sy = (int) Math.round(t.toScreenZ(a.z, viewH));
            if (sx < -20 || sy < -20 || sx > viewW + 20 || sy > viewH + 20) continue;
            // Any relation other than the three named ones gets the default purple.
            int color = switch (a.relation) {
                case "teammate" -> 0xFF44FFAA;
                case "territory" -> 0xFF44AAFF;
                case "whitelist" -> 0xFF66CCFF;
                default -> 0xFF8877FF;
            };
            // ally=true makes the marker body use the relation colour.
            drawUnitMarker(g, fr, sx, sy, a.role, true, color);
            if (showLabels) {
                g.m_280488_(fr, rolePrefix(a.role) + a.name, sx + 7, sy - 4, color);
            }
        }
    }

    /** Enemies: red marker + name, same rank weighting as drawAllies. */
    public static void drawEnemies(GuiGraphics g, List<StatusData.EnemyDto> enemies, ViewTransform t,
                                   int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (StatusData.EnemyDto e : enemies) {
            int sx = (int) Math.round(t.toScreenX(e.x, viewW));
            int sy = (int) Math.round(t.toScreenZ(e.z, viewH));
            if (sx < -20 || sy < -20 || sx > viewW + 20 || sy > viewH + 20) continue;
            // With ally=false, drawUnitMarker paints the body in its own fixed red, so the colour
            // passed here does not affect the body.
            drawUnitMarker(g, fr, sx, sy, e.role, false, 0xFFFF6A6A);
            if (showLabels) {
                g.m_280488_(fr, rolePrefix(e.role) + e.name, sx + 7, sy - 4, 0xFFFF9A9A);
            }
        }
    }

    private static String rolePrefix(String role) {
        // A null role is mapped to the empty string before the switch, so it gets no prefix
        // instead of failing.
        return switch (role == null ? "" : role) {
            case "commander" -> "\u2605 ";
            case "leader" -> "\u25B2 ";
            default -> "";
        };
    }

    /** Rank-weighted unit icon: commander ★ + bar, leader stepped ▲, others a square dot. */
    private static void drawUnitMarker(GuiGraphics g, Font fr, int sx, int sy,
                                       String role, boolean ally, int color) {
        // Allies take the caller's colour for the body, while enemies always get a fixed red
        // regardless of the colour argument.
        int body = ally ? color : 0xFFFF5A5A;
        if ("commander".equals(role)) {
            g.m_280509_(sx - 6, sy - 6, sx + 7, sy + 7, 0xCC000000);
            // The star is drawn as text, gold for allies and orange for enemies, on a 13x13 dark
            // square.
            g.m_280488_(fr, "\u2605", sx - 4, sy - 4, ally ? 0xFFFFD24A : 0xFFFF8A3D);
            g.m_280509_(sx - 1, sy + 2, sx + 2, sy + 3, body); // small bar under the star
        } else if ("leader".equals(role)) {
            g.m_280509_(sx - 4, sy - 4, sx + 5, sy + 5, 0xCC000000);
            // The four strips widen from 3 to 9 px going down, stacking into a stepped triangle
            // inside a 9x9 dark square.
            g.m_280509_(sx - 1, sy - 3, sx + 2, sy - 2, body);
            g.m_280509_(sx - 2, sy - 2, sx + 3, sy - 1, body);
            g.m_280509_(sx - 3, sy - 1, sx + 4, sy, body);
            g.m_280509_(sx - 4, sy, sx + 5, sy + 2, body);
        } else {
            // Ordinary units are three nested squares: a 7x7 dark rim, a 5x5 body and a 3x3 centre
            // that is white for allies and pale red for enemies.
            g.m_280509_(sx - 3, sy - 3, sx + 4, sy + 4, 0xCC000000);
            g.m_280509_(sx - 2, sy - 2, sx + 3, sy + 3, body);
            g.m_280509_(sx - 1, sy - 1, sx + 2, sy + 2, ally ? 0xFFFFFFFF : 0xFFFFD0D0);
        }
    }

    /** Administrative zones: low-alpha fill + border, capital ★, labels. */
    public static void drawZones(GuiGraphics g, List<ZoneInfo> zones, ViewTransform t,
                                 int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (ZoneInfo z : zones) {
            int x0 = (int) Math.round(t.toScreenX(z.x1, viewW));
            int z0 = (int) Math.round(t.toScreenZ(z.z1, viewH));
            int x1 = (int) Math.round(t.toScreenX(z.x2, viewW));
            int z1 = (int) Math.round(t.toScreenZ(z.z2, viewH));
            if (x1 < -16 || z1 < -16 || x0 > viewW + 16 || z0 > viewH + 16) continue;

            int base = 0xFF000000 | (z.color & 0x00FFFFFF);
            // This is the lightest fill of the area layers (alpha byte 0x14), with a full-alpha
            // border drawn below.
            g.m_280509_(x0, z0, x1 + 1, z1 + 1, 0x14000000 | z.color);
            int bw = Math.max(1, (int) Math.round(t.scale * 0.4 + 0.5));
            g.m_280509_(x0, z0, x1 + 1, z0 + bw, base);
            g.m_280509_(x0, z1 + 1 - bw, x1 + 1, z1 + 1, base);
            g.m_280509_(x0, z0, x0 + bw, z1 + 1, base);
            g.m_280509_(x1 + 1 - bw, z0, x1 + 1, z1 + 1, base);

            int cx = (x0 + x1) / 2;
            int cy = (z0 + z1) / 2;
            // The capital star is drawn even when showLabels is false; only the text below is
            // gated.
            if (z.isCapital()) {
                g.m_280488_(fr, "\u2605", cx - 3, cy - 8, 0xFFFFD24A);
                // Capital names show from scale 0.10, while ordinary zone names need 0.18, so
                // capitals are named further out; neither label is checked against the box width.
                if (showLabels && t.scale >= 0.10) {
                    String label = z.name + " [\u9996\u90FD]";
                    g.m_280488_(fr, label, cx - fr.m_92895_(label) / 2, cy + 2, 0xFFFFD24A);
                }
            } else if (showLabels && t.scale >= 0.18) {
                String label = z.name;
                g.m_280488_(fr, label, cx - fr.m_92895_(label) / 2, cy - 4, base);
            }
        }
    }

    /** Subdivision plots: tint + border with corner ticks, name and owner labels. */
    public static void drawPlots(GuiGraphics g, List<PlotInfo> plots, ViewTransform t,
                                 int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (PlotInfo p : plots) {
            int x0 = (int) Math.round(t.toScreenX(p.x1, viewW));
            int z0 = (int) Math.round(t.toScreenZ(p.z1, viewH));
            int x1 = (int) Math.round(t.toScreenX(p.x2, viewW));
            int z1 = (int) Math.round(t.toScreenZ(p.z2, viewH));
            if (x1 < -16 || z1 < -16 || x0 > viewW + 16 || z0 > viewH + 16) continue;

            int base = 0xFF000000 | (p.color & 0x00FFFFFF);
            g.m_280509_(x0, z0, x1 + 1, z1 + 1, 0x30000000 | p.color);
            int bw = Math.max(1, (int) Math.round(t.scale * 0.45 + 0.5));
            g.m_280509_(x0, z0, x1 + 1, z0 + bw, base);
            g.m_280509_(x0, z1 + 1 - bw, x1 + 1, z1 + 1, base);
            g.m_280509_(x0, z0, x0 + bw, z1 + 1, base);
            g.m_280509_(x1 + 1 - bw, z0, x1 + 1, z1 + 1, base);
            // Corner ticks read as "subdivision" grid marks.
            int L = Math.max(3, (int) Math.round(t.scale * 1.6));
            // Each tick is bw+1 thick, one pixel more than the border, so the corners read heavier
            // than the edges.
            g.m_280509_(x0, z0, x0 + L, z0 + bw + 1, base);
            g.m_280509_(x1 + 1 - L, z0, x1 + 1, z0 + bw + 1, base);
            g.m_280509_(x0, z1 + 1 - bw - 1, x0 + L, z1 + 1, base);
            g.m_280509_(x1 + 1 - L, z1 + 1 - bw - 1, x1 + 1, z1 + 1, base);

            // Plot labels need scale 0.14 or more and a box at least 34 px wide before any text
            // width is measured.
            if (showLabels && !(t.scale < 0.14) && (x1 - x0) >= 34) {
                String name = p.name;
                String sub = p.owner + " \u00B7 " + p.cityLabel();
                int cx = (x0 + x1) / 2;
                int cy = (z0 + z1) / 2;
                // Both lines must fit within the box width; otherwise neither is drawn, so the two
                // pills always appear together.
                if (fr.m_92895_(name) <= x1 - x0 && fr.m_92895_(sub) <= x1 - x0) {
                    g.m_280509_(cx - fr.m_92895_(name) / 2 - 2, cy - 12, cx + fr.m_92895_(name) / 2 + 2, cy - 2, 0x99000000);
                    g.m_280509_(cx - fr.m_92895_(sub) / 2 - 2, cy - 1, cx + fr.m_92895_(sub) / 2 + 2, cy + 9, 0x99000000);
                    g.m_280488_(fr, name, cx - fr.m_92895_(name) / 2, cy - 11, 0xFFFFFFFF);
                    g.m_280488_(fr, sub, cx - fr.m_92895_(sub) / 2, cy, 0xFFE8E8E8);
                }
            }
        }
    }

    /** Treasury pins: chest icon, blue trim for friendly, red for foreign. */
    public static void drawTreasuries(GuiGraphics g, List<TreasuryInfo> treasuries, ViewTransform t,
                                      int viewW, int viewH, boolean showLabels) {
        Font fr = Minecraft.m_91087_().f_91062_;
        for (TreasuryInfo tr : treasuries) {
            int sx = (int) Math.round(t.toScreenX(tr.x, viewW));
            int sy = (int) Math.round(t.toScreenZ(tr.z, viewH));
            if (sx < -20 || sy < -20 || sx > viewW + 20 || sy > viewH + 20) continue;

            int color = tr.friendly ? 0xFF3B9BFF : 0xFFE03B3B;
            // A 13x10 black backing gives the chest a 1 px outline; the body, lid and clasp are
            // layered on top of it in order.
            g.m_280509_(sx - 6, sy - 5, sx + 7, sy + 5, 0xFF000000);
            g.m_280509_(sx - 5, sy - 4, sx + 6, sy + 4, 0xFF6B4423);      // body
            g.m_280509_(sx - 5, sy - 4, sx + 6, sy - 1, 0xFFC08A4A);      // lid
            g.m_280509_(sx - 1, sy - 1, sx + 2, sy + 2, 0xFFFFD24A);      // clasp
            // The top and bottom trims cover the outline rows, so the friendly or foreign colour
            // frames the chest.
            g.m_280509_(sx - 6, sy - 5, sx + 7, sy - 4, color);            // top trim
            g.m_280509_(sx - 6, sy + 4, sx + 7, sy + 5, color);
            if (showLabels && t.scale >= 0.12) {
                // A non-empty territory name is placed before the fixed suffix, separated by a
                // space.
                String name = (tr.territory.isEmpty() ? "" : tr.territory + " ") + "国库";
                g.m_280488_(fr, name, sx + 8, sy - 4, color);
            }
        }
    }

    /** Player indicator: pixel-art arrow rotated to yaw. */
    public static void drawPlayer(GuiGraphics g, double px, double pz, float yaw,
                                  ViewTransform t, int viewW, int viewH) {
        int sx = (int) Math.round(t.toScreenX(px, viewW));
        int sy = (int) Math.round(t.toScreenZ(pz, viewH));
        // yaw: 0 = south (+Z) → arrow points down. Rotate by 180+yaw so 0 maps to "down" on screen.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sx, sy, 0.0F);
        // Before rotation the tip points up at y=-9; adding 180 degrees turns yaw 0 into a
        // downward arrow on screen.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.toRadians(yaw + 180.0F)));
        // The first pass draws every row in black, which gives the silhouette.
        for (int row = 0; row < ARROW_HB.length; row++) {
            int y = -9 + row;
            int hb = ARROW_HB[row];
            g.m_280509_(-hb, y, hb + 1, y + 1, 0xFF000000);
        }
        // White inner fill, one pixel inside the black outline.
        for (int row = 2; row <= 9; row++) {
            int y = -9 + row;
            int hb = ARROW_HB[row] - 1;
            g.m_280509_(-hb, y, hb + 1, y + 1, 0xFFFFFFFF);
        }
        // Coloured nub inside the arrow so it reads even at tiny sizes.
        g.m_280509_(-1, -4, 2, -2, 0xFF00AAFF);
        // Restores the transform saved above so later drawing is not rotated.
        g.m_280168_().m_85849_();
    }
}
