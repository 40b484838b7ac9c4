/*
 * Performs device sign-in and returns the working MAC key as a hex string. A SigninReqVo is
 * wrapped by MiddlewareBaseVo into a signed envelope and posted to the signin endpoint. The reply
 * envelope's body is Base64-decoded into a SigninRepVo. On a success code, its encrypted MAC key
 * is decrypted with the sign-in key and returned; a failure code or any exception yields null. The
 * service is a lazily created singleton.
 */
package com.zendelin.self.service;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.zendelin.self.integerfaceVo.MiddlewareBaseVo;
import com.zendelin.self.integerfaceVo.SigninRepVo;
import com.zendelin.self.integerfaceVo.SigninReqVo;
import com.zendelin.self.util.ByteTool;
import com.zendelin.self.util.DESCoder;
import com.zendelin.self.util.Helper;
import com.zendelin.self.util.HttpToolsClient;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class SigninService {

    private SigninService() {

    }

    private static SigninService signinService = null;

    public synchronized static SigninService getInstance() {

        if (signinService == null) {
            signinService = new SigninService();
        }
        return signinService;
    }

    private final static String baseURL = "https://sgwebposp.e-buychina.com/ebuyweb-posp/api/";
    private static final String ACTION = "signin";

    /**
     * Returns null on a non-success code or any exception, so callers must check before using the
     * key.
     */
    public String doSignin(Activity activity, Order order) {
        String mwMacKey = null;
        try {
            SigninReqVo signinReqVo = new SigninReqVo();

            String traceNo = Helper.getSwif();
            signinReqVo.setTraceNo(traceNo);
            signinReqVo.setPosModel("WebPos");

            MiddlewareBaseVo midWareReqVo = new MiddlewareBaseVo();
            // isUpdate is true, so the envelope rereads device, shop and brand from preferences;
            // the sign-in key also signs the request.
            String parBody = midWareReqVo.buildSignBaseReq(ACTION, signinReqVo, "YOUR_SIGNIN_KEY_HEX", true);
            // getAction is "signin" here, set by the call above, so the URL ends in signin.
            String postURL = baseURL + midWareReqVo.getAction();
            String repBodyStr = HttpToolsClient.postData(getClass().getName(), postURL, parBody);
            // Parsing into MiddlewareBaseVo runs its no-arg constructor, which reads the
            // DishManager context and the preference versions.
            MiddlewareBaseVo repVoJSON = JSONObject.parseObject(repBodyStr, MiddlewareBaseVo.class);
            byte[] bodyRes = new Base64().decode(StringUtils.getBytesUtf8(repVoJSON.getBody()));
            String repVo = new String(bodyRes, StandardCharsets.UTF_8);
            SigninRepVo signinDataRep = JSONObject.parseObject(repVo, SigninRepVo.class);
            byte[] tripleDecrypt = null;
            // The constant comes first, so a null returnCode falls to the error branch instead of
            // throwing.
            if (SUCCESS.equals(signinDataRep.getReturnCode())) {
                // the returned MAC key is encrypted with the sign-in key
                tripleDecrypt = DESCoder.getInstance().doTripleDecrypt(
                        ByteTool.getInstance().hex2Bytes("YOUR_SIGNIN_KEY_HEX"),
                        ByteTool.getInstance().hex2Bytes(signinDataRep.getMwMacKey()));
            } else {
                DishManager.eventError("E-Buy",
                        "Invalid/Empty Mac Key, Error Code:" + signinDataRep.getReturnCode() + ", Error Description:"
                                + signinDataRep.getReturnDesc());
                return null;
            }
            // Hex text of the decrypted key bytes, built by ByteTool.getHexString.
            mwMacKey = ByteTool.getInstance().getHexString(tripleDecrypt);
            return mwMacKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Return code that marks a successful sign-in reply.
     */
    private static final String SUCCESS = "00";

    void Test() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", "inquiry");
        jsonObject.put("deviceNo", "POS01");
        jsonObject.put("shopNo", "CN123456");
        jsonObject.put("brand", "663");
        jsonObject.put("mwVersion", "20161010");
        jsonObject.put("ptlVersion", "20161010");
        jsonObject.put("posVersion", "20161010");
        jsonObject.put("timestamp", "1483372334");
    }
}
