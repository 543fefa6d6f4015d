/*
 * Handles each push message delivered by the Umeng push SDK. It parses the "body" extra, a JSON
 * string, into a Notices object and appends it to the list kept by CacheStore. It then posts a
 * system notification built from the notice body. Tapping the notification sends a broadcast to
 * NotificationClickReceiver that carries both the parsed notice and the raw JSON. All steps run
 * inside one try block, so any exception is printed and the message ends at that point. A notice
 * that was already cached stays cached even if the notification step fails.
 */
package com.midevio.travel.service.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.midevio.travel.R;
import com.midevio.travel.bean.Notices;
import com.midevio.travel.receiver.NotificationClickReceiver;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.Logger;
import com.umeng.message.UmengMessageService;

import java.util.ArrayList;
import java.util.List;

/**
 * Push消息处理服务。需要将该类的完整类名配置到AndroidManifest文件中。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PushIntentService extends UmengMessageService {

	@Override
	public void onMessage(Context context, Intent intent) {

		try {
			int id;
			String message = intent.getStringExtra("body");
			Logger.debug("message:" + message);
			Gson gson = new Gson();
			Notices notices = gson.fromJson(message, Notices.class);
			// Load, append, then save. When load returns null, a new list holding only this notice
			// is saved. Each step creates its own CacheStore on the package name.
			List<Notices> lists = new CacheStore(this, getPackageName()).load();
			if (lists != null){
				lists.add(notices);
				new CacheStore(this, getPackageName()).save(lists);
			}else{
				List<Notices> noticesList = new ArrayList<Notices>();
				noticesList.add(notices);
				new CacheStore(this,getPackageName()).save(noticesList);
			}

			// The body supplies the ticker, title and text shown in the notification.
			Notices.BodyBean bodyBean = notices.getBody();
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// 用于接收直接转发数据的receiver

			Intent receiverIntent = new Intent(this, NotificationClickReceiver.class);
			// Both the deserialized object and the raw JSON are passed so the receiver can use
			// either form.
			Bundle bundle = new Bundle();
			bundle.putSerializable("notices", notices);
			bundle.putSerializable("message", message);
			receiverIntent.putExtras(bundle);
			receiverIntent.setAction("REFRESH_BORADCAST_RECEIVER_ACTION");

			// Seconds since the epoch, cast to int, for example 1,500,000,000,999 ms gives
			// 1,500,000,000. The value is both the PendingIntent request code and the notification
			// id. A distinct request code yields a separate PendingIntent, so FLAG_UPDATE_CURRENT
			// does not overwrite the extras of an earlier notification.
			id = (int) (System.currentTimeMillis() / 1000);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
					.setTicker(bodyBean.getTicker())
					.setContentTitle(bodyBean.getTitle())
					.setContentText(bodyBean.getText())
					.setContentIntent(pendingIntent)
					.build();
			// Auto-cancel removes the notification once it is tapped. Assigning defaults replaces
			// every default with sound alone.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND;

			// 通过通知管理器来发起通知，id为该通知的ID
			manager.notify(id, notification);

		} catch (Exception e) {
			// The failure is only printed; no notification is shown for this message.
			e.printStackTrace();
		}
	}
}
