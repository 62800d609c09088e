// Stand-in for Fabric Loader's ClientModInitializer (stubs/ is not Fabric).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
