/*
 * Sends a GET to DishManager's URL followed by "/put" and the request's toGetParams() output, and
 * reports the result in a ResultResponse<String>. A 200 reply sets the content object to
 * "success"; any other status leaves it unset, with only the connection response stored and no
 * error event raised. Exceptions set "fail" together with a process error code.
 */
package com.peldetia.android.cafe.helper.restful.data;

import android.content.Context;

import com.peldetia.android.cafe.helper.restful.ConnectionDefinition;
import com.peldetia.android.cafe.helper.restful.model.ConnectionResponse;
import com.peldetia.android.cafe.helper.restful.model.ResultResponse;
import com.peldetia.android.cafe.helper.restful.model.TransferPlanRequest;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.net.URL;

public class TransferPlanData extends BaseData {

	private static final String TAG = "TransferPlanData";

	public static final String SUCCESS = "success";
	public static final String FAIL = "fail";
	
	public TransferPlanData(Context context) {
		super(context);
	}

	public ResultResponse<String> getTransferPlanInfo(TransferPlanRequest transferPlanRequest) {
		ResultResponse<String> result = new ResultResponse<String>();
		
		// The URL is plain string concatenation, so whatever toGetParams() returns, including any
		// leading separator, ends up verbatim after "/put".
		try {
			// Prepare Target
			URL urlTarget = new URL(DishManager.getloginUrl(0)+"/put"+transferPlanRequest.toGetParams());
			Logging.writeLog(TAG, urlTarget.toString());

			// Get Call
			ConnectionResponse res = mConnectionHelper.get(urlTarget,
							ConnectionDefinition.HttpCode.C200.getValue());

			// Submit result
			result.setConnectionResponse(res);

			// Process Success 
			Logging.writeLog(TAG, String.valueOf(res.getStatusCode()));
			if( res.getStatusCode() == ConnectionDefinition.HttpCode.C200.getValue() ) {
				
				// Submit content
				Logging.writeLog(TAG, res.getContentSuccess());
				result.setContentObject(SUCCESS);
				
			} 
		} catch(IOException e){
			// A malformed URL is an IOException too, so it gives process code 2 here just like a
			// failed request.
			result.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.PARSE_TO_OBJECT_FAIL.getValue());
			result.setContentObject(FAIL);
		} catch(Exception e){
			// Other exceptions give code 3; the connection response stays unset if the failure
			// came before it was stored.
			result.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.UNKNOWN_ERROR.getValue());
			result.setContentObject(FAIL);
		}
		
		return result;
	}

}
