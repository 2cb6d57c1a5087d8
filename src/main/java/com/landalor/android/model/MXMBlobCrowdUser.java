/*
 * Builds a crowd user from a fixed JSON object whose user entry sets is_mine to 1.
 */
package com.landalor.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMBlobCrowdUser	extends	MXMCrowdUser
{
	public MXMBlobCrowdUser() throws	JSONException
	{
		super(
			new JSONObject("{\"user\": { \"is_mine\": 1 } }"),
			"user"
		);
	}

}
