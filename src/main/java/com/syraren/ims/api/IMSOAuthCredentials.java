package com.syraren.ims.api;

import com.google.gson.annotations.Expose;

/**
 * Represents the information that is returned from an OAuth server. 
 */
class IMSOAuthCredentials implements IMSJsonable {

	@Expose
	public String access_token;
	@Expose
	public String token_type;
	@Expose
	public long expires_in;
	@Expose
	public String scope;
	public long expireTime;
}
