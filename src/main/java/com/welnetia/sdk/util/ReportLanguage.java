package com.welnetia.sdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Report templates are HTML assets whose visible words are written as @string/name references.
 * They are replaced by the app's string resource of that name in the current language, so one
 * template serves every language.
 */
public class ReportLanguage {
	static final String TAG = "ReportLanguage";

	private static final Pattern STRING_REFERENCE = Pattern.compile("@string/([A-Za-z0-9_]+)");

	/**
	 * Reads the asset as UTF-8 and translates it. An asset that cannot be read gives "".
	 */
	public static String getTemplateHtml(Context context, String templateFilename) {
		String html = "";
		InputStream is = null;
		try {
			is = context.getAssets().open(templateFilename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			html = new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "getTemplateHtml cannot read " + templateFilename + ":" + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return getTranslatedHTML(html, context);
	}

	/**
	 * Replaces each @string/name with that string, HTML-encoded; a name without a resource is
	 * left as written.
	 */
	public static String getTranslatedHTML(String html, Context context) {
		if (TextUtils.isEmpty(html)) {
			return html;
		}
		Matcher matcher = STRING_REFERENCE.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			int id = context.getResources().getIdentifier(matcher.group(1), "string", context.getPackageName());
			String replacement = (id == 0) ? matcher.group(0) : TextUtils.htmlEncode(context.getString(id));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
