/*
 * Bridges the game's Lua/Unity layer and the SQwan SDK. Lua passes a JSON string of the form
 * {"cmd":...,"cxt":...} to OnCall, which queues it as a Message on the singleton Handler;
 * OnCallInternal then parses it and dispatches by cmd name to one on* method. Each on* method
 * calls the SDK, and its listener builds a result JSON that Call wraps and CallInternal delivers
 * to the registered ISdkBridgeCallback 200 ms later. Init must register that callback, or replies
 * are not delivered. The singleton also keeps the init state, the cached init result and the last
 * web payload, and it offers static helpers for memory stats, window brightness and notification
 * permission against the running activity.
 */
package com.mimetra.rd.sdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.mimetra.rd.RDMainUnityActivity;
import com.parameters.share.ShareImageInfo;
import com.parameters.share.ShareMessage;
import com.sqwan.msdk.SQwanCore;
import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQPushTransmitMessageListener;
import com.sqwan.msdk.api.SQResultListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class SdkMgr extends Handler {
	/**
	 * Log tag used by Logd, Logi and Loge through the singleton.
	 */
	public String SDK = "RDSDK";
	/**
	 * Receiver of every JSON reply. CallInternal skips delivery while this is null.
	 */
	public ISdkBridgeCallback mSdkBridgeCallback = null;
	/**
	 * Set when an SDK init starts and reset only on failure or by SdkInit(Runnable), so after a
	 * success later SdkInit commands only replay the cached result.
	 */
	private boolean mIsSdkInitializing = false;
	/**
	 * Result of the last successful init, replayed on repeated SdkInit commands. It is null until
	 * a success and after SdkInit(Runnable) clears it.
	 */
	private JSONObject mInitCxtObj = null;
	/**
	 * Latest ShowWeb context as JSON text. The UI-thread runnable reads it when it runs, not when
	 * it is posted.
	 */
	private String openurl = "";

	private static SdkMgr mInstance;

	/**
	 * 获取得到sdk单例实例 供unity直接所用
	 * 
	 * @return
	 */
	public static SdkMgr GetInstance() {
		// Created on first call. The Handler is built with the no-arg constructor, so it binds to
		// the Looper of the thread that calls this first, and handleMessage and every delayed
		// reply run on that thread.
		if (mInstance == null)
			mInstance = new SdkMgr();
		return mInstance;
	}

	/**
	 * 初始化回调接口 后面用于SDK回调Lua
	 * 
	 * @param cb
	 */
	public void Init(ISdkBridgeCallback cb) {
		Logi("SdkMgr  Init ");
		// Replaces any earlier callback; only one receiver is kept.
		mSdkBridgeCallback = cb;
	}

	// 不需要lua传初始化参数，重置初始化状态后重新初始化sdk
	public void SdkInit(Runnable callback) {
		// Clearing both fields makes onInit skip its guard and start a fresh SDK init even after
		// an earlier success. The runnable runs when the SDK reports success or failure, before
		// the reply to Lua is queued.
		mIsSdkInitializing = false;
		mInitCxtObj = null;
		onInit(null, callback);
	}

	/**
	 * 由lua调用  反过来调用有handler进行激活
	 * @param s
	 */
	public void OnCall(String s) {
		Logi("lua调安卓原生层OnCall ： " + s);
		Message m = new Message();
		m.obj = s;
		// Queues the raw string on the singleton's thread, so OnCallInternal never runs on the
		// caller's thread.
		SdkMgr.GetInstance().sendMessage(m);
	}

	/**
	 * 把cmd及其参数回调给lua
	 * @param cmd
	 * @param cxt
	 */
	public void Call(String cmd, JSONObject cxt) { // cmd今后请使用常量定义
		// Example: Call("Pay", {"result":true}) delivers {"cmd":"Pay","cxt":{"result":true}} to
		// the callback.
		JSONObject json = new JSONObject();
		json.put("cmd", cmd);
		json.put("cxt", cxt);
		CallInternal(JSONObject.toJSONString(json));
	}

	/**
	 * 激活 handleMessage 调用 OnCallInternal
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		// OnCall only ever sends strings, so msg.obj is cast directly.
		String s = (String) msg.obj;
		OnCallInternal(s);
	}

	/**
	 * lua的我们定义的callback 函数 经过延迟之后反过来 让lua
	 * 调用CallBack->SdkCallback
	 * @param json json字符串
	 */
	private void CallInternal(final String json) {
		// Every reply reaches Lua 200 ms after Call, on the handler's thread, whichever thread the
		// SDK listener used.
		GetInstance().postDelayed(new Runnable() {
			@Override
			public void run() {
				Logi("安卓原生层回调lua：" + json);
				// The callback is read when the runnable runs, so one set during the delay still
				// receives the reply.
				if (SdkMgr.GetInstance().mSdkBridgeCallback != null)
					SdkMgr.GetInstance().mSdkBridgeCallback.OnCall(json);
			}
		}, 200);
	}

	/**
	 * 对lua的我们定义的callback 函数的处理分配CallBack->SdkCallback
	 * @param s 是CallInternal中的json字符串
	 */
	private void OnCallInternal(String s) {// 此方法由Handler消息处理调用
		Logi("安卓原生层被调用OnCall-->handleMessage-->OnCallInternal" + s);
		// The cxt value is read back as a string and parsed again, so it may arrive either as a
		// nested object or as a JSON string.
		JSONObject json = JSONObject.parseObject(s);
		String cmd = json.getString("cmd");
		String cxtStr = json.getString("cxt");
		JSONObject cxt = null;
		// cxt stays null when the message has no cxt key. Handlers that read fields (Share, Pay,
		// SetBrightness, role reports, UploadPayInfo, ShowWeb) need it present.
		if (cxtStr != null)
			cxt = JSONObject.parseObject(cxtStr);
		// Matching ignores case, so "sdkinit" also starts init. Commands that match none of these
		// are only logged.
		if (cmd.equalsIgnoreCase("SdkInit")) {
			onInit(cxt, null);
		} else if (cmd.equalsIgnoreCase("SdkLogin")) {
			onLogin(cxt);
		} else if (cmd.equalsIgnoreCase("ListenSwitchAccount")) {
			onListenSwitchAccount(cxt);
		} else if (cmd.equalsIgnoreCase("ListenBackToGameLogin")) {
			onListenBackToGameLogin(cxt);
		} else if (cmd.equalsIgnoreCase("ChangeAccount")) {
			onChangeAccount(cxt);
		} else if (cmd.equalsIgnoreCase("Pay")) {
			onPay(cxt);
		} else if (cmd.equalsIgnoreCase("CreateRoleInfo")) {
			onCreateRoleInfo(cxt);
		}else if (cmd.equalsIgnoreCase("SubmitRoleInfo")) {
			onSubmitRoleInfo(cxt);
		}else if (cmd.equalsIgnoreCase("UpgradeRoleInfo")) {
			onUpgradeRoleInfo(cxt);
		} else if (cmd.equalsIgnoreCase("SdkLogout")) {
			onSdkLogout(cxt);
		} else if (cmd.equalsIgnoreCase("ShowUAgreement")) {
			onShowUAgreement(cxt);
		} else if (cmd.equalsIgnoreCase("ListenAuthResult")) {
			onListenAuthResult(cxt);
		} else if (cmd.equalsIgnoreCase("PerformFeatureIcon")) {
			onPerformFeatureIcon(cxt);
		} else if (cmd.equalsIgnoreCase("PerformFeatureTips")) {
			onPerformFeatureTips(cxt);
		} else if (cmd.equalsIgnoreCase("GetAppConfigs")) {
			onGetAppConfigs(cxt);
		} else if (cmd.equalsIgnoreCase("ShowWeb")) {
			onShowWeb(cxt);
		} else if (cmd.equalsIgnoreCase("Share")) {
			onShare(cxt);
		} else if (cmd.equalsIgnoreCase("ListenGetuiPush")) {
			onListenGetuiPushMessage(cxt);
		} else if (cmd.equalsIgnoreCase("RecoverBrightness")) {
			// Reapplies the system brightness to the window, or -1 in auto mode, which undoes an
			// earlier SetBrightness.
			setBrightness(getScreenBrightness());
		} else if (cmd.equalsIgnoreCase("SetBrightness")) {
			setBrightnessFromUnity(cxt);
		} else if (cmd.equalsIgnoreCase("ShowGoodReview")) {
			onShowGoodReview();
		} else if (cmd.equalsIgnoreCase("SupportScanLogin")) {
			onSupportScanLogin();
		} else if (cmd.equalsIgnoreCase("ScanLogin")) {
			onScanLogin();
		} else if (cmd.equalsIgnoreCase("UploadPayInfo")) {
			onUploadPayInfo(cxt);
		} else {
			Logi("lua的调用没有处理，cmd：" + cmd);
		}
	}

	/**
	 * sdk初始化，按照sdk官方文档去做吧
	 * @param cxt
	 * @param callback
	 */
	private void onInit(JSONObject cxt, final Runnable callback) {
		// A second SdkInit while the first is still pending returns with no reply, because the
		// first completion answers. After a success, each repeat replays mInitCxtObj at once.
		if (mIsSdkInitializing) {
			if (mInitCxtObj != null)
				GetInstance().Call("SdkInit", mInitCxtObj);
			return;
		}
		// Set before the SDK call so that requests arriving meanwhile hit the guard above.
		mIsSdkInitializing = true;
		SQwanCore.getInstance().init(RDMainUnityActivity.instance,
				"YOUR_SQWAN_APP_KEY", new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {
						Logi("调用SDK Init成功 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						// When data is null, the reply carries only result:true and no device
						// fields.
						if (data != null) {
							String imei = data.getString("imei");
							boolean isUpdate = data.getBoolean("isUpdate");
							String updateType = data.getString("updateType");
							Logd("imei --> " + imei + ", isUpdate " + isUpdate
									+ ", updateType " + updateType);
							cxtObj.put("imei", imei);
							cxtObj.put("isUpdate", isUpdate);
							cxtObj.put("updateType", updateType);
							cxtObj.put("phoneBrand",Build.MANUFACTURER);
						}
						// Cached before the reply so that a repeat SdkInit arriving afterwards can
						// replay it.
						mInitCxtObj = cxtObj;
						if (callback != null)
							callback.run();
						GetInstance().Call("SdkInit", cxtObj);
					}

					@Override
					public void onFailture(int code, String msg) {
						Logd("SDK初始化失败！" + msg);
						// Resetting the flag lets a later SdkInit retry. mInitCxtObj is left as it
						// was.
						mIsSdkInitializing = false;
						if (callback != null)
							callback.run();
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", msg);
						GetInstance().Call("SdkInit", cxtObj);
					}
				});
	}

	/**
	 * sdk登陆，按照sdk官方文档去做吧
	 * @param cxt
	 */
	private void onLogin(JSONObject cxt) {
		// The success reply carries token, gid and pid from the SDK bundle plus refer from the app
		// config. A failure carries errMsg.
		SQwanCore.getInstance().login(RDMainUnityActivity.instance,
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {
						Logd("调用SDK Login成功 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						cxtObj.put("refer", SQwanCore.getInstance()
								.getAppConfig().getRefer());
						cxtObj.put("token", data.getString("token"));
						cxtObj.put("gid", data.getString("gid"));
						cxtObj.put("pid", data.getString("pid"));
						GetInstance().Call("SdkLogin", cxtObj);
					}

					@Override
					public void onFailture(int code, String msg) {
						Logd("调用SDK Login失败 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", msg);
						GetInstance().Call("SdkLogin", cxtObj);
					}
				});
	}

	/**
	 * sdk监听切换账号回调，按照sdk官方文档去做吧
	 * @param cxt
	 */
	private void onListenSwitchAccount(JSONObject cxt) {
		// Registers a standing listener: each switch the SDK reports sends one ListenSwitchAccount
		// reply, shaped like the SdkLogin reply.
		SQwanCore.getInstance().setSwitchAccountListener(
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {
						Logd("调用SDK 切换账号监听成功 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						cxtObj.put("refer", SQwanCore.getInstance()
								.getAppConfig().getRefer());
						cxtObj.put("token", data.getString("token"));
						cxtObj.put("gid", data.getString("gid"));
						cxtObj.put("pid", data.getString("pid"));
						GetInstance().Call("ListenSwitchAccount", cxtObj);
					}

					@Override
					public void onFailture(int code, String msg) {
						Logd("调用SDK 切换账号监听失败 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", msg);
						GetInstance().Call("ListenSwitchAccount", cxtObj);
					}
				});
	}

	/**
	 * sdk监听返回到游戏登陆界面回调，按照sdk官方文档去做吧
	 * @param cxt
	 */
	private void onListenBackToGameLogin(JSONObject cxt) {
		// Standing listener. Success replies carry only the result flag.
		SQwanCore.getInstance().setBackToGameLoginListener(
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {
						Logd("调用SDK回到游戏登录界面监听成功 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						GetInstance().Call("ListenBackToGameLogin", cxtObj);
					}

					@Override
					public void onFailture(int code, String msg) {
						Logd("调用SDK回到游戏登录界面监听失败 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", msg);
						GetInstance().Call("ListenBackToGameLogin", cxtObj);
					}
				});
	}

	/**
	 * sdk监听推送transmitMsg回调
	 * @param cxt
	 */
	private void onListenGetuiPushMessage(JSONObject cxt) {
		// Each pushed message produces one ListenGetuiPush reply with the raw text under
		// getuiMessage. This listener has no failure path.
		SQwanCore.getInstance().setSQPushTransmitMessageListener(
				new SQPushTransmitMessageListener() {
					@Override
					public void onReceiveTransmitMessage(String transmitMsg) {
						Logd("个推透传：" + transmitMsg);
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						cxtObj.put("getuiMessage", transmitMsg);
						GetInstance().Call("ListenGetuiPush", cxtObj);
					}
				});
	}

	/**
	 * 分享本地图片
	 * @param cxt
	 */
	private void onShare(JSONObject cxt) {
		// getIntValue returns a primitive, so a missing sharePlatform becomes 0. decodeFile
		// returns null for an unreadable path, and that null bitmap is handed to the SDK as is.
		int platform = cxt.getIntValue("sharePlatform");
		String imagePath = cxt.getString("imageLocalPath");
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		ShareImageInfo imageInfo=new ShareImageInfo();
		imageInfo.setBitmap(bitmap);
		ShareMessage message = new ShareMessage();
		message.setShareMessage(imageInfo);
		message.setPlatform(platform);
		SQwanCore.getInstance().share(message, new SQResultListener() {
			@Override
			public void onSuccess(Bundle bundle) {
				Logd("调用SDK分享成功 ");
				JSONObject cxtObj = new JSONObject();
				cxtObj.put("result", true);
				GetInstance().Call("Share", cxtObj);
			}

			@Override
			public void onFailture(int i, String s) {
				JSONObject cxtObj = new JSONObject();
				cxtObj.put("result", false);
				cxtObj.put("errMsg", s);
				GetInstance().Call("Share", cxtObj);
			}
		});

	}

	/**
	 * 调整屏幕亮度
	 * @param cxt
	 */
	void setBrightnessFromUnity(JSONObject cxt) {
		// A missing brightness key gives 0. The value is on the 0–255 scale that setBrightness
		// divides by 255.
		int l_brightness = cxt.getIntValue("brightness");
		setBrightness(l_brightness);
	}

	/**
	 * 展示好评引导
	 */
	void onShowGoodReview() {
		// Unlike most replies, the failure reply includes the SDK's numeric code as well as
		// errMsg.
		SQwanCore.getInstance().performFeature(RDMainUnityActivity.instance,
				"showGoodReview", null, new SQResultListener() {
					@Override
					public void onSuccess(Bundle bundle) {
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						GetInstance().Call("ShowGoodReview", cxtObj);
					}

					@Override
					public void onFailture(int i, String s) {
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("code", i);
						cxtObj.put("errMsg", s);
						GetInstance().Call("ShowGoodReview", cxtObj);
					}
				});
	}
	/**
	 * 查询是否支持扫码登录
	 */
	void onSupportScanLogin() {
		SQwanCore.getInstance().performFeature(RDMainUnityActivity.instance,
				"support_scan_login", null, new SQResultListener() {
					@Override
					public void onSuccess(Bundle bundle) {
						// result is the SDK's show_scan_login flag, so false means unsupported. A
						// failed query also answers false, but with errMsg.
						boolean result = bundle
								.getBoolean("show_scan_login");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", result);

						GetInstance().Call("SupportScanLogin", cxtObj);
					}
					@Override
					public void onFailture(int i, String s) {
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", s);
						GetInstance().Call("SupportScanLogin", cxtObj);
					}
				});
	}

	/**
	 * 扫码登录
	 */
	void onScanLogin() {
		SQwanCore
				.getInstance()
				.performFeature(
						RDMainUnityActivity.instance,
						"scan_login",
						null,
						new SQResultListener() {
							@Override
							public void onSuccess(Bundle bundle) {
								JSONObject cxtObj = new JSONObject();
								cxtObj.put("result", true);
								GetInstance().Call("ScanLogin", cxtObj);
							}
							@Override
							public void onFailture(int i, String s) {
								JSONObject cxtObj = new JSONObject();
								cxtObj.put("result", false);
								// This failure reply carries no errMsg.
								GetInstance().Call("ScanLogin", cxtObj);
							}
						});
	}

	/**
	 * sdk切换账号，按照sdk官方文档去做吧
	 * @param cxt
	 */
	private void onChangeAccount(JSONObject cxt) {
		// Replies have the same shape as SdkLogin: token, gid, pid and refer on success, errMsg on
		// failure.
		SQwanCore.getInstance().changeAccount(RDMainUnityActivity.instance,
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {
						Logd("调用SDK游戏内切换账号成功 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", true);
						cxtObj.put("refer", SQwanCore.getInstance()
								.getAppConfig().getRefer());
						cxtObj.put("token", data.getString("token"));
						cxtObj.put("gid", data.getString("gid"));
						cxtObj.put("pid", data.getString("pid"));
						GetInstance().Call("ChangeAccount", cxtObj);
					}

					@Override
					public void onFailture(int code, String msg) {
						Logd("调用SDK游戏内切换账号失败 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", msg);
						GetInstance().Call("ChangeAccount", cxtObj);
					}
				});
	}

	/**
	 * sdk 支付，按照sdk官方文档去做吧
	 * @param cxt
	 */
	private void onPay(JSONObject cxt) {
		try {
			// String fields missing from cxt stay null and are passed to the SDK as null.
			String orderId = cxt.getString("orderId");
			String productName = cxt.getString("productName");
			String moneyName = cxt.getString("moneyName");
			String serverId = cxt.getString("serverId");
			String serverName = cxt.getString("serverName");
			String extra = cxt.getString("param");
			String roleId = cxt.getString("roleId");
			String roleName = cxt.getString("roleName");
			// Three numeric fields arrive as strings and are parsed here: "roleLevel":"35" becomes
			// 35 and "price":"6.00" becomes 6.0f. A missing or malformed value throws before pay
			// runs, and the catch below only logs it, so Lua receives no Pay reply in that case.
			int roleLevel = Integer.parseInt(cxt.getString("roleLevel"));
			float price = Float.parseFloat(cxt.getString("price"));
			int radio = Integer.parseInt(cxt.getString("radio"));

			SQwanCore.getInstance().pay(RDMainUnityActivity.instance,orderId,
					productName, moneyName, serverId, serverName, extra,
					roleId, roleName, roleLevel, price, radio,
					new SQResultListener() {
						@Override
						public void onSuccess(Bundle data) {
							Logd("调用SDK支付成功 ");
							JSONObject cxtObj = new JSONObject();
							cxtObj.put("result", true);
							GetInstance().Call("Pay", cxtObj);
						}

						@Override
						public void onFailture(int code, String msg) {
							Logd("调用SDK支付失败 ");
							JSONObject cxtObj = new JSONObject();
							cxtObj.put("result", false);
							cxtObj.put("errMsg", msg);
							GetInstance().Call("Pay", cxtObj);
						}
					});
		} catch (Exception e) {
			Logd("调用onPay失败" + e.getMessage());
		}
	}

	/**
	 * 上报支付数据
	 */
	private void onUploadPayInfo(JSONObject cxt) {
		try {
			String dataStr = cxt.getString("dataStr");
			// dataStr is forwarded unchanged. Both listener methods are empty, so Lua never gets
			// an UploadPayInfo reply.
			SQwanCore.getInstance().performFeature(
					RDMainUnityActivity.instance, "reportPurchaseData", dataStr,
					new SQResultListener() {
						@Override
						public void onSuccess(Bundle bundle) {

						}
						@Override
						public void onFailture(int i, String s) {

						}
					});
		} catch (Exception e) {
			Logd("调用onUploadPayInfo失败" + e.getMessage());
		}
	}

	/**
	 * 创建用户新增角色调用
	 *
	 * @param cxt
	 */
	private void onCreateRoleInfo(JSONObject cxt) {
		try {
			// All eleven values are read as strings, with numbers turned into text, and missing
			// keys become null entries. The map reuses the incoming key names. The creation, login
			// and level-up reports share this layout and send nothing back to Lua.
			String serverId = cxt.getString("serverId");
			String serverName = cxt.getString("serverName");
			String serverTime = cxt.getString("serverTime");
			String roleId = cxt.getString("roleId");
			String roleName = cxt.getString("roleName");
			String roleLevel = cxt.getString("roleLevel");
			String balance = cxt.getString("balance");
			String roleparty = cxt.getString("partyName");
			String rolevip = cxt.getString("vipLevel");
			String rolecreatetime = cxt.getString("roleCTime");
			String rolelevelupdatetime = cxt.getString("roleLevelMTime");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("serverId", serverId);
			params.put("serverName", serverName);
			params.put("serverTime", serverTime);
			params.put("roleId", roleId);
			params.put("roleName", roleName);
			params.put("roleLevel", roleLevel);
			params.put("balance", balance);
			params.put("partyName", roleparty);
			params.put("vipLevel", rolevip);
			params.put("roleCTime", rolecreatetime);
			params.put("roleLevelMTime", rolelevelupdatetime);
			SQwanCore.getInstance().creatRoleInfo(params);

		} catch (Exception e) {
			Logd("调用onCreateRoleInfo失败: " + e.getMessage());
		}
	}

	/**
	 * 角色登录上报
	 *
	 * @param cxt
	 */
	private void onSubmitRoleInfo(JSONObject cxt) {
		try {
			// Same eleven keys as the creation report; only the SDK method differs.
			String serverId = cxt.getString("serverId");
			String serverName = cxt.getString("serverName");
			String serverTime = cxt.getString("serverTime");
			String roleId = cxt.getString("roleId");
			String roleName = cxt.getString("roleName");
			String roleLevel =cxt.getString("roleLevel");
			String balance = cxt.getString("balance");
			String roleparty = cxt.getString("partyName");
			String rolevip = cxt.getString("vipLevel");
			String rolecreatetime = cxt.getString("roleCTime");
			String rolelevelupdatetime = cxt.getString("roleLevelMTime");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("serverId", serverId);
			params.put("serverName", serverName);
			params.put("serverTime", serverTime);
			params.put("roleId", roleId);
			params.put("roleName", roleName);
			params.put("roleLevel", roleLevel);
			params.put("balance", balance);
			params.put("partyName", roleparty);
			params.put("vipLevel", rolevip);
			params.put("roleCTime", rolecreatetime);
			params.put("roleLevelMTime", rolelevelupdatetime);
			SQwanCore.getInstance().submitRoleInfo(params);

		} catch (Exception e) {
			Logd("调用onSubmitRoleInfo失败: " + e.getMessage());
		}
	}

	/**
	 * 角色升级上报
	 *
	 * @param cxt
	 */
	private void onUpgradeRoleInfo(JSONObject cxt) {
		try {
			// Same eleven keys as the creation report, sent through upgradeRoleInfo.
			String serverId = cxt.getString("serverId");
			String serverName = cxt.getString("serverName");
			String serverTime = cxt.getString("serverTime");
			String roleId = cxt.getString("roleId");
			String roleName = cxt.getString("roleName");
			String roleLevel = cxt.getString("roleLevel");
			String balance = cxt.getString("balance");
			String roleparty = cxt.getString("partyName");
			String rolevip = cxt.getString("vipLevel");
			String rolecreatetime = cxt.getString("roleCTime");
			String rolelevelupdatetime = cxt.getString("roleLevelMTime");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("serverId", serverId);
			params.put("serverName", serverName);
			params.put("serverTime", serverTime);
			params.put("roleId", roleId);
			params.put("roleName", roleName);
			params.put("roleLevel", roleLevel);
			params.put("balance", balance);
			params.put("partyName", roleparty);
			params.put("vipLevel", rolevip);
			params.put("roleCTime", rolecreatetime);
			params.put("roleLevelMTime", rolelevelupdatetime);
			SQwanCore.getInstance().upgradeRoleInfo(params);

		} catch (Exception e) {
			Logd("调用onUpgradeRoleInfo失败: " + e.getMessage());
		}
	}

	/**
	 * sdk 登出，按照sdk官方文档去做吧
	 * @param cxt
	 */
	private void onSdkLogout(JSONObject cxt) {
		// On confirmation, quitApp runs first and then System.exit(0) ends the process. Cancelling
		// does nothing and sends no reply.
		SQwanCore.getInstance().showExitDailog(RDMainUnityActivity.instance,
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {
						if (RDMainUnityActivity.instance != null)
							RDMainUnityActivity.instance.quitApp();
						System.exit(0);
					}

					@Override
					public void onFailture(int i, String s) {

					}
				});

	}

	/**
	 * 查看用户协议
	 * @param cxt
	 */
	private void onShowUAgreement(JSONObject cxt) {
		// Posted to the activity's UI thread because the handler's thread is whichever thread
		// first created the singleton.
		RDMainUnityActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SQwanCore.getInstance().showUAgreement(
						RDMainUnityActivity.instance);
			}
		});
	}

	/**
	 * 防沉迷
	 * @param cxt
	 */
	private void onListenAuthResult(JSONObject cxt){
		// Only the failure callback is forwarded. It is reported as a forced-offline event with
		// result false and errMsg, and success sends nothing.
		SQwanCore.getInstance().performFeature(RDMainUnityActivity.instance,
				"authResultCheck", null, new SQResultListener() {
					@Override
					public void onSuccess(Bundle data) {

					}
					@Override
					public void onFailture(int code, String msg) {
						Logd("触发踢下线回调 ");
						JSONObject cxtObj = new JSONObject();
						cxtObj.put("result", false);
						cxtObj.put("errMsg", msg);
						GetInstance().Call("ListenAuthResult", cxtObj);
					}
				});
	}

	/**
	 * 获取适龄提醒icon
	 * @param cxt
	 */
	private void onPerformFeatureIcon(JSONObject cxt) {
		SQwanCore
				.getInstance()
				.performFeature(
						RDMainUnityActivity.instance,
						"age_appropriate_icon",
						null,
						new SQResultListener() {
							@Override
							public void onSuccess(Bundle bundle) {
								// A null or empty URL is answered with result false and no errMsg,
								// the same as a failure minus the message.
								String iconUrl = bundle
										.getString("age_appropriate_icon");
								Logi("适龄提醒url:" + iconUrl);
								if (!TextUtils.isEmpty(iconUrl)) {
									JSONObject cxtObj = new JSONObject();
									cxtObj.put("result", true);
									cxtObj.put("iconUrl", iconUrl);
									GetInstance().Call("PerformFeatureIcon",cxtObj);
								}else{
									JSONObject cxtObj = new JSONObject();
									cxtObj.put("result", false);
									GetInstance().Call("PerformFeatureIcon",cxtObj);
								}
							}
							@Override
							public void onFailture(int code, String msg) {
								Logi("获取适龄提醒icon失败，msg: " + msg);
								JSONObject cxtObj = new JSONObject();
								cxtObj.put("result", false);
								cxtObj.put("errMsg", msg);
								GetInstance().Call("PerformFeatureIcon",cxtObj);
							}
						});
	}

	/**
	 * 显示适龄提醒
	 * @param cxt
	 */
	private void onPerformFeatureTips(JSONObject cxt) {
		// No listener is given, so Lua gets no reply for this command.
		RDMainUnityActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				SQwanCore.getInstance().performFeature(
						RDMainUnityActivity.instance, "showAgeAppropriate",
						null, null);
			}
		});
	}

	/**
	 * 获取AppConfig信息
	 * @param cxt
	 */
	private void onGetAppConfigs(JSONObject cxt) {
		// Reads the config synchronously and always answers result true, still through the 200 ms
		// delay.
		SQAppConfig appConfig = SQwanCore.getInstance().getAppConfig();
		String gid = appConfig.getGameid();
		String pid = appConfig.getPartner();
		String refer = appConfig.getRefer();
		JSONObject cxtObj = new JSONObject();
		cxtObj.put("result", true);
		cxtObj.put("gid", gid);
		cxtObj.put("pid", pid);
		cxtObj.put("refer", refer);
		GetInstance().Call("GetAppConfigs", cxtObj);
	}


	/**
	 * 打开网站
	 * @param cxt
	 */
	private void onShowWeb(JSONObject cxt) {
		// The whole context is serialized and passed as the feature argument, not a single URL
		// field: {"url":"x"} is passed as that JSON text.
		openurl = cxt.toJSONString();
		Logd("openurl:" + openurl);
		RDMainUnityActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SQwanCore.getInstance().performFeature(
						RDMainUnityActivity.instance, "showWebDialog",
						GetInstance().openurl, null);
			}
		});
	}

	/**
	 * 获取安卓性能指标
	 * @return
	 */
	public static String GetPerformanceInfo() {
		// Needs the activity instance, which is also the source of the package name.
		RDMainUnityActivity mainUnityActivity = RDMainUnityActivity.instance;
		ActivityManager am = (ActivityManager) mainUnityActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = mainUnityActivity.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> infos = am
				.getRunningAppProcesses();
		int memSum = 0;
		int dalvikSum = 0;
		int nativeSum = 0;
		int otherSum = 0;
		// Looks for the process whose name equals the package name. If none matches, all four
		// values stay 0 and the result is "0_0_0_0".
		for (int i = 0; i < infos.size(); i++) {
			if (infos.get(i).processName.equals(packageName)) {
				Debug.MemoryInfo[] mi = am
						.getProcessMemoryInfo(new int[]{infos.get(i).pid});
				// PSS values are in kilobytes, and dividing by 1024 gives whole megabytes, e.g.
				// 307200 KB becomes 300. The output reads "total_dalvik_native_other", e.g.
				// "300_120_90_90".
				memSum = mi[0].getTotalPss() / 1024;
				dalvikSum = mi[0].dalvikPss / 1024;
				nativeSum = mi[0].nativePss / 1024;
				otherSum = mi[0].otherPss / 1024;
				break;
			}
		}
		return String.format("%d_%d_%d_%d", memSum, dalvikSum, nativeSum,
				otherSum);
	}

	/**
	 * A missing mode setting is treated as manual.
	 */
	public static boolean isAutoBrightness() {
		ContentResolver cr = RDMainUnityActivity.instance
				.getContentResolver();
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(cr,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/**
	 * 获取亮度
	 * @return
	 */
	public static int getScreenBrightness() {
		ContentResolver cr = RDMainUnityActivity.instance
				.getContentResolver();
		int nowBrightnessValue = 0;

		try {
			// Raw system value on the 0–255 scale. It stays 0 if the read fails.
			nowBrightnessValue = android.provider.Settings.System.getInt(cr,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Auto mode replaces the reading with -1, so reapplying it gives the window no fixed
		// brightness.
		if (isAutoBrightness())
			nowBrightnessValue = -1;
		Logd("屏幕亮度 " + nowBrightnessValue);
		return nowBrightnessValue;
	}

	/**
	 * 设置亮度
	 * @param brightness
	 */
	public static void setBrightness(int brightness) {
		// In auto mode the argument is ignored.
		if (isAutoBrightness())
			brightness = -1;
		Logd("设置亮度 " + brightness);
		WindowManager.LayoutParams lp = RDMainUnityActivity.instance
				.getWindow().getAttributes();
		// Maps 0–255 to the window fraction: 128 gives about 0.502 and 255 gives 1.0. -1 gives
		// about -0.0039, and a negative screenBrightness lets the window follow the user's
		// preferred brightness. Only this window changes, not the system setting.
		lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
		RDMainUnityActivity.instance.getWindow().setAttributes(lp);
	}

	/**
	 * 停止自动亮度调节
	 */
	public static void stopAutoBrightness() {
		ContentResolver contentResolver = RDMainUnityActivity.instance
				.getContentResolver();
		// Unlike setBrightness, this changes the system-wide mode. Writing Settings.System needs
		// the write-settings permission, otherwise putInt throws SecurityException.
		Settings.System.putInt(contentResolver,
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * 开始自动亮度调整
	 */
	public static void startAutoBrightness() {
		ContentResolver contentResolver = RDMainUnityActivity.instance
				.getContentResolver();
		Settings.System.putInt(contentResolver,
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * 保存亮度设置状态
	 *
	 * @param brightness
	 *
	 */
	public static void saveBrightness(int brightness) {
		ContentResolver resolver = RDMainUnityActivity.instance
				.getContentResolver();
		Uri uri = android.provider.Settings.System
				.getUriFor("screen_brightness");
		// Writes the system brightness on the 0–255 scale, then notifies observers of that
		// setting's URI so they see the change.
		android.provider.Settings.System.putInt(resolver, "screen_brightness",
				brightness);
		resolver.notifyChange(uri, null);
	}

	public static void Logd(String s) {
		Log.d(GetInstance().SDK, s);
	}

	public static void Logi(String s) {
		Log.i(GetInstance().SDK, s);
	}

	public static void Loge(String s) {
		Log.e(GetInstance().SDK, s);
	}

	/**
	 * 游戏一开始第一次启动时要请求安卓本地通知权限的判断
	 */
	public void FirstStartRequireAndroidNotificationPermission()
	{
		// A non-empty stored flag means the one-time check already ran, so everything below is
		// skipped.
		String isHashowNotification = RDMainUnityActivity.instance.GetShareValue("hasshowNotificationPermissionWin");
		if (isHashowNotification == null || isHashowNotification.isEmpty()) {
			boolean isHas = isNotificationPermissionOpen();
			if (!isHas) {
				// Android 13 and later have a runtime notification permission, which is requested
				// directly. Older versions get a dialog that offers the settings page instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					GetPermission("android.permission.POST_NOTIFICATIONS");
				}
				else {
					String title = "通知权限暂未开启";
					String content = "开启推送可接收游戏中的重要信息，前往开启推送吗？";
					RequireAndroidNotificationPermissionAlert(title, content);
				}
			}
			//没有这行代码每次都会alert出来
			RDMainUnityActivity.instance.SaveShareValue("hasshowNotificationPermissionWin", "hashow");
		}
	}
	/**
	 * 第一遍启动游戏弹出游戏前往设置界面
	 * @param title
	 * @param message
	 */
	public void RequireAndroidNotificationPermissionAlert(String title,String message) {
		// Cancelable dialog with two buttons. The negative one only closes it; the positive one
		// closes it and opens the app's notification settings.
		AlertDialog alertDialog = new AlertDialog.Builder(RDMainUnityActivity.instance)
				.setCancelable(true)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton("前往设置",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						RequireAndroidNotificationPermission();
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * 前往安卓本地通知权限设置界面
	 */
	public void RequireAndroidNotificationPermission(){
		try {

			Intent intent2 = new Intent();
			// Lets the settings screen start as a new task.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both branches open the same settings action. From O on, the app is named through
			// EXTRA_APP_PACKAGE; below O, through the "app_package" and "app_uid" extras. Failures
			// are only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent2.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent2.putExtra(Settings.EXTRA_APP_PACKAGE,
						RDMainUnityActivity.instance.getPackageName());
				RDMainUnityActivity.instance.startActivity(intent2);
			} else {
				intent2.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent2.putExtra("app_package",
						RDMainUnityActivity.instance.getPackageName());
				intent2.putExtra("app_uid",
						RDMainUnityActivity.instance.getApplicationInfo().uid);
				RDMainUnityActivity.instance.startActivity(intent2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("pushPermissionDialog Fail");
		}
	}
	public boolean isNotificationPermissionOpen() {
		// From O on, any importance other than NONE counts as enabled at once. Otherwise the
		// method falls through to areNotificationsEnabled, since such devices also pass the N
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)(RDMainUnityActivity.instance
					.getSystemService(Context.NOTIFICATION_SERVICE));
			int importance = manager.getImportance();
			if (importance != NotificationManager.IMPORTANCE_NONE) {
				return true;
			}
		}
		//适配低版本手机
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			NotificationManager manager = (NotificationManager)(RDMainUnityActivity.instance
					.getSystemService(Context.NOTIFICATION_SERVICE));
			return manager.areNotificationsEnabled();
		}else{
			// Below N there is no public query, so checkOpNoThrow and OP_POST_NOTIFICATION are
			// looked up by reflection. The result is true only for MODE_ALLOWED, and any
			// reflection failure returns false.
			AppOpsManager appOps = (AppOpsManager)
					RDMainUnityActivity.instance.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = RDMainUnityActivity.instance.getApplicationInfo();
			String pkg = RDMainUnityActivity.instance.getPackageName();
			int uid = appInfo.uid;
			try {
				Class appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
				// The field is static, so the argument passed to get is ignored.
				int value = (int)opPostNotificationValue.get(Integer.class);
				return ((int)checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 请求权限
	 *
	 * @param strPermission
	 */
	public void GetPermission(String strPermission) {
		Logd("开始获取权限" + strPermission);
		// Below M, IsHasSomePermission returns true, so no request is ever made.
		if (IsHasSomePermission(strPermission) == false) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Logd("获取权限" + strPermission);
				String[] arrayStrPermission = {strPermission};
				// The result arrives later at the activity; this method does not wait for it or
				// report it.
				RDMainUnityActivity.instance.requestPermissions(arrayStrPermission, 666);
			}
		} else {
			Logd("已有权限" + strPermission);
		}
	}

	/**
	 * 返回true 表示 已经有strPermission 权限
	 *
	 * @return
	 */
	public boolean IsHasSomePermission(String strPermission) {
		// Asks PackageManager about this package. Below M the answer is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = RDMainUnityActivity.instance
					.getPackageManager().checkPermission(strPermission,
							RDMainUnityActivity.instance.getPackageName());
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				Logd("权限" + strPermission + ":" + true);
				return true; // 有权限
			}
			Logd("权限" + strPermission + ":" + false);
			return false; // 没有权限
		} else {
			return true;
		}
	}

}
