package com.melmetor.ccn.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.melmetor.ccn.vo.User;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	/**
	 * Token refreshes arrive here; the new token is stored in User.pushToken, so the next login
	 * sends it.
	 */
	@Override
	public void onTokenRefresh() {
		User.pushToken = FirebaseInstanceId.getInstance().getToken();
	}

}
