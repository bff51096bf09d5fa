// Stand-in for an IP camera that serves H.264 over RTSP: answers OPTIONS, DESCRIBE (SDP with one
// video track, its a=control and sprop-parameter-sets), SETUP (echoes client_port, gives a Session),
// PLAY and TEARDOWN, and after PLAY sends RTP (payload type 96) to the client's UDP port on
// 127.0.0.1: SPS and PPS as single NAL units, each frame as FU-A fragments. The frames are hand-built
// baseline H.264: an IDR picture of I_PCM macroblocks drawn afresh with a frame counter.
// splitSdp() sends the DESCRIBE answer in two writes, cut inside "sprop", as a slow link may deliver it.
// Listens on 127.0.0.1 only; for tests and local runs, not part of the app.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * start() opens the RTSP listener and a daemon accept thread that hands each connection to
 * serve(). serve() reads requests and keeps that connection's session, client port and Sender.
 * SETUP must come before PLAY, and PLAY must carry the session id from SETUP; the first PLAY
 * starts one Sender thread, which TEARDOWN, a dropped connection or close() stops. Sender builds
 * each NAL unit with the nested H264 bit writer and counts it in nalUnits, which nalUnitsSent()
 * reads. close() stops new connections, and running going false ends each serve loop at its next
 * request and each Sender at its next frame.
 */
public class RtspCamera implements Closeable {

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    static final int WIDTH = 128, HEIGHT = 96, MTU = 1400;
    private static final String CONTROL = "trackID=1";

    private final int requestedPort;
    private final AtomicInteger nalUnits = new AtomicInteger();
    private ServerSocket server;
    private volatile boolean running;
    private boolean splitSdp;

    public RtspCamera() {
        this(0);
    }

    /** port 0 picks a free one. Any path is served. */
    public RtspCamera(int port) {
        requestedPort = port;
    }

    public RtspCamera start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "rtsp-client").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "rtsp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public RtspCamera splitSdp() {
        splitSdp = true;
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** NAL units sent over RTP so far (SPS, PPS and frames). */
    public int nalUnitsSent() {
        return nalUnits.get();
    }

    @Override
    public void close() throws IOException {
        running = false;
        if (server != null) server.close();
    }

    private void serve(Socket socket) {
        String session = null;
        Sender sender = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String requestLine;
            int clientPort = -1;
            while (running && (requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String[] parts = requestLine.split(" ");
                String method = parts[0], uri = parts.length > 1 ? parts[1] : "";
                String cseq = headers.getOrDefault("cseq", "0");
                String given = headers.get("session");
                boolean sessionOk = session != null && given != null && given.split(";")[0].equals(session);
                switch (method) {
                    case "OPTIONS":
                        reply(out, "200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
                        break;
                    case "DESCRIBE":
                        String sdp = "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 127.0.0.1\r\ns=Stand-in camera\r\n"
                                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                                + "a=fmtp:96 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets="
                                + Base64.getEncoder().encodeToString(H264.sps()) + "," + Base64.getEncoder().encodeToString(H264.pps())
                                + "\r\na=control:" + CONTROL + "\r\n";
                        reply(out, "200 OK", cseq, "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\nContent-Length: "
                                + sdp.length() + "\r\n", sdp);
                        break;
                    case "SETUP":
                        Matcher m = Pattern.compile("client_port=(\\d+)(?:-(\\d+))?").matcher(headers.getOrDefault("transport", ""));
                        if (!uri.endsWith("/" + CONTROL)) {
                            reply(out, "404 Not Found", cseq, "", "");
                        } else if (!m.find()) {
                            reply(out, "461 Unsupported Transport", cseq, "", "");
                        } else {
                            clientPort = Integer.parseInt(m.group(1));
                            if (session == null) session = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
                            reply(out, "200 OK", cseq, "Transport: RTP/AVP/UDP;unicast;" + m.group() + ";ssrc=1234ABCD\r\nSession: "
                                    + session + ";timeout=60\r\n", "");
                        }
                        break;
                    case "PLAY":
                        if (!sessionOk || clientPort < 0) {
                            reply(out, "454 Session Not Found", cseq, "", "");
                            break;
                        }
                        reply(out, "200 OK", cseq, "Session: " + session + "\r\nRange: npt=0.000-\r\n", "");
                        if (sender == null) {
                            sender = new Sender(clientPort);
                            sender.start();
                        }
                        break;
                    case "TEARDOWN":
                        if (!sessionOk) {
                            reply(out, "454 Session Not Found", cseq, "", "");
                            break;
                        }
                        if (sender != null) sender.interrupt();
                        sender = null;
                        session = null;
                        reply(out, "200 OK", cseq, "", "");
                        break;
                    default:
                        reply(out, "501 Not Implemented", cseq, "", "");
                }
            }
        } catch (IOException gone) {
            // client closed the connection
        } finally {
            if (sender != null) sender.interrupt();
        }
    }

    private void reply(OutputStream out, String status, String cseq, String headers, String body) throws IOException {
        // one write, so the client's single read sees the whole answer; with splitSdp, the SDP's in two
        String answer = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: stub\r\n" + headers + "\r\n" + body;
        int cut = splitSdp && answer.contains("sprop") ? answer.indexOf("sprop") + 3 : answer.length();
        out.write(answer.substring(0, cut).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (cut == answer.length()) return;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            return;
        }
        out.write(answer.substring(cut).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Sends SPS, PPS and a freshly drawn IDR frame ten times a second until interrupted. */
    private class Sender extends Thread {
        private final int clientPort;
        private int sequence = new Random().nextInt(0x10000);

        Sender(int clientPort) {
            super("rtp-sender");
            setDaemon(true);
            this.clientPort = clientPort;
        }

        @Override
        public void run() {
            // Only RTP goes out; nothing is sent to or read from the second port of the
            // client_port pair, where a real camera would also exchange RTCP reports.
            try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
                InetSocketAddress target = new InetSocketAddress(InetAddress.getLoopbackAddress(), clientPort);
                for (int frame = 0; running && !isInterrupted(); frame++) {
                    int timestamp = frame * 9000;
                    send(udp, target, H264.sps(), timestamp, false);
                    send(udp, target, H264.pps(), timestamp, false);
                    // Every frame is an IDR picture preceded by SPS and PPS, unlike a real
                    // camera's stream, which sends mostly predicted frames between periodic
                    // keyframes.
                    send(udp, target, H264.idr(frame), timestamp, true);
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException stopped) {
                // torn down or closed
            }
        }

        /** One NAL unit: a single-NAL packet when it fits, else FU-A fragments. */
        private void send(DatagramSocket udp, InetSocketAddress target, byte[] nal, int timestamp, boolean last) throws IOException {
            nalUnits.incrementAndGet();
            if (nal.length <= MTU) {
                packet(udp, target, timestamp, last, new byte[0], nal, 0, nal.length);
                return;
            }
            byte indicator = (byte) ((nal[0] & 0xE0) | 28);
            for (int offset = 1; offset < nal.length; offset += MTU) {
                int length = Math.min(MTU, nal.length - offset);
                boolean end = offset + length == nal.length;
                byte header = (byte) ((offset == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
                packet(udp, target, timestamp, last && end, new byte[] {indicator, header}, nal, offset, length);
            }
        }

        private void packet(DatagramSocket udp, InetSocketAddress target, int timestamp, boolean marker,
                            byte[] prefix, byte[] data, int offset, int length) throws IOException {
            byte[] p = new byte[12 + prefix.length + length];
            p[0] = (byte) 0x80;
            p[1] = (byte) ((marker ? 0x80 : 0) | 96);
            p[2] = (byte) (sequence >> 8);
            p[3] = (byte) sequence;
            sequence = (sequence + 1) & 0xFFFF;
            for (int i = 0; i < 4; i++) p[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            // The SSRC is fixed, matching the ssrc in the SETUP answer, where a real camera picks
            // a random one per stream.
            p[8] = 0x12; p[9] = 0x34; p[10] = (byte) 0xAB; p[11] = (byte) 0xCD;
            System.arraycopy(prefix, 0, p, 12, prefix.length);
            System.arraycopy(data, offset, p, 12 + prefix.length, length);
            udp.send(new DatagramPacket(p, p.length, target));
        }
    }

    /** A minimal baseline H.264 writer: SPS, PPS and IDR slices made of I_PCM macroblocks. */
    static final class H264 {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(bits - 1, 0);
            u(bits, value + 1);
        }

        void align() {
            while (count != 0) u(1, 0);
        }

        /** rbsp_trailing_bits, then the NAL header and emulation prevention bytes. */
        byte[] nal(int header) {
            u(1, 1);
            align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }

        static byte[] sps() {
            H264 w = new H264();
            w.u(8, 66);                 // profile_idc: baseline
            w.u(8, 0xC0);               // constraint_set0 and set1
            w.u(8, 30);                 // level_idc 3.0
            w.ue(0);                    // seq_parameter_set_id
            w.ue(0);                    // log2_max_frame_num_minus4
            w.ue(2);                    // pic_order_cnt_type
            w.ue(1);                    // max_num_ref_frames
            w.u(1, 0);                  // gaps_in_frame_num_value_allowed_flag
            w.ue(WIDTH / 16 - 1);       // pic_width_in_mbs_minus1
            w.ue(HEIGHT / 16 - 1);      // pic_height_in_map_units_minus1
            w.u(1, 1);                  // frame_mbs_only_flag
            w.u(1, 1);                  // direct_8x8_inference_flag
            w.u(1, 0);                  // frame_cropping_flag
            w.u(1, 0);                  // vui_parameters_present_flag
            return w.nal(0x67);
        }

        static byte[] pps() {
            H264 w = new H264();
            w.ue(0);                    // pic_parameter_set_id
            w.ue(0);                    // seq_parameter_set_id
            w.u(1, 0);                  // entropy_coding_mode_flag: CAVLC
            w.u(1, 0);                  // bottom_field_pic_order_in_frame_present_flag
            w.ue(0);                    // num_slice_groups_minus1
            w.ue(0);                    // num_ref_idx_l0_default_active_minus1
            w.ue(0);                    // num_ref_idx_l1_default_active_minus1
            w.u(1, 0);                  // weighted_pred_flag
            w.u(2, 0);                  // weighted_bipred_idc
            w.ue(0);                    // pic_init_qp_minus26 (se 0)
            w.ue(0);                    // pic_init_qs_minus26 (se 0)
            w.ue(0);                    // chroma_qp_index_offset (se 0)
            w.u(1, 0);                  // deblocking_filter_control_present_flag
            w.u(1, 0);                  // constrained_intra_pred_flag
            w.u(1, 0);                  // redundant_pic_cnt_present_flag
            return w.nal(0x68);
        }

        /** One IDR picture, a single I slice of I_PCM macroblocks showing the frame number. */
        static byte[] idr(int frame) {
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(60, 60, 60));
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(Color.WHITE);
            g.fillRect((frame * 4) % WIDTH, HEIGHT - 20, 16, 16);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
            g.drawString(String.valueOf(frame), 8, 36);
            g.dispose();
            H264 w = new H264();
            w.ue(0);                    // first_mb_in_slice
            w.ue(7);                    // slice_type: I (all slices)
            w.ue(0);                    // pic_parameter_set_id
            w.u(4, 0);                  // frame_num
            w.ue(frame & 1);            // idr_pic_id: differs between neighbouring IDRs
            w.u(1, 0);                  // no_output_of_prior_pics_flag
            w.u(1, 0);                  // long_term_reference_flag
            w.ue(0);                    // slice_qp_delta (se 0)
            for (int my = 0; my < HEIGHT / 16; my++) {
                for (int mx = 0; mx < WIDTH / 16; mx++) {
                    w.ue(25);           // mb_type I_PCM
                    w.align();          // pcm_alignment_zero_bits
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            w.u(8, Math.max(1, image.getRaster().getSample(mx * 16 + x, my * 16 + y, 0)));
                        }
                    }
                    for (int i = 0; i < 128; i++) w.u(8, 128);  // Cb and Cr: grey
                }
            }
            return w.nal(0x65);
        }
    }

    /** java stubs.RtspCamera [port] : runs until killed. */
    public static void main(String[] args) throws IOException {
        RtspCamera camera = new RtspCamera(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("RTSP camera at rtsp://127.0.0.1:" + camera.port() + "/");
        for (;;) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
