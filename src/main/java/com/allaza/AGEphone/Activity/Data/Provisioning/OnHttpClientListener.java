package com.allaza.AGEphone.Activity.Data.Provisioning;

/**
 *   Interface for : HTTP クライアントのイベント（メインスレッドで通知）
 */
public interface OnHttpClientListener
{
	// レスポンス受信
	public void onResponse(String response);

	// エラー発生
	public void onError();
}
