package com.me.helpdesk.request.sdpv3;

import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.sdpod.SDPODAdminOperationReqAdapter;

/**
 * The v3 API request for an admin look-up. The on-premise help desk serves the same v3 admin
 * paths and bodies as the cloud one, so the cloud adapter is used as is; SDPV3RequestHandler
 * falls back from /requests/_metainfo to the older /requests/metainfo.
 */
public class SDPV3AdminOperationReqAdapter extends SDPODAdminOperationReqAdapter {

	public SDPV3AdminOperationReqAdapter(AdminOperationObject adminOperationObject, String technKey) {
		super(adminOperationObject, technKey);
	}
}
