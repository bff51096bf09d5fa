// Stand-in for an IP camera that serves MJPEG over HTTP: its stream path answers with
// multipart/x-mixed-replace JPEG frames, each drawn afresh (frame counter and time), every other
// part with a Content-Length header. With credentials it asks for HTTP Basic auth (401 otherwise).
// Listens on 127.0.0.1 only; for tests and local runs, not part of the app.
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class MjpegCamera implements Closeable {

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private static final String BOUNDARY = "mjpegframe";

    private final int requestedPort;
    private final String path;
    private final String user;
    private final String password;
    private final AtomicInteger frames = new AtomicInteger();
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService pool;

    /** No auth, stream at /video, ephemeral port. */
    public MjpegCamera() {
        this(0, "/video", null, null);
    }

    /** port 0 picks a free one; user null means no auth. */
    public MjpegCamera(int port, String path, String user, String password) {
        this.requestedPort = port;
        this.path = path;
        this.user = user;
        this.password = password;
    }

    public MjpegCamera start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        HttpContext context = server.createContext("/", this::handle);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("camera") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    return user.equals(u) && password.equals(p);
                }
            });
        }
        running = true;
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String path() {
        return path;
    }

    /** Frames sent so far, over all connections. */
    public int framesSent() {
        return frames.get();
    }

    @Override
    public void close() {
        running = false;
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int part = 0; running; part++) {
                byte[] jpeg = drawFrame(frames.incrementAndGet());
                String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\n"
                        + (part % 2 == 0 ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // client went away or the camera was closed
        } finally {
            exchange.close();
        }
    }

    static byte[] drawFrame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n % 100) / 100f, 0.4f, 0.9f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.DARK_GRAY);
        g.fillRect((n * 8) % 320, 180, 40, 40);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString("frame " + n, 20, 60);
        g.drawString(LocalTime.now().withNano(0).toString(), 20, 110);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** java stubs.MjpegCamera [port [path [user password]]] : runs until killed. */
    public static void main(String[] args) throws IOException {
        MjpegCamera camera = new MjpegCamera(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "/video", args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null).start();
        System.out.println("MJPEG camera at http://127.0.0.1:" + camera.port() + camera.path());
    }
}
