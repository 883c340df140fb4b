/*
 * Enqueues one report holding the client params and the device facts from DeviceInfoProvider; each
 * call to start sends a new report.
 */
package app.sdk.core.device;

import internal.sdk.core.device.DeviceInfoProvider;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestUrls;

import android.content.Context;

import java.util.Map;

/**
 * Sends the device facts to the server.
 */
public class DeviceInfoReporter {

    public final Context context;

    public DeviceInfoReporter(Context context) {
        this.context = context;
    }

    public void start() {
        Map<String, String> params = RequestHelper.clientParams(context);
        // No device key clashes with api_key or website_id, so putAll adds entries without
        // overwriting them.
        params.putAll(new DeviceInfoProvider(context).getDeviceInfo());
        RequestHelper.send(context, RequestUrls.DEVICE_INFO_URL, params);
    }
}
