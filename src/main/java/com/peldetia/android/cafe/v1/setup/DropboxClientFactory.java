/*
 * Holds one Dropbox v2 client shared by the process. init builds it once over OkHttp and ignores
 * later calls, whatever token they pass. getClient throws IllegalStateException until init has
 * run.
 */
package com.peldetia.android.cafe.v1.setup;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Helper to avoid constructing multiple clients in the app.
 */
public class DropboxClientFactory {

	private static DbxClientV2 sDbxClient;

	public static void init(String accessToken) {
		if (sDbxClient == null) {
			DbxRequestConfig requestConfig = DbxRequestConfig
					.newBuilder("examples-v2-demo")
					.withHttpRequestor(
							new OkHttp3Requestor(OkHttp3Requestor
									.defaultOkHttpClient())).build();
			sDbxClient = new DbxClientV2(requestConfig, accessToken);
		}
	}

	public static DbxClientV2 getClient() {
		if (sDbxClient == null) {
			throw new IllegalStateException("Client not initialized.");
		}
		return sDbxClient;
	}
}
