/*
 * Base class for platform dispatchers. dispatchInvokeActivity parses a request's JSON, reads its
 * node code and hands the wrapper to the subclass's Login, Exit or Pay. mInit loads a goods table
 * from the app's assets into the shared goods map for subclasses to look up. Subclasses supply the
 * abstract lifecycle and operation methods, and exit and moreGame do nothing unless overridden.
 */
package com.altavio.baselib;

import android.app.Activity;
import android.content.Context;

import com.altavio.baselib.io.LSProtocolConfigs;
import com.altavio.baselib.io.LSProtocolKeys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 派发器基类
 */
public  abstract class LSDispatch {
	
	/**
	 * Maps each good's first field value to all of that good's field/value pairs; mInit fills it.
	 */
	protected final HashMap<String,HashMap<String,String>> goods = new HashMap<String, HashMap<String,String>>();
	
	/**
	 * 工程配置是否允许打开音乐
	 * */
	public boolean isOpenMusic() {
		return true;
	}

	/*派发命令*/
	public final boolean dispatchInvokeActivity(DispatcherWrapper wrapper){
		// Stays true only when a case handles the code; for example, node 1002 or malformed JSON
		// returns false.
		boolean intercept = true;
		try {
			JSONObject json = new JSONObject(wrapper.reqJson);
			int node = json.getInt(LSProtocolKeys.LS_FUNCTION_CODE);
			switch(node){
			case LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN:{
				Login(wrapper);
				break;
			}
			case LSProtocolConfigs.LS_FUNCTION_CODE_EXIT:{
				Exit(wrapper);
				break;
			}
			case LSProtocolConfigs.LS_FUNCTION_CODE_PAY:{
				Pay(wrapper);
				break;
			}
			default:intercept =false;break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			intercept =false;
		}
		
		return intercept;
	}
	public final boolean dispatchExecute(DispatcherWrapper wrapper){
		return false;
	}
	
	protected final boolean mInit(DispatcherWrapper wrapper){
		
		try (InputStream is = wrapper.activity.getAssets().open("goodInfo.data");
		 	DataInputStream dis  =new DataInputStream(is)) {
		 	// Asset layout: an int count, an int field count, then count × fields key/value UTF
		 	// string pairs; for example, count 2 and fields 3 reads twelve strings.
		 	int size = dis.readInt();
		 	int fields = dis.readInt();
		 	for(int i=0;i<size;i++){
		 		HashMap<String,String> good = new HashMap<String, String>();
		 		String goodKey ="";
		 		for(int j=0;j<fields;j++){
		 			String k = dis.readUTF();
		 			String v = dis.readUTF();
		 			// The first pair's value keys the good, so a later good with the same first
		 			// value replaces the earlier one.
		 			if(j==0)goodKey=v;
		 			good.put(k, v);
		 		}
		 		goods.put(goodKey, good);
		 	}
		 
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		
		// Read errors are only logged; true is returned regardless, and goods keeps the entries
		// read before the failure.
		return true;
	}
	
	public void exit(Activity activity,ExitCallBack call) {
		
	}
	//更多游戏
	public void moreGame(Context activity){
		
	}

	
	
	public abstract void init(DispatcherWrapper wrapper);
	public abstract void destroy(DispatcherWrapper wrapper);
	public abstract void execute(DispatcherWrapper wrapper);
	public abstract void invokeActivity(DispatcherWrapper wrapper);

	public abstract void Login(DispatcherWrapper wrapper);
	public abstract void Exit(DispatcherWrapper wrapper);
	public abstract void Pay(DispatcherWrapper wrapper);

}
