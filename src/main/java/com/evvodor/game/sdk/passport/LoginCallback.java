/*
 * Defines how a caller hears that a passport action finished: success comes with one of the
 * positive ACTION_ codes and its data, and failure with one of the negative ERROR_ codes and a
 * message.
 */
package com.evvodor.game.sdk.passport;

public interface LoginCallback {
	/**
	 * The error codes run from -1 down to -7, so they never overlap the positive action codes 1 to
	 * 4.
	 */
	public final static int ERROR_UNKNOWN = -1;
	public final static int ERROR_CANCELED = -2;
	public final static int ERROR_NETWORK = -3;
	public final static int ERROR_SSL = -4;
	public final static int ERROR_TIMEOUT = -5;
	public final static int ERROR_INVALID_ARGS = -6;
	public final static int ERROR_ACCOUNT = -7;
	
	public final static int ACTION_LOGIN = 1;
	public final static int ACTION_LOGOUT = 2;
	public final static int ACTION_REGISTER = 3;
	public final static int ACTION_BIND = 4;
	
	/**
	 * 操作成功
	 * @param action		动作：1登录 2登出 3注册 4绑定
	 * @param data			返回数据
	 */
	void onActionSucced(int action, Object data);

	/**
	 * 操作失败
	 */
	void onError(int code, String message);
}
