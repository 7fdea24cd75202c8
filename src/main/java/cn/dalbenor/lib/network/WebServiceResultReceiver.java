package cn.dalbenor.lib.network;

public interface WebServiceResultReceiver {
    /**
     * Called on the main thread with the result text, an error message, or null.
     */
    void onResult(String result);
}
