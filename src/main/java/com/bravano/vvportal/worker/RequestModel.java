/*
 * Static gateway from the app to the portal server, with no instance state of its own. Most
 * request methods build a POST with form parameters from RequestTool, attach success and error
 * callbacks, optionally tag it, and hand it to MyApplication.addRequest for queueing. Successful
 * responses go through onMyResponse, which gives the raw string to the caller's VVPRequestListener
 * or, when that is null, to ResponseModel.parseDefaultResponse; failures go through onMyError,
 * which notifies the listener and logs. setToken, success, sendViewRecord and sendFavRecord also
 * do work on MyApplication.threadPool, while saveInfo and qqLogin skip the queue and use the loopj
 * clients with a caller-supplied handler. The class also reports connectivity through the system
 * ConnectivityManager and decides from a timestamp in WorkerDatabase whether an API needs
 * refreshing.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.volleytool.MyRequestString;
import com.bravano.vvportal.tools.volleytool.RequestTool;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import org.json.JSONException;

public class RequestModel {

	/**
	 * Return codes of checkWifi: NO_NETWORK when there is no active network at all, NO_WIFI when
	 * some network is active but Wi-Fi is not connected, WIFI when the Wi-Fi network reports
	 * connected.
	 */
	public static final int NO_NETWORK = 0;
	public static final int NO_WIFI = 1;
	public static final int WIFI = 2;
	
	/**
	 * Returns true only when an active network exists and reports itself connected; a network that
	 * is present but still connecting gives false. The service is read through
	 * MyApplication.instance, so that instance has to be set before this is called.
	 */
	public static boolean networkIsAvailable()
	{
		ConnectivityManager	cMgr = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        NetworkInfo info = cMgr.getActiveNetworkInfo();

        return (info != null && info.isConnected());
        
	}
	
	/**
	 * Classifies the connection into one of the three codes above by checking the active network
	 * first and the Wi-Fi network second, each through the same ConnectivityManager.
	 */
	public static int checkWifi()
	{
		ConnectivityManager	cMgr = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo info = cMgr.getActiveNetworkInfo();
        NetworkInfo wifiInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // Only a missing active network counts as NO_NETWORK; an active network that is not
        // connected falls through to the Wi-Fi test. For example, an active network with Wi-Fi
        // connected gives WIFI, while an active mobile network with Wi-Fi disconnected gives
        // NO_WIFI.
        if(info == null)
        {
        	return NO_NETWORK;
        }
        else if(wifiInfo != null && wifiInfo.isConnected())
        {
        	return WIFI;
        }
        else
        {
        	return NO_WIFI;
        }
        
	}
	
	/**
	 * Shared success path. A non-null listener gets the raw response string and does its own
	 * parsing; with a null listener the string goes to ResponseModel.parseDefaultResponse, and a
	 * JSONException from it is only logged so bad JSON does not throw out of the callback.
	 * Exception types other than JSONException are not caught here.
	 */
	private static void onMyResponse(VVPRequestListener listener,String s)
	{
		if(listener != null)
		{
			listener.onResponse(s);
		}
		else
		{
			try
			{
				ResponseModel.parseDefaultResponse(s);
			}
			catch(JSONException e)
			{
				LogTool.logE(e);
			}
		}
	}
	
	/**
	 * Shared failure path for the error callbacks that report to a listener. onError takes no
	 * arguments, so the VolleyError detail reaches only the log; with a null listener the error is
	 * just logged.
	 */
	public static void onMyError(VVPRequestListener listener,VolleyError error)
	{
		if(listener != null)
		{
			listener.onError();
		}
		LogTool.logE(error);
	}
	
	/**
	 * Decides whether the API identified by apiType is due for a refresh by comparing now with the
	 * last request time stored in WorkerDatabase. Both values are milliseconds since the epoch;
	 * this method only reads the stored time and never updates it, so the caller has to record a
	 * new time after a request.
	 */
	public static boolean needSendRequest(int apiType)
	{
		long requestTime = WorkerDatabase.getApiTime(apiType);
		// 3600000 ms is 60 × 60 × 1000, one hour. The test is strict: a gap of exactly 3,600,000
		// ms returns false and 3,600,001 returns true. A stored time later than now gives a
		// negative gap and therefore false.
		long curTime = System.currentTimeMillis();

		// 距上次请求超过一小时才重新请求
		if (curTime - requestTime > 3600000L) 
		{
			LogTool.logFlow("需要请求" + apiType);
			return true;
		}
		else
		{		
			LogTool.logFlow("不需要请求" + apiType);
			return false;
		}
		
	}

	/**
	 * 更新推送的token
	 */
	public static void setToken(final String token, String reqTag, final VVPRequestListener listener) {
		String url;
		
		url = "http://portal.example/index.php/manager/data/setToken";
		
		// The caller's listener, or the default parser, sees the response first on the queue's
		// delivery thread; parseTokenResponse runs later on the thread pool, so the listener
		// cannot rely on the token having been processed yet.
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				
				LogTool.logFlow("setToken_响应结果:" + response);
				
				onMyResponse(listener, response);
				
				MyApplication.threadPool.execute(new Runnable() {
					
					@Override
					public void run() {
						
						try
						{
							// token and response are captured as finals, so the pool task parses
							// the same values this call sent and received. Any exception from
							// token parsing is printed and swallowed.
							ResponseModel.parseTokenResponse(token, response);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				});
			}
		};
		
		// MyRequestString takes method, URL, success listener, error listener and form parameters
		// in that order; every queued request in this class follows the same pattern.
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						RequestModel.onMyError(listener, error);
					}
				},
				RequestTool.getSetTokenParam(token));
		
		// The tag is set only for a non-empty reqTag; null or empty leaves the request untagged,
		// so Volley's cancel-by-tag cannot reach it.
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		// Queued through MyApplication; the method returns at once and the result arrives later
		// through the callbacks above.
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得首界面数据
	 */
	public static void getHomeData(String reqTag, final VVPRequestListener listener) {
		String url;
		
		// The body comes from RequestTool.getTokenUserIdParam, the same helper used by getIndex,
		// getRankList and getKeyword, so the caller passes no query values of its own.
		url = "http://portal.example/index.php/manager/data/getHomeData";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {


						RequestModel.onMyError(listener, error);
					}
				},
				RequestTool.getTokenUserIdParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
	}
	
	/**
	 * 获得书的信息
	 */
	public static void getBookInfo(boolean cache, int book_id, String reqTag, final VVPRequestListener listener) {
		String url;
		
		// The cache flag and book id are passed straight to RequestTool.getBookInfoParam; this
		// method itself neither reads nor writes any local cache.
		url = "http://portal.example/index.php/manager/data/getBookInfo";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				// The response is handed over unparsed; only a null listener leads to parsing,
				// through the default parser.
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getBookInfoParam(cache, book_id));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获取UserId
	 */
	public static void getUserId(String token, String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Sends the given token to fetch the user id; what is done with the id is up to the
		// listener or the default parser.
		url = "http://portal.example/index.php/manager/data/getUserId";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getUserIdParam(token));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得系列信息
	 */
	public static void getSeriesInfo(boolean cache, int series_id, String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Like getBookInfo, the cache flag and series id only shape the request body built by
		// RequestTool.getSeriesInfoParam.
		url = "http://portal.example/index.php/manager/data/getSeriesInfo";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getSeriesInfoParam(cache, series_id));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得某个系列中书的列表
	 */
	public static void getSeriesBook(int series_id, int getNum, String reqTag, final VVPRequestListener listener) {
		String url;
		
		// series_id and getNum go into RequestTool.getSeriesBookParam unchanged; any meaning of
		// getNum as a count is decided by that helper and the server, not here.
		url = "http://portal.example/index.php/manager/data/getSeriesBook";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getSeriesBookParam(series_id, getNum));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得某个分类中的书籍列表
	 */
	public static void getIndexBook(int index_id, int getNum, String reqTag, final VVPRequestListener listener) {
		String url;
		
		// index_id and getNum are forwarded unchanged to RequestTool.getIndexBookParam.
		url = "http://portal.example/index.php/manager/data/getIndexBook";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getIndexBookParam(index_id, getNum));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得父级分类中的图书
	 */
	public static void getParentIndexBook(int index_id, int getNum, String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Posts to the getParentBook endpoint but builds its body with the same getIndexBookParam
		// helper as getIndexBook, so the two requests differ only in URL.
		url = "http://portal.example/index.php/manager/data/getParentBook";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getIndexBookParam(index_id, getNum));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得分类索引
	 */
	public static void getIndex(String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Takes no arguments beyond tag and listener; the body is the shared token and user id
		// set.
		url = "http://portal.example/index.php/manager/data/getIndex";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getTokenUserIdParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得最热图书
	 */
	public static void getRankList(String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Same body as getHomeData and getIndex, sent to the getRankList endpoint.
		url = "http://portal.example/index.php/manager/data/getRankList";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getTokenUserIdParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 申请验证码
	 */
	public static void getCode(String reqTag, String mem_name, int type, final VVPRequestListener listener) {
		String url;
		
		// mem_name and type are forwarded unchanged to RequestTool.getCodeParam to request a
		// verification code.
		url = "http://portal.example/index.php/manager/data/getCode";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getCodeParam(mem_name, type));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 确认绑定
	 */
	public static void verify(String reqTag, String mem_name, String mem_pin, final VVPRequestListener listener) {
		String url;
		
		// mem_name and mem_pin are forwarded unchanged to RequestTool.verifyParam.
		url = "http://portal.example/index.php/manager/data/verify";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.verifyParam(mem_name, mem_pin));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 确认绑定
	 */
	public static void bindPN(String reqTag, String code, String userId, String mem_name, final VVPRequestListener listener) {
		String url;
		
		// The helper receives userId, mem_name, code, a different order from this method's
		// parameters code, userId, mem_name; keep both orders in mind when changing either
		// signature.
		url = "http://portal.example/index.php/manager/data/bindPN";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.bindPNParam(userId, mem_name, code));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 注册
	 */
	public static void regist(String reqTag, String mem_name, String mem_pwd, final VVPRequestListener listener) {
		String url;
		
		// Uses an https URL, as do change, modifyPass, login and kickMember; the body comes from
		// RequestTool.registerParam.
		url = "https://portal.example/index.php/manager/data/regist";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.registerParam(mem_name, mem_pwd));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 修改密码
	 */
	public static void change(String reqTag, String mem_name, String mem_pwd, final VVPRequestListener listener) {
		String url;
		
		// Sends mem_name and the new mem_pwd through RequestTool.changeParam.
		url = "https://portal.example/index.php/manager/data/change";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.changeParam(mem_name, mem_pwd));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * Posts to the same change endpoint as change, but builds its body with modifyPassParam, which
	 * also receives the old pin, so the two calls differ only in the parameters they send.
	 */
	public static void modifyPass(String reqTag, String mem_name, String mem_old_pin, String mem_pwd, final VVPRequestListener listener)
	{
		String url;

		url = "https://portal.example/index.php/manager/data/change";

		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				onMyResponse(listener, response);
			}
		};

		MyRequestString request = new MyRequestString(
				Method.POST,
				url,
				rListener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						RequestModel.onMyError(listener, error);
					}
				},
				RequestTool.modifyPassParam(mem_name, mem_old_pin, mem_pwd));

		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}

		MyApplication.addRequest(request);
	}
	
	/**
	 * 登录
	 */
	public static void login(String reqTag, String mem_name, String mem_pin, final VVPRequestListener listener) {
		String url;
		
		// mem_name and mem_pin are forwarded to RequestTool.loginParam; the raw response goes to
		// the listener, or to the default parser when listener is null.
		url = "https://portal.example/index.php/manager/data/login";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.loginParam(mem_name, mem_pin));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 保存个人资料
	 */
	public static void saveInfo(int whichAction, Object object, AsyncHttpResponseHandler afHandler) {
		String url;
		
		// Skips the Volley queue and MyApplication entirely: a new AsyncHttpClient is created for
		// each call and afHandler receives the result, so reqTag-style cancellation does not
		// apply.
		url = "http://portal.example/index.php/manager/data/saveUserInfo";
		
		RequestParams params = RequestTool.getSaveInfoParam(whichAction, object);
		
		// A null parameter set from getSaveInfoParam means nothing is sent and afHandler is never
		// called, with no signal to the caller.
		if(params != null)
		{
			AsyncHttpClient aaClient = new AsyncHttpClient();
			
			aaClient.post(url, params, afHandler);
		}
	}
	
	/**
	 * qq登录
	 */
	public static boolean qqLogin(String openid, String province, String gender, String nickname, Bitmap logoBitmap, AsyncHttpResponseHandler afHandler) {
		String url;
		
		// Returns true when the request was sent, not when the login succeeded; the outcome
		// arrives only through afHandler. A null parameter set returns false without any network
		// call.
		RequestParams params = RequestTool.getQQLoginParam(openid, province, gender, nickname, logoBitmap);
		if(params != null)
		{
			url = "http://portal.example/index.php/manager/data/qqlogin";
			
			// SyncHttpClient performs the POST on the calling thread and runs the handler
			// callbacks before post returns, so this method blocks until the exchange ends and has
			// to be called off the main thread.
			SyncHttpClient sClient = new SyncHttpClient();
			
			sClient.post(url, params, afHandler);
			
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	/**
	 * 登出
	 */
	public static void logout(String reqTag, final VVPRequestListener listener)
	{
		String url;
		
		// Body comes from RequestTool.logoutParam; the raw response goes to the listener or the
		// default parser.
		url = "http://portal.example/index.php/manager/data/logout";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener,response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener,error);
                    }
                },
                RequestTool.logoutParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
	}
	
	/**
	 * 请求支付宝支付需要的数据
	 */
	public static void alipay(String reqTag, String mem_name, String book_name, String money, final VVPRequestListener listener)
	{
		String url;
		
		// mem_name, book_name and money are forwarded as strings to getAlipayAlipayParam; the
		// response, which carries the data the payment step needs, reaches the listener unparsed.
		url = "http://portal.example/index.php/manager/data/alipay";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener,response);
			}
			
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener,error);
                    }
                },
                RequestTool.getAlipayAlipayParam(mem_name, book_name, money));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 支付宝支付成功后通知服务器
	 */
	public static void success(String trade_no, String book_name, String money, String total_fee, String reqTag)
	{
		final String url;
		
		// Takes no listener: the response is handled only by ResponseModel.parseAlipaySuccess on
		// the thread pool, and failures go to onMyError with null, which just logs them.
		url = "http://portal.example/index.php/manager/data/success";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				final String traceResponse = response;
				MyApplication.threadPool.execute(new Runnable() {
					
					@Override
					public void run() {
						
						// Parsing runs before the log line, so an exception thrown by
						// parseAlipaySuccess leaves the runnable and that line is not written.
						ResponseModel.parseAlipaySuccess(response);
						
						LogTool.logFlow("购买success响应_" + traceResponse);
					}
				});
				
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	onMyError(null, error);
                    }
                },
                RequestTool.getAlipaySuccessParam(trade_no, book_name, money, total_fee));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 获得该系列中中的book_id
	 */
	public static void getBookIdBySeries(String reqTag, final VVPRequestListener listener, String series_id)
	{
		String url;
		
		// series_id arrives as a String and is forwarded unchanged; note that in this signature
		// the listener comes before series_id.
		url = "http://portal.example/index.php/manager/data/getBookIdBySeries";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener,response);
			}
			
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.bookIdBySeriesParam(series_id));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}

	/**
	 * 获得购买列表
	 */
	public static void getBuyList(String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Posts to the consumptionRecord endpoint with the body from RequestTool.buyListParam; the
		// listener gets the raw record list.
		url = "http://portal.example/index.php/manager/data/consumptionRecord";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.buyListParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}

	/**
	 * 获得用户信息
	 */
	public static void getUserInfo(String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Body comes from RequestTool.getUserInfoParam; the response string is passed on unparsed.
		url = "http://portal.example/index.php/manager/data/getUserInfo";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getUserInfoParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}

	/**
	 * 获得消息
	 */
	public static void getMessage(String reqTag, long latest_time, final VVPRequestListener listener) {
		String url;
		
		// latest_time is forwarded unchanged to RequestTool.getMessageParam.
		url = "http://portal.example/index.php/manager/data/getMessage";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getMessageParam(latest_time));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}

	/**
	 * 获得搜索关键字
	 */
	public static void getKeyword(String reqTag, final VVPRequestListener listener) {
		String url;
		
		// Same shared token and user id body as getHomeData, sent to the getKeyword endpoint.
		url = "http://portal.example/index.php/manager/data/getKeyword";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getTokenUserIdParam());
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}

	/**
	 * 获得搜索结果
	 */
	public static void getSearchResult(String reqTag, String keyword, final VVPRequestListener listener) {
		String url;
		
		// keyword goes to RequestTool.getSearchResultParam unchanged; an empty or null keyword is
		// not checked here.
		url = "http://portal.example/index.php/manager/data/search";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
				
				
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getSearchResultParam(keyword));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}
	
	/**
	 * 只发送浏览记录
	 */
	public static void sendViewRecord(final String type, final String getString, final String status)
	{
		// Fire-and-forget: the request is built and queued from a pool thread, both callbacks are
		// empty, so neither success nor failure is reported or logged, and no tag is set, so it
		// cannot be cancelled by tag.
		MyApplication.threadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				
				String url;
						
				url = "http://portal.example/index.php/manager/data/viewRecord";

				Response.Listener<String> rListener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				};
							
				MyRequestString request = new MyRequestString(
						Method.POST,
						url, 
						rListener, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						},
						RequestTool.sendViewRecord(type, getString, status));
				
				MyApplication.addRequest(request);
			}
		});
	}
	
	/**
	 * 发送收藏记录
	 */
	public static void sendFavRecord(final VVPRequestListener listener, final String type, final String status)
	{
		// Same fire-and-forget shape as sendViewRecord: built and queued on the thread pool with
		// empty callbacks and no tag, so results are discarded.
		MyApplication.threadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				
				String url;
						
				url = "http://portal.example/index.php/manager/data/favRecord";

				Response.Listener<String> rListener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				};
							
				MyRequestString request = new MyRequestString(
						Method.POST,
						url, 
						rListener, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						},
						RequestTool.sendFavRecord(type, status));
				
				MyApplication.addRequest(request);
			}
		});
	}
	
	/**
	 * 迫登
	 */
	public static void kickMember(String reqTag, final VVPRequestListener listener, String mem_name, String mem_pin) {
		String url;
		
		// Posts mem_name and mem_pin through getReleaseDeviceParam to the releaseDevice endpoint
		// over https; the response goes to the listener like the other account calls.
		url = "https://portal.example/index.php/manager/data/releaseDevice";
		
		Response.Listener<String> rListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				onMyResponse(listener, response);
			}
		};
		
		MyRequestString request = new MyRequestString(
				Method.POST,
				url, 
				rListener, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    	RequestModel.onMyError(listener, error);
                    }
                },
                RequestTool.getReleaseDeviceParam(mem_name, mem_pin));
		
		if(!TextUtils.isEmpty(reqTag))
		{
			request.setTag(reqTag);
		}
		
		MyApplication.addRequest(request);
		
	}

}
