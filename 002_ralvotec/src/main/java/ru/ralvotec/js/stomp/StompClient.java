/*
 * Native binding to a STOMP client object. It exposes the debug hook, heartbeat settings and
 * reconnect delay as properties, along with connect, disconnect, subscribe and send. The callbacks
 * these calls take are JavaScript function types from this package.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

import ru.ralvotec.js.global.JsConsumer;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public abstract class StompClient {
    
    public JsConsumer<Object> debug;
    
    public StompClientHeartbeat heartbeat;
    
    /**
     * Maps to the JavaScript property reconnect_delay.
     */
    @JsProperty(name = "reconnect_delay")
    public int reconnectDelay;
    
    public native void connect(Object headers, StompConnectCallback onConnect, StompErrorCallback onError, StompCloseEventCallback onClose);
    
    public native void disconnect();
    public native void disconnect(StompDisconnectCallback onDisconnect);
    
    public native StompSubscription subscribe(String destination, StompMessageCallback callback, Object headers);
    
    public native void send(String destination, Object headers, String body);
    
    @JsOverlay
    private final static JsConsumer<Object> DUMMY_DEBUG_FUNCTION = new JsConsumer<Object>(){
        @Override
        public void accept(Object t) {            
        }
    };
    
    /**
     * Passing true leaves the current debug function as it is. Passing false swaps in a no-op
     * function, which silences the client's debug output.
     */
    @JsOverlay
    public final void setDebugEnabled(boolean enable) {
        if (!enable) {
            debug = DUMMY_DEBUG_FUNCTION;
        }
    }    
    
    
}
