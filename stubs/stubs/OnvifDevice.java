// Stand-in for an ONVIF device (network video transmitter): answers a WS-Discovery Probe sent to
// its UDP port with a ProbeMatch (RelatesTo the probe's MessageID) whose XAddrs is its own
// http://127.0.0.1:PORT/onvif/device_service, and answers the SOAP GetDeviceInformation posted
// there with the manufacturer and model it was given. Devices started together form one network:
// the one on the discovery port answers a probe for each of them, as each would answer a multicast
// probe. A request whose envelope is not SOAP 1.2 gets a VersionMismatch fault.
// Listens on 127.0.0.1 only; for tests and local runs, not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * start() binds the HTTP device service and then the UDP socket on the loopback address. It also
 * starts a daemon thread that reads probes and adds the device to the shared NETWORK list, so
 * port(), discoveryPort() and address() work only after start(). The fluent setters onPort,
 * answerAfter and prefix change fields that are read later; onPort has effect only before start().
 * Every probe the thread accepts gets one ProbeMatch for each device then in NETWORK, each built
 * from that device's own values, and close() takes the device out of that list and stops both
 * listeners.
 */
public class OnvifDevice implements Closeable {

    /** The WS-Discovery port, where OnvifDiscovery sends its probe. */
    public static final int DISCOVERY_PORT = 3702;

    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\">\r\n";

    private static final List<OnvifDevice> NETWORK = new CopyOnWriteArrayList<>();

    private final String manufacturer;
    private final String model;
    private final int requestedDiscoveryPort;
    private long answerDelay;
    private int httpPort;
    private String prefix = "tds";
    private final String uuid = UUID.randomUUID().toString();
    private DatagramSocket udp;
    private HttpServer http;

    /** Discovery on an ephemeral UDP port. */
    public OnvifDevice(String manufacturer, String model) {
        this(manufacturer, model, 0);
    }

    /** discoveryPort 0 picks a free one; DISCOVERY_PORT is where the app's probe goes. */
    public OnvifDevice(String manufacturer, String model, int discoveryPort) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.requestedDiscoveryPort = discoveryPort;
    }

    public OnvifDevice start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/onvif/device_service", this::deviceService);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(loopback, requestedDiscoveryPort));
        Thread listener = new Thread(this::answerProbes, "onvif-discovery");
        listener.setDaemon(true);
        listener.start();
        NETWORK.add(this);
        return this;
    }

    /** A slow device: GetDeviceInformation is answered this many milliseconds late. */
    public OnvifDevice answerAfter(long millis) {
        answerDelay = millis;
        return this;
    }

    /** The device service on this HTTP port instead of a free one. */
    public OnvifDevice onPort(int port) {
        httpPort = port;
        return this;
    }

    /** The device information elements under this namespace prefix instead of "tds". */
    public OnvifDevice prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    /** The HTTP port of the device service. */
    public int port() {
        return http.getAddress().getPort();
    }

    public int discoveryPort() {
        return udp.getLocalPort();
    }

    /** host:port as OnvifDiscovery reports it and OnvifDeviceInfo takes it. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    @Override
    public void close() {
        NETWORK.remove(this);
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
    }

    private void answerProbes() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String action = element(probe, "Action");
                String types = element(probe, "Types");
                if (!action.endsWith("/discovery/Probe")) continue;
                if (!types.isEmpty() && !types.contains("Device") && !types.contains("NetworkVideoTransmitter")) continue;
                for (OnvifDevice d : NETWORK) {
                    String match = ENVELOPE + "<SOAP-ENV:Header>"
                            + "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                            + "<wsa:RelatesTo>" + element(probe, "MessageID") + "</wsa:RelatesTo>"
                            + "<wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>"
                            + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>"
                            + "</SOAP-ENV:Header><SOAP-ENV:Body><d:ProbeMatches><d:ProbeMatch>"
                            + "<wsa:EndpointReference><wsa:Address>urn:uuid:" + d.uuid + "</wsa:Address></wsa:EndpointReference>"
                            + "<d:Types>dn:NetworkVideoTransmitter tds:Device</d:Types>"
                            + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                            + escape(d.manufacturer).replace(' ', '_') + " onvif://www.onvif.org/hardware/" + escape(d.model).replace(' ', '_') + "</d:Scopes>"
                            + "<d:XAddrs>http://" + d.address() + "/onvif/device_service</d:XAddrs>"
                            + "<d:MetadataVersion>1</d:MetadataVersion>"
                            + "</d:ProbeMatch></d:ProbeMatches></SOAP-ENV:Body></SOAP-ENV:Envelope>";
                    byte[] bytes = match.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void deviceService(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(answerDelay);
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String body;
            int status = 200;
            if (!Pattern.compile("<([\\w-]+:)?Envelope\\s[^>]*['\"]http://www\\.w3\\.org/2003/05/soap-envelope['\"]").matcher(request).find()) {
                status = 500;
                body = "<SOAP-ENV:Fault><SOAP-ENV:Code><SOAP-ENV:Value>SOAP-ENV:VersionMismatch</SOAP-ENV:Value></SOAP-ENV:Code>"
                        + "<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en\">Wrong envelope namespace</SOAP-ENV:Text>"
                        + "</SOAP-ENV:Reason></SOAP-ENV:Fault>";
            } else if (Pattern.compile("<(\\w+:)?GetDeviceInformation[\\s/>]").matcher(request).find()) {
                body = ("<tds:GetDeviceInformationResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">"
                        + "<tds:Manufacturer>" + escape(manufacturer) + "</tds:Manufacturer>"
                        + "<tds:Model>" + escape(model) + "</tds:Model>"
                        + "<tds:FirmwareVersion>1.0</tds:FirmwareVersion>"
                        + "<tds:SerialNumber>" + uuid.substring(0, 8) + "</tds:SerialNumber>"
                        + "<tds:HardwareId>1</tds:HardwareId>"
                        + "</tds:GetDeviceInformationResponse>").replaceAll("(<|</|xmlns:)tds", "$1" + prefix);
            } else {
                // Any other request, such as GetCapabilities or GetServices, gets an
                // ActionNotSupported fault here, whereas a real ONVIF device also implements those
                // device-service operations; FirmwareVersion and HardwareId above are fixed values
                // too.
                status = 400;
                body = "<SOAP-ENV:Fault><SOAP-ENV:Code><SOAP-ENV:Value>SOAP-ENV:Sender</SOAP-ENV:Value>"
                        + "<SOAP-ENV:Subcode><SOAP-ENV:Value>ter:ActionNotSupported</SOAP-ENV:Value></SOAP-ENV:Subcode></SOAP-ENV:Code>"
                        + "<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en\">Only GetDeviceInformation is supported</SOAP-ENV:Text>"
                        + "</SOAP-ENV:Reason></SOAP-ENV:Fault>";
            }
            byte[] bytes = (ENVELOPE + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (InterruptedException closed) {
            // the device was closed while it waited
        } finally {
            exchange.close();
        }
    }

    /** Text of the first element with this local name, whatever its prefix; "" if none. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>\\s*([^<]*?)\\s*</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** java stubs.OnvifDevice [manufacturer model [discoveryPort]] : runs until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        OnvifDevice device = new OnvifDevice(args.length > 1 ? args[0] : "Stub", args.length > 1 ? args[1] : "Camera",
                args.length > 2 ? Integer.parseInt(args[2]) : DISCOVERY_PORT).start();
        System.out.println("ONVIF device: discovery udp 127.0.0.1:" + device.discoveryPort()
                + ", service http://" + device.address() + "/onvif/device_service");
        Thread.sleep(Long.MAX_VALUE);
    }
}
