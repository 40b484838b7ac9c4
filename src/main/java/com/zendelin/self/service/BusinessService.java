/*
 * Sends a QR-code sale to the middleware and returns the decoded reply body. The order and amount
 * become a one-line sale request, serialized to JSON and Base64-encoded. That body and the device,
 * shop, brand and version values from EBuyPref go into a key-sorted map, which is signed with the
 * caller's secret key and posted as JSON. The reply's body field is then Base64-decoded back to
 * JSON text. The service is a lazily created singleton that keeps the DishManager it looked up.
 */
package com.zendelin.self.service;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.zendelin.self.EBuyPref;
import com.zendelin.self.baseVo.GoodsDetail;
import com.zendelin.self.integerfaceVo.QrcodeSaleReqVo;
import com.zendelin.self.util.DESCoder;
import com.zendelin.self.util.HttpToolsClient;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class BusinessService {

    private BusinessService() {

    }

    private static BusinessService businessService = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static BusinessService getInstance() {
        if (businessService == null) {
            businessService = new BusinessService();
        }
        return businessService;
    }

    DishManager manager;

    private final static String baseURL = "https://sgwebposp.e-buychina.com/ebuyweb-posp/api/";

    /**
     * Joins the entries in the map's iteration order as key=value&, appends KEY=secret and
     * upper-cases the result of DESCoder.encryptMD5. With a TreeMap holding action=qrcodeSale and
     * body=abc and key k, the input is "action=qrcodeSale&body=abc&KEY=k".
     */
    private static String generateSign(Map<String, Object> commonMap, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : commonMap.entrySet()) {
            sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        sb.append("KEY=").append(key);
        return DESCoder.getInstance().encryptMD5(sb.toString(), "UTF-8").toUpperCase();
    }

    private static JSONObject mapToJSON(Map<String, Object> commonMap) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, Object> e : commonMap.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        return params;
    }

    /**
     * Returns the decoded reply JSON, or null when any step throws, including formatting, signing,
     * the HTTP post or an unreadable reply.
     */
    public String doQrCodeSaleV2(String tLifeKeyInfo, Activity activity, String tSecretKey, Order order, double amount) {
        try {
            if (manager == null)
                manager = DishManager.getInstance();

            String price = manager.formatPrice(amount, false);

            QrcodeSaleReqVo qrcodeSaleReqVo = new QrcodeSaleReqVo();

            // Formatted receipt id, a dash, then the current milliseconds, so repeated attempts
            // for the same order get distinct trace numbers.
            String traceNo = DishManager.formatGlobalId(order.getReceiptNo()) + "-" + System.currentTimeMillis();
            qrcodeSaleReqVo.setTraceNo(traceNo);

            qrcodeSaleReqVo.setTotalAmount(price);

            qrcodeSaleReqVo.setUndiscountAmount(price);

            // The whole amount goes out as a single goods line of quantity 1 priced at the full
            // total.
            ArrayList<GoodsDetail> goodsDetailList = new ArrayList<GoodsDetail>();
            GoodsDetail goodsDetail = new GoodsDetail();
            goodsDetail.setGoodsId(DishManager.formatGlobalId(order.getReceiptNo()));
            goodsDetail.setGoodsName("E-Buy Payment");
            goodsDetail.setPrice(price);
            goodsDetail.setGoodsCategory("Payment");
            goodsDetail.setQuantity("1");
            goodsDetail.setRebateCode("000");
            goodsDetailList.add(goodsDetail);
            qrcodeSaleReqVo.setGoodsDetail(goodsDetailList);

            qrcodeSaleReqVo.setQrcode(tLifeKeyInfo);

            String sBody = JSONObject.toJSONString(qrcodeSaleReqVo);

            // Logged before encoding, so the log holds readable JSON.
            DishManager.eventInfo("E-Buy", "SalesReq:" + sBody);

            byte[] bodyLength = Base64.encodeBase64(sBody.getBytes(StandardCharsets.UTF_8));
            sBody = new String(bodyLength, StandardCharsets.UTF_8);

            // A TreeMap keeps keys in alphabetical order, which fixes the order in which
            // generateSign concatenates them.
            Map<String, Object> commonMap = new TreeMap<>();
            commonMap.put("action", "qrcodeSale");
            commonMap.put("body", sBody);
            commonMap.put("brand", EBuyPref.getbrand(activity));
            commonMap.put("deviceNo", EBuyPref.getDeviceNo(activity));
            commonMap.put("mwVersion", EBuyPref.getmwVersion(activity));
            commonMap.put("posVersion", EBuyPref.getPOSVersion(activity));
            commonMap.put("ptlVersion", EBuyPref.getptlVersion(activity));
            commonMap.put("shopNo", EBuyPref.getShopNo(activity));
            commonMap.put("timestamp", String.valueOf(new Date().getTime()).substring(0, 10));

            // The sign is computed before it is put in the map, so it is not part of its own
            // input.
            commonMap.put("sign", generateSign(commonMap, tSecretKey));
            DishManager.eventInfo("E-Buy", "Cmd:" + mapToJSON(commonMap).toJSONString());
            JSONObject repVoJSON = JSONObject.parseObject(HttpToolsClient.postData(getClass().getName(), baseURL + "qrcodeSale", mapToJSON(commonMap).toJSONString()));
            sBody = repVoJSON.getString("body");
            sBody = decodeBase64(sBody);
            return sBody;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String decodeBase64(String encodedStr) {
        byte[] bodyRes = new Base64().decode(StringUtils.getBytesUtf8(encodedStr));
        return new String(bodyRes);
    }
}
