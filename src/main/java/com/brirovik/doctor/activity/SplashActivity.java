/*
 * Decides where a launch goes, using the SharedPreferences file "data". On first use it creates a
 * desktop shortcut, clears the "newfirstuse" flag and opens the first-use action. Otherwise it
 * goes to IndexActivity when the chat SDK is logged in with an id containing the stored
 * "loginname", and to the login action if not. Every branch finishes the splash. The handler maps
 * message codes to the same navigation helpers, and the other helpers give a timed start, a
 * re-login path and a running-service check.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMGroupManager;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.ShortcutUtils;

import java.util.List;

public class SplashActivity extends BaseActivity {

    /** 延时2000毫秒 */
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    
    private static final int sleepTime = 2000;//启动页最短显示时间

    private boolean isFirstUse;

    private String loginName;

    private Context context;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Code 1 does nothing, codes 3 and 4 open the index, and code 2 and any unknown code
            // open login; code 2 first shows a toast chosen by whether the network is available.
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    if (!NetworkUtil.isNetworkAvail(context)) {
                        Toast.makeText(context, "请检查网络是否正常", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(context, "自动登录失败", Toast.LENGTH_SHORT)
                                .show();
                    }

                    gotoLoginActivity();
                    break;
                case 3:
                    goToIndex();
                    break;
                case 4:
                    goToIndex();
                    break;

                default:
                    gotoLoginActivity();
                    break;
            }
        }

    };
    Intent chatServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("SplashActivity", "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        context = this;
        // 判断是否是第一次使用
        SharedPreferences shareData = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);

        // The default is the empty string, so loginName is not null here even when nothing was
        // stored.
        loginName = shareData.getString("loginname", "");

        isFirstUse = shareData.getBoolean("newfirstuse", true);
        if (isFirstUse) {
        	//创建桌面快捷方式
            ShortcutUtils.createShortCut(this, R.drawable.ic_launcher, R.string.app_name);
            shareData.edit().putBoolean("newfirstuse", false).commit();

            Intent intent = new Intent();
            intent.setAction("com.brirovik.doctor.activity.firstuse");
            startActivity(intent);
            finish();
        } else {
            //判断是否处于登录状态
            if ((HXSDKHelper.getInstance().isLogined()) && (loginName != null)) {
                //判断环信登录名是否正确
                String currentId = HXSDKHelper.getInstance().getHXId();

                // indexOf >= 0 is a substring test: an id "doc_abc" matches loginName "abc", and
                // an empty loginName matches every id.
                if (currentId.indexOf(loginName) >= 0) {
                    // The launch intent itself is forwarded, so its extras reach IndexActivity.
                    Intent intent = getIntent();
                    intent.setClass(this, IndexActivity.class);
                    startActivity(intent);
                    finish(); 
                } else {
                    gotoLoginActivity();
                }
            } else {
                //没能处于登录状态跳转到登录页面
                gotoLoginActivity();
            }
        }
    }
    /**
     * Keeps the splash up for at least sleepTime ms, e.g. if loading groups takes 500 ms it sleeps
     * a further 1500 ms; activities are started from this worker thread.
     */
    private void start() {
		new Thread(new Runnable() {
			public void run() {
				if (HXSDKHelper.getInstance().isLogined()) {
					// 已登录情况 加载所有本地群组
					long start = System.currentTimeMillis();
					EMGroupManager.getInstance().loadAllGroups();
					long costTime = System.currentTimeMillis() - start;
					//等待sleeptime时长
					if (sleepTime - costTime > 0) {
						try {
							Thread.sleep(sleepTime - costTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					//进入主页面
					startActivity(new Intent(SplashActivity.this, IndexActivity.class));
					finish();
				}else {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));
					finish();
				}
			}
		}).start();
		
	}

    private void gotoLoginActivity() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.brirovik.doctor.activity.login");
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);

        finish();
    }

    /**
     * @param mContext
     * @Description 重新登录
     */
    private void gotoLogin(Context mContext) {
        // The per-user flag key is "emchatfirstuse" plus the login name, e.g. "emchatfirstuseabc"
        // for "abc"; it is only read here, so a missing key counts as a first login and opens the
        // loading screen.
        SharedPreferences shareData = mContext.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        loginName = shareData.getString("loginname", "");

        if (loginName.equals("")) {
            gotoLoginActivity();
        } else {
            boolean isFirstLogin = shareData.getBoolean("emchatfirstuse"
                    + loginName, true);

            if (isFirstLogin) {
                Intent intent = new Intent(SplashActivity.this,
                        com.easemob.chat.LoadingActivity.class);
                intent.putExtra("USERID", loginName);
                startActivity(intent);
                finish();
            } else {
                goToIndex();
            }
        }
    }

    /**
     * @Description 进入主页面
     */
    private void goToIndex() {
        try {
            Intent intent = getIntent();
            // The launch intent is retargeted by action and marked fromSplash so the index can
            // tell where it came from; the cast on the next line holds because context was set to
            // this activity in onCreate.
            intent.setAction("com.brirovik.doctor.activity.index");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromSplash", true);
            context.startActivity(intent);
            ((Activity) context).finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据服务名判断服务是否运行
     * 
     * @param mContext
     * @param className
     *            服务名称
     * @return 服务存活结果
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // Only the first 30 running services reported by the system are checked, and the match is
        // an exact comparison on the full class name.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
