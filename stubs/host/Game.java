package host;

import com.google.gson.*;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

import dev.isxander.yacl3.api.*;
import net.minecraft.world.entity.player.Player;
import varmite.verity.VerityConfigUI;
import varmite.verity.client.VerityVoice;
import varmite.verity.entity.verity.VerityEntity;

/**
 * Stand-in for Minecraft with its mod loader (real Mixin) and its user: an argument Label=value
 * sets that option, any other is a phrase Verity speaks.
 */
public class Game extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
    private static IMixinTransformer transformer;

    public static void main(String[] args) throws Exception {
        if (transformer == null) {
            MixinBootstrap.init();
            for (JsonElement config : JsonParser.parseReader(new InputStreamReader(resource("fabric.mod.json"))).getAsJsonObject().getAsJsonArray("mixins"))
                Mixins.addConfiguration(config.getAsString());
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        }
        // A new loader on each call defines the mod and game classes afresh, so static state such
        // as ExtraConfig's cached instance starts empty on every run. The game, by contrast, loads
        // its classes once per launch.
        ClassLoader game = new ClassLoader(Game.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.matches("(taldenia|varmite|dev|net\\.minecraft|host)\\..*")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try {
                        byte[] bytes = transformer.transformClassBytes(name, name, bytes(name));
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        game.loadClass(Game.class.getName()).getMethod("play", String[].class).invoke(null, (Object) args);
    }

    public static void play(String[] args) throws InterruptedException {
        for (ConfigCategory category : VerityConfigUI.createYACLScreen().categories()) {
            System.out.println(category.name().getString());
            for (Option option : category.options()) {
                String label = option.name().getString(), value;
                for (String arg : args)
                    if (arg.startsWith(label + "=")) {
                        value = arg.substring(label.length() + 1);
                        option.requestSet(option.pendingValue() instanceof Boolean ? Boolean.valueOf(value) : value);
                    }
                option.applyValue();
                System.out.println(label + " = " + option.pendingValue());
            }
        }
        Player player = new Player();
        VerityEntity verity = new VerityEntity();
        for (String arg : args) {
            if (arg.contains("=")) continue;
            // Each phrase waits for the non-daemon threads it started and for the common pool to
            // go quiet, for at most a minute. A running game carries on without waiting for them.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            VerityVoice.speak(arg, player, verity);
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!before.contains(thread) && !thread.isDaemon()) thread.join();
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
        }
    }

    private static InputStream resource(String name) { return Game.class.getClassLoader().getResourceAsStream(name); }

    private static byte[] bytes(String className) throws IOException {
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    public String getName() { return "Game"; }
    public boolean isValid() { return true; }
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
    }
    public IClassProvider getClassProvider() { return this; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public Collection<String> getPlatformAgents() { return List.of(); }
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public InputStream getResourceAsStream(String name) { return resource(name); }

    public URL[] getClassPath() { return new URL[0]; }
    public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name); }
    public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, Game.class.getClassLoader()); }
    public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }

    public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true, 0); }
    public ClassNode getClassNode(String name, boolean runTransformers) throws IOException { return getClassNode(name, runTransformers, 0); }
    public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name)).accept(node, flags);
        return node;
    }

    record Key(String name) implements IPropertyKey {}
    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
    public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
    public <T> T getProperty(IPropertyKey key, T def) { return (T) PROPERTIES.getOrDefault(key, def); }
    public String getPropertyString(IPropertyKey key, String def) { return getProperty(key, def).toString(); }
}
