/*
 * Declares the contract for request models that can turn themselves into a GET parameter string.
 */
package com.peldetia.android.cafe.helper.restful.model;

/**
 *
 * 定義轉換成參數變數的介面
 *
 */
public interface IGetParamRequest {
    String toGetParams();
}
