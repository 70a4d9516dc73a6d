/*
 * Keeps app-wide state in one instance that is created when the class loads: user info, web server
 * URL, app and build data, device token, the current web view controls and a few history and
 * image-browser flags. Callers reach it only through getInstance and read or write fields with
 * plain getters and setters. SwingVariable.getServerHttpUrl reads webServerUrl from here, so
 * setWebServerUrl must run before any server URL is built from it.
 */
package com.belvirio.swing_module.system.resource;

import com.belvirio.swing.ui.control.ckwebview.ckwebview.SwingCkWebViewControl;
import com.belvirio.swing.ui.control.webview.SwingWebViewControl;
import com.belvirio.swing_module.system.model.UserInfoModel;

public class SwingSingleton {
	/**
	 * Created eagerly at class load, so getInstance never returns null and every caller shares
	 * this one object.
	 */
	private static SwingSingleton instance = new SwingSingleton();
	
	private UserInfoModel userInfoModel;
	
	private String webServerUrl;
	
	private AppData appData;
	
	private BuildData buildData;
	
	/**
	 * Static and public with no accessor, so it is read and written on the class directly, not
	 * through the instance.
	 */
	public static boolean isFirstRun = false;
	/**
	 * Starts true and stays true until setFirstHistory(false) is called.
	 */
	private boolean isFirstHistory = true;
	private boolean isClearHistory = false;
	/**
	 * Starts true, so the image browser is shown until a caller turns it off.
	 */
	private boolean isShowImageBrowser = true;
	
	private String deviceToken;

	/**
	 * Both controller types can be held at once; each setter replaces only its own field.
	 */
	private SwingWebViewControl webViewController;
	private SwingCkWebViewControl ckWebViewController;
	
	/**
	 * getInstance 메소드(함수)를 활용하여 객체를 생성
	 * 
	 * @return instance
	 */
	public static SwingSingleton getInstance() {
		return instance;
	}

	/**
	 * Private, so no second instance can be created and all state lives in the static instance.
	 */
	private SwingSingleton() {
	}

	/**
	 * @return the userInfoModel
	 */
	public UserInfoModel getUserInfoModel() {
		return userInfoModel;
	}

	/**
	 * @param userInfoModel the userInfoModel to set
	 */
	public void setUserInfoModel(UserInfoModel userInfoModel) {
		this.userInfoModel = userInfoModel;
	}

	/**
	 * Web 서버 Url을 가져오는 메소드
	 *	
	 * @return webServerUrl
	 */
	public String getWebServerUrl() {
		return webServerUrl;
	}

	/**
	 * Web 서버 Url을 저장하는 메소드
	 * 
	 * @param webServerUrl
	 */
	public void setWebServerUrl(String webServerUrl) {
		this.webServerUrl = webServerUrl;
	}

	public AppData getAppData() {
		return appData;
	}

	public void setAppData(AppData appData) {
		this.appData = appData;
	}

	public BuildData getBuildData() {
		return buildData;
	}

	public void setBuildData(BuildData buildData) {
		this.buildData = buildData;
	}

	public SwingWebViewControl getWebViewController() {
		return webViewController;
	}

	public SwingCkWebViewControl getCkWebViewController() {
		return ckWebViewController;
	}

	public void setCkWebViewController(SwingCkWebViewControl ckWebViewController) {
		this.ckWebViewController = ckWebViewController;
	}

	public void setWebViewController(SwingWebViewControl webViewController) {
		this.webViewController = webViewController;
	}

	public boolean isClearHistory() {
		return isClearHistory;
	}

	public void setClearHistory(boolean isClearHistory) {
		this.isClearHistory = isClearHistory;
	}

	public boolean isShowImageBrowser() {
		return isShowImageBrowser;
	}

	public void setShowImageBrowser(boolean isShowImageBrowser) {
		this.isShowImageBrowser = isShowImageBrowser;
	}

	public boolean isFirstHistory() {
		return isFirstHistory;
	}

	public void setFirstHistory(boolean isFirstHistory) {
		this.isFirstHistory = isFirstHistory;
	}

	/**
	 * @return the deviceToken
	 */
	public String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * @param deviceToken the deviceToken to set
	 */
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	
}
