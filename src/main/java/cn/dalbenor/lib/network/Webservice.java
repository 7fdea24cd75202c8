/*
 * Sends one SOAP 1.2 request to a web service on a background thread and hands the reply text to a
 * callback. The public static Call builds a short-lived helper for the URL. The private overload
 * runs the blocking request inside an AsyncTask, and the result reaches the receiver in
 * onPostExecute. Arguments go in as alternating name and value pairs, and every outcome comes back
 * as one String: the reply, an error message, or null.
 */
package cn.dalbenor.lib.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice {
    private Context _context;
    private String _namespace;
    private String _url;

    private Webservice(Context context, String url) {
        _context = context;
        _url = url;
        _namespace = url.substring(0, url.lastIndexOf("/") + 1);
    }

    public static void Call(Context context, String url, String webServiceMethod, WebServiceResultReceiver receiver, Object... params) {
        Webservice helper = new Webservice(context, url);
        helper.Call(webServiceMethod, receiver, params);
    }

    /**
     * This call blocks and runs inside doInBackground. It returns the reply text, the message of
     * any caught exception, the odd-count error text, or null when there is no reply.
     */
    private String Call(String webServiceMethod, Object... params) {
        SoapObject rpc = new SoapObject(this._namespace, webServiceMethod);
        if (params != null) {
            // Arguments come as name, value, name, value. With 3 items, 3/2*2 is 2, not 3, so the
            // call stops before any request is built.
            if ((params.length / 2) * 2 != params.length)
                return "error: params.length not even number";
            for (int i = 0; i < params.length / 2; ++i) {
                Object key = params[2 * i];
                Object value = params[2 * i + 1];
                // Each name is cast to String here, outside the try blocks, so a name that is not
                // a String throws instead of coming back as a message.
                rpc.addProperty((String) key, value);
            }
        }

        /* 创建SoapSerializationEnvelope对象，并指定WebService的版本
         * 必须与之后收到的WebService的版本一致*/
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

        /* 设置SoapSerializationEnvelope对象的传出SOAP消息
         * 用于一个SoapEvelope对象，设置需要调用的WebService的接口*/
        envelope.bodyOut = rpc;

        // 设置是否调用的是.Net的WebService
        envelope.dotNet = true;

        // 创建HttpTransportSE对象，并指定WSDL文档的URL
        HttpTransportSE ht = new HttpTransportSE(_url);

        try {
            // A transport failure's message goes back to the receiver, as a fault's does below.
            ht.call(null, envelope);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            return e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return e.getMessage();
        }
        SoapPrimitive response;
        try {
            // A reply that is not a SoapPrimitive fails this cast, and the general handler below
            // catches it, so its message is returned.
            response = (SoapPrimitive) envelope.getResponse();
            if (response != null) {
                Log.d("DalbenorLib", response.toString());
                return response.toString();
            }
        } catch (SoapFault e) {
            Log.e("----发生错误---", e.getMessage() == null ? "" : e.getMessage());
            e.printStackTrace();
            return e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        return null;
    }

    private void Call(final String webServiceMethod, final WebServiceResultReceiver receiver, Object... params) {
        new AsyncTask<Object, String, String>() {
            @Override
            protected String doInBackground(Object... p) {
                return Webservice.this.Call(webServiceMethod, p);
            }

            @Override
            protected void onPostExecute(String webserviceResult) {
                if (receiver != null)
                    receiver.onResult(webserviceResult);
            }
        }.execute(params);
    }
}
