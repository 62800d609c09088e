// Stand-in for Fabric Loader (stubs/ is not Fabric): reads every fabric.mod.json on the class path, starts
// each "client" entrypoint, and, since it can't weave mixins, calls the @Inject(at RETURN) handlers of the
// mods' mixin classes from the stand-in methods that ask for them, matched by method name (@Mixin's target
// isn't kept at run time).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");
    private final List<String> clientEntrypoints = new ArrayList<>();
    private final List<Class<?>> mixins = new ArrayList<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Finds the mods for a game in {@code gameDir}; a second call starts over. */
    public void setup(Path gameDir) {
        // Unlike Fabric Loader, which finds mods once per launch, this can be called again and
        // then forgets earlier entrypoints, mixins and AFTER_INIT listeners, so each test's game
        // starts afresh.
        this.gameDir = gameDir;
        clientEntrypoints.clear();
        mixins.clear();
        ScreenEvents.AFTER_INIT.clear();
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod = read(url).getAsJsonObject();
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints != null && entrypoints.has("client")) {
                    for (JsonElement e : entrypoints.getAsJsonArray("client")) clientEntrypoints.add(e.getAsString());
                }
                if (mod.has("mixins")) for (JsonElement config : mod.getAsJsonArray("mixins")) addMixins(config.getAsString());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }

    private void addMixins(String config) throws IOException, ClassNotFoundException {
        JsonObject json = read(getClass().getClassLoader().getResource(config)).getAsJsonObject();
        String pkg = json.get("package").getAsString();
        for (String key : List.of("mixins", "client")) {
            JsonArray names = json.getAsJsonArray(key);
            if (names != null) for (JsonElement name : names) mixins.add(Class.forName(pkg + "." + name.getAsString()));
        }
    }

    private static JsonElement read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    public void invokeClientEntrypoints() {
        for (String name : clientEntrypoints) {
            try {
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not start " + name, e);
            }
        }
    }

    /** Passes {@code value}, returned by {@code method}, through each mixin handler injected at its RETURN. */
    @SuppressWarnings("unchecked")
    public <T> T applyReturnInjectors(String method, T value) {
        for (Class<?> mixin : mixins) {
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !Arrays.asList(inject.method()).contains(method)
                        || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("RETURN"))) continue;
                CallbackInfoReturnable<T> cir = new CallbackInfoReturnable<>(method, inject.cancellable(), value);
                try {
                    handler.setAccessible(true);
                    // Each call runs the handler on a new instance of the mixin class built by its
                    // no-argument constructor, whereas woven Mixin code runs inside the target
                    // object.
                    handler.invoke(mixin.getDeclaredConstructor().newInstance(), cir);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Mixin handler failed: " + handler, e);
                }
                value = cir.getReturnValue();
            }
        }
        return value;
    }
}
