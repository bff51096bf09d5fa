package app.core;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks one device for its information over ONVIF SOAP and reports
 * "onvifDevice=host|manufacturer|model" on the UI thread, or just "onvifDevice=" when it failed.
 */
public class OnvifDeviceInfo {

    private final StringCallback callback;
    private final String host;

    /**
     * host goes straight into the URL, so it may carry a port; the request starts at construction.
     */
    public OnvifDeviceInfo(String host, Activity activity, StringCallback callback){

        this.host = host;
        this.callback = callback;
        StringBuilder builder = new StringBuilder();

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(()-> fetchInfo(builder,activity));
        service.shutdown();
    }

    private void reportInfo(StringBuilder builder){

        String response = builder.toString();
        String result = "onvifDevice=";

        // Replies of 10 characters or fewer, including none after a failed request, report just
        // "onvifDevice=", so the caller knows this device is done.
        if(response.length() > 10){
            String manufacturer = extractTag(response,"tds:Manufacturer");
            String model = extractTag(response,"tds:Model");
            result = result.concat(host + "|").concat(manufacturer).concat("|").concat(model);
        }
        callback.deliver(result);
    }

    private void fetchInfo(StringBuilder builder,Activity activity){

        try {
            String url = "http://" + host + "/onvif/device_service";
            URL obj = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) obj.openConnection();
            // Connect and read each give up after 5 s.
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            String body = "<?xml version = '1.0'?>"
                    + "<SOAP-ENV:Envelope xmlns:SOAP-ENV = 'http://www.w3.org/2003/05/soap-envelope' >"
                    + "<SOAP-ENV:Body><m:GetDeviceInformation xmlns:m='http://www.onvif.org/ver10/device/wsdl'/>"
                    + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(body.getBytes());
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Lines are joined without separators.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Posted even after a failure, with whatever was read.
        activity.runOnUiThread(()-> reportInfo(builder));
    }

        String extractTag(String response, String tag){

        // The first occurrence of each tag is used, and a missing tag gives ""; for
        // "<tds:Model>X1</tds:Model>", start lands after '>' and end one before '/', giving "X1".
        String open = tag.concat(">");
        String close = "/".concat(tag);
        int start = response.indexOf(open) + open.length();
        int end = response.indexOf(close) -1;
        return start < open.length() || end < start ? "" : response.substring(start,end);
    }
}//end class
