/*
 * Fetches update information for the app and wraps it in a ResultResponse that holds the raw
 * connection response and, on HTTP 200, the parsed UpdateInfoResponse. Both methods build the same
 * request URL from getloginUrl(4) followed by the request's GET parameters. getUpdateInfo sends it
 * through the inherited connection helper, while getUpdateInfoSample skips the network and serves
 * a bundled JSON asset with a fabricated 200 status. The inherited JSON helper maps the body in
 * both cases, and failures are reported through the result's process status code rather than
 * thrown.
 */
package com.peldetia.android.cafe.updateApp.data;

import android.content.Context;

import com.peldetia.android.cafe.helper.restful.ConnectionDefinition;
import com.peldetia.android.cafe.helper.restful.data.BaseData;
import com.peldetia.android.cafe.helper.restful.model.ConnectionResponse;
import com.peldetia.android.cafe.helper.restful.model.ResultResponse;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoRequest;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoResponse;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateAppData extends BaseData {

    public static final String TAG = "UpdateAppData";

    public UpdateAppData(Context context) {
        super(context);
    }

    public ResultResponse<UpdateInfoResponse> getUpdateInfoSample(UpdateInfoRequest request) {
        ResultResponse<UpdateInfoResponse> resultObj = new ResultResponse<>();
        try {
            // The URL is still built and logged even though no request is sent, so a malformed
            // base or parameter string is reported the same way as in getUpdateInfo.
            URL url = new URL(DishManager.getloginUrl(4) + request.toGetParams());
            Logging.writeLog(TAG, url.toString());
            ConnectionResponse connResponse = new ConnectionResponse();
            connResponse.setStatusCode(ConnectionDefinition.HttpCode.C200.getValue());
            connResponse.setContentSuccess(mJsonHelper.loadJSONFromAsset("sample_data/UpdateInfoResponse.json"));
            resultObj.setConnectionResponse(connResponse);
            Logging.writeLog(TAG, String.valueOf(connResponse.getStatusCode()));
            // The status was set to 200 just above, so this branch always runs and the sample
            // result has the same shape as a real one.
            if (connResponse.getStatusCode() == ConnectionDefinition.HttpCode.C200.getValue()) {
                UpdateInfoResponse respModel;
                respModel = mJsonHelper.mapJsonToObject(connResponse.getContentSuccess(), UpdateInfoResponse.class);
                Logging.writeLog("getUpdateInfo", connResponse.getContentSuccess());
                resultObj.setContentObject(respModel);
            }
        } catch (MalformedURLException e) {
            resultObj.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.INVALID_URL_REQUEST.getValue());
            e.printStackTrace();
        }
        return resultObj;
    }

    public ResultResponse<UpdateInfoResponse> getUpdateInfo(UpdateInfoRequest request) {
        ResultResponse<UpdateInfoResponse> resultObj = new ResultResponse<>();
        try {
            URL url = new URL(DishManager.getloginUrl(4) + request.toGetParams());
            Logging.writeLog(TAG, url.toString());
            ConnectionResponse connResponse = mConnectionHelper.get(url, ConnectionDefinition.HttpCode.C200.getValue());
            resultObj.setConnectionResponse(connResponse);
            Logging.writeLog(TAG, String.valueOf(connResponse.getStatusCode()));
            // For any status other than 200 the result carries only the connection response with
            // no content object, so callers must check the status before reading the content.
            if (connResponse.getStatusCode() == ConnectionDefinition.HttpCode.C200.getValue()) {
                UpdateInfoResponse respModel;
                respModel = mJsonHelper.mapJsonToObject(connResponse.getContentSuccess(), UpdateInfoResponse.class);
                Logging.writeLog("getUpdateInfo", connResponse.getContentSuccess());
                resultObj.setContentObject(respModel);
            }
        } catch (MalformedURLException e) {
            resultObj.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.INVALID_URL_REQUEST.getValue());
            e.printStackTrace();
        } catch (IOException e) {
            resultObj.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.UNKNOWN_ERROR.getValue());
            e.printStackTrace();
        } catch (Exception e) {
            resultObj.setProcessStatusCode(ConnectionDefinition.ProcessErrorCode.UNKNOWN_ERROR.getValue());
            e.printStackTrace();
        }
        return resultObj;
    }
}
