/*
 * Worker thread that runs its own Looper and makes HTTP GET requests on behalf of other threads. A
 * caller gets the thread's Handler and sends a message whose what is the request type, whose data
 * has "msg" and "url" strings, and whose obj is the Handler that should get the reply. GetHttp
 * requests "url/msg" through one reused client with 3-second connect and read timeouts. It joins
 * the body lines and replies with the same what and a "response" string. The Handler stays null
 * until run has started, so callers must wait for it before sending.
 */
package com.elnonia.delite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class NetThread extends Thread {
	
	/**
	 * volatile because run writes it on this thread while other threads read it through
	 * getHandler.
	 */
	private volatile Handler handler = null;
	HttpResponse httpResponse =null;
	HttpEntity httpEntity = null;
	DefaultHttpClient mHttpClient;
	BasicHttpContext mHttpContext;
	CookieStore mCookieStore;
	
	public NetThread() 
	{
		mHttpClient = new DefaultHttpClient();
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();
		
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		// Both limits are in milliseconds: 3000 for connecting and 3000 for waiting on data.
		mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
	}
	
	public void run()
	{
		// prepare must come before the Handler is created so the Handler binds to this thread's
		// queue; loop then blocks and handles messages one at a time.
		Looper.prepare();
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				GetHttp(msg.what,msg.getData().getString("msg"),msg.getData().getString("url"),(Handler)msg.obj);
			}
		};
		Looper.loop();
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

    public void GetHttp(int msgtype,String msg,String murl,Handler msghand) { 
  
    	String builder = "";
        // With url "base" and msg "cmd" the request goes to "base/cmd".
        String url = String.format("%s/%s", murl,msg);
        System.out.printf("net thread murl=[%s]\n", url);
        
        InputStream stream = null;
        try
        {
            HttpGet httpGet = new HttpGet(url);
            httpResponse = mHttpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) 
			{
				httpEntity = httpResponse.getEntity();
				stream = httpEntity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		        String l="";
				while((l = reader.readLine()) != null)
				{
			        // Lines are joined without separators, so a multi-line body arrives as one
			        // line.
			        builder = builder + l;
				}
			}
			else
			{
				// Releases the connection for the next request.
				EntityUtils.consume(httpResponse.getEntity());
			}
        } 
        catch(Exception e)
        { 
        	e.printStackTrace();
        	// Any failure, such as a timeout, replies with the literal text "null" instead of a
        	// Java null.
        	builder = "null";
        	System.out.println("gethttp time out");
        }finally{
        	try {
				stream.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }
        if(msgtype == config.URL_GETVER){
        	System.out.println(builder);
        }
        System.out.println(builder);
        
        Message mng = new Message();
        Bundle bd = new Bundle();
        // The reply keeps the request's what, so the receiver can tell which request it answers.
        mng.what = msgtype;
        bd.putString("response", builder);
        mng.setData(bd);
        // With no reply Handler the response is fetched but not sent anywhere.
        if(msghand != null)
        {
        	msghand.sendMessage(mng); 
        }
    }
	
}
