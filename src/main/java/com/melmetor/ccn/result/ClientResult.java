package com.melmetor.ccn.result;

/**
 * Callback that receives the outcome of connecting to the server.
 */
public interface ClientResult {
	// 서버 접속 결과
	void resultClient(boolean isSuccess, int idx);
}
