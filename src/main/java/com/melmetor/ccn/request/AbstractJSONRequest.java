/*
 * Sends one HTTP request per instance to baseUrl plus a path chosen by the subclass, and receives
 * the reply on the same object, because the instance passes itself as the response handler. Each
 * execute method first calls the subclass's setParams, which fills postParams, headers or entity,
 * and then issues the call with its HTTP method. Each instance builds its own client, so headers
 * added through it affect only that request.
 */
package com.melmetor.ccn.request;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

public abstract class AbstractJSONRequest extends JsonHttpResponseHandler {
	/**
	 * The server address every path is appended to.
	 */
	public static String baseUrl = "https://api.example/api/mobile/";

	protected Context context;
	protected AsyncHttpClient client;
	private String url;

	protected StringEntity entity;
	protected RequestParams postParams;

	public AbstractJSONRequest(String url) {
		this.url = url;
		postParams = new RequestParams();

		// Registers plain sockets on port 80 and the default SSL factory on port 443, so the
		// client accepts both http and https addresses.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        client = new AsyncHttpClient(schemeRegistry);
	}

	public void executePost() {
		setParams();
		client.post(baseUrl + url, postParams, this);
	}

	/**
	 * Sends entity as a JSON body in place of postParams. Neither entity nor context is assigned
	 * in this class, so a subclass must set them in setParams or before this call.
	 */
	public void executePostJSON() {
		setParams();
		client.post(context, baseUrl + url, entity, RequestParams.APPLICATION_JSON, this);
	}

	public void executeGet() {
		setParams();
		client.get(baseUrl + url, postParams, this);
	}

	public void executeHead() {
		setParams();
		client.head(baseUrl + url, postParams, this);
	}

	public void executePut() {
		setParams();
		client.put(baseUrl + url, postParams, this);
	}

	public void executeDelete() {
		setParams();
		client.delete(baseUrl + url, postParams, this);
	}

	public void addHeader(String header, String value) {
		client.addHeader(header, value);
	}

	public void removeHeader(String header) {
		client.removeHeader(header);
	}

	/**
	 * Package-private, so every subclass must live in this package. It runs on each execute call,
	 * before the request is sent.
	 */
	abstract void setParams();
}
