package ir.ralsatec.app;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttManager {
    private static MqttManager instance = null;
    private final String clientId;
    private MqttAsyncClient client;

    private MqttManager(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized MqttManager getInstance(String clientId) {
        if (instance == null)
            instance = new MqttManager(clientId);
        return instance;
    }

    // connects in the background: the caller's thread does not wait for the broker
    public void connect() {
        try {
            client = new MqttAsyncClient(System.getProperty("mqtt.server", "tcp://localhost:1883"), clientId, new MemoryPersistence());
            client.connect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    Log.i("MqttManager", "connected");
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Log.e("MqttManager", "connect failed: " + e.getMessage());
                }
            });
        } catch (MqttException e) {
            Log.e("MqttManager", "connect error: " + e.getMessage());
        }
    }

    public void publish(String topic, String payload, int qos, boolean retained) {
        // isConnected is false while a connection is still in progress, so messages published
        // right after connect are dropped, not queued.
        if (client == null || !client.isConnected()) {
            Log.w("MqttManager", "not connected, " + topic + " not sent");
            return;
        }
        try {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos, retained);
        } catch (MqttException e) {
            Log.e("MqttManager", "publish error: " + e.getMessage());
        }
    }

    public void disconnect() {
        // The singleton is cleared before the client disconnects, so the next getInstance builds a
        // fresh manager even if disconnect throws.
        instance = null;
        try {
            if (client != null)
                client.disconnect();
        } catch (MqttException e) {
            Log.e("MqttManager", "disconnect error: " + e.getMessage());
        }
    }
}
