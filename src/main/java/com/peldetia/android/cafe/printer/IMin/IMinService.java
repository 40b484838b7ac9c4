/*
 * Background service that prints a multilingual sample text seven times on the iMin printer each
 * time it is started, changing one setting per pass. onCreate() builds the text and fetches the
 * shared IminPrintUtils instance. onStartCommand() hands the printing to a worker thread that
 * locks that instance. Binding is not supported, since onBind() returns null.
 */
package com.peldetia.android.cafe.printer.IMin;

import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.IBinder;

import com.imin.printerlib.IminPrintUtils;

public class IMinService extends Service {
	private IminPrintUtils mIminPrintUtils;

	String text = "";

	@Override
	public void onCreate() {
		super.onCreate();

		text = "欢迎光临(简体中文)\n" +
				"歡迎光臨(繁体中文)\n" +
				"Welcome(英文)\n" +
				"어서 오세요.(韩文)\n" +
				"いらっしゃいませ(日文)\n" +
				"Willkommen in der(德文)\n" +
				"Souhaits de bienvenue(法文)\n" +
				"ยินดีต้อนรับสู่(泰文)\n" +
				"Добро пожаловать(俄文)\n" +
				"Benvenuti a(意大利语)\n" +
				"vítejte v(捷克文)\n" +
				"BEM - vindo Ao(葡萄牙文)\n" +
				"បោះពុម្ពសំបុត្រតូចមួយដើម្បីរុំ(高棉语)\n" +
				"ພິມຕົsmallວນ້ອຍເພື່ອຫໍ່(老挝语)\n";

		mIminPrintUtils = IminPrintUtils.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking the shared instance keeps concurrent starts from interleaving their
				// setting changes and prints.
				synchronized (mIminPrintUtils) {

				mIminPrintUtils.printText(text);

				// Each changed setting is restored right after its print (alignment 0, size 28,
				// width 576, spacing 1.0, style 0, default typeface), so each pass differs from
				// plain text in one setting only.
				mIminPrintUtils.setAlignment(1);

				mIminPrintUtils.printText(text);

				mIminPrintUtils.setAlignment(0);

				mIminPrintUtils.setTextSize(38);

				mIminPrintUtils.printText(text);

				mIminPrintUtils.setTextSize(28);

				mIminPrintUtils.setTextWidth(300);

				mIminPrintUtils.printText(text);

				mIminPrintUtils.setTextWidth(576);

				mIminPrintUtils.setTextLineSpacing(1.5f);

				mIminPrintUtils.printText(text);

				mIminPrintUtils.setTextLineSpacing(1.0f);

				mIminPrintUtils.setTextStyle(3);

				mIminPrintUtils.printText(text);

				mIminPrintUtils.setTextStyle(0);

				mIminPrintUtils.setTextTypeface(Typeface.MONOSPACE);

				mIminPrintUtils.printText(text);

				mIminPrintUtils.setTextTypeface(Typeface.DEFAULT);
				}

			}
		}).start();

		// A new thread is spawned on every start; prints are serialized on the shared instance.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
