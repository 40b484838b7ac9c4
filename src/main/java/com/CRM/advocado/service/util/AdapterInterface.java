/*
 * Callback for a view click carrying an item object and its index.
 */
package com.CRM.advocado.service.util;

import android.view.View;

public interface AdapterInterface
{
    void setClick(View view, Object object, int index);
}
