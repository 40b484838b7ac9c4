/*
 * Keeps a customer-facing secondary display showing HTML pages read from a configured folder. The
 * constructor loads home, receipt and queue templates and opens a presentation through
 * MediaRouter. updateSecondDisplay writes caller text between the start and end markers of the
 * queue or receipt template and pushes the page to the presentation. resume rebuilds the
 * presentation for another activity, and the router callback replays the last request when the
 * route or its display changes. lastContent and lastMode suppress repeated identical updates.
 */
package com.peldetia.android.cafe.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRouter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.welnetia.sdk.DishManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Drives the customer-facing second display through a {@link android.media.MediaRouter} presentation.
 */
public class CustomerDisplaySunmiT2 {
  static final String TAG = "CustomerDisplaySunmiT2";

  public static final String FOLDER_HOME = "home";
  public static final String FOLDER_RECEIPT = "receipt";
  public static final String FOLDER_QUEUE = "queue";
  public static final String TAG_STORAGE = "storage";

  /**
   * These are markers in the queue and receipt templates. On each update, the text between them is
   * replaced, markers included.
   */
  public static final String TAG_START = "<!--start-->";
  public static final String TAG_END = "<!--end-->";

  public static final String PAGE_DEFAULT = "index.html";

  private Context context;

  private MediaRouter mMediaRouter;
  MediaRouter.RouteInfo route;
  private AndroidPresentation mPresentation;

  String content_home = "";
  String content_receipt = "";
  String content_queue = "";

  String path;
  String lastContent;
  int lastMode;

  Handler mHandler = new Handler();

  public CustomerDisplaySunmiT2(Context outerContext, String setting) {
    // The setting is split on '#', and its second field is the folder root. With no '#', path
    // stays null.
    String[] custSetting = setting.split("#");
    if (custSetting.length > 1) {
      this.path = custSetting[1];
    }

    content_home = readFile(path + "/" + FOLDER_HOME + "/" + PAGE_DEFAULT);
    if (!TextUtils.isEmpty(content_home)) {
      content_home = content_home.replace(TAG_STORAGE, "file://" + path + "/" + FOLDER_HOME + "/" + TAG_STORAGE);
    } else {
      content_home = "There is no Default HOME. Please configure at setting->Internet Of Things";
    }

    content_receipt = readFile(path + "/" + FOLDER_RECEIPT + "/" + PAGE_DEFAULT);
    if (!TextUtils.isEmpty(content_receipt)) {
      content_receipt = content_receipt.replace(TAG_STORAGE, "file://" + path + "/" + FOLDER_RECEIPT + "/" + TAG_STORAGE);
    } else {
      content_receipt = null;
    }

    content_queue = readFile(path + "/" + FOLDER_QUEUE + "/" + PAGE_DEFAULT);
    if (!TextUtils.isEmpty(content_queue)) {
      content_queue = content_queue.replace(TAG_STORAGE, "file://" + path + "/" + FOLDER_QUEUE + "/" + TAG_STORAGE);
    } else {
      content_queue = null;
    }

    setup(outerContext, content_home);
  }

  /**
   * If the activity matches the stored context by toString and a presentation exists, nothing is
   * rebuilt. Otherwise a new presentation is shown on that activity and the previous one is
   * dismissed 500 ms later, so the new one is up before the old one disappears.
   */
  synchronized boolean resume(Activity outerContext) {

    resetLastContent();

    if (context.toString().compareTo(outerContext.toString()) == 0) {
      if (mPresentation != null) {
        return true;
      }
    }

    AndroidPresentation currentPresentation = mPresentation;
    setup(outerContext, content_home);

    if (currentPresentation != null) {
      if (mHandler == null) {
        mHandler = new Handler();
      }
      if (mHandler != null) {
        mHandler.postDelayed(new RunnableP(currentPresentation), 500);
      }
    }

    return true;
  }

  class RunnableP implements Runnable {
    AndroidPresentation prevPresentation;

    RunnableP(AndroidPresentation prevPresentation) {
      this.prevPresentation = prevPresentation;
    }

    @Override
    public void run() {
      try {
        destroy(prevPresentation);
      } catch (Exception e) {
      }
    }

  }

  /**
   * Joins the lines without separators, so line breaks are lost. Returns null if the file cannot
   * be read or closed.
   */
  public static String readFile(String path) {
    BufferedReader reader = null;
    try {
      StringBuilder builder = new StringBuilder();
      String str;

      File file = new File(path);
      reader = new BufferedReader(new FileReader(file));
      while ((str = reader.readLine()) != null) {
        builder.append(str);
      }

      try {
        reader.close();
      } catch (Exception e) {
        return null;
      }
      return builder.toString();
    } catch (IOException e) {
      Log.d(TAG, "readFile has encountered error:" + e.getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      }
    }
    return null;
  }

  /**
   * The router, its callback and the selected route are fetched only on the first call, and later
   * calls reuse that route. A new presentation is built only when the route has a presentation
   * display; otherwise mPresentation is left unchanged.
   */
  private void setup(Context outerContext, String content) {

    context = outerContext;

    if (mMediaRouter == null) {
      mMediaRouter = (MediaRouter) outerContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
      mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
      route = mMediaRouter.getSelectedRoute(0);
    }

    if (route != null) {
      final Display presentationDisplay = route.getPresentationDisplay();
      if (presentationDisplay != null) {
        mPresentation = new AndroidPresentation(outerContext,
                presentationDisplay, content);
        mPresentation.setOnDismissListener(mOnDismissListener);
        mPresentation.show();
      }
    }

  }

  /**
   * Refreshes the secondary display with the last requested content when the route changes.
   */
  private final MediaRouter.SimpleCallback mMediaRouterCallback =
          new MediaRouter.SimpleCallback() {
            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
              // requestContent is null after a reset, which makes updateSecondDisplay show the
              // home page.
              updateSecondDisplay(requestContent, requestMode);
              Log.d(TAG, "onRouteSelected:" + requestContent);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
              updateSecondDisplay(requestContent, requestMode);
              Log.d(TAG, "onRouteUnselected:" + requestContent);
            }

            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
              updateSecondDisplay(requestContent, requestMode);
              Log.d(TAG, "onRoutePresentationDisplayChanged:" + requestContent);
            }
          };

  private final DialogInterface.OnDismissListener mOnDismissListener =
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              // The field is cleared only when the dismissed dialog is the current one. A
              // presentation replaced by resume therefore leaves the newer reference in place when
              // its delayed dismissal runs.
              if (dialog == mPresentation) {
                mPresentation = null;
              }
            }
          };

  /**
   * A showing presentation is dismissed, and the dismiss listener then clears mPresentation; a
   * hidden one is dropped directly. Runtime errors are ignored so teardown always reaches
   * resetLastContent.
   */
  public void destroy() {
    if (mPresentation != null) {
      try {
        if (mPresentation.getWindow() != null &&
                mPresentation.isShowing()) {
          mPresentation.dismiss();
        } else {
          mPresentation = null;
        }
      } catch (RuntimeException rx) {

      }
    }
    resetLastContent();
  }

  public void destroy(AndroidPresentation presentation) {
    try {
      if (presentation != null && presentation.getWindow() != null &&
              presentation.isShowing()) {
        presentation.dismiss();
      }
    } catch (RuntimeException rx) {

    }
  }

  String requestContent;
  int requestMode;

  public void resetLastContent() {
    lastContent = null;
    lastMode = 0;

    requestContent = null;
    requestMode = 0;
  }

  public boolean updateSecondDisplay(String content, int mode) {
    if (mPresentation == null) {
      // With no presentation, one is recreated through resume on the current activity, provided
      // that activity exists and is not finishing.
      Activity activity = DishManager.getInstance().getCurrentActivity();
      if (activity != null && !activity.isFinishing()) {
        resume(DishManager.getInstance().getCurrentActivity());
      }
    }

    requestContent = content;
    requestMode = mode;

    if (mPresentation != null) {
      // Empty content shows the home page and clears the remembered request, so the next non-empty
      // update is never treated as a repeat.
      if (TextUtils.isEmpty(content)) {
        if (content_home != null) {
          mPresentation.setContent(content_home);
        }
        resetLastContent();
        return true;
      }

      // Skips reloading when the same text and mode were last shown successfully.
      if (lastContent != null && lastContent.compareTo(content) == 0 && lastMode == mode) {
        return true;
      }
      // Mode 1 fills the queue template. Any other mode, or mode 1 without a queue template, falls
      // to the receipt template.
      if (mode == 1 && content_queue != null) {
        int start = content_queue.indexOf(TAG_START);
        if (start >= 0) {
          int end = content_queue.indexOf(TAG_END, start);
          if (end >= 0) {
            // For example, the template "<p><!--start-->old<!--end--></p>" with content "A7"
            // becomes "<p><!--start-->A7<!--end--></p>". The template field itself is rewritten,
            // and the markers are put back so the next update finds them again.
            String replaceValue = content_queue.substring(start, end + TAG_END.length());
            content_queue = content_queue.replace(replaceValue, TAG_START + content + TAG_END);
          }
        }
        // lastContent is set only when the page actually loaded, so a failed load is retried on
        // the next identical request.
        if (mPresentation.setContent(content_queue)) {
          lastContent = content;
          lastMode = mode;
        }
        return true;
      } else {
        // Without a receipt template nothing is shown, yet true is still returned. False means
        // only that no presentation exists.
        if (content_receipt != null) {
          int start = content_receipt.indexOf(TAG_START);
          if (start >= 0) {
            int end = content_receipt.indexOf(TAG_END, start);
            if (end >= 0) {
              String replaceValue = content_receipt.substring(start, end + TAG_END.length());
              content_receipt = content_receipt.replace(replaceValue, TAG_START + content + TAG_END);
            }
          }
          if (mPresentation.setContent(content_receipt)) {
            lastContent = content;
            lastMode = mode;
          }
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * True while a presentation reference is held; the dismiss listener and destroy clear that
   * reference.
   */
  public boolean isAlive() {
    return (mPresentation != null);
  }

}
