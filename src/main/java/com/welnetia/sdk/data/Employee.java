/*
 * Records clock-in and clock-out events per user and keeps them in one private SharedPreferences
 * file, keyed by user id, where each value is a JSON array of entry strings. An instance holds one
 * user's entries newest first. clockIn and clockOut prepend an entry, save it, notify through
 * Telegram and email when the user has those set, then start a background auto-logout. The static
 * listActivity and cleanUp walk every stored user, either to build time-windowed reports or to
 * drop old entries.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Employee {
	static final String TAG = "Employee";
    /**
     * The most entries kept per user; save drops the oldest beyond this.
     */
    public static final int MAX_HISTORY = 60;

    Context context;
    String userId;
	List<Info> lInfo;
	public Employee(Context context, String userId) {
		this.context=context;
		this.userId=userId;
		lInfo=new ArrayList<>();
		this.load();
	}

    /**
     * Builds from a given JSON string rather than from preferences, keeping only entries in the
     * (start, end] window unless start is negative.
     */
    public Employee(Context context, String userId, String jsonString, long start, long end) {
        this.context=context;
        this.userId=userId;
        lInfo=new ArrayList<>();
        this.load(jsonString, start, end);
    }

	public static interface ACTION{
		int UNDEFINED=0;
		int CLOCK_IN=1;
		int CLOCK_OUT=2;
	}

	/**
	 * One clock event: an action code, a time in epoch milliseconds and a device id. It serializes
	 * to the short keys a, t and d, and toJSON returns the object as a string, which is what load
	 * reads back with getString.
	 */
	public static class Info{
        int lastAction;
        long timeStamp;
        String device;

        public int getLastAction() {
            return lastAction;
        }

        public String getAction() {

            switch (lastAction) {
                case ACTION.CLOCK_IN:
                    return "IN";

                case ACTION.CLOCK_OUT:
                    return "OUT";
            }


            return "Undefined";
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public String getDevice() {
            return device;
        }

		/**
		 * Stamps the event with the current time and the device reported by PrefManager.
		 */
		public Info(int action) {
			lastAction=action;
			timeStamp=System.currentTimeMillis();
			device = PrefManager.getDevice();
		}

		public Info(JSONObject json) throws JSONException {
			fromJSON(json);
		}

		public String toJSON() throws JSONException {
			JSONObject json=new JSONObject();
			json.put("a", lastAction);
			json.put("t", timeStamp);
			json.put("d", device);
			return json.toString();
		}

		public void fromJSON(JSONObject json) throws JSONException {
			lastAction=json.getInt("a");
			timeStamp=json.getLong("t");
			device=json.getString("d");
		}
	}

	public void clockIn(User user) {
        DishManager.eventInfo(TAG,"Clock In by " + userId);

        Info info = new Info(ACTION.CLOCK_IN);
        // Inserting at index 0 keeps the list newest first, which getLastActionInfo and cleanUp
        // depend on.
        lInfo.add(0, info);
        save();

        sendMessageToTelegram(user, info);

        if (!TextUtils.isEmpty(user.getEmail())) {
            // Send clock IN
            DishManager.getInstance().getUI().sendEmailClock(user, info);

        }

        // Runs on a new thread, so the caller returns without waiting for the logout work.
        new Thread(new Runnable() {
            public void run() {
                DishManager.getInstance().autoLogoutFromClientToController();
            }
        }).start();
    }

    private void sendMessageToTelegram(User user, Info info) {

        // Nothing is sent when the user has no chat id. The outcome is shown as a toast using the
        // stored context.
        if (!user.getUserTelegramChatID().isEmpty()) {

            String clockInUserInfo = getClockInUserInfo(info, user);

            Telegram telegram = new Telegram(PrefManager.getTelegramAcessToken(context));
            telegram.sendMessage(user.getUserTelegramChatID(),
                    getClockInUserInfo(info, user),
                    new TelegramCallback<Message>() {
                        @Override
                        public void onResponse(Call call, Message response) {

                            if (response.isOk()) {

                                Toast.makeText(context, "Send info to Telegram Success", Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(context, "Something went wrong! Error Code " + response.getError_code()
                                        + " " + response.getDescription(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call call, Exception e) {

                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

        }
    }

    /**
     * Builds the notification text. For a clock-out at 17:05 in an English locale it includes "You
     * have just Clock OUT." and "Time: 05:05 PM", along with the date, user id and terminal id
     * lines.
     */
    private String getClockInUserInfo(Info info, User user) {

        SimpleDateFormat timeFormater = new SimpleDateFormat("hh:mm aaa");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        Date date = new Date(info.getTimeStamp());
        String action = info.getAction();
        String name = user.getUserName();
        StringBuilder clockMsg = new StringBuilder();

        clockMsg.append("Hi " +  user.getUserName() + ",\n");
        clockMsg.append("You have just Clock " +  action + ".\n");
        clockMsg.append("UserID: " +  user.getUserID(true) + "\n");
        clockMsg.append("Date: " +  dateFormat.format(date) + "\n");
        clockMsg.append("Time: " +  timeFormater.format(date) + "\n");
        clockMsg.append("Terminal ID: " +  info.getDevice() + "\n\n");

        Log.d("==b", clockMsg.toString());

        return clockMsg.toString();
    }

    /**
     * Mirrors clockIn with the OUT action: prepend, save, notify, then log out in the background.
     */
    public void clockOut(User user) {
        DishManager.eventInfo(TAG,"Clock Out by " + userId);

        Info info = new Info(ACTION.CLOCK_OUT);
        lInfo.add(0, info);
        save();

        sendMessageToTelegram(user, info);

        if (!TextUtils.isEmpty(user.getEmail())) {
           // Send clock OUT
	        DishManager.getInstance().getUI().sendEmailClock(user, info);
       }

        new Thread(new Runnable() {
            public void run() {
                DishManager.getInstance().autoLogoutFromClientToController();
            }
        }).start();
	}

    public List<Info> getHistory() {
        return lInfo;
    }

    /**
     * Keeps entries with from < time <= to, the same window that load uses.
     */
    public List<Info> getHistory(long from, long to) {
        if (lInfo != null) {
            List<Info> filtered = new ArrayList<>();
            for (Info info : lInfo) {
                if (info.getTimeStamp() > from && info.getTimeStamp() <= to)
                    filtered.add(info);
            }
            return filtered;
        }
        return lInfo;
    }

	static SharedPreferences getSharedPref(Context context) {
		SharedPreferences pref=context.getSharedPreferences("welnetia.Employee.json", Context.MODE_PRIVATE);
		return pref;
	}

	void save() {
		// Removes from the tail, where the oldest entries sit, until at most MAX_HISTORY remain;
		// 61 entries lose only the last one.
		for(int i=lInfo.size(); i>MAX_HISTORY; i--) {
			lInfo.remove(i-1);
		}

		JSONArray json=new JSONArray();
		for(Info info:lInfo) {
			// An entry that fails to serialize is skipped instead of aborting the save.
			try {
			json.put(info.toJSON());
			}catch(Exception e) {
			}
		}

		SharedPreferences.Editor editor = getSharedPref(context).edit();
		editor.putString(userId,json.toString());
		// commit writes synchronously, so the data is stored by the time save returns.
		editor.commit();
	}
 
	/**
	 * Walks from the oldest end and stops at the first entry at or after from, which relies on
	 * newest-first order. It rewrites preferences only when something was removed.
	 */
	void cleanUp(long from/*inclusive*/) {
		boolean save = false;
		for(int i=lInfo.size(); i>0; i--) {
			if (lInfo.get(i-1).getTimeStamp()<from) {
				lInfo.remove(i-1);
				save = true;
			} else {
				break;
			}
		}
		
		if (save) {
			JSONArray json = new JSONArray();
			for(Info info:lInfo) {
				try {
					json.put(info.toJSON());
				}catch(Exception e) {
				}
			}
	
			SharedPreferences.Editor editor = getSharedPref(context).edit();
			editor.putString(userId,json.toString());
			editor.commit();
		}
	}

	/**
	 * Replaces the list with what is stored for this user. A missing key gives an empty list, and
	 * an unreadable array or entry is skipped without error.
	 */
	void load() {
		SharedPreferences pref=getSharedPref(context);
		lInfo=new ArrayList<>();
		String json=pref.getString(userId, null);
		if(json!=null) {
			try {
					JSONArray array=new JSONArray(json);
					for(int i=0;i<array.length();i++) {
						try {
						JSONObject sub=new JSONObject(array.getString(i));
						Info info=new Info(sub);
						lInfo.add(info);
						}catch(Exception ex) {

						}
					}
			}catch(Exception e) {

			}
		}
	}

    void load(String jsonString, long start, long end) {
        SharedPreferences pref=getSharedPref(context);
        lInfo=new ArrayList<>();

        if(jsonString !=null) {
            try {
                JSONArray array=new JSONArray(jsonString);
                for(int i=0;i<array.length();i++) {
                    try {
                        JSONObject sub=new JSONObject(array.getString(i));
                        Info info=new Info(sub);

                        // A negative start turns the window off and keeps every entry.
                        if (start<0)
                            lInfo.add(info);
                        else if (info.getTimeStamp()>start && info.getTimeStamp()<=end) {
                            lInfo.add(info);
                        }

                    }catch(Exception ex) {

                    }
                }
            }catch(Exception e) {

            }
        }
    }

	/**
	 * Clears every user's history at once, because all of it lives in this one file.
	 */
	public static void resetDefaultValues(Context context) {
		Log.d(TAG, "********** CLEAR THE EMPLOYEE CLOCK IN / OUT  **********");
		SharedPreferences pref=getSharedPref(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Returns the newest entry, or null when there is no history.
	 */
	public Info getLastActionInfo() {
		if(lInfo.size()>0)return lInfo.get(0);
		return null;
	}

	public String getUserId() {
		return userId;
	}
	
	/**
	 * Reads every stored user and returns only those with at least one entry in the (start, end]
	 * window; keys with an empty id or value are skipped.
	 */
	public static List<Employee> listActivity(Context context, long start, long end) {
		List<Employee> lEmployee= new ArrayList<>();

		SharedPreferences pref = getSharedPref(context);
		Map<String, ?> all = pref.getAll();
		Set<?> keys = all.entrySet();
		for(Object o : keys) {
			Map.Entry<String, ?> e = (Map.Entry<String, ?>) o;
			String userId = e.getKey();
			String jjs = (String) e.getValue();
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(jjs)) {
				Employee em = new Employee(context, userId, jjs, start, end);
				if (em.lInfo!=null && em.lInfo.size()>0) {
					lEmployee.add(em);
				}
			}
		}
		
		return lEmployee;
	}
	
	/**
	 * Loads each user's full history through the -1 window, then prunes entries older than from,
	 * saving that user only if anything changed.
	 */
	public static void cleanUp(Context context, long from) {
		SharedPreferences pref = getSharedPref(context);
		Map<String, ?> all = pref.getAll();
		Set<?> keys = all.entrySet();
		for(Object o : keys) {
			Map.Entry<String, ?> e = (Map.Entry<String, ?>) o;
			String userId = e.getKey();
			String jjs = (String) e.getValue();
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(jjs)) {
				Employee em = new Employee(context, userId, jjs, -1, -1);
				em.cleanUp(from);
			}
		}
	}
}
