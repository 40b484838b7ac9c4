/*
 * Empty FileProvider subclass; all file-sharing behavior comes from FileProvider.
 */
package com.peldetia.android.cafe.helper;

import androidx.core.content.FileProvider;

public class FreshChatProvider extends FileProvider {
}
