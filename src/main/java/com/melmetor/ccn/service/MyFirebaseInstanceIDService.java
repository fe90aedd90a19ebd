package com.melmetor.ccn.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	/**
	 * Token refreshes arrive here and are ignored; the new token is neither stored nor sent.
	 */
	@Override
	public void onTokenRefresh() {
	}

}
