/*
 * Runs one NETS terminal command over the network on a background thread, showing status in a
 * supplied TextView or, without one, in a modal progress dialog. The terminal string sets host,
 * port and delay. doInBackground can log on first, then passes this task to the command's execute
 * so it can post status through publishStatus. onPostExecute routes the outcome to the command's
 * onSuccess or onFail, and a static flag marks a task running between onPreExecute and
 * onPostExecute.
 */
package com.peldetia.android.cafe.payment.NetsTerminal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.cafe.payment.NetsTerminal.data.NetsLogon;
import com.peldetia.android.cafe.payment.NetsTerminal.data.NetsPos;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class AsyncNetsTerminal extends AsyncTask<Integer, String, NetsPos> {
  final  static String TAG = "NetsTerminal";
  String URL = "192.168.8.102";
  int port = 7500;
  long delay = 5000;

  ProgressDialog dialog;
  NetsPos command;
  Activity activity;
  ImageView imageProgress;
  TextView textProgress;
  String terminal;

  /**
   * Shared by every instance; onProgressUpdate ignores updates while it is false.
   */
  static boolean isActive = false;



  public AsyncNetsTerminal(Activity activity, String terminal, ImageView imageProgress, TextView textProgress, NetsPos command) {

    // terminal format: <name>#<host>#<port>#<delay>
    if(!TextUtils.isEmpty(terminal)) {
      String[] t_array = terminal.split("#");
      if(t_array.length > 1) URL = t_array[1];
      if(t_array.length > 2) {
        try {
          port = Integer.parseInt(t_array[2]);
        }catch (Exception ignored)
        {

        }
      }
      if(t_array.length > 3) {
        try {
          delay = Integer.parseInt(t_array[3]);
        }catch (Exception ignored)
        {

        }
      }
    }
    if(PrefManager.isDebug()) {
      DishManager.eventInfo(TAG, "Connecting "+URL+"#"+port+"#"+delay);
    }
    this.command = command;
    this.activity = activity;
    this.imageProgress = imageProgress;
    this.textProgress = textProgress;
    this.terminal = terminal;

  }

  @Override
  public AsyncNetsTerminal clone() {
    return new AsyncNetsTerminal(this.activity,this.terminal,null,this.textProgress,this.command);
  }

  @Override
  protected void onProgressUpdate(String... values) {
    if(isActive && values != null && values.length > 0) {
      String status = values[0];
      if(this.textProgress != null) {
        this.textProgress.setText(status);
      }else if(dialog != null) {
        dialog.setMessage(status);
      }
    }
  }

  @Override
  protected void onPreExecute() {
    AsyncNetsTerminal.isActive = true;
    if(this.textProgress == null) {
      this.dialog = new ProgressDialog(this.activity);
      this.dialog.setCancelable(false);
      this.dialog.setMessage("Checking NETS Terminal...");
      this.dialog.show();
    }else {
      this.textProgress.setText("Checking NETS Terminal...");
    }
    super.onPreExecute();
  }

  public static boolean isActive() {
    return AsyncNetsTerminal.isActive;
  }


  /**
   * publishProgress is protected, so commands handed this task use this wrapper to send status to
   * the UI thread.
   */
  public void publishStatus(String s) {
    publishProgress(s);
  }

  @Override
  protected NetsPos doInBackground(Integer... integers) {

      // 2 = log on to the terminal before running the command
      if(integers != null && integers[0].intValue() == 2) {
          NetsLogon logon = new NetsLogon();
          logon.execute(this, this.URL, this.port);
          // A failed logon becomes the result and the command is skipped; onPostExecute then
          // reports the logon's response message through the original command's onFail.
          if (!logon.isSuccess()) {
              return logon;
          }
      }

    command.execute(this,this.URL,this.port);


    return this.command;
  }

  @Override
  protected void onPostExecute(NetsPos netsPos) {
    if(dialog != null)
      dialog.dismiss();

    // The flag is read here before it is cleared at the end, so the callbacks receive the state of
    // this run.
    boolean isActive = isActive();
    if(netsPos.isSuccess()) {
      this.command.onSuccess(activity,isActive);
    }else if(netsPos != null){
      this.command.onFail(this, activity, isActive,netsPos.getResponseMsg());
    }else {
      this.command.onFail(this, activity, isActive,"Unknown Reason");
    }
    AsyncNetsTerminal.isActive = false;
  }
}
