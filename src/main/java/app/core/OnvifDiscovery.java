/*
 * Finds ONVIF devices on the local network with a WS-Discovery probe and reports their host
 * addresses through a StringCallback. The constructor acquires a Wi-Fi multicast lock and runs
 * sendProbe on one background thread. sendProbe sends a single UDP probe and gathers replies until
 * the socket's receive timeout. It then releases the lock and runs collectAddresses on the UI
 * thread. collectAddresses turns the stored replies into one "onvifAddresses=" string, with a
 * comma after each address.
 */
package app.core;

import android.app.Activity;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

 public class OnvifDiscovery {

     private final String bindAddress = "0.0.0.0";

     private final StringCallback callback;
     /**
      * Raw list of reply texts. It is replaced with a new empty list on each probe and is read
      * only after the receive loop ends.
      */
     ArrayList responses;
     /**
      * Held from the constructor until sendProbe finishes, so Wi-Fi keeps delivering multicast
      * replies during the search. Each exit path of sendProbe releases it.
      */
     WifiManager.MulticastLock multicastLock;

     public OnvifDiscovery(Activity activity, StringCallback callback) {

         this.callback = callback;
         WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
         // A fresh id for each search, which sendProbe swaps into the template's MessageID.
         final String messageID = UUID.randomUUID().toString();

         multicastLock = wifiManager.createMulticastLock("ONVIF");
         multicastLock.acquire();
         ExecutorService executorService = Executors.newSingleThreadExecutor();
         executorService.execute(() -> {

             sendProbe("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                     "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">\r\n" +
                     "   <soap:Header>\r\n" +
                     "      <wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>\r\n" +
                     "      <wsa:MessageID>urn:uuid:5e1cec36-03b9-4d8b-9624-0c5283982a00</wsa:MessageID>\r\n" +
                     "      <wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>\r\n" +
                     "   </soap:Header>\r\n" +
                     "   <soap:Body>\r\n" +
                     "      <tns:Probe>\r\n" +
                     "         <tns:Types>tds:Device</tns:Types>\r\n" +
                     "      </tns:Probe>\r\n" +
                     "   </soap:Body>\r\n" +
                     "</soap:Envelope>",messageID,activity);
         });
         // shutdown lets the queued probe run to its end and then lets the thread finish.
         executorService.shutdown();

    }//end constructor

    private void collectAddresses(){

        String ret = "onvifAddresses=";

        for(String response : (ArrayList<String>) responses){

            int index = response.indexOf("d:XAddrs>http://");

            if(index > -1){

                try {
                    String addr = response.substring(index).replace("d:XAddrs>http://","");
                    addr = addr.substring(0,addr.indexOf("/onvif"));
                    // An address already in the result is not added again; an empty search
                    // reports just "onvifAddresses=".
                    if(!ret.replace('=', ',').contains("," + addr + ","))ret = ret.concat(addr).concat(",");

                } catch (Exception e){}// ignore exception
            }
        }
        callback.deliver(ret);
    }

    private void sendProbe(String msg, String messageID,Activity activity) {

        DatagramSocket socket = null;
        // The regex replaces the template's fixed MessageID element with one that carries the id
        // from the constructor.
        String strMessage = msg.replaceAll("<wsa:MessageID>urn:uuid:.*</wsa:MessageID>",""+"<wsa:MessageID>" + "urn:uuid:"+ messageID+"</wsa:MessageID>");

        try {

            // Binds port 55000 on every local interface. If the bind fails, socket stays null and
            // the empty-result path below runs.
            socket = new DatagramSocket(55000,InetAddress.getByName(bindAddress));
            // This 5000 ms timeout is what ends the receive loop: 5 quiet seconds after the last
            // reply throw and close the search.
            socket.setSoTimeout(5000);
            // The probe target comes from the app preference "Onvif_Probe_Address", which defaults
            // to the WS-Discovery multicast group 239.255.255.250. Port 3702 below is the
            // WS-Discovery port.
            InetAddress broadcastAddress = InetAddress.getByName(activity.getSharedPreferences(activity.getString(StringIds.prefsName), android.content.Context.MODE_PRIVATE).getString("Onvif_Probe_Address", "239.255.255.250"));

            DatagramPacket discoveryPacket = new DatagramPacket(strMessage.getBytes(), strMessage.length(), broadcastAddress, 3702);
            socket.send(discoveryPacket);

        } catch (Exception e) {

            e.printStackTrace();
        }

        this.responses = new ArrayList<>();
        // Replies longer than 8192 bytes are cut to the buffer size.
        byte[] data = new byte[8192];

        DatagramPacket packet = new DatagramPacket(data, data.length);

        // without a socket no replies can arrive, so report the empty result at once
        if (socket == null) {
            multicastLock.release();
            activity.runOnUiThread(this::collectAddresses);
            return;
        }

        // collect replies until the receive timeout ends the search
        while (true) {

            if (socket != null) {

                try {

                    socket.receive(packet);
                    responses.add(new String(packet.getData(), 0, packet.getLength()));

                } catch (Exception e) {

                    // Any receive failure, the timeout included, ends the search: the socket is
                    // closed, the lock is released and the results are reported.
                    socket.close();
                    multicastLock.release();
                    activity.runOnUiThread(this::collectAddresses);
                    return;
                }
            }
        }
    }
}//end class
