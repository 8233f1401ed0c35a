/*
 * Stand-in for the TV box that the app drives (a device, not rebuilt). It announces itself by
 * mDNS on 127.0.0.1, takes the app's TCP command connection (printing and keeping each command,
 * answering "ack"), and serves the box's HTTP service on 127.0.0.1:8089: the program list, EPG,
 * program changes, screenshots of its screen and an endless DTV stream.
 */
package stub.tvbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class TvBox {

    public static final String SERVICE_TYPE = "_prcp._tcp.local.";
    public static final int HTTP_PORT = 8089;
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    /** id, number, name, scrambled, locked */
    private static final Object[][] PROGRAMS = {
        { 1, "001", "News", false, false },
        { 2, "002", "Sports", true, false },
        { 3, "003", "Movies", false, true },
        { 4, "004", "Music", false, false },
        { 5, "005", "Kids", false, false },
    };
    private static final Pattern TOUCH = Pattern.compile(
            "\"cmdtype\":2,.*\"x\":(-?[0-9.]+),\"y\":(-?[0-9.]+)");

    private final String name;
    private final String id;
    private final boolean dtv;
    private final List<String> commands = new ArrayList<>();
    private volatile boolean answering = true;
    private volatile int currentProgram = 1;
    private final AtomicInteger streamReaders = new AtomicInteger();
    private volatile float touchX = -1;
    private volatile float touchY = -1;
    private JmDNS jmdns;
    private ServiceInfo serviceInfo;
    private ServerSocket commandServer;
    private volatile Socket app;
    private HttpServer http;
    private ExecutorService httpThreads;

    public TvBox(String name, String id, boolean dtv) {
        this.name = name;
        this.id = id;
        this.dtv = dtv;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        commandServer = new ServerSocket(0, 5, loopback);
        Thread acceptor = new Thread(this::acceptApps, "tvbox-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 10);
        http.createContext("/", this::serveHttp);
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.start();

        Map<String, String> txt = new HashMap<>();
        txt.put("dtv", dtv ? "1" : "0");
        txt.put("width", String.valueOf(WIDTH));
        txt.put("height", String.valueOf(HEIGHT));
        jmdns = JmDNS.create(loopback, "tvbox-" + id);
        serviceInfo = ServiceInfo.create(SERVICE_TYPE, name + "@" + id,
                commandServer.getLocalPort(), 0, 0, txt);
        jmdns.registerService(serviceInfo);
        System.out.println("TV box " + name + "@" + id + " on 127.0.0.1:"
                + commandServer.getLocalPort());
    }

    /** Unregisters the service, so that the app sees the box leave, and closes everything. */
    public void stop() {
        try {
            jmdns.unregisterService(serviceInfo);
            jmdns.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        http.stop(0);
        httpThreads.shutdownNow();
        closeQuietly(commandServer);
        closeQuietly(app);
    }

    /** The commands read from the app so far, in order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Off: commands are still read but not answered, while the connection stays open. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** How many clients are reading the DTV stream now. */
    public int streamReaders() {
        return streamReaders.get();
    }

    public int currentProgram() {
        return currentProgram;
    }

    public void sendToApp(String message) {
        Socket socket = app;
        if (socket == null) {
            return;
        }
        try {
            write(socket, message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void acceptApps() {
        while (!commandServer.isClosed()) {
            try {
                Socket socket = commandServer.accept();
                socket.setTcpNoDelay(true);
                closeQuietly(app);
                app = socket;
                Thread reader = new Thread(() -> readCommands(socket), "tvbox-commands");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readCommands(Socket socket) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        try {
            InputStream input = socket.getInputStream();
            int count;
            while ((count = input.read(buffer)) != -1) {
                pending.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                for (String command : takeCommands(pending)) {
                    System.out.println("box << " + command);
                    noteTouch(command);
                    synchronized (commands) {
                        commands.add(command);
                    }
                }
                if (answering) {
                    write(socket, "ack");
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** Takes the complete JSON objects off the front of the pending text. */
    private static List<String> takeCommands(StringBuilder pending) {
        List<String> found = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < pending.length(); i++) {
            char c = pending.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) {
                    start = i;
                }
            } else if (c == '}' && --depth == 0) {
                found.add(pending.substring(start, i + 1));
                pending.delete(0, i + 1);
                i = -1;
            }
        }
        return found;
    }

    private void noteTouch(String command) {
        Matcher touch = TOUCH.matcher(command);
        if (touch.find()) {
            touchX = Float.parseFloat(touch.group(1));
            touchY = Float.parseFloat(touch.group(2));
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object[] program = program(path.substring(path.lastIndexOf('/') + 1));
        try {
            if (path.equals("/currentprogram")) {
                reply(exchange, "application/json", ("{\"id\":" + currentProgram + "}").getBytes());
            } else if (path.equals("/programlist")) {
                reply(exchange, "application/json", programList().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/dtvepg/") && program != null) {
                String title = "Now on " + program[2];
                reply(exchange, "application/json", ("{\"now\":\"" + title + "\"}").getBytes());
            } else if (path.startsWith("/playprogram/") && program != null) {
                currentProgram = (Integer) program[0];
                reply(exchange, "application/json", "{\"result\":0}".getBytes());
                sendToApp("{\"cmdtype\":0,\"id\":" + currentProgram + "}");
            } else if (path.equals("/screenshot")) {
                reply(exchange, "image/png", screenshot());
            } else if (path.equals("/dtv.ts")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static Object[] program(String id) {
        for (Object[] program : PROGRAMS) {
            if (String.valueOf(program[0]).equals(id)) {
                return program;
            }
        }
        return null;
    }

    private static String programList() {
        StringBuilder json = new StringBuilder("[");
        for (Object[] p : PROGRAMS) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(String.format("{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\","
                    + "\"scramble\":%b,\"lock\":%b}", p[0], p[1], p[2], p[3], p[4]));
        }
        return json.append(']').toString();
    }

    /** The box's screen, with a mark where the last touch landed. */
    private byte[] screenshot() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1A237E));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        if (touchX >= 0) {
            g.setColor(Color.YELLOW);
            g.fillOval((int) touchX - 20, (int) touchY - 20, 40, 40);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Transport-stream-sized packets, paced, until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        byte[] packets = new byte[188 * 20];
        for (int i = 0; i < packets.length; i += 188) {
            packets[i] = 0x47;
        }
        OutputStream body = exchange.getResponseBody();
        streamReaders.incrementAndGet();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                body.write(packets);
                body.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // the box is stopping
        } finally {
            streamReaders.decrementAndGet();
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The app takes each read as one message, so messages go out with a pause between them. */
    private static synchronized void write(Socket socket, String message) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(message.getBytes(StandardCharsets.UTF_8));
        output.flush();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
