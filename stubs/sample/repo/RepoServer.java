package sample.repo;

import com.calmetia.core.pm.core.MiniJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Stand-in for the remote plugin repository that pm reads (the real one is not reachable here).
 * Serves a folder of plugin jars on 127.0.0.1 under a base path such as /pm/:
 * index.json (made from the jars' manifests on each request, with an ETag and 304),
 * repo/&lt;fileName&gt; (the jar) and &lt;logoUrl&gt; (the logo read from the jar that declares it).
 * <p>
 * Run: {@code java -cp target/classes:target/test-classes sample.repo.RepoServer PORT DIR [BASE]}
 */
public final class RepoServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("用法: RepoServer <端口> <JAR目录> [基础路径, 默认 /pm/]");
            return;
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : "/pm/");
        System.out.println("仓库: http://127.0.0.1:" + server.getAddress().getPort() + (args.length > 2 ? args[2] : "/pm/"));
    }

    /** port 0 取空闲端口 */
    public static HttpServer start(int port, Path dir, String base) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(base, exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath().substring(base.length());
                if (path.equals("index.json")) {
                    byte[] body = MiniJson.toJson(index(dir)).getBytes(StandardCharsets.UTF_8);
                    String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
                    exchange.getResponseHeaders().set("ETag", etag);
                    if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                        exchange.sendResponseHeaders(304, -1);
                    } else {
                        send(exchange, 200, "application/json; charset=utf-8", body);
                    }
                    return;
                }
                for (File jar : jars(dir)) {
                    if (path.equals("repo/" + jar.getName())) {
                        send(exchange, 200, "application/java-archive", Files.readAllBytes(jar.toPath()));
                        return;
                    }
                    try (JarFile jf = new JarFile(jar)) {
                        if (path.equals(jf.getManifest().getMainAttributes().getValue("Plugin-Logo"))) {
                            send(exchange, 200, "image/png", jf.getInputStream(jf.getJarEntry(path)).readAllBytes());
                            return;
                        }
                    }
                }
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, Object> index(Path dir) throws Exception {
        List<Object> plugins = new ArrayList<>();
        long updatedAt = 0;
        for (File jar : jars(dir)) {
            try (JarFile jf = new JarFile(jar)) {
                Attributes a = jf.getManifest().getMainAttributes();
                String deps = a.getValue("Plugin-Dependencies");
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", a.getValue("Plugin-Id"));
                p.put("name", a.getValue("Plugin-Name"));
                p.put("version", a.getValue("Plugin-Version"));
                p.put("description", a.getValue("Plugin-Description"));
                p.put("author", a.getValue("Plugin-Author"));
                p.put("mainClass", a.getValue("Plugin-Main-Class"));
                p.put("dependencies", deps == null ? List.of() : Arrays.asList(deps.split("\\s*,\\s*")));
                p.put("logoUrl", a.getValue("Plugin-Logo"));
                p.put("fileName", jar.getName());
                p.put("size", jar.length());
                p.put("sha256", HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar.toPath()))));
                plugins.add(p);
            }
            updatedAt = Math.max(updatedAt, jar.lastModified());
        }
        Map<String, Object> index = new LinkedHashMap<>();
        index.put("name", "CalmeTia 本地仓库");
        index.put("version", "1");
        index.put("updatedAt", updatedAt);
        index.put("plugins", plugins);
        return index;
    }

    private static List<File> jars(Path dir) {
        File[] files = dir.toFile().listFiles(f -> f.getName().endsWith(".jar"));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
