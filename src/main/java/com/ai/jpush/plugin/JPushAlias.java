/*
 * Lets script code set or clear the JPush alias for this device. setUserAliasForjPush stores the
 * alias and, if it is non-empty and passes ExampleUtil's check, posts it to mHandler, which calls
 * JPushInterface with null tags. Results arrive in mAliasCallback. On code 6002, which the log
 * text reports as a timeout, it reposts the alias after 60 seconds when the network is up, so
 * retries repeat until some other code comes back.
 */
package com.ai.jpush.plugin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class JPushAlias extends Plugin{
	 private static final int MSG_SET_ALIAS = 1001;  
	 public JPushAlias(IWadeMobile wademobile) {
		super(wademobile);
	}

	 /*
	 * 设置别名js调用方法
	 */
	public void setUserAliasForjPush(JSONArray param)throws Exception{
		alias = param.getString(0);
		setAlias();
	}
	
	/**
	 * 清空别名和标签
	 */
	public void clearJpushTagsAndAlias(JSONArray param)throws Exception{
		// An empty alias and an empty tag set clear both; the result is reported to mAliasCallback
		// like an alias change.
		JPushInterface.setAliasAndTags(context, "", new HashSet<String>(), mAliasCallback);
	}
	
    /**
     * Last alias received from script; setAlias reads it, while each retry carries its own copy in
     * the message.
     */
    String alias = "";  
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {  
  
        @Override  
        public void gotResult(int code, String alias, Set<String> tags) {  
            String logs ;  
            switch (code) {  
            case 0:  
                logs = "";  
                Log.i(TAG, logs);  
                break;  
              
            case 6002:  
                logs = "Failed to set alias and tags due to timeout. Try again after 60s.极光推送别名设置失败";  
                Log.i(TAG, logs);  
                if (ExampleUtil.isConnected(context.getApplicationContext())) {  
                    // 1000 * 60 ms is 60 s; the alias from the callback argument, not the field,
                    // is what gets re-sent.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);  
                } else {  
                    Log.i(TAG, "No network");  
                }  
                break;  
              
            default:  
                logs = "Failed with errorCode = " + code;  
                Log.e(TAG, logs);   
            }  
        }  
          
    };  
    private final Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(android.os.Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) {  
            case MSG_SET_ALIAS:  
                Log.d(TAG, "Set alias in handler.");  
                // Runs on the thread that created mHandler, both for the first attempt and for
                // timed retries.
                JPushInterface.setAliasAndTags(context, (String) msg.obj, null, mAliasCallback);  
                break;  
              
            default:  
                Log.i(TAG, "Unhandled msg - " + msg.what);  
            }  
        }  
    };  
    private void setAlias() {    
        // 检查别名：不能为空，且格式合法
        if (TextUtils.isEmpty(alias)) {    
            return;    
        }    
            
  
        if (!ExampleUtil.isValidTagAndAlias(alias)) {  
            return;  
        }  
        // 调用JPush API设置Alias  
        mHandler.sendMessage(                                          
                mHandler.obtainMessage(MSG_SET_ALIAS, alias));  
    }    
}
