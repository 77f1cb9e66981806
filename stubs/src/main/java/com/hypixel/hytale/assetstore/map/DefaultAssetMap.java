// Stand-in for the game server's asset map (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.assetstore.map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/** Assets by id, in load order (the order gives each its index). */
public class DefaultAssetMap<K, V> {
    private final Map<K, V> assets = new LinkedHashMap<>();
    private final List<V> byIndex = new ArrayList<>();

    public V getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    public V getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    public int getIndex(K key) {
        return byIndex.indexOf(assets.get(key));
    }

    private void put(K key, V value) {
        assets.put(key, value);
        byIndex.add(value);
    }

    /** Reads every {@code *.json} under the classpath folder {@code dir}; "Id" defaults to the file name. */
    public static <V> DefaultAssetMap<String, V> loadJson(String dir, Function<JsonObject, V> factory) {
        DefaultAssetMap<String, V> map = new DefaultAssetMap<>();
        try {
            Enumeration<URL> roots = DefaultAssetMap.class.getClassLoader().getResources(dir);
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path root;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    }
                    root = fs.provider().getPath(uri);
                } else {
                    root = Path.of(uri);
                }
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        try (Reader r = Files.newBufferedReader(p)) {
                            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                            String name = p.getFileName().toString();
                            if (!o.has("Id")) o.addProperty("Id", name.substring(0, name.length() - 5));
                            map.put(o.get("Id").getAsString(), factory.apply(o));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load assets from " + dir, e);
        }
        return map;
    }
}
