/*
 * Posts an EmailTemplate as JSON to a URL from DishManager and wraps the outcome in a
 * ResultResponse<String>. The caller reads the content object: "success" after a 200 reply, "fail"
 * when an exception aborted the call, and left unset when the server answered with another status,
 * which is instead reported through DishManager.eventError along with the error content. The
 * connection response is stored whenever the post returns, so callers can inspect the status and
 * bodies either way.
 */
package com.peldetia.android.cafe.helper.restful.data;

import android.content.Context;

import com.peldetia.android.cafe.helper.restful.ConnectionDefinition;
import com.peldetia.android.cafe.helper.restful.JsonHelper;
import com.peldetia.android.cafe.helper.restful.json.EmailTemplate;
import com.peldetia.android.cafe.helper.restful.model.ConnectionResponse;
import com.peldetia.android.cafe.helper.restful.model.ResultResponse;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.net.URL;

public class SendingEmailData extends BaseData {

	private static final String TAG = "SendingEmailData";

	public static final String SUCCESS = "success";
	public static final String FAIL = "fail";
	
	public SendingEmailData(Context context) {
		super(context);
	}

	public ResultResponse<String> sendEmail(EmailTemplate emailTemplate) {
		
		ResultResponse<String> result = new ResultResponse<String>();
		try {
			
			// Prepare Target
			URL urlTarget = new URL(DishManager.getloginUrl(1));
			Logging.writeLog(TAG, urlTarget.toString());

			// Prepare Data
			String content = new JsonHelper(mContext).createJsonFromObject(emailTemplate);

			// Post Call
			ConnectionResponse res = mConnectionHelper.post(urlTarget, content, ConnectionDefinition.HttpCode.C200.getValue());
		
			// Submit result
			result.setConnectionResponse(res);
			
			// Process Success 
			Logging.writeLog(TAG, String.valueOf(res.getStatusCode()));
			if( res.getStatusCode() == ConnectionDefinition.HttpCode.C200.getValue() ) {
				
				// Submit content
				Logging.writeLog(TAG, res.getContentSuccess());
				result.setContentObject(SUCCESS);
				
			}else {
				DishManager.eventError(TAG, "SendEmail Error Status code:"+res.getStatusCode()+" Msg:"+res.getContentError());
			}
			
		} catch(IOException e){
			// MalformedURLException is an IOException, so a bad URL also lands here and sets
			// process code 2 (PARSE_TO_OBJECT_FAIL), as does any IOException from the post.
			result.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.PARSE_TO_OBJECT_FAIL.getValue());
			result.setContentObject(FAIL);
		} catch(Exception e){
			// Any other exception sets process code 3; if it came before setConnectionResponse,
			// the result holds no connection response.
			result.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.UNKNOWN_ERROR.getValue());
			result.setContentObject(FAIL);
		}
		
		return result;
	}

}
