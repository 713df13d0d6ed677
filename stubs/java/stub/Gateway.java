/*
 * Platform stand-in: the host's open-API service, and the start of the program. It loads the data
 * file into the store, finds the @ApiController classes on the class path and serves each
 * @ApiPostMapping method on 127.0.0.1 as POST /{app}{ApiMapping}/{ApiPostMapping}. The body is a
 * JSON object whose keys are the method's methodParamNames; the reply is the CustomApiResult as
 * JSON. Settings (system properties): gateway.data (the data file, default
 * stubs/sample-data.json), gateway.port (default 8080), gateway.user (the current user, default
 * 1001).
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

public final class Gateway {

    private Gateway() {
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(System.getProperty("gateway.data", "stubs/sample-data.json"),
                Integer.getInteger("gateway.port", 8080), Long.getLong("gateway.user", 1001L));
        System.err.println("gateway serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(String dataFile, int port, long userId) throws Exception {
        MemoryStore.loadFile(dataFile);
        RequestContext.get().setCurrUserId(userId);
        Map<String, Object[]> routes = routes();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, routes));
        server.start();
        return server;
    }

    /** path -> {controller, method} for every @ApiPostMapping of the @ApiController classes. */
    private static Map<String, Object[]> routes() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object[]> routes = new HashMap<>();
        for (String name : classNames(loader)) {
            Class<?> type = Class.forName(name, false, loader);
            ApiController controller = type.getAnnotation(ApiController.class);
            if (controller == null) {
                continue;
            }
            Object instance = type.getDeclaredConstructor().newInstance();
            String base = "/" + controller.value() + type.getAnnotation(ApiMapping.class).value() + "/";
            for (Method method : type.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null) {
                    routes.put(base + post.value(), new Object[]{instance, method});
                }
            }
        }
        return routes;
    }

    private static List<String> classNames(ClassLoader loader) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources("kd");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            Path root = Paths.get(url.toURI()).getParent();
            try (Stream<Path> files = Files.walk(root.resolve("kd"))) {
                names.addAll(files.map(p -> root.relativize(p).toString())
                        .filter(p -> p.endsWith(".class") && !p.contains("$"))
                        .map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList()));
            }
        }
        return names;
    }

    private static void handle(HttpExchange exchange, Map<String, Object[]> routes) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object[] route = "POST".equals(exchange.getRequestMethod()) ? routes.get(path) : null;
        int code = 200;
        Object result;
        if (route == null) {
            code = 404;
            result = CustomApiResult.fail("404", "no endpoint: " + exchange.getRequestMethod() + " " + path);
        } else {
            try {
                String text = read(exchange.getRequestBody());
                JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
                Method method = (Method) route[1];
                String[] names = method.getAnnotation(ApiPostMapping.class).methodParamNames();
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = body.getObject(names[i], types[i]);
                }
                result = method.invoke(route[0], args);
            } catch (Exception e) {
                code = 400;
                result = CustomApiResult.fail("400", "bad request: " + e);
            }
        }
        byte[] bytes = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
