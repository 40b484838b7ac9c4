package com.peldetia.android.cafe.payment.EBuyUserScan;

import android.text.TextUtils;

import com.zendelin.self.util.DESCoder;
import com.zendelin.self.util.HttpToolsClient;
import com.welnetia.sdk.DishManager;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.json.JSONObject;

public class Config {
    String TAG = "EBuy2-Config";

    String API = "https://sggate.e-buychina.com/api/openApi/merchant";
    String uid = "YOUR_UID";
    String password = "YOUR_PASSWORD";
    String macKey = "YOUR_MAC_KEY";


    public String getAPI() {
        return API;
    }

    public String getUid() {
        return uid;
    }

    public String getPassword() {
        return password;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getHashPassword() throws Exception {

        // PWD = upper(MD5([UID] + upper(MD5([PWD]))))
        StringBuilder uidPassword = new StringBuilder();

        uidPassword.append(getUid());

        String md5ed = DESCoder.getInstance().encryptMD5(getPassword(), "UTF-8").toUpperCase();
        uidPassword.append(md5ed);

        String hashedPass = DESCoder.getInstance().encryptMD5(uidPassword.toString(), "UTF-8").toUpperCase();
        return hashedPass;
    }

    public String getQRCode(String orderNo, String channel, Double totalAmount, String notifyUrl) throws Exception {

        JSONObject body = new JSONObject();
        body.put("orderNo", orderNo);
        body.put("channel", channel);
        body.put("totalAmount", totalAmount);
        if (!TextUtils.isEmpty(notifyUrl))
            body.put("notifyUrl", notifyUrl);

        return execute("merchantGetQrCode", body);
    }

    String getInquiry(String orderNo) throws Exception {
        JSONObject body = new JSONObject();
        body.put("orderNo", orderNo);

        return execute("merchantInquiry", body);
    }

    String getRefund(String orderNo, Double refundAmount) throws Exception {
        JSONObject body = new JSONObject();
        body.put("orderNo", orderNo);
        body.put("refundOrderNo", orderNo);
        body.put("refundAmount", refundAmount);

        return execute("merchantRefund", body);
    }

    String execute(String action, JSONObject body) throws Exception {

        JSONObject postData = new JSONObject();
        StringBuilder forSign = new StringBuilder();

        postData.put("action", action);
        forSign.append("action=" + action);

        String json_params = body.toString();
        DishManager.eventInfo(TAG, "Body: " + json_params);

        byte[] encode64bytes = Base64.encodeBase64(json_params.getBytes(StandardCharsets.UTF_8));
        String enCodeBody = new String(encode64bytes, StandardCharsets.UTF_8);
        postData.put("body", enCodeBody);
        forSign.append("&body=" + enCodeBody);

        postData.put("pwd", getHashPassword());
        forSign.append("&pwd=" + getHashPassword());

        postData.put("uid", getUid());
        forSign.append("&uid=" + getUid());

        // Sign
        String sign = generateSign(forSign, getMacKey());
        postData.put("sign", sign);

        json_params = postData.toString();

        String result = HttpToolsClient.postData(TAG, getAPI(), json_params);

        com.alibaba.fastjson.JSONObject data = com.alibaba.fastjson.JSONObject.parseObject(result);
        String base64Body = data.getString("body");

        Base64 base64 = new Base64();
        byte[] bodyBytes = base64.decode(StringUtils.getBytesUtf8(base64Body));

        return new String(bodyBytes);
    }

    private com.alibaba.fastjson.JSONObject mapToJSON(Map<String, Object> map) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    String generateSign(StringBuilder forSign, String key) throws Exception {
        // append "&KEY=[KEY]"
        forSign.append("&KEY=").append(key);

        // MD5(sign)
        String sign = DESCoder.getInstance().encryptMD5(forSign.toString(), "UTF-8");
        sign = sign.toUpperCase();

        return sign;
    }


    public String test() {
        String result = null;
        try {
            result = getQRCode(Long.toString(System.currentTimeMillis()), "alipay", 0.02, null);
            DishManager.eventInfo(TAG, result);
        } catch (Exception e) {
            DishManager.eventError(TAG,
                    "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return result;
    }
}
