// Stand-in for the game's client start: does the host's part for EvdeTix as Forge would, then runs
// a script of commands (one a line, '#' for comments) from a file or standard input.
package standin;

import com.evdetix.EvdeTixMod;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

public final class Launcher {
    public static final int GUI_WIDTH = 960, GUI_HEIGHT = 540;
    /** Chunks loaded around the player on each side when a world is entered. */
    private static final int LOAD_RADIUS = 10;
    private static final String[][] ITEMS = {
            {"oak_log", "Oak Log"}, {"cobblestone", "Cobblestone"}, {"iron_ingot", "Iron Ingot"},
            {"gold_ingot", "Gold Ingot"}, {"diamond", "Diamond"}, {"emerald", "Emerald"},
            {"bread", "Bread"}, {"wheat", "Wheat"}, {"coal", "Coal"}, {"stone", "Stone"},
            {"iron_sword", "Iron Sword"}, {"arrow", "Arrow"}};

    private static boolean booted;
    private static Path base = Path.of("");
    private static int mouseX, mouseY;

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        boot();
        if (args.length > 0) base = Path.of(args[0]).toAbsolutePath().getParent();
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) run(line);
        }
    }

    /** Starts the game once: the client, its items, and the mod with its buses, as Forge does. */
    public static void boot() {
        if (booted) return;
        booted = true;
        new Minecraft(GUI_WIDTH, GUI_HEIGHT);
        for (String[] item : ITEMS) ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", item[0]), new Item(item[1]));
        IEventBus modBus = new IEventBus();
        new EvdeTixMod(modBus);
        // Only nested classes of EvdeTixMod that are marked for the FORGE bus and the current dist
        // get registered here. Forge instead scans every class in the mod annotated with
        // Mod.EventBusSubscriber, and it also registers subscribers marked for the MOD bus on the
        // mod's own bus. Subscribers outside these rules are never registered by this launcher.
        for (Class<?> c : EvdeTixMod.class.getDeclaredClasses()) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && sub.bus() == Mod.EventBusSubscriber.Bus.FORGE
                    && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) MinecraftForge.EVENT_BUS.register(c);
        }
        // Only these two mod-bus events are posted. Forge's loader also posts other lifecycle
        // events, such as FMLCommonSetupEvent, so listeners for those never run here.
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new FMLClientSetupEvent());
    }

    /** Runs one command line. */
    public static void run(String line) throws IOException {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split("\\s+");
        Minecraft mc = Minecraft.m_91087_();
        switch (a[0]) {
            case "world" -> world(a[1]);
            case "player" -> mc.setPlayer(new LocalPlayer(num(a[1]), num(a[2]), num(a[3]), (float) num(a[4])));
            case "login" -> {
                mc.setConnection(new ClientPacketListener());
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            }
            case "logout" -> {
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                mc.setConnection(null);
            }
            case "snapshot" -> GameServer.send(EvdeTixMod.CHANNEL, Files.readString(base.resolve(a[1])));
            case "army" -> GameServer.send(new ResourceLocation("territoryarmy", "ui"), Files.readString(base.resolve(a[1])));
            case "mod" -> ModList.get().add(a[1]);
            case "key" -> key(keyCode(a[1]));
            case "type" -> type(line.substring(4).strip());
            case "click" -> click((int) num(a[1]), (int) num(a[2]), a.length > 3 ? (int) num(a[3]) : 0);
            case "drag" -> drag((int) num(a[1]), (int) num(a[2]), (int) num(a[3]), (int) num(a[4]), a.length > 5 ? (int) num(a[5]) : 0);
            case "scroll" -> scroll((int) num(a[1]), (int) num(a[2]), num(a[3]));
            case "tick" -> tick();
            case "frame" -> {
                GuiGraphics g = frame();
                Path file = base.resolve(a[1]);
                ImageIO.write(g.image, "png", file.toFile());
                System.out.println("frame " + file.getFileName() + ": world " + BufferUploader.quadCount()
                        + " quads, labels " + Font.worldLabels);
                for (GuiGraphics.DrawnText t : g.texts) System.out.println("text " + t.x() + " " + t.y() + " " + t.text());
            }
            default -> throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static void world(String name) {
        ResourceKey<Level> dimension = switch (name) {
            case "overworld" -> Level.f_46428_;
            case "the_nether" -> Level.NETHER;
            case "the_end" -> Level.END;
            default -> throw new IllegalArgumentException("unknown world: " + name);
        };
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = new ClientLevel(dimension);
        mc.setLevel(level);
        int cx = mc.f_91074_ == null ? 0 : (int) Math.floor(mc.f_91074_.m_20185_()) >> 4;
        int cz = mc.f_91074_ == null ? 0 : (int) Math.floor(mc.f_91074_.m_20189_()) >> 4;
        for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
            for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) {
                ChunkPos pos = new ChunkPos(cx + dx, cz + dz);
                level.loadChunk(pos);
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, new ChunkAccess(pos)));
            }
        }
    }

    private static int keyCode(String name) {
        return switch (name.toUpperCase()) {
            case "ESC" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            default -> {
                char c = name.toUpperCase().charAt(0);
                if (name.length() != 1 || c < 'A' || c > 'Z') throw new IllegalArgumentException("unknown key: " + name);
                yield GLFW.GLFW_KEY_A + (c - 'A');
            }
        };
    }

    /** A key press: to the open screen first; a key it does not take reaches the key mappings. Then one tick. */
    private static void key(int code) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null || !screen.m_7933_(code, 0, 0)) KeyMapping.click(code);
        tick();
    }

    /** Each character as a keyboard sends it: a letter, digit or space is pressed first, then typed. */
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            char up = Character.toUpperCase(c);
            if (up >= 'A' && up <= 'Z') key(GLFW.GLFW_KEY_A + (up - 'A'));
            else if (c >= '0' && c <= '9') key(GLFW.GLFW_KEY_0 + (c - '0'));
            else if (c == ' ') key(GLFW.GLFW_KEY_SPACE);
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen != null) screen.m_5534_(c, 0);
        }
    }

    private static void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
        Minecraft.m_91087_().f_91067_.setPosition(x * Minecraft.GUI_SCALE, y * Minecraft.GUI_SCALE);
    }

    private static void click(int x, int y, int button) {
        moveMouse(x, y);
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_6375_(x, y, button);
        screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_6348_(x, y, button);
    }

    private static void drag(int x1, int y1, int x2, int y2, int button) {
        moveMouse(x1, y1);
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return;
        screen.m_6375_(x1, y1, button);
        moveMouse(x2, y2);
        screen.m_7979_(x2, y2, button, x2 - x1, y2 - y1);
        screen.m_6348_(x2, y2, button);
    }

    private static void scroll(int x, int y, double delta) {
        moveMouse(x, y);
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_6050_(x, y, delta);
    }

    public static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame: the world stage, the HUD and the open screen, painted into one image. */
    public static GuiGraphics frame() {
        Minecraft mc = Minecraft.m_91087_();
        BufferUploader.resetCount();
        Font.worldLabels.clear();
        if (mc.f_91074_ != null) {
            Camera camera = new Camera(mc.f_91074_.m_20182_(), mc.f_91074_.m_146908_(), 0f);
            // Forge posts RenderLevelStageEvent once for each of several stages every frame. This
            // posts only the AFTER_TRANSLUCENT_BLOCKS stage, and only when a player is set, so
            // handlers that check for another stage draw nothing.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    new PoseStack(), camera, 0f));
        }
        GuiGraphics g = new GuiGraphics(new BufferedImage(GUI_WIDTH, GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB));
        g.m_280509_(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF6A8CB8);
        // Forge fires RenderGuiEvent.Pre before the HUD and Post after it. This posts only Post,
        // onto a plain fill with no world or vanilla HUD beneath it, so Pre listeners are never
        // called.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(g, mouseX, mouseY, 0f);
        return g;
    }
}
