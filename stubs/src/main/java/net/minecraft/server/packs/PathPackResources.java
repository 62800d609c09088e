// Stand-in for Minecraft's PathPackResources (stubs/ is not the game): a resource pack in a folder.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier rid) {
        Path file = root.resolve(type.getDirectory()).resolve(rid.getNamespace()).resolve(rid.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = path.isEmpty() ? base : base.resolve(path);
        if (!Files.isDirectory(start)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            // Here a listing error is thrown; the game's folder pack logs it and goes on.
            throw new UncheckedIOException(e);
        }
        for (Path file : files) {
            // Like the game, names that can't form an identifier are passed over.
            Identifier rid = Identifier.tryBuild(namespace, base.relativize(file).toString().replace('\\', '/'));
            if (rid != null) output.accept(rid, () -> Files.newInputStream(file));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        // The game's folder pack gives no namespaces when its folder is missing instead of
        // throwing.
        if (!Files.isDirectory(root)) throw new UncheckedIOException(new IOException("Pack folder is gone: " + root));
        Path dir = root.resolve(type.getDirectory());
        Set<String> out = new TreeSet<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            // Every folder name is taken as it is; the game skips and warns about names that are
            // not valid namespaces.
            list.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override public String packId() { return id; }
    @Override public void close() { }
}
